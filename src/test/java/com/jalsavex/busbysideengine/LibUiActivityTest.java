package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibUiActivityTest extends EngineTestBase {

    private LibUiActivity openPage() {
        engine.setUserName("Ann");
        common.setFlagTestingMode(true);
        engine.startIncidentActivity();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LibUiActivity.class, intent).create().get();
    }

    @Test
    public void pageShowsRiderHeaderMessageAndCountdownAndItsMap() {
        LibUiActivity page = openPage();

        assertEquals("Ann", ((TextView) page.findViewById(R.id.tvUserName)).getText().toString());
        TextView header = page.findViewById(R.id.tvFallDetected);
        assertEquals(common.getIncidentHeader(), header.getText().toString());
        assertEquals(Color.parseColor(common.getHeaderTextColor()), header.getCurrentTextColor());
        TextView message = page.findViewById(R.id.tvIncidentMessage);
        assertEquals(common.getIncidentMessage(), message.getText().toString());
        assertEquals(Color.parseColor(common.getHeaderMessageColor()), message.getCurrentTextColor());
        assertEquals("5", ((TextView) page.findViewById(R.id.tvSeconds)).getText().toString());

        SupportMapFragment map = (SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] ready = new GoogleMap[1];
        map.getMapAsync(googleMap -> ready[0] = googleMap);
        assertNotNull(ready[0]);
    }
}
