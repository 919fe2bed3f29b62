package com.jalsavex.busbysideengine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.jalsavex.busbysideengine.location.LocationData;
import com.jalsavex.busbysideengine.location.LocationService;
import com.jalsavex.busbysideengine.location.PreferencesHelper;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.User;
import com.jalsavex.busbysideengine.utils.Common;

import backendstub.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A host activity and the engine joined to it the way configure joins them (activity stored, then
 * getInstance), with the singletons' state from earlier tests cleared, a listener that records the
 * engine's callbacks, and the backend stand-in on the port of the string settings.
 */
public abstract class EngineTestBase {

    protected Application app;
    protected Activity host;
    protected BBSideEngine engine;
    protected Common common = Common.getInstance();
    protected final PreferencesHelper preferences = PreferencesHelper.getPreferencesHelper();
    protected BackendStub backend;
    /** Each callback as {operation, status, payload}. */
    protected final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void joinEngine() throws Exception {
        backend = new BackendStub(BackendStub.PORT);
        backend.start();
        app = RuntimeEnvironment.getApplication();
        BBSideEngine.bbSideEngine = null;
        BBMotionHandler.bbMotionHandler = null;
        Constructor<Common> constructor = Common.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Common defaults = constructor.newInstance();
        for (Field field : Common.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(common, field.get(defaults));
            }
        }
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        engine = BBSideEngine.getInstance(host);
        engine.activity = host;
        BBSideEngine.getInstance(host);
        engine.setBBSideEngineListener((status, type, payload) -> callbacks.add(new Object[]{type, status, payload}));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** What a successful licence reply sets: the engine configured, its handlers made. */
    protected void configured() {
        engine.isConfigured = true;
        engine.validateKey();
    }

    protected SensorManager sensors() {
        return (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
    }

    /** A device with motion sensors and location granted, and a configured engine started on it. */
    protected void startEngine(boolean testMode) {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        configured();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        engine.startSideEngine(host, testMode);
    }

    protected static Location location(double latitude, double longitude, float speed) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        return location;
    }

    /** Delivers a fresh GPS fix to the listeners on the device's LocationManager. */
    public static void simulateFix(Context context, double latitude, double longitude, float speed) {
        Location location = location(latitude, longitude, speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected void storeLocation(double latitude, double longitude, float speed) {
        preferences.setLocationData(app, new LocationData(latitude, longitude, location(latitude, longitude, speed)));
    }

    /** Partner data as the licence reply carries it, with these incident notifications. */
    protected static User partner(String notifications) {
        return new Gson().fromJson("{\"id\":\"partner-7\",\"incidentNotifications\":" + notifications + "}", User.class);
    }

    /** Partner data with one notification on each channel, the webhook and Slack on the stand-in. */
    protected static User partnerOnEveryChannel() {
        String url = "http://localhost:" + BackendStub.PORT;
        return partner("[{\"notificationSettings\":\"email\",\"notificationEmail\":\"ops@example.com\"},"
                + "{\"notificationSettings\":\"sms\",\"notificationMobileNo\":\"7700900123\",\"notificationCountryCallingCode\":\"+44\"},"
                + "{\"notificationSettings\":\"webhooks\",\"notificationWebhookURL\":\"" + url + "/hooks/partner\"},"
                + "{\"notificationSettings\":\"Slack\",\"notificationWebhookURL\":\"" + url + "/slack/partner\"}]");
    }

    /** Runs the LocationService that the engine started last. */
    protected ServiceController<LocationService> runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** The payload of the latest callback of this operation, or null. */
    protected JSONObject payload(Constants.BBSideOperation type) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i)[0] == type) {
                return (JSONObject) callbacks.get(i)[2];
            }
        }
        return null;
    }

    protected boolean called(Constants.BBSideOperation type) {
        for (Object[] callback : callbacks) {
            if (callback[0] == type) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, as replies come from the io threads. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
