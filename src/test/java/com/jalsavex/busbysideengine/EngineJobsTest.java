/*
 * Drives the engine through start, stop, permission handling, motion detection and the incident
 * countdown under Robolectric. It feeds synthetic linear acceleration events and advances the main
 * looper clock so that delayed work runs. move sends one event to every registered sensor
 * listener, tenSeconds idles eleven seconds, and runInBackground gives the process cached
 * importance. Assertions read the callbacks recorded by EngineTestBase, the intents the app
 * started, and Common flags such as isAnalysingIncident.
 */
package com.jalsavex.busbysideengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.karumi.dexter.DexterActivity;
import com.jalsavex.busbysideengine.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import backendstub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest extends EngineTestBase {

    /**
     * A counter that rises by one per event, so every synthetic event gets a distinct and strictly
     * increasing timestamp.
     */
    private long timestamp = 0;

    private void move(float x, float y, float z) {
        Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // The event reaches every listener registered with the manager, including BBMotionHandler
        // while the engine runs.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(++timestamp).build();
        shadowOf(sensors()).sendSensorEventToListeners(event);
    }

    private void tenSeconds() {
        // Eleven seconds, one more than ten, so that work posted with a ten-second delay has
        // surely run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private void runInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // Cached importance for this pid makes ActivityManager report the app as not in the
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void startRegistersSensorsAndStartsTheLocationServiceInTheForeground() {
        startEngine(false);

        assertTrue(called(Constants.BBSideOperation.START));
        // Start registers the shared BBMotionHandler for both linear acceleration and the
        // gyroscope.
        assertTrue(shadowOf(sensors()).hasListener(BBMotionHandler.bbMotionHandler, sensors().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)));
        assertTrue(shadowOf(sensors()).hasListener(BBMotionHandler.bbMotionHandler, sensors().getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        // The service is started with the same foreground action that ForegroundServiceLauncher
        // uses.
        assertEquals("ACTION_START_FOREGROUND_SERVICE", intent.getAction());
        // Creating and starting the service posts its foreground notification, whose text is
        // expected to be Common's notification title.
        LocationService service = runService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(common.getNotificationTitle(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(engine.isEngineStarted());
        // A fresh start leaves the stored location history empty.
        assertTrue(preferences.getArrayLocationData(app).isEmpty());
    }

    @Test
    public void deniedPermissionsShowTheDialog() {
        configured();
        // With a rationale requested for fine location, denying every permission below is expected
        // to lead to the rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        engine.startSideEngine(host, false);
        // Dexter's activity carries the permission request and is driven by hand here, with every
        // requested permission denied under an arbitrary request code.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String[] permissions = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(42, permissions, denied);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_rationale_title), shadowOf(dialog).getTitle().toString());
        // The negative button stores the location-disabled message and clears Common's
        // location-enabled flag.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.location_disable), preferences.getLocationMessage(app));
        assertFalse(common.isLocationEnabled());

        // With an empty reason, the positive button asks the host for the permissions again, with
        // request code 0.
        engine.bbLocationHandler.permissionDialog("");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(host).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // With "forceDenied", the positive button instead opens this package's details page in
        // system settings and sets checkSettings.
        engine.bbLocationHandler.permissionDialog("forceDenied");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(common.isCheckSettings());
    }

    @Test
    public void locationOffStartsTheSettingsResolution() {
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, start asks the host for a settings resolution under
        // REQUEST_CHECK_SETTINGS, and no service is started.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startEngine(false);

        assertEquals(Constants.RequestCode.REQUEST_CHECK_SETTINGS, shadowOf(host).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopUnregistersAndARestartRegistersTheSensorsAgain() {
        startEngine(false);
        Intent serviceIntent = shadowOf(app).peekNextStartedService();
        // Listing LocationService as running lets stop find it, and the stopped service must match
        // the component that was started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        engine.stopSideEngine();
        assertTrue(called(Constants.BBSideOperation.STOP));
        assertFalse(engine.isEngineStarted());
        assertEquals(serviceIntent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // Stop removes BBMotionHandler from every sensor, and a new start registers it again.
        assertFalse(shadowOf(sensors()).hasListener(BBMotionHandler.bbMotionHandler));

        engine.startSideEngine(host, false);
        assertTrue(shadowOf(sensors()).hasListener(BBMotionHandler.bbMotionHandler, sensors().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)));
    }

    @Test
    public void stopDuringTheCountdownRaisesNoIncidentAndARestartChecksAgain() {
        // In testing mode one event of (3, 4, 12) starts the countdown. Stopping inside it must
        // cancel it, so there is still no incident eleven seconds later.
        startEngine(true);
        move(3, 4, 12);
        engine.stopSideEngine();
        tenSeconds();
        assertFalse(called(Constants.BBSideOperation.INCIDENT_DETECTED));

        // After a restart the same event does raise the incident, so stopping leaves nothing that
        // blocks a later countdown.
        engine.startSideEngine(host, true);
        move(3, 4, 12);
        tenSeconds();
        assertTrue(called(Constants.BBSideOperation.INCIDENT_DETECTED));
    }

    @Test
    public void aRemovedMotionListenerHearsNoMore() {
        startEngine(true);
        int[] heard = {0};
        // Counts deliveries to an extra listener; only the event sent before removeListener
        // reaches it.
        BBMotionHandler.Listener listener = (acceleration, gyroscope, orientation) -> heard[0]++;
        BBMotionHandler.bbMotionHandler.addListener(listener);
        move(0, 0, 1);
        BBMotionHandler.bbMotionHandler.removeListener(listener);
        move(0, 0, 1);
        assertEquals(1, heard[0]);
    }

    @Test
    public void testingModeCrossingRaisesOneIncidentAndOpensThePage() throws Exception {
        engine.setUserName("Ann");
        startEngine(true);
        // A second crossing during the countdown, while isAnalysingIncident is set, adds nothing,
        // so exactly one INCIDENT_DETECTED follows.
        move(3, 4, 12);
        move(3, 4, 12);
        assertTrue(common.isAnalysingIncident());
        tenSeconds();

        assertEquals(1, callbacks.stream().filter(c -> c[0] == Constants.BBSideOperation.INCIDENT_DETECTED).count());
        // In testing mode the payload carries customTheme false and confidence 0.
        assertFalse(payload(Constants.BBSideOperation.INCIDENT_DETECTED).getBoolean("customTheme"));
        assertEquals(0, payload(Constants.BBSideOperation.INCIDENT_DETECTED).getDouble("confidence"), 0);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(LibUiActivity.class.getName(), page.getComponent().getClassName());
        // The page opened is LibUiActivity, given the user name and the testing flag as extras.
        assertEquals("Ann", page.getStringExtra("userName"));
        assertTrue(page.getBooleanExtra("flagTestingMode", false));
    }

    @Test
    public void belowTheThresholdNothingStarts() {
        startEngine(true);
        // This event has the same x and y as the crossing event but zero z, and no analysis
        // begins.
        move(3, 4, 0);
        assertFalse(common.isAnalysingIncident());
    }

    @Test
    public void okFromTheMlCheckReleasesTheLatchAndNoIncidentFollows() throws Exception {
        startEngine(false);
        // The stored speed is 3 against a minimum of 5. Ten strong events send a check to
        // incidents/v2.
        common.setMinSpeed(5);
        storeLocation(51.5, -0.12, 3);
        for (int i = 0; i < 10; i++) {
            move(20, 20, 0);
        }
        // The reply ends the analysis, and eleven more seconds raise no incident.
        idleUntil(() -> !common.isAnalysingIncident());

        BackendStub.Request request = backend.requests("/incidents/v2").get(0);
        // The check carries the apiKey string resource, maxSpeed as an array that starts with the
        // stored speed 3.0, and the activity cycling.
        assertEquals(app.getString(R.string.apiKey), request.apiKey);
        assertEquals(3.0, request.body.getAsJsonObject().getAsJsonArray("maxSpeed").get(0).getAsDouble(), 0);
        assertEquals("cycling", request.body.getAsJsonObject().get("activity").getAsString());
        tenSeconds();
        assertFalse(called(Constants.BBSideOperation.INCIDENT_DETECTED));

        // A second burst sends a second check, which shows that the analysis was released after
        // the first.
        for (int i = 0; i < 10; i++) {
            move(20, 20, 0);
        }
        idleUntil(() -> backend.requests("/incidents/v2").size() == 2);
        assertEquals(2, backend.requests("/incidents/v2").size());
    }

    @Test
    public void countdownRaisesTheIncidentOnlyWhenTheRiderStaysSlowAndClose() {
        startEngine(false);

        // Slow at 0.5 and unmoved across the countdown, so the incident is raised.
        storeLocation(51.5, -0.12, 0.5f);
        move(20, 20, 0);
        tenSeconds();
        assertTrue(called(Constants.BBSideOperation.INCIDENT_DETECTED));

        callbacks.clear();
        // resumeSideEngine re-arms detection after the incident.
        engine.resumeSideEngine();
        move(20, 20, 0);
        // Moving 0.0003 degrees of latitude, about 33 m, during the countdown cancels it, and the
        // analysis flag clears.
        storeLocation(51.5003, -0.12, 0.5f);
        tenSeconds();
        assertFalse(called(Constants.BBSideOperation.INCIDENT_DETECTED));
        assertFalse(common.isAnalysingIncident());

        move(20, 20, 0);
        // Staying in place but at speed 5 also cancels the countdown.
        storeLocation(51.5003, -0.12, 5);
        tenSeconds();
        assertFalse(called(Constants.BBSideOperation.INCIDENT_DETECTED));
        assertFalse(common.isAnalysingIncident());

        // With the stored location cleared, the countdown ends in an incident.
        preferences.setStringData(app, "location_data", null);
        move(20, 20, 0);
        tenSeconds();
        assertTrue(called(Constants.BBSideOperation.INCIDENT_DETECTED));
    }

    @Test
    public void inTheBackgroundStandardNotifiesThePartnerAndCustomOnlyCalls() throws Exception {
        common.setPartnerData(partner("[]"));
        // In the background with the standard theme, the partner gets one insertIncident and no
        // page is opened.
        runInBackground();
        startEngine(false);
        move(20, 20, 0);
        tenSeconds();
        idleUntil(() -> !backend.requests("/items/insertIncident").isEmpty());
        assertEquals(1, backend.requests("/items/insertIncident").size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // After a further eleven seconds the analysis flag is clear again.
        tenSeconds();
        assertFalse(common.isAnalysingIncident());

        callbacks.clear();
        // With the custom theme the callback carries customTheme true, and there is neither a
        // second insertIncident nor a page.
        engine.setCustomTheme(Constants.BBTheme.CUSTOM);
        move(20, 20, 0);
        tenSeconds();
        assertTrue(payload(Constants.BBSideOperation.INCIDENT_DETECTED).getBoolean("customTheme"));
        assertEquals(1, backend.requests("/items/insertIncident").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void configureStoresTheEnvironmentAndKeepsTheEmailSubject() throws Exception {
        String subject = common.getEmailSubject();
        // configure stores the environment in Common and leaves the email subject unchanged.
        BBSideEngine.configure(host, "KEY-1", Constants.ENVIRONMENT_SANDBOX, Constants.BBTheme.STANDARD);
        idleUntil(() -> called(Constants.BBSideOperation.CONFIGURE));

        assertEquals(Constants.ENVIRONMENT_SANDBOX, common.getEnvironment());
        assertEquals(subject, common.getEmailSubject());
    }

    @Test
    public void commonLogsLikeTheEngineWhenLoggingIsOn() {
        common.showLog("hello");
        common.showLogError("bad");
        common.showExceptionLog(new IllegalStateException("worse"));
        // showLog writes under LOG_TAG. Error and exception logs go under LOG_TAG plus " Error "
        // at INFO level, with the exception logged as its message.
        assertEquals("hello", ShadowLog.getLogsForTag(Constants.LOG_TAG).get(0).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag(Constants.LOG_TAG + " Error ").get(0).type);
        assertEquals("worse", ShadowLog.getLogsForTag(Constants.LOG_TAG + " Error ").get(1).msg);

        ShadowLog.clear();
        // showLogs(false) silences both the plain and the error logs.
        engine.showLogs(false);
        common.showLog("hidden");
        common.showLogError("hidden");
        assertTrue(ShadowLog.getLogsForTag(Constants.LOG_TAG).isEmpty());
        assertTrue(ShadowLog.getLogsForTag(Constants.LOG_TAG + " Error ").isEmpty());
    }
}
