package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.BBSideEngineUIListener;
import com.jalsavex.busbysideengine.utils.ContactClass;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibUiActivityTest extends EngineTestBase {

    /**
     * The testing flag is stored on common before the start call so the page is built with it.
     * getNextStartedActivity removes and returns the intent the engine's start call recorded, and
     * create() runs only onCreate, so the page is never resumed.
     */
    private LibUiActivity openPage(boolean testingMode) {
        engine.setUserName("Ann");
        common.setFlagTestingMode(testingMode);
        engine.startIncidentActivity();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LibUiActivity.class, intent).create().get();
    }

    @Test
    public void pageShowsRiderHeaderMessageAndCountdownAndItsMap() {
        LibUiActivity page = openPage(true);

        assertEquals("Ann", ((TextView) page.findViewById(R.id.tvUserName)).getText().toString());
        TextView header = page.findViewById(R.id.tvFallDetected);
        assertEquals(common.getIncidentHeader(), header.getText().toString());
        assertEquals(Color.parseColor(common.getHeaderTextColor()), header.getCurrentTextColor());
        TextView message = page.findViewById(R.id.tvIncidentMessage);
        assertEquals(common.getIncidentMessage(), message.getText().toString());
        assertEquals(Color.parseColor(common.getHeaderMessageColor()), message.getCurrentTextColor());
        // In testing mode the seconds label is expected to read a fixed 5, whereas the tests below
        // compare it with common.getTimerInterval().
        assertEquals("5", ((TextView) page.findViewById(R.id.tvSeconds)).getText().toString());

        SupportMapFragment map = (SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the lambda hand the map out, since a lambda may only capture
        // effectively final locals.
        GoogleMap[] ready = new GoogleMap[1];
        map.getMapAsync(googleMap -> ready[0] = googleMap);
        // Non-null here means the callback already ran before getMapAsync returned.
        assertNotNull(ready[0]);
    }

    private boolean vibrating(LibUiActivity page) {
        // The Vibrator's Robolectric shadow reports whether a vibration is still in progress.
        return shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void countdownEnds() {
        // Runs the main looper's clock one second past the timer interval, read as seconds, so a
        // countdown started at page creation has run out; with an interval of 5 that is 6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(common.getTimerInterval() + 1));
    }

    @Test
    public void countdownVibratesAndSlidingCancelsTheIncident() {
        // Set before the page opens; the slide is expected to clear it back to false.
        common.setAnalysingIncident(true);
        LibUiActivity page = openPage(false);
        List<JSONObject> cancelled = new ArrayList<>();
        // Registered after the page opened, so only the slide below can feed it, and it must
        // receive exactly one cancel result.
        engine.setBBSideEngineListenerInLib(new BBSideEngineUIListener() {
            public void onSendSMSCallback(boolean status, JSONObject result) { }
            public void onSendEmailCallback(boolean status, JSONObject result) { }
            public void onIncidentCancelCallback(boolean status, JSONObject result) { cancelled.add(result); }
            public void onIncidentAlertCallback(boolean status, JSONObject result) { }
        });
        // TIMER_STARTED must already be reported right after creation, without any clock advance.
        assertTrue(called(Constants.BBSideOperation.TIMER_STARTED));
        assertEquals(String.valueOf(common.getTimerInterval()), page.tvSeconds.getText().toString());
        assertTrue(vibrating(page));

        // Calls the slide listener directly instead of simulating a drag gesture.
        page.swipe_button_view.getOnSlideCompleteListener().onSlideComplete(page.swipe_button_view);
        assertTrue(called(Constants.BBSideOperation.INCIDENT_CANCEL));
        assertEquals(1, cancelled.size());
        assertFalse(common.isAnalysingIncident());
        assertTrue(page.isFinishing());
        assertFalse(vibrating(page));
        // Running past the interval afterwards shows the slide also stopped the countdown, because
        // no TIMER_FINISHED is reported.
        countdownEnds();
        assertFalse(called(Constants.BBSideOperation.TIMER_FINISHED));
    }

    @Test
    public void closeIconResumesWithoutCancelling() {
        common.setAnalysingIncident(true);
        LibUiActivity page = openPage(false);

        // Unlike the slide, the close icon clears the analysing flag and finishes the page without
        // reporting INCIDENT_CANCEL, and it also stops the countdown.
        page.ivClose.performClick();
        assertFalse(common.isAnalysingIncident());
        assertTrue(page.isFinishing());
        assertFalse(vibrating(page));
        assertFalse(called(Constants.BBSideOperation.INCIDENT_CANCEL));
        countdownEnds();
        assertFalse(called(Constants.BBSideOperation.TIMER_FINISHED));
    }

    @Test
    public void countdownEndAlertsThePartnerAndShowsWhereTheRiderIs() throws Exception {
        common.setPartnerData(partner("[]"));
        // The stored location 51.5, -0.12 is what the label, the map markers and the camera are
        // later expected to show.
        storeLocation(51.5, -0.12, 0);
        LibUiActivity page = openPage(false);

        // When the countdown ends, vibration stops and the alert view replaces the incident view.
        countdownEnds();
        assertTrue(called(Constants.BBSideOperation.TIMER_FINISHED));
        assertFalse(vibrating(page));
        assertEquals(View.VISIBLE, page.rlAlertView.getVisibility());
        assertEquals(View.GONE, page.rlIncidentView.getVisibility());
        assertEquals("Latitude: 51.5 Longitude: -0.12", page.tvlatlong.getText().toString());
        // The alert and the incident insert arrive asynchronously, so idleUntil waits for both the
        // INCIDENT_ALERT_SENT report and at least one insertIncident request.
        idleUntil(() -> called(Constants.BBSideOperation.INCIDENT_ALERT_SENT) && !backend.requests("/items/insertIncident").isEmpty());
        assertEquals("partner-7", backend.requests("/items/insertIncident").get(0).body.getAsJsonObject().get("partnerId").getAsString());
        assertTrue(page.tvWord.getText().toString().startsWith("//"));

        SupportMapFragment map = (SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map);
        // These assertions run inside the callback, so they only take effect if the map delivers
        // it. Every marker must sit at the stored location and the camera must be centred on its
        // latitude.
        map.getMapAsync(googleMap -> {
            assertFalse(googleMap.getMarkers().isEmpty());
            for (Marker marker : googleMap.getMarkers()) {
                assertEquals(51.5, marker.getPosition().latitude, 0);
                assertEquals(-0.12, marker.getPosition().longitude, 0);
            }
            assertEquals(51.5, googleMap.getCameraTarget().latitude, 0);
        });
    }

    @Test
    public void smsStatusShowsCheckWhenDeliveredAndCancelOnFailure() throws Exception {
        LibUiActivity page = openPage(true);
        ContactClass contact = new ContactClass();
        contact.setPhoneNumber("7700900123");

        engine.sendSMS(contact, true);
        idleUntil(() -> page.ivStatus.getVisibility() == View.VISIBLE);
        assertEquals(1, backend.requests("/items/fetchSmsStatus").size());
        assertEquals(R.drawable.checked_white, shadowOf(page.ivStatus.getDrawable()).getCreatedFromResId());

        engine.sendSMS(new ContactClass(), true);
        idleUntil(() -> shadowOf(page.ivStatus.getDrawable()).getCreatedFromResId() == R.drawable.cancel_white);
        assertEquals(R.drawable.cancel_white, shadowOf(page.ivStatus.getDrawable()).getCreatedFromResId());
    }
}
