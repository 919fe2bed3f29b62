package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.jalsavex.busbysideengine.location.LocationService;
import com.jalsavex.busbysideengine.location.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends EngineTestBase {

    @Test
    public void pageSettingsReachTheIncidentPage() {
        engine.setIncidentHeader("Crash");
        engine.setIncidentInfoMessage("Help is told in:");
        engine.setIncidentPageBackgroundColor("#102030");
        engine.setIncidentPageHeaderColor("#FFEE00");
        engine.setIncidentPageHeaderMessageColor("#00FFEE");
        engine.setSwipeButtonText("Slide");
        engine.setSwipeButtonTextColor("#334455");
        // The swipe background takes a colour resource id rather than a hex string and is checked
        // as the button's background tint.
        engine.setSwipeButtonBgColor(android.R.color.black);
        engine.setIncidentTimeInterval(12);

        engine.startIncidentActivity();
        // Built from the intent the start call recorded; only onCreate runs.
        LibUiActivity page = Robolectric.buildActivity(LibUiActivity.class, shadowOf(app).getNextStartedActivity()).create().get();

        assertEquals("Crash", page.tvFallDetected.getText().toString());
        assertEquals(Color.parseColor("#FFEE00"), page.tvFallDetected.getCurrentTextColor());
        assertEquals("Help is told in:", page.tvIncidentMessage.getText().toString());
        assertEquals(Color.parseColor("#00FFEE"), page.tvIncidentMessage.getCurrentTextColor());
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) page.rlMainBg.getBackground()).getColor());
        assertEquals("Slide", page.swipe_button_view.getText().toString());
        assertEquals(Color.parseColor("#334455"), page.swipe_button_view.getTextColor());
        assertEquals(Color.BLACK, page.swipe_button_view.getBackgroundTintList().getDefaultColor());
        assertEquals("12", page.tvSeconds.getText().toString());
    }

    @Test
    public void riderSettingsReachTheAlerts() throws Exception {
        common.setPartnerData(partnerOnEveryChannel());
        engine.setImpactBody("Crash of");
        engine.setRiderName("Bo");
        engine.setEmailSubject("Rider alert");
        engine.setUserId("R-9");
        engine.setUserEmail("bo@example.com");

        engine.notifyPartner();
        // Five is one request per path read below. Each is then looked up by path, so their
        // arrival order does not matter.
        idleUntil(() -> backend.requests.size() >= 5);

        JsonObject incident = backend.requests("/items/insertIncident").get(0).body.getAsJsonObject();
        assertEquals("Bo", incident.get("userName").getAsString());
        assertEquals("bo@example.com", incident.get("userEmail").getAsString());
        JsonObject mail = backend.requests("/items/email").get(0).body.getAsJsonObject();
        assertEquals("Rider alert", mail.get("subject").getAsString());
        // Email and SMS messages join the impact body and the rider name with one space, giving
        // "Crash of" + " " + "Bo".
        assertEquals("Crash of Bo", mail.get("message").getAsString());
        assertEquals("Crash of Bo", backend.requests("/items/sms").get(0).body.getAsJsonObject().get("message").getAsString());
        JsonObject hook = backend.requests("/hooks/partner").get(0).body.getAsJsonObject();
        assertEquals("R-9", hook.get("rider_id").getAsString());
        assertEquals("bo@example.com", hook.get("email_address").getAsString());
        // The webhook title carries the user id instead of the name: "Crash of" + " with Rider
        // ID:" + "R-9".
        assertEquals("Crash of with Rider ID:R-9", hook.get("title").getAsString());
        String slack = backend.requests("/slack/partner").get(0).body.getAsJsonObject().get("text").getAsString();
        // The Slack text is passed as the failure message so a mismatch prints it.
        assertTrue(slack, slack.startsWith("Title :*Crash of Rider ID:R-9*") && slack.contains("First name: Bo"));
    }

    @Test
    public void notificationTitleAndStickinessReachTheService() {
        engine.setLocationNotificationTitle("Riding on");
        startEngine(false);
        LocationService service = runService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The value from setLocationNotificationTitle appears as the notification's text extra,
        // not its title.
        assertEquals("Riding on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Before stickiness is turned off, a location-enabled local broadcast leaves the service
        // in the foreground.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(common.getLocationENABLEBRODCASTER()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isForegroundStopped());

        // After setStickyEnable(false) the same broadcast takes the service out of the foreground.
        engine.setStickyEnable(false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(common.getLocationENABLEBRODCASTER()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void activityTelemetryOffOpensNoActivity() {
        common.setPartnerData(partner("null"));
        LocationUtils.setRequestingLocationUpdates(app, true);
        engine.enableActivityTelemetry(false);

        startEngine(false);
        shadowOf(Looper.getMainLooper()).idle();
        // activity_id stays an empty string and no insertActivity request reaches the backend,
        // although location updates were marked as requested before the start.
        assertEquals("", preferences.getStringData(app, "activity_id"));
        assertTrue(backend.requests("/items/insertActivity").isEmpty());
    }
}
