/*
 * Runs the engine's backend work against a local BackendStub and checks both sides: the request
 * bodies and headers the stub logs, and the callbacks, toasts and views the engine produces from
 * the replies. EngineTestBase supplies the joined host and engine and records each callback as
 * {operation, status, payload}. Its idleUntil pumps the main looper until a condition holds,
 * because replies arrive on background threads. Tests that send several requests wait on the one
 * expected last, then inspect the rest in the stub's log.
 */
package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsavex.busbysideengine.location.LocationData;
import com.jalsavex.busbysideengine.location.LocationUtils;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.BBSideEngineUIListener;
import com.jalsavex.busbysideengine.utils.ContactClass;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backendstub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends EngineTestBase {

    /**
     * Builds a Location at speed zero for the stored history, where only position matters, as in
     * the distanceTo comparisons below.
     */
    private static Location fix(double latitude, double longitude) {
        return location(latitude, longitude, 0);
    }

    @Test
    public void licenceCheckIsSentAndRefused() throws Exception {
        // Gives the device a known ANDROID_ID so the deviceId field of the licence request can be
        // matched.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        // The environment is passed as "Sandbox" and is expected lowercased in the body. This
        // licence is refused, which shows as a false status on the first callback and as a toast.
        BBSideEngine.configure(host, "KEY-1", "Sandbox", Constants.BBTheme.STANDARD);
        idleUntil(() -> called(Constants.BBSideOperation.CONFIGURE));

        BackendStub.Request request = backend.requests("/items/config").get(0);
        JsonObject body = request.body.getAsJsonObject();
        assertEquals("KEY-1", body.get("licenseKey").getAsString());
        assertEquals("device-1", body.get("deviceId").getAsString());
        assertEquals("SDK", body.get("type").getAsString());
        assertEquals("Android", body.get("deviceType").getAsString());
        assertEquals("35", body.get("osVersion").getAsString());
        assertEquals("sandbox", body.get("environment").getAsString());
        assertEquals("1.3.1", body.get("androidSDKVersion").getAsString());
        // The key reaches the request only through ApiClient's interceptor, so the header is
        // expected to be "Bearer " followed by the key.
        assertEquals("Bearer KEY-1", request.authorization);
        // Index 1 of a recorded callback is its status.
        assertEquals(false, callbacks.get(0)[1]);
        assertEquals("Please enter valid license key", ShadowToast.getTextOfLatestToast());

        // Clearing the toast first proves that the next toast comes from startSideEngine itself,
        // not the one left by configure.
        ShadowToast.reset();
        engine.startSideEngine(host, false);
        assertEquals("Please enter valid license key", ShadowToast.getTextOfLatestToast());
        // A refused licence blocks start completely: there is no START callback and the engine
        // reports that it has not started.
        assertFalse(called(Constants.BBSideOperation.START));
        assertFalse(engine.isEngineStarted());
    }

    @Test
    public void emptyKeyOrEnvironmentOnlyShowsAToast() {
        // An empty key and an empty environment are each rejected with their own toast before any
        // request is built.
        BBSideEngine.configure(host, "", "sandbox", Constants.BBTheme.STANDARD);
        assertEquals("Enter licence key for validate sdk", ShadowToast.getTextOfLatestToast());
        BBSideEngine.configure(host, "KEY-1", "", Constants.BBTheme.STANDARD);
        assertEquals("Enter environment for validate sdk", ShadowToast.getTextOfLatestToast());
        // Idling lets any work that configure posted run, so an empty request log shows that
        // nothing was queued, not just that nothing was sent yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void smsIsSentAndItsDeliveryFetched() throws Exception {
        // Collects the SMS results the UI listener receives, to show that exactly one arrives per
        // send.
        List<JSONObject> uiResults = new ArrayList<>();
        engine.setBBSideEngineListenerInLib(new BBSideEngineUIListener() {
            public void onSendSMSCallback(boolean status, JSONObject result) { uiResults.add(result); }
            public void onSendEmailCallback(boolean status, JSONObject result) { }
            public void onIncidentCancelCallback(boolean status, JSONObject result) { }
            public void onIncidentAlertCallback(boolean status, JSONObject result) { }
        });
        ContactClass contact = new ContactClass();
        contact.setCountryCode("+44");
        contact.setPhoneNumber("7700900123");

        engine.sendSMS(contact, false);
        idleUntil(() -> called(Constants.BBSideOperation.SMS));

        JSONObject sms = payload(Constants.BBSideOperation.SMS);
        assertEquals(200, sms.getInt("status"));
        // The sid in the reply keys the stub's outbox, which ties the reply back to the number
        // that was sent.
        String sid = sms.getJSONObject("result").getString("sid");
        assertEquals("queued", sms.getJSONObject("result").getString("smsStatus"));
        assertEquals(1, uiResults.size());
        assertEquals("7700900123", backend.outbox.get(sid).get("phoneNumber").getAsString());

        // Advancing the main looper three seconds lets the delayed delivery check run. Its result
        // arrives as INCIDENT_ALERT_SENT, with the same sid and a delivered status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idleUntil(() -> called(Constants.BBSideOperation.INCIDENT_ALERT_SENT));
        JSONObject status = payload(Constants.BBSideOperation.INCIDENT_ALERT_SENT).getJSONObject("result");
        assertEquals("delivered", status.getString("smsStatus"));
        assertEquals(sid, status.getString("sid"));
    }

    @Test
    public void smsWithoutNumberFailsAndCountsAsFailedAlert() throws Exception {
        // A ContactClass left at its empty defaults carries no number. The reply status is
        // expected as the string "400", not an int, and the failure adds one to totalFailedAlerts
        // while totalSuccessAlerts stays at zero.
        engine.sendSMS(new ContactClass(), false);
        idleUntil(() -> called(Constants.BBSideOperation.SMS));

        assertEquals("400", payload(Constants.BBSideOperation.SMS).getString("status"));
        assertEquals(1, engine.totalFailedAlerts);
        assertEquals(0, engine.totalSuccessAlerts);
    }

    @Test
    public void emailCarriesSubjectBodyRiderAndMapLink() throws Exception {
        common.setRiderName("Ann");
        // The map link in the message takes its coordinates from this stored location.
        storeLocation(51.5, -0.12, 0);

        engine.sendEmail("contact@example.com", false);
        idleUntil(() -> called(Constants.BBSideOperation.EMAIL));

        assertEquals(200, payload(Constants.BBSideOperation.EMAIL).getInt("status"));
        JsonObject mail = backend.requests("/items/email").get(0).body.getAsJsonObject();
        assertEquals("contact@example.com", mail.get("toEmail").getAsString());
        assertEquals(common.getEmailSubject(), mail.get("subject").getAsString());
        // The message is built as the impact body, a space, the rider name, " at ", then a map
        // link whose query is latitude,longitude. With Ann at 51.5, -0.12 the query reads
        // 51.5,-0.12.
        assertEquals(common.getImpactBody() + " Ann at https://maps.google.com/maps?q=51.5,-0.12", mail.get("message").getAsString());
    }

    @Test
    public void what3wordsReachesListenerAndIncidentPage() throws Exception {
        storeLocation(51.5, -0.12, 0);
        // With testing mode on, startIncidentActivity starts LibUiActivity. The page is built from
        // that started intent so that fetchWhat3WordLocation can fill its views.
        common.setFlagTestingMode(true);
        engine.startIncidentActivity();
        LibUiActivity page = Robolectric.buildActivity(LibUiActivity.class, shadowOf(app).getNextStartedActivity()).create().get();

        engine.fetchWhat3WordLocation(page);
        idleUntil(() -> called(Constants.BBSideOperation.INCIDENT_ALERT_SENT));

        JSONObject result = payload(Constants.BBSideOperation.INCIDENT_ALERT_SENT).getJSONObject("result");
        String words = result.getString("words");
        // The returned words are expected as three dot-separated parts. The page shows them after
        // a "//" prefix and shows the coordinates on a "Latitude: … Longitude: …" line.
        assertEquals(3, words.split("\\.").length);
        assertEquals("https://maps.google.com/maps?q=51.5,-0.12", result.getString("map"));
        assertEquals(51.5, result.getDouble("latitude"), 0);
        assertEquals(-0.12, result.getDouble("longitude"), 0);
        assertEquals("//" + words, ((TextView) page.findViewById(R.id.tvWord)).getText().toString());
        assertEquals("Latitude: 51.5 Longitude: -0.12", ((TextView) page.findViewById(R.id.tvlatlong)).getText().toString());
    }

    @Test
    public void partnerIsNotifiedOnEveryChannelAndTheTotalRecorded() throws Exception {
        // Each of the partner's four notification settings (email, SMS, webhook, Slack) points at
        // the stub, so every channel leaves one request in its log.
        common.setPartnerData(partnerOnEveryChannel());
        storeLocation(51.501, -0.12, 0);
        // The two history points are 0.001 degrees of latitude apart, about 111 m. The incident
        // distance is expected to equal Location.distanceTo between them, within 0.01 m.
        preferences.setArrayLocationData(app, new ArrayList<>(Arrays.asList(
                new LocationData(51.5, -0.12, fix(51.5, -0.12)), new LocationData(51.501, -0.12, fix(51.501, -0.12)))));

        engine.notifyPartner();
        // Waits on updateTotalAlerts; by the time it is logged, each channel request is expected
        // to be in the log too.
        idleUntil(() -> !backend.requests("/items/updateTotalAlerts").isEmpty());

        JsonObject incident = backend.requests("/items/insertIncident").get(0).body.getAsJsonObject();
        assertEquals("partner-7", incident.get("partnerId").getAsString());
        assertEquals(fix(51.5, -0.12).distanceTo(fix(51.501, -0.12)), incident.get("distance").getAsFloat(), 0.01);
        // The incident position comes from the stored current location, 51.501, -0.12, not from
        // the first history point.
        assertEquals(51.501, incident.get("incidentLatitude").getAsDouble(), 0);
        assertEquals(-0.12, incident.get("incidentLongitude").getAsDouble(), 0);
        // flareApiPayload travels as a JSON string, so it is parsed here to find its maxSpeed
        // field.
        assertTrue(JsonParser.parseString(incident.get("flareApiPayload").getAsString()).getAsJsonObject().has("maxSpeed"));
        assertEquals(1, backend.requests("/items/email").size());
        assertEquals(1, backend.requests("/items/sms").size());
        assertEquals(1, backend.requests("/hooks/partner").size());
        assertEquals(1, backend.requests("/slack/partner").size());
        JsonObject total = backend.requests("/items/updateTotalAlerts").get(0).body.getAsJsonObject();
        assertEquals(backend.incidents.keySet().iterator().next(), total.get("incidentId").getAsString());
        // The total counts one alert per channel, four here, and is filed against the incident id
        // the stub created.
        assertEquals(4, total.get("totalAlerts").getAsInt());
    }

    @Test
    public void offlineIncidentIsKeptForLater() throws Exception {
        common.setPartnerData(partner("[]"));
        // With no active network, the engine keeps the incident locally instead of sending it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        engine.notifyPartner();
        shadowOf(Looper.getMainLooper()).idle();

        // The kept incident is stored as JSON under "incident_data" and still names the partner,
        // while the stub logs no request at all.
        JsonObject kept = JsonParser.parseString(preferences.getStringData(app, "incident_data")).getAsJsonObject();
        assertEquals("partner-7", kept.get("partnerId").getAsString());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void activityIsOpenedOnStartAndClosedOnStop() throws Exception {
        common.setPartnerData(partner("[]"));
        // Sets the flag that LocationUtils keeps, as if location updates were running.
        LocationUtils.setRequestingLocationUpdates(app, true);

        startEngine(false);
        // activity_id holds "tempActivityId" until the reply replaces it with the id the stub
        // created.
        idleUntil(() -> !preferences.getStringData(app, "activity_id").equals("tempActivityId"));
        String activityId = preferences.getStringData(app, "activity_id");
        assertEquals(backend.activities.keySet().iterator().next(), activityId);

        // Sets the current location and a two-point history before stopping, because the close
        // request reports its distance and end location from them.
        storeLocation(51.501, -0.12, 0);
        preferences.setArrayLocationData(app, new ArrayList<>(Arrays.asList(
                new LocationData(51.5, -0.12, fix(51.5, -0.12)), new LocationData(51.501, -0.12, fix(51.501, -0.12)))));
        engine.stopSideEngine();
        // activity_id is cleared to an empty string once the close reply arrives.
        idleUntil(() -> preferences.getStringData(app, "activity_id").isEmpty());

        JsonObject closed = backend.requests("/items/updateActivity").get(0).body.getAsJsonObject();
        assertEquals(activityId, closed.get("activityId").getAsString());
        // The close marks the activity completed. Its distance is computed the same way as for
        // incidents, and endLocation is a JSON string whose latitude is the current location's.
        assertEquals("completed", closed.get("activityStatus").getAsString());
        assertEquals(fix(51.5, -0.12).distanceTo(fix(51.501, -0.12)), closed.get("distance").getAsFloat(), 0.01);
        assertEquals(51.501, JsonParser.parseString(closed.get("endLocation").getAsString()).getAsJsonObject().get("latitude").getAsDouble(), 0);
        // Stopping also empties the stored location history.
        assertTrue(preferences.getArrayLocationData(app).isEmpty());
    }

    @Test
    public void exceptionReportCarriesKeyDeviceVersionsAndError() throws Exception {
        // A known key and device id let the report text be searched for them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        common.setSecretKey("KEY-1");

        common.exceptionHandler(host, "boom");
        idleUntil(() -> !backend.requests("/exceptionHandler").isEmpty());

        JsonObject card = backend.requests("/exceptionHandler").get(0).body.getAsJsonObject();
        // The report is a card object of @type MessageCard. All the details are packed into its
        // text field: key, device id, OS version, SDK version and the error message.
        assertEquals("MessageCard", card.get("@type").getAsString());
        String text = card.get("text").getAsString();
        for (String part : new String[]{"KEY-1", "device-1", "35", "1.3.1", "boom"}) {
            assertTrue(text, text.contains(part));
        }
    }
}
