/*
 * Exercises LocationService under Robolectric. A test starts the engine, runs the service, feeds
 * it fixes through simulateFix and moves the main looper's clock, then inspects three things: what
 * preferences stored, the motion threshold on common, and the broadcasts. Local broadcasts are
 * captured by receivers that listenLocally registers, while lastBroadcast searches the global
 * broadcasts the application recorded. Provider and network changes are driven through the
 * LocationManager and ConnectivityManager shadows.
 */
package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalsavex.busbysideengine.location.LocationData;
import com.jalsavex.busbysideengine.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends EngineTestBase {

    /**
     * Receives intents from the listenLocally receivers in arrival order; JUnit builds a new test
     * instance per method, so each test starts with it empty.
     */
    private final List<Intent> localBroadcasts = new ArrayList<>();

    private void listenLocally(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registered on the application's LocalBroadcastManager, so only locally sent intents land
        // in localBroadcasts, never global ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent);
            }
        }, filter);
    }

    private static void fix(LocationService service, double latitude, double longitude, float speed) {
        // After each fix the main looper runs six seconds forward, so work posted after the fix
        // has run before the assertions.
        simulateFix(service, latitude, longitude, speed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /**
     * Walks every recorded global broadcast and keeps the last one whose action matches. It
     * returns null when none matches, and clearBroadcastIntents empties what it can find.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void fixesAreStoredTrackedAndSetTheMotionThreshold() {
        listenLocally(common.getLocationEnabledStr());
        startEngine(false);
        LocationService service = runService().get();

        // A first fix at speed 5 is stored as the latest location, becomes the one tracked entry,
        // raises the threshold to the maximum and sends the location-enabled broadcast with reason
        // location_enable.
        fix(service, 51.5, -0.12, 5);
        LocationData stored = preferences.getLocationData(app);
        assertEquals(51.5, stored.getLatitude(), 0);
        assertEquals(5, stored.getLocation().getSpeed(), 0);
        assertEquals(1, preferences.getArrayLocationData(app).size());
        assertEquals(common.getMaxSpeedThresholdAndroid(), common.getMotionThreshold(), 0);
        assertEquals("location_enable", localBroadcasts.get(0).getStringExtra("reason"));

        // A second fix at speed 1 becomes the second tracked entry and drops the threshold to the
        // minimum. The broadcast count staying at 1 shows only the first fix sent it.
        fix(service, 51.501, -0.12, 1);
        assertEquals(2, preferences.getArrayLocationData(app).size());
        assertEquals(common.getMinSpeedThresholdAndroid(), common.getMotionThreshold(), 0);
        assertEquals(1, localBroadcasts.size());

        // With testing mode on and the engine state off, a speed-5 fix still replaces the latest
        // location, but it is not tracked (count stays 2) and leaves the threshold at the 1 set
        // here.
        common.setFlagTestingMode(true);
        common.setMotionThreshold(1);
        preferences.setSideEngineState(app, false);
        fix(service, 51.502, -0.12, 5);
        assertEquals(1, common.getMotionThreshold(), 0);
        assertEquals(51.502, preferences.getLocationData(app).getLatitude(), 0);
        assertEquals(2, preferences.getArrayLocationData(app).size());
    }

    @Test
    public void providerSwitchedOffAndOnIsBroadcastAndRestartsTheService() {
        listenLocally(common.getLocationENABLEBRODCASTER(), common.getLocationDisableBRODCASTER());
        startEngine(false);
        // Lets the start settle, then clears started services and captured broadcasts so only the
        // provider switches below are counted.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        localBroadcasts.clear();
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);

        // Turning GPS off sends the disable broadcast and stores the disable message, and no
        // service is started.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(common.getLocationDisableBRODCASTER(), localBroadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.location_disable), preferences.getLocationMessage(app));
        assertNull(shadowOf(app).getNextStartedService());

        // Turning it back on sends the enable broadcast as the second captured intent, starts
        // LocationService again and marks location enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(common.getLocationENABLEBRODCASTER(), localBroadcasts.get(1).getAction());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(common.isLocationEnabled());
    }

    @Test
    public void everyMinuteWhileOnlineTheLastFixGoesOut() {
        startEngine(false);
        LocationService service = runService().get();
        fix(service, 51.5, -0.12, 0);

        // One minute after the fix, a LocationBroadCast carries its coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent sent = lastBroadcast("LocationBroadCast");
        assertEquals(51.5, sent.getDoubleExtra("Latitude", 0), 0);
        assertEquals(-0.12, sent.getDoubleExtra("Longitude", 0), 0);

        // Even with location marked disabled, the next minute sends whatever LocationData is
        // stored, here latitude 40.
        common.setLocationEnabled(false);
        preferences.setLocationData(app, new LocationData(40, 2, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(40, lastBroadcast("LocationBroadCast").getDoubleExtra("Latitude", 0), 0);

        shadowOf(app).clearBroadcastIntents();
        // Broadcasts are cleared first so the null check sees only this minute, in which the
        // absent network suppresses the send.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(lastBroadcast("LocationBroadCast"));
    }

    @Test
    public void destroyedWhileStartedTheServiceIsStartedAgain() {
        startEngine(false);
        ServiceController<LocationService> service = runService();
        // Destroying the service while the engine is running makes it start itself again with
        // ACTION_START_FOREGROUND_SERVICE.
        service.destroy();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), again.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", again.getAction());

        // With the engine state off, destroying the service requests no restart.
        preferences.setSideEngineState(app, false);
        runService().destroy();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).clearBroadcastIntents();
        // 61 seconds is one past the 60-second period used above, so a LocationBroadCast would
        // appear if the per-minute send were still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(lastBroadcast("LocationBroadCast"));
    }
}
