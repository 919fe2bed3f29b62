/*
 * Checks two things about FusedLocationService. getInstance must return the same object on each
 * call for the application, and a findLocation request must be answered once. After location
 * permissions are granted, two fixes are simulated with the main looper idled after each, and only
 * the first, at latitude 51.5, may reach the callback.
 */
package com.jalsavex.busbysideengine.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.jalsavex.busbysideengine.EngineTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FusedLocationServiceTest {

    @Test
    public void theSharedServiceDeliversOneFixPerRequest() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FusedLocationService service = FusedLocationService.getInstance(app);
        assertSame(service, FusedLocationService.getInstance(app));

        List<Location> found = new ArrayList<>();
        service.findLocation(new FusedLocationService.FindOutLocation() {
            @Override
            public void gotLocation(Location location) {
                found.add(location);
            }
        });
        // The second fix at 52.5 arriving after the first answer must not produce another
        // callback.
        for (double latitude : new double[]{51.5, 52.5}) {
            EngineTestBase.simulateFix(app, latitude, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, found.size());
        assertEquals(51.5, found.get(0).getLatitude(), 0);
    }
}
