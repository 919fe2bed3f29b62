/*
 * Runs one shared crash-detection engine for a phone app. Motion events from BBMotionHandler
 * arrive in onMotionDetected, where a large enough acceleration starts a 10 s check; while the
 * check runs, samples are reduced to a row of per-channel minimum and maximum values that goes to
 * an ML service. When the check ends with the rider slow and barely moved, and the ML service has
 * not answered "ok", triggerIncidentEvent shows the incident screen, or from the background
 * reports at once through notifyPartner, which inserts the incident and fans out email, SMS,
 * webhook and slack alerts whose replies are tallied by updateAlertCount. Calls must go
 * getInstance, then configure, whose server check creates the handlers that startSideEngine and
 * stopSideEngine need; start opens an activity record and stop closes it. State is shared through
 * the static instance, the Common singleton and PreferencesHelper storage, and every network reply
 * is handled on the main thread.
 */
package com.jalsavex.busbysideengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsavex.busbysideengine.location.LocationData;
import com.jalsavex.busbysideengine.location.LocationUtils;
import com.jalsavex.busbysideengine.location.PreferencesHelper;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.ApiClient;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.ApiService;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.BBSideEngineListener;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.BBSideEngineUIListener;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.Config;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.ConfigResponse;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.Response;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.SideMlRequest;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.SideMlResponse;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.User;
import com.jalsavex.busbysideengine.utils.Common;
import com.jalsavex.busbysideengine.utils.ContactClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BBSideEngine implements BBMotionHandler.Listener {

    /**
     * The one shared engine, created by getInstance; configure returns at once while it is still
     * null.
     */
    static BBSideEngine bbSideEngine;
    /**
     * Sent lowercased to the configuration check, but as given in the incident and activity
     * payloads.
     */
    String environment = "";

    /**
     * License key from configure, sent unprefixed as licenseKey and incidentRaisedFromKey;
     * configure also saves it under API_KEY with a "Bearer " prefix.
     */
    String secretKey = "";
    String userName = "";
    /**
     * CUSTOM leaves presentation to the host app: startIncidentActivity does nothing more and the
     * incident callback carries customTheme true. Only STANDARD lets notifyPartner run from the
     * background path and from timerFinish.
     */
    Constants.BBTheme customTheme = Constants.BBTheme.STANDARD;

    /**
     * Null until configure or the setup block of getInstance stores the activity; most methods
     * here dereference it, so they need that to have happened first.
     */
    public Context context = null;

    boolean showLog = true;
    boolean enableActivityTelemetry = true;

    BBMotionHandler bbMotionHandler = null;
    BBLocationHandler bbLocationHandler = null;

    BBSideEngineListener bbSideEngineListener = null;
    BBSideEngineUIListener bbSideEngineListenerUI = null;

    Common common;
    PreferencesHelper preferencesHelper;
    boolean pageCalled = false;
    public Activity activity;

    /**
     * Three services are built in the getInstance setup block from separate clients: one for slack
     * posts, one for the main API and one for the ML request.
     */
    ApiService apiServiceSlack;
    ApiService apiService;
    ApiService apiServiceForSideML;

    /**
     * Set only by a parsable configuration reply and cleared by a failed call; startSideEngine
     * refuses to run while it is false.
     */
    boolean isConfigured = false;
    /**
     * The countdown started by the last acceleration spike, kept so a new spike or stopSideEngine
     * can cancel it.
     */
    CountDownTimer countDownTimer;
    /**
     * Gate for sample collection: set when a check starts and cleared when the ML request is
     * built, so each check sends a single row.
     */
    public boolean collectingData = false;
    /**
     * Decides whether triggerIncidentEvent acts. getInstance, startSideEngine,
     * startIncidentActivity, stopSideEngine, a replaced countdown and a non-"ok" ML reply set it
     * true; only an ML "ok" reply sets it false, which suppresses the incident for that check.
     */
    public boolean incidentDetected = true;
    /**
     * Counts distinct sensor timestamps in the open window; when it reaches
     * motionArrayUpdateInterval the next event closes the window. It is not reset when a new check
     * starts, so the first window of a check may close early.
     */
    public int motionArrayCurrentUpdateCycle = 0;
    public int motionArrayUpdateInterval = 9;
    /**
     * Timestamp of the last event that moved the counter, used to skip repeated timestamps.
     */
    public long motionTimestamp = 0;

    ApiClient apiClient;
    /**
     * Hold the contact of the most recent sendSMS call; each call overwrites them.
     */
    String countryCode = "";
    String phoneNumber = "";
    /**
     * Tallies for the alerts of one incident; callAPIForIncident zeroes them before sending
     * alerts, and updateAlertCount compares their sum with the number of configured notifications.
     */
    int totalAlertCount = 0;
    int totalSuccessAlerts = 0;
    int totalFailedAlerts = 0;
    /**
     * Server id of the incident whose alerts are pending. While it is empty updateAlertCount posts
     * nothing, and it is cleared once the total has been posted.
     */
    String incidentId = "";

    /**
     * Raw samples of the open window, one list per channel; updateMotionArrays replaces them with
     * new empty lists.
     */
    ArrayList<Float> accelerometerXArray;
    ArrayList<Float> accelerometerYArray;
    ArrayList<Float> accelerometerZArray;
    ArrayList<Float> gyroscopeXArray;
    ArrayList<Float> gyroscopeYArray;
    ArrayList<Float> gyroscopeZArray;
    ArrayList<Float> orientationPitchArray;
    ArrayList<Float> orientationYawArray;
    ArrayList<Float> orientationRollArray;
    ArrayList<Float> speedArray = new ArrayList<>();
    /**
     * CSV summary rows of the current check; emptied whenever a check starts, an incident is
     * presented or the engine starts.
     */
    ArrayList<String> last5SecIncidentMotionBuffer = new ArrayList<>();

    /**
     * Sent as activity in the ML request and as both activity and type in the flare payload; no
     * code here assigns it again.
     */
    String activityType = "cycling";
    /**
     * Copied into the INCIDENT_DETECTED callback JSON as confidence.
     */
    float confidence = 0;


    /**
     * Summary of the last closed window: maximum, minimum and maximum minus minimum per channel.
     * They outlive the emptied window, so notifyPartner's flare payload reports the last window
     * that closed. A channel with no samples in a window keeps its values from an earlier window,
     * or 0.
     */
    Float speedArrayMaxValue = 0.0f;
    Float speedArrayMinValue = 0.0f;
    Float diffSpeed = 0.0f;

    Float accelerometerXArrayMaxValue = 0.0f;
    Float accelerometerXArrayMinValue = 0.0f;
    Float diffAccelerometerX = 0.0f;

    Float accelerometerYArrayMaxValue = 0.0f;
    Float accelerometerYArrayMinValue = 0.0f;
    Float diffAccelerometerY = 0.0f;

    Float accelerometerZArrayMaxValue = 0.0f;
    Float accelerometerZArrayMinValue = 0.0f;
    Float diffAccelerometerZ = 0.0f;

    Float gyroscopeXArrayMaxValue = 0.0f;
    Float gyroscopeXArrayMinValue = 0.0f;
    Float diffGyroscopeX = 0.0f;

    Float gyroscopeYArrayMaxValue = 0.0f;
    Float gyroscopeYArrayMinValue = 0.0f;
    Float diffGyroscopeY = 0.0f;

    Float gyroscopeZArrayMaxValue = 0.0f;
    Float gyroscopeZArrayMinValue = 0.0f;
    Float diffGyroscopeZ = 0.0f;

    Float orientationPitchArrayMaxValue = 0.0f;
    Float orientationPitchArrayMinValue = 0.0f;
    Float diffOrientationPitch = 0.0f;

    Float orientationYawArrayMaxValue = 0.0f;
    Float orientationYawArrayMinValue = 0.0f;
    Float diffOrientationYaw = 0.0f;

    Float orientationRollArrayMaxValue = 0.0f;
    Float orientationRollArrayMinValue = 0.0f;
    Float diffOrientationRoll = 0.0f;

    /**
     * Kept so the receiver can unregister itself through the same manager it was registered with.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Creates the shared engine on the first call. The setup block runs only when an activity is
     * already stored and the argument is non-null, so the very first call only creates the object;
     * configure stores the activity and then calls this again so the block runs. Each setup run
     * clears the incident buffer and window, rebuilds the three API services on the new context,
     * initialises Common and registers the location-enabled receiver again.
     */
    public static BBSideEngine getInstance(Activity mActivity) {
        if (bbSideEngine == null)
            bbSideEngine = new BBSideEngine();

        if (bbSideEngine.activity != null && mActivity != null){
            bbSideEngine.last5SecIncidentMotionBuffer = new ArrayList<>();
            bbSideEngine.incidentDetected = true;
            bbSideEngine.updateMotionArrays();
            bbSideEngine.motionArrayCurrentUpdateCycle = 0;
            bbSideEngine.motionArrayUpdateInterval = 9;

            bbSideEngine.activity = mActivity;
            bbSideEngine.context = mActivity;


            // The services are rebuilt on every setup run so they use the context of the newest
            // activity.
            bbSideEngine.apiServiceSlack = ApiClient.getApiClient().getClientForSlack(bbSideEngine.context).create(ApiService.class);

            bbSideEngine.apiService = ApiClient.getApiClient().getClient(bbSideEngine.context).create(ApiService.class);

            bbSideEngine.apiServiceForSideML = ApiClient.getApiClient().getClientForSideMLv2(bbSideEngine.context).create(ApiService.class);

            Common.getInstance().init(bbSideEngine.context);

            // Registered again on each setup run; the receiver unregisters itself after its first
            // matching broadcast.
            bbSideEngine.registerBroadCasterForLocationEnabled();
        }

        return bbSideEngine;
    }


    /**
     * Takes the Common, PreferencesHelper and ApiClient singletons; the context stays null until
     * configure runs.
     */
    BBSideEngine() {
        common = Common.getInstance();
        preferencesHelper = PreferencesHelper.getPreferencesHelper();
        apiClient = ApiClient.getApiClient();
    }


    /**
     * Stores the key, environment, theme and activity, persists key and environment, then calls
     * getInstance so the setup block builds services for this activity. It must follow a first
     * getInstance call. The saved started state is read and cleared; the engine is restarted,
     * outside testing mode, only when handlers already exist from an earlier successful
     * configuration. The server check in configureSdk runs last and asynchronously, so on a first
     * configuration the handlers appear only when its reply arrives.
     */
    public static void configure(Activity appContext, String key, String env, Constants.BBTheme theme) {
        if (bbSideEngine == null) {
            return;
        }
        bbSideEngine.activity = appContext;
        bbSideEngine.context = appContext;
        bbSideEngine.secretKey = key;
        bbSideEngine.customTheme = theme;
        bbSideEngine.environment = env;

        PreferencesHelper.getPreferencesHelper().setStringData(appContext, "API_KEY", "Bearer " + key);

        PreferencesHelper.getPreferencesHelper().storeApiKey(appContext, "ENVIRONMENT", bbSideEngine.environment);

        // Read before it is cleared on the next line; if the restart below runs, startSideEngine
        // sets the flag back to true.
        boolean wasStarted = PreferencesHelper.getPreferencesHelper().isSideEngineStarted(appContext);
        PreferencesHelper.getPreferencesHelper().setSideEngineState(appContext, false);

        getInstance(appContext);

        if (wasStarted && bbSideEngine.bbMotionHandler != null && bbSideEngine.bbLocationHandler != null){
            bbSideEngine.startSideEngine(bbSideEngine.activity, false);
        }


        Common.getInstance().setSecretKey(key);
        Common.getInstance().setEnvironment(env);

        // Testing mode is switched off here; startSideEngine later sets it from its own argument.
        Common.getInstance().setFlagTestingMode(false);

        // Uses the environment stored above, so an empty env argument is caught by configureSdk's
        // check and nothing is sent.
        bbSideEngine.configureSdk(key, bbSideEngine.environment);

    }


    /**
     * Empties the ten sample lists. The alert tallies and incidentId are left alone, so a window
     * flush while an incident's alerts are pending does not lose its total.
     */
    public void updateMotionArrays() {
        accelerometerXArray = new ArrayList<>();
        accelerometerYArray = new ArrayList<>();
        accelerometerZArray = new ArrayList<>();
        gyroscopeXArray = new ArrayList<>();
        gyroscopeYArray = new ArrayList<>();
        gyroscopeZArray = new ArrayList<>();
        orientationPitchArray = new ArrayList<>();
        orientationYawArray = new ArrayList<>();
        orientationRollArray = new ArrayList<>();
        speedArray = new ArrayList<>();
    }


    /**
     * Called from the configuration reply right after isConfigured is set. It clears the analysis
     * latch and creates the motion handler and a new location handler, which startSideEngine and
     * stopSideEngine require. Each successful configuration replaces the location handler. With
     * isConfigured false it only shows a toast.
     */
    public void validateKey() {
        if (isConfigured) {
            common.setAnalysingIncident(false);
            bbMotionHandler = BBMotionHandler.getInstance(bbSideEngine.context);
            bbLocationHandler = new BBLocationHandler();
            bbLocationHandler.getInstance(bbSideEngine.context, common);
            log("SDK is configured");
        }
        else{
            toast(bbSideEngine.context, "Secret key is invalid");
        }
    }


    /**
     * Copies the flag to Common as well. The confirmation below is written only when logging was
     * turned on, because log checks the new value.
     */
    public void showLogs(boolean isLogEnable){
        showLog = isLogEnable;
        common.setShowLog(isLogEnable);
        log(showLog ? "Log is enabled." : "Log is disabled");

    }

    public void setLocationNotificationTitle(String title){
        common.setNotificationTitle(title);
    }

    public void setStickyEnable(boolean isStickyEnable){
        common.setStickyEnable(isStickyEnable);
    }


    public void enableActivityTelemetry(boolean insertActivityTelemetry) {
        enableActivityTelemetry = insertActivityTelemetry;
    }

    /**
     * Writes at info level under Constants.LOG_TAG, and only while showLog is true.
     */
    public void log(String msg) {
        if (showLog){
            Log.i(Constants.LOG_TAG , msg);
        }
    }

    /**
     * Also writes at info level, with " Error " appended to the tag, and is silenced by the same
     * flag.
     */
    public void logError(String msg) {
        if (showLog){
            Log.i(Constants.LOG_TAG + " Error " , msg);
        }
    }

    public void toast(Context c, String message){
        Toast.makeText(c,message,Toast.LENGTH_SHORT).show();
    }


    public void setCustomTheme(Constants.BBTheme customTheme){
        this.customTheme = customTheme;
    }

    /**
     * Stored here only to be passed to LibUiActivity as the userName extra; alert texts use the
     * rider name held in Common instead.
     */
    public void setUserName(String userName){
        this.userName = userName;
    }

    /**
     * Stored in Common, where the slack text and the webhook payload read it.
     */
    public void setUserId(String riderId){
        common.setRiderId(riderId);
    }


    /**
     * Stored in Common; notifyPartner calls toLowerCase on it, so it has to be set before an
     * incident is reported.
     */
    public void setUserEmail(String riderEmail){
        common.setRiderEmail(riderEmail);
    }



    /**
     * Resets the incident buffer and window, then chooses how to present the incident. With the
     * CUSTOM theme nothing more happens here and the host app acts on the INCIDENT_DETECTED
     * callback. In the background, the STANDARD theme outside testing mode reports to the partner
     * at once, and the latch is released 10 s later. In the foreground, LibUiActivity is started
     * with the user name and the testing flag.
     */
    public void startIncidentActivity() {

        last5SecIncidentMotionBuffer = new ArrayList<>();
        incidentDetected = true;
        updateMotionArrays();

        if (customTheme == Constants.BBTheme.CUSTOM) {

        } else {

            if (common.isAppInBackground()) {
                if (customTheme == Constants.BBTheme.STANDARD && !common.isFlagTestingMode()) {
                    notifyPartner();
                }
                // Runs for every non-custom background case, including testing mode, so new spikes
                // can start checks again after 10 s.
                resumeSensorIfAppInBackground();
            } else {
                Intent intent = new Intent(bbSideEngine.context, LibUiActivity.class);
                intent.putExtra("userName", userName);
                intent.putExtra("flagTestingMode", common.isFlagTestingMode());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                bbSideEngine.context.startActivity(intent);
            }
        }

    }

    /**
     * Releases the analysis latch after 10 s so onMotionDetected can start a new check; the
     * one-second ticks do nothing. The timer is not stored, so stopSideEngine cannot cancel it.
     */
    public void resumeSensorIfAppInBackground() {
        new CountDownTimer(10 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                common.setAnalysingIncident(false);
            }
        }.start();
    }


    /**
     * Clears the incident buffer and window and sets testing mode before anything else, so the
     * first motion event already sees the new mode. The rest runs only when configuration has
     * succeeded and both handlers exist: it registers this engine as motion listener, starts
     * location and then motion, reports START, empties the stored track, marks the engine started
     * and opens an activity record. When only the handlers are missing it returns without a toast.
     */
    public void startSideEngine(Activity activity,boolean flagTestMode){

        last5SecIncidentMotionBuffer = new ArrayList<>();
        incidentDetected = true;
        updateMotionArrays();


        common.setFlagTestingMode(flagTestMode);



        if (isConfigured && bbLocationHandler != null && bbMotionHandler != null){

            bbMotionHandler.addListener(this);
            bbLocationHandler.start(activity);
            bbMotionHandler.start();

            if (bbSideEngineListener != null)
                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.START,null);

            ArrayList<LocationData> locationDataArrayList = new ArrayList<>();
            // The track is emptied before insertActivity so the distances later summed by
            // updateActivity and notifyPartner cover this run only.
            preferencesHelper.setArrayLocationData(context, locationDataArrayList);
            // Read back by isEngineStarted and by configure, which restarts the engine when it was
            // left started.
            preferencesHelper.setSideEngineState(context, true);
            insertActivity();
        }
        else{
            if(!isConfigured){
               Common.getInstance().showToast(common.getPleaseEnterValidLicenseKey());
            }
        }

    }



    /**
     * The activity record is closed before the handlers stop, while the last location and the
     * stored track are still there for endLocation and distance. A running check is cancelled and
     * its latch released, so a later start checks again. Does nothing until configure has
     * created the handlers.
     */
    public void stopSideEngine(){

        if ( bbLocationHandler != null && bbMotionHandler != null){

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            common.setAnalysingIncident(false);
            incidentDetected = true;
            updateActivity();

            // Cleared before the handlers stop, so isEngineStarted reports false at once and a
            // later configure does not restart the engine.
            preferencesHelper.setSideEngineState(context, false);

            bbLocationHandler.stop();
            bbMotionHandler.stop();

            if (bbSideEngineListener != null)
                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.STOP,null);

        }
    }



    /**
     * Reads the persisted flag, so the answer survives app restarts; configure clears it until its
     * restart path sets it again.
     */
    public boolean isEngineStarted(){
        return preferencesHelper.isSideEngineStarted(context);

    }



    /**
     * Called by BBMotionHandler with an acceleration event, which must be non-null, plus gyroscope
     * and orientation events that may be null. A magnitude above the threshold, while no check is
     * running, starts a 10 s countdown. While a check runs outside testing mode, each event adds
     * its sample to the open window, and the window is closed into a CSV row after nine new
     * timestamps.
     */
    @Override
    public void onMotionDetected(SensorEvent linearAccelerationSensorEvent, SensorEvent gyroscopeSensorEvent, SensorEvent orientationSensorEvent) {

        // Stays 0 for any other sensor type, so such events never start a check.
        double acceleration = 0;


        if (linearAccelerationSensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION || (linearAccelerationSensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {

            // Magnitude of the three-axis vector: values 3, 4 and 12 give sqrt(9 + 16 + 144) = 13,
            // which starts a check when the threshold is 10.
            acceleration = Math.sqrt(linearAccelerationSensorEvent.values[0] * linearAccelerationSensorEvent.values[0] + linearAccelerationSensorEvent.values[1] * linearAccelerationSensorEvent.values[1] + linearAccelerationSensorEvent.values[2] * linearAccelerationSensorEvent.values[2]);

        }


        // Outside testing mode the threshold is the value configureSdk took from
        // minSpeedThresholdAndroid; testing mode uses the thresholdAndroid value.
        double motionThreshold = common.getMotionThreshold();
        if (common.isFlagTestingMode()) {
            motionThreshold = common.getConfigMotionThreshold();
        }

        // The latch keeps a second countdown from starting while one check is running. It is
        // cleared by an ML "ok", by the countdown deciding the rider is still moving, 10 s after a
        // background incident, and by cancel, resume or stop.
        if ((acceleration > motionThreshold || (acceleration < motionThreshold * -1.0)) && common.isAnalysingIncident()== false) {

            common.setAnalysingIncident(true);
            collectingData = true;
            // A new check starts from an empty buffer, so its first closed window is the one that
            // sends the ML request.
            last5SecIncidentMotionBuffer = new ArrayList<>();
            // The stored fix at the moment of the spike, compared with the fix when the countdown
            // ends to measure how far the rider moved.
            Location initialLocationData = null;
            if (preferencesHelper.getLocationData(context) != null){
                initialLocationData = preferencesHelper.getLocationData(context).getLocation();
            }

            // A timer still held here belongs to an earlier check that finished or had its latch
            // released; cancelling it and resetting incidentDetected keeps that check's ML verdict
            // from deciding this one.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                incidentDetected = true;
            }
            Location finalInitialLocationData = initialLocationData;
            countDownTimer = new CountDownTimer(10 * 1000, 1000) {
                @SuppressLint("LongLogTag")
                public void onTick(long millisUntilFinished) {

                }

                // Testing mode always reports. Otherwise an incident is reported when the last
                // speed is below the configured minimum speed and the distance moved since the
                // spike is under the configured metres. With minimum 2 m/s, last speed 0.5 m/s,
                // movedMeters 20 and 6 m moved, triggerIncidentEvent runs; with 30 m moved the
                // latch is released instead. With no fix at the start, it reports without the
                // check.
                public void onFinish() {

                    if (common.isFlagTestingMode()) {
                        // triggerIncidentEvent does not release the latch; cancel, resume, stop or
                        // the background timer do that later.
                        triggerIncidentEvent();

                    } else {
                        Location lastLocation;
                        // Falls back to the start fix when none is stored now, which makes the
                        // measured distance 0.
                        if (preferencesHelper.getLocationData(context) != null) {
                            lastLocation = preferencesHelper.getLocationData(context).getLocation();
                        } else {
                            lastLocation = finalInitialLocationData;
                        }

                        if (finalInitialLocationData != null && lastLocation != null) {

                            double avgSpeed = common.getMinSpeed();
                            double distanceInMeters = finalInitialLocationData.distanceTo(lastLocation);

                            // Both conditions must hold to report; failing either releases the
                            // latch so the next spike can start a new check.
                            if (avgSpeed > lastLocation.getSpeed()) {
                                if (common.getMovedMeters() > distanceInMeters) {
                                    triggerIncidentEvent();
                                } else {
                                    common.setAnalysingIncident(false);
                                }
                            } else {
                                common.setAnalysingIncident(false);
                            }

                        } else {
                            triggerIncidentEvent();
                        }
                    }

                }
            }.start();
        }


        // Collection runs only while a check is active and its ML request has not been built yet;
        // testing mode skips it and relies on the countdown alone.
        if (common.isAnalysingIncident() && collectingData && common.isFlagTestingMode() == false) {


            // Reassigned on every event, so any outside change to this public field has no effect
            // on the window length.
            motionArrayUpdateInterval = 9;


            // Closing branch. This event's sample is added first, so the speed and accelerometer
            // lists hold at least one value for the min and max calls below. From counter 0, nine
            // events with new timestamps raise it to 9 and the tenth event lands here, giving ten
            // samples per list.
            if (motionArrayCurrentUpdateCycle >= motionArrayUpdateInterval) {
                LocationData locationData = preferencesHelper.getLocationData(context);
                // Speed of the stored fix in metres per second, or 0 when no fix is stored.
                float speed = 0;
                if (locationData != null)
                    speed = locationData.getLocation().getSpeed();
                speedArray.add(speed);


                accelerometerXArray.add(linearAccelerationSensorEvent.values[0]);
                accelerometerYArray.add(linearAccelerationSensorEvent.values[1]);
                accelerometerZArray.add(linearAccelerationSensorEvent.values[2]);

                if (gyroscopeSensorEvent != null) {

                    gyroscopeXArray.add(gyroscopeSensorEvent.values[0]);
                    gyroscopeYArray.add(gyroscopeSensorEvent.values[1]);
                    gyroscopeZArray.add(gyroscopeSensorEvent.values[2]);

                }

                if (orientationSensorEvent != null) {


                    orientationPitchArray.add(orientationSensorEvent.values[0]);
                    orientationYawArray.add(orientationSensorEvent.values[1]);
                    orientationRollArray.add(orientationSensorEvent.values[2]);
                }

                try {


                    speedArrayMaxValue = Collections.max(speedArray);
                    speedArrayMinValue = Collections.min(speedArray);

                    diffSpeed = speedArrayMaxValue - speedArrayMinValue;


                    accelerometerXArrayMaxValue = Collections.max(accelerometerXArray);
                    accelerometerXArrayMinValue = Collections.min(accelerometerXArray);
                    diffAccelerometerX = accelerometerXArrayMaxValue - accelerometerXArrayMinValue;


                    accelerometerYArrayMaxValue = Collections.max(accelerometerYArray);
                    accelerometerYArrayMinValue = Collections.min(accelerometerYArray);
                    diffAccelerometerY = accelerometerYArrayMaxValue - accelerometerYArrayMinValue;

                    accelerometerZArrayMaxValue = Collections.max(accelerometerZArray);
                    accelerometerZArrayMinValue = Collections.min(accelerometerZArray);

                    diffAccelerometerZ = accelerometerZArrayMaxValue - accelerometerZArrayMinValue;

                    // Gyroscope and orientation lists fill only when those events were present, so
                    // they are checked before taking min and max.
                    if (gyroscopeXArray != null && gyroscopeXArray.size() > 0) {
                        gyroscopeXArrayMaxValue = Collections.max(gyroscopeXArray);
                        gyroscopeXArrayMinValue = Collections.min(gyroscopeXArray);
                        diffGyroscopeX = gyroscopeXArrayMaxValue - gyroscopeXArrayMinValue;
                    }

                    if (gyroscopeYArray != null && gyroscopeYArray.size() > 0) {
                        gyroscopeYArrayMaxValue = Collections.max(gyroscopeYArray);
                        gyroscopeYArrayMinValue = Collections.min(gyroscopeYArray);
                        diffGyroscopeY = gyroscopeYArrayMaxValue - gyroscopeYArrayMinValue;
                    }

                    if (gyroscopeZArray != null && gyroscopeZArray.size() > 0) {
                        gyroscopeZArrayMaxValue = Collections.max(gyroscopeZArray);
                        gyroscopeZArrayMinValue = Collections.min(gyroscopeZArray);
                        diffGyroscopeZ = gyroscopeZArrayMaxValue - gyroscopeZArrayMinValue;
                    }

                    if (orientationPitchArray != null && orientationPitchArray.size() > 0) {
                        orientationPitchArrayMaxValue = Collections.max(orientationPitchArray);
                        orientationPitchArrayMinValue = Collections.min(orientationPitchArray);
                        diffOrientationPitch = orientationPitchArrayMaxValue - orientationPitchArrayMinValue;
                    }

                    if (orientationYawArray != null && orientationYawArray.size() > 0) {
                        orientationYawArrayMaxValue = Collections.max(orientationYawArray);
                        orientationYawArrayMinValue = Collections.min(orientationYawArray);
                        diffOrientationYaw = orientationYawArrayMaxValue - orientationYawArrayMinValue;
                    }

                    if (orientationRollArray != null && orientationRollArray.size() > 0) {
                        orientationRollArrayMaxValue = Collections.max(orientationRollArray);
                        orientationRollArrayMinValue = Collections.min(orientationRollArray);
                        diffOrientationRoll = orientationRollArrayMaxValue - orientationRollArrayMinValue;
                    }

                } catch (Exception e) {
                    common.exceptionHandler(activity, "Motion array :" + e.getMessage());
                    log(e.getMessage());
                }

                // Appended as the last CSV field; the ML request builder does not read it.
                String activityLabel = "Running";

                // Row of 31 comma-separated fields: for speed, accel X, Y, Z, gyro X, Y, Z, pitch,
                // yaw and roll in that order, the maximum, minimum and difference, then the label.
                // So for channel k from 0 to 9, field 3k is the maximum, 3k+1 the minimum and 3k+2
                // the difference.
                String data = speedArrayMaxValue.toString() + "," + speedArrayMinValue.toString() + "," + diffSpeed.toString() + "," + accelerometerXArrayMaxValue.toString() + "," + accelerometerXArrayMinValue.toString() + "," + diffAccelerometerX.toString() + "," + accelerometerYArrayMaxValue.toString() + "," + accelerometerYArrayMinValue.toString() + "," + diffAccelerometerY.toString() + "," + accelerometerZArrayMaxValue.toString() + "," + accelerometerZArrayMinValue.toString() + "," + diffAccelerometerZ.toString() + "," + gyroscopeXArrayMaxValue.toString() + "," + gyroscopeXArrayMinValue.toString() + "," + diffGyroscopeX.toString() + "," + gyroscopeYArrayMaxValue.toString() + "," + gyroscopeYArrayMinValue.toString() + "," + diffGyroscopeY.toString() + "," + gyroscopeZArrayMaxValue.toString() + "," + gyroscopeZArrayMinValue.toString() + "," + diffGyroscopeZ.toString() + "," + orientationPitchArrayMaxValue.toString() + "," + orientationPitchArrayMinValue.toString() + "," + diffOrientationPitch.toString() + "," + orientationYawArrayMaxValue.toString() + "," + orientationYawArrayMinValue.toString() + "," + diffOrientationYaw.toString() + "," + orientationRollArrayMaxValue.toString() + "," + orientationRollArrayMinValue.toString() + "," + diffOrientationRoll.toString() + "," + activityLabel;


                last5SecIncidentMotionBuffer.add(data);


                // Only the first row after the buffer was emptied sends the ML request.
                // sideEngineMachineLearningAPIv2 then sets collectingData false, so no more rows
                // are added during this check. Each new check starts from an empty buffer.
                if (last5SecIncidentMotionBuffer.size() == 1) {
                    sideEngineMachineLearningAPIv2();
                }


                // This starts the next window.
                updateMotionArrays();
                // The counter restarts at 0, so the next window again closes after nine new
                // timestamps.
                motionArrayCurrentUpdateCycle = 0;


            } else {

                // Filling branch: adds this event's sample to the open window without summarising.
                LocationData locationData = preferencesHelper.getLocationData(context);
                float speed = 0;
                if (locationData != null)
                    speed = locationData.getLocation().getSpeed();
                speedArray.add(speed);


                accelerometerXArray.add(linearAccelerationSensorEvent.values[0]);
                accelerometerYArray.add(linearAccelerationSensorEvent.values[1]);
                accelerometerZArray.add(linearAccelerationSensorEvent.values[2]);

                if (gyroscopeSensorEvent != null) {

                    gyroscopeXArray.add(gyroscopeSensorEvent.values[0]);
                    gyroscopeYArray.add(gyroscopeSensorEvent.values[1]);
                    gyroscopeZArray.add(gyroscopeSensorEvent.values[2]);

                }

                if (orientationSensorEvent != null) {


                    orientationPitchArray.add(orientationSensorEvent.values[0]);
                    orientationYawArray.add(orientationSensorEvent.values[1]);
                    orientationRollArray.add(orientationSensorEvent.values[2]);
                }


                // The counter moves only on a new timestamp, so a repeated event adds a sample but
                // does not bring the window closer to closing.
                if (this.motionTimestamp != linearAccelerationSensorEvent.timestamp) {
                    motionArrayCurrentUpdateCycle = motionArrayCurrentUpdateCycle + 1;
                    this.motionTimestamp = linearAccelerationSensorEvent.timestamp;
                }

            }

        }
    }

    /**
     * Builds one request from the buffered rows and sends it to the ML service. Clearing
     * collectingData first ends collection for this check. From each row only the maximum and
     * minimum fields are read, indices 0, 1, 3, 4 and so on up to 27, 28; differences and the
     * label are skipped. An "ok" result in the first reply element releases the latch and sets
     * incidentDetected false, so the countdown's end reports nothing; any other result keeps
     * incidentDetected true; a failed call is only logged.
     */
    private void sideEngineMachineLearningAPIv2() {

        SideMlRequest sideMlRequest = new SideMlRequest();
        ArrayList<String> maxSpeedMl = new ArrayList<>();
        ArrayList<String> minSpeedMl = new ArrayList<>();
        ArrayList<String> maxAccelX = new ArrayList<>();
        ArrayList<String> minAccelX = new ArrayList<>();
        ArrayList<String> maxAccelY = new ArrayList<>();
        ArrayList<String> minAccelY = new ArrayList<>();
        ArrayList<String> maxAccelZ = new ArrayList<>();
        ArrayList<String> minAccelZ = new ArrayList<>();
        ArrayList<String> maxGyroX = new ArrayList<>();
        ArrayList<String> minGyroX = new ArrayList<>();
        ArrayList<String> maxGyroY = new ArrayList<>();
        ArrayList<String> minGyroY = new ArrayList<>();
        ArrayList<String> maxGyroZ = new ArrayList<>();
        ArrayList<String> minGyroZ = new ArrayList<>();
        ArrayList<String> maxOrientPitch = new ArrayList<>();
        ArrayList<String> minOrientPitch = new ArrayList<>();
        ArrayList<String> maxOrientYaw = new ArrayList<>();
        ArrayList<String> minOrientYaw = new ArrayList<>();
        ArrayList<String> maxOrientRoll = new ArrayList<>();
        ArrayList<String> minOrientRoll = new ArrayList<>();
        collectingData = false;
        String csvLocalData = "";


        for (int i = 0; i < last5SecIncidentMotionBuffer.size(); i++) {

            // Float.toString never produces a comma, so splitting on commas gives back the 31
            // fields of the row.
            String[] motionData = last5SecIncidentMotionBuffer.get(i).split(",");

            maxSpeedMl.add(motionData[0]);
            minSpeedMl.add(motionData[1]);
            maxAccelX.add(motionData[3]);
            minAccelX.add(motionData[4]);
            maxAccelY.add(motionData[6]);
            minAccelY.add(motionData[7]);
            maxAccelZ.add(motionData[9]);
            minAccelZ.add(motionData[10]);
            maxGyroX.add(motionData[12]);
            minGyroX.add(motionData[13]);
            maxGyroY.add(motionData[15]);
            minGyroY.add(motionData[16]);
            maxGyroZ.add(motionData[18]);
            minGyroZ.add(motionData[19]);
            maxOrientPitch.add(motionData[21]);
            minOrientPitch.add(motionData[22]);
            maxOrientYaw.add(motionData[24]);
            minOrientYaw.add(motionData[25]);
            maxOrientRoll.add(motionData[27]);
            minOrientRoll.add(motionData[28]);

            sideMlRequest.setActivity(activityType);

            if (csvLocalData.equals("")) {
                csvLocalData = last5SecIncidentMotionBuffer.get(i);
            } else {
                csvLocalData = csvLocalData + '\n' + (last5SecIncidentMotionBuffer.get(i));
            }

        }


        sideMlRequest.setMaxSpeed(toDoubles(maxSpeedMl));
        sideMlRequest.setMinSpeed(toDoubles(minSpeedMl));
        sideMlRequest.setMaxAccelX(toDoubles(maxAccelX));
        sideMlRequest.setMinAccelX(toDoubles(minAccelX));
        sideMlRequest.setMaxAccelY(toDoubles(maxAccelY));
        sideMlRequest.setMinAccelY(toDoubles(minAccelY));
        sideMlRequest.setMaxAccelZ(toDoubles(maxAccelZ));
        sideMlRequest.setMinAccelZ(toDoubles(minAccelZ));
        sideMlRequest.setMaxGyroX(toDoubles(maxGyroX));
        sideMlRequest.setMinGyroX(toDoubles(minGyroX));
        sideMlRequest.setMaxGyroY(toDoubles(maxGyroY));
        sideMlRequest.setMinGyroY(toDoubles(minGyroY));
        sideMlRequest.setMaxGyroZ(toDoubles(maxGyroZ));
        sideMlRequest.setMinGyroZ(toDoubles(minGyroZ));
        sideMlRequest.setMaxOrientPitch(toDoubles(maxOrientPitch));
        sideMlRequest.setMinOrientPitch(toDoubles(minOrientPitch));
        sideMlRequest.setMaxOrientYaw(toDoubles(maxOrientYaw));
        sideMlRequest.setMinOrientYaw(toDoubles(minOrientYaw));
        sideMlRequest.setMaxOrientRoll(toDoubles(maxOrientRoll));
        sideMlRequest.setMinOrientRoll(toDoubles(minOrientRoll));

        // The subscription is made from the UI thread; the request runs on the IO scheduler and
        // the reply is handled on the main thread, where the latch and incidentDetected are
        // changed.
        activity.runOnUiThread(() -> {
            Observable<List<SideMlResponse>> call;
            // The ML call is authorised with the apiKey string resource, not the license key from
            // configure.
            call = apiServiceForSideML.sideMlPythonAPIv2(context.getString(R.string.apiKey), sideMlRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            call.subscribe(new Subscriber<List<SideMlResponse>>() {
                @Override
                public void onCompleted() {
                    log("ML API CALL v2: completed");
                }

                @Override
                public void onError(Throwable e) {
                    logError("ML API CALL v2: " + e.getMessage());
                }

                @Override
                public void onNext(List<SideMlResponse> response) {
                    try {
                        // An empty reply list makes get(0) throw; the catch reports it and leaves
                        // the latch and incidentDetected as they were.
                        SideMlResponse sideMlResponse = response.get(0);
                        if (sideMlResponse.getResult().equalsIgnoreCase("ok")) {
                            common.setAnalysingIncident(false);
                            incidentDetected = false;
                        } else {
                            incidentDetected = true;
                        }
                    } catch (Exception e) {
                        common.exceptionHandler(activity, "ML API v2 CALL: " + e.getMessage());
                        logError("ML API v2 CALL: " + e.getMessage());
                    }
                }
            });
        });
    }

    /**
     * The CSV fields are Float.toString texts, and SideMlRequest sends numbers.
     */
    private static List<Double> toDoubles(List<String> fields) {
        List<Double> values = new ArrayList<>();
        for (String field : fields) {
            values.add(Double.valueOf(field));
        }
        return values;
    }

    /**
     * Acts only while incidentDetected is true. It marks the page as called, sends
     * INCIDENT_DETECTED to the host listener with customTheme and confidence, and then hands
     * presentation to startIncidentActivity. A JSON failure is reported, but the callback still
     * goes out with whatever fields were put.
     */
    private void triggerIncidentEvent() {

        if (incidentDetected) {
            pageCalled = true;
            if (bbSideEngineListener != null) {
                JSONObject result = new JSONObject();
                try {
                    boolean flagCustom = customTheme == Constants.BBTheme.CUSTOM;
                    result.put("customTheme", flagCustom);
                    result.put("confidence", confidence);

                } catch (JSONException e) {
                    common.exceptionHandler(activity, "Trigger Incident Event: " + e.getMessage());
                    e.printStackTrace();
                }

                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.INCIDENT_DETECTED, result);
            }
            startIncidentActivity();

        }


    }



    public void setIncidentHeader(String header){
        common.setIncidentHeader(header);
    }

    public void setIncidentInfoMessage(String message){
        common.setIncidentMessage(message);
    }

    /**
     * Appended to email and SMS texts when non-empty, and sent as userName in the incident and as
     * first name in slack and webhook alerts.
     */
    public void setRiderName(String riderName){
        common.setRiderName(riderName);
    }

    /**
     * Opening text of every email, SMS, slack and webhook alert.
     */
    public void setImpactBody(String message){
        common.setImpactBody(message);
    }

    /**
     * A later configuration reply overwrites this with its countDownDuration.
     */
    public void setIncidentTimeInterval(int timerInterval){
        common.setTimerInterval(timerInterval);
    }

    /**
     * Subject line of alert emails.
     */
    public void setEmailSubject(String emailSubject){
        common.setEmailSubject(emailSubject);
    }



    public void setSwipeButtonText(String swipeButtonTitle){
        common.setSwipeBtnTitle(swipeButtonTitle);
    }

    public void setSwipeButtonBgColor(int swipeBtnBgColor){
        common.setSwipeBtnBgColor(swipeBtnBgColor);
    }

    public void setSwipeButtonTextColor(String swipeBtnTextColor){
        common.setSwipeBtnTextColor(swipeBtnTextColor);
    }

    public void setSwipeButtonTextSize(int swipeBtnTextSize){
        common.setSwipeBtnTextSize(swipeBtnTextSize);
    }

    public void setSwipeButtonThumbImage(Drawable icon){
        common.setSwipeBtnThumbImage(icon);
    }

    public void setIncidentPageBackgroundColor(String mainBackGroundColor){
        common.setMainBackGroundColor(mainBackGroundColor);
    }

    public void setIncidentPageHeaderColor(String headerTextColor){
        common.setHeaderTextColor(headerTextColor);
    }

    public void setIncidentPageHeaderMessageColor(String headerMessageColor){
        common.setHeaderMessageColor(headerMessageColor);
    }






    /**
     * Releases the latch so new spikes can start a check, then sends the same message JSON to the
     * host listener and to the library UI listener. It does not cancel a running countdown.
     */
    public void sideEngineCancelIncident(){
        try {

            pageCalled = false;
            common.setAnalysingIncident(false);
            JSONObject result = new JSONObject();
            result.put("message", "Resume SIDE engine, because user cancelled incident ");
            if (bbSideEngineListener != null)
                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.INCIDENT_CANCEL, result);

            if (bbSideEngineListenerUI != null){
                bbSideEngineListenerUI.onIncidentCancelCallback(true, result);
            }

        } catch (JSONException e) {
            common.exceptionHandler(activity, "Cancel Incident Event: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Releases the latch like a cancel, but sends no callbacks.
     */
    public void resumeSideEngine() {
        pageCalled = false;
        common.setAnalysingIncident(false);
        log("Resume Side engine");

    }





    public void setBBSideEngineListener(BBSideEngineListener bbSideEngineListener) {
        this.bbSideEngineListener = bbSideEngineListener;
    }

    /**
     * Listener for the library's own screens; it receives SMS, email, alert and cancel results.
     */
    public void setBBSideEngineListenerInLib(BBSideEngineUIListener bbSideEngineListenerUI){
        this.bbSideEngineListenerUI = bbSideEngineListenerUI;
    }


    public void timerStart(){
        if (bbSideEngineListener !=null){
            bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.TIMER_STARTED,null);
        }
    }

    /**
     * Reports TIMER_FINISHED, then with the STANDARD theme outside testing mode sends the partner
     * report; this is the foreground counterpart of the background report in
     * startIncidentActivity.
     */
    public void timerFinish(){
        if (bbSideEngineListener !=null){
            bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.TIMER_FINISHED,null);
        }
        if (customTheme == Constants.BBTheme.STANDARD && !common.isFlagTestingMode()) {
            notifyPartner();
        }
    }




    /**
     * Sends one SMS alert through the API. The text is the impact body, the rider name when set,
     * and a map link when latitude is non-zero, so a fix exactly on the equator counts as no fix.
     * Outside testing mode each reply moves one tally: success once the reply body is read,
     * failure on a transport error, a non-success reply or an unreadable body.
     */
    public void sendSMS(ContactClass contact, boolean flagTestingMode){
        ArrayList<ContactClass> contacts = new ArrayList<>();
        contacts.add(contact);
        LocationData locationData = preferencesHelper.getLocationData(context);
        double latitude = 0;
        double longitude = 0;
        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();
        }
        JsonObject paramsMap = new JsonObject();

        // The list holds one contact, so the loop body runs once.
        for (int i = 0; i < contacts.size(); i++) {
            String message = common.getImpactBody();

            if (!common.getRiderName().equals("")) {
                message = message + " " + common.getRiderName();
            }
            paramsMap.addProperty("message", message);
            // Replaces the message property set above with the same text plus a map link.
            if (latitude != 0) {
                paramsMap.addProperty("message", message + " at https://maps.google.com/maps?q=" + latitude + "," + longitude);
            }

            phoneNumber = contacts.get(i).getPhoneNumber();
            countryCode = contacts.get(i).getCountryCode();

            paramsMap.addProperty("phoneNumber", phoneNumber);
            paramsMap.addProperty("countryCode", countryCode);


            activity.runOnUiThread(() -> {

                Observable<Response> call;
                call = apiService.sendSMS(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                call.subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!flagTestingMode) {
                            totalFailedAlerts = totalFailedAlerts + 1;
                            updateAlertCount();
                        }
                        logError("SEND SMS: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Response response) {
                        JSONObject result = new JSONObject();

                        try {
                            result.put("type", Constants.EVENT_TYPE.SMS.getText());

                            if (response.isSuccess()) {

                                String jsonInString = new Gson().toJson(response.getResponse());
                                JSONObject mJSONObjectRes = new JSONObject(jsonInString);
                                // The success reply nests the SMS details as a JSON string under
                                // body, so it is parsed a second time to read status and sid.
                                String mStringBody = mJSONObjectRes.getString("body");
                                JSONObject mJSONObjectBody = new JSONObject(mStringBody);
                                String smsStatus = mJSONObjectBody.getString("status");
                                String sid = mJSONObjectBody.getString("sid");
                                JSONObject mJSONObjectResult = new JSONObject();
                                mJSONObjectResult.put("smsStatus", smsStatus);
                                mJSONObjectResult.put("sid", sid);
                                result.put("status", 200);
                                result.put("result", mJSONObjectResult);

                                // Counted once the reply is read, so an unreadable reply is
                                // counted only as a failure, below.
                                if (!flagTestingMode) {
                                    totalSuccessAlerts = totalSuccessAlerts + 1;
                                    updateAlertCount();
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                // A status lookup is scheduled 3 s later on the main looper with
                                // the returned sid; its result goes to the listeners and does not
                                // touch the tallies.
                                handler.postDelayed(() -> fetchSmsStatus(sid), 3000);

                            } else {
                                String jsonInString = new Gson().toJson(response.getResponse());
                                JSONObject mJSONObject = new JSONObject(jsonInString);
                                result.put("status", mJSONObject.getString("status"));
                                result.put("result", mJSONObject);
                                if (!flagTestingMode) {
                                    totalFailedAlerts = totalFailedAlerts + 1;
                                    updateAlertCount();
                                }
                            }

                            if (bbSideEngineListener != null)
                                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.SMS, result);

                            if (bbSideEngineListenerUI != null)
                                bbSideEngineListenerUI.onSendSMSCallback(true, result);


                        } catch (JSONException e) {
                            if (!flagTestingMode) {
                                totalFailedAlerts = totalFailedAlerts + 1;
                                updateAlertCount();
                            }
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
    }


    /**
     * Posts the stored coordinates, or 0 and 0 when no fix is stored, and forwards the reply as
     * INCIDENT_ALERT_SENT to the host listener and as an alert callback to the UI listener. A
     * success carries map, words, latitude and longitude; a failure carries the reply body with
     * its status or an empty status. The alert tallies are not changed.
     */
    public void fetchWhat3WordLocation(Context context) {


        LocationData locationData = preferencesHelper.getLocationData(context);
        double latitude = 0;
        double longitude = 0;
        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();
        }

        JsonObject paramsMap = new JsonObject();
        JsonObject paramsCoOrds = new JsonObject();
        paramsCoOrds.addProperty("latitude", latitude);
        paramsCoOrds.addProperty("longitude", longitude);

        paramsMap.add("coords", paramsCoOrds);


        activity.runOnUiThread(() -> {

            Observable<Response> call;

            call = apiService.fetchWhat3WordLocation(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

            call.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {
                    log("What3Word: completed");
                }

                @Override
                public void onError(Throwable e) {
                    common.exceptionHandler(activity, "What3Word API: " + e.getMessage());
                    logError("What3Word: " + e.getMessage());
                }

                @Override
                public void onNext(Response response) {

                    JSONObject result = new JSONObject();

                    try {
                        result.put("type", Constants.EVENT_TYPE.W3W.getText());
                        if (response.isSuccess()) {
                            String jsonInString = new Gson().toJson(response.getResponse());
                            JSONObject mJSONObject = new JSONObject(jsonInString);
                            // A success reply missing coordinates, map or words throws
                            // JSONException, which is reported, and no listener is called.
                            JSONObject coordinates = mJSONObject.getJSONObject("coordinates");
                            String map = mJSONObject.getString("map");
                            String words = mJSONObject.getString("words");
                            JSONObject mJSONObjectResult = new JSONObject();
                            mJSONObjectResult.put("map", map);
                            mJSONObjectResult.put("words", words);
                            mJSONObjectResult.put("latitude", coordinates.getDouble("lat"));
                            mJSONObjectResult.put("longitude", coordinates.getDouble("lng"));
                            result.put("status", 200);
                            result.put("result", mJSONObjectResult);
                        } else {
                            String jsonInString = new Gson().toJson(response.getResponse());
                            JSONObject mJSONObject = new JSONObject(jsonInString);
                            if (mJSONObject.has("status"))
                                result.put("status", mJSONObject.getString("status"));
                            else
                                result.put("status", "");

                            result.put("result", mJSONObject);
                        }

                        if (bbSideEngineListener != null)
                            bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.INCIDENT_ALERT_SENT, result);


                        if (bbSideEngineListenerUI != null)
                            bbSideEngineListenerUI.onIncidentAlertCallback(true, result);
                    } catch (JSONException e) {
                        common.exceptionHandler(activity, "W3W API: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        });
    }


    /**
     * Looks up a sent SMS by sid and reports the status to both listeners, as INCIDENT_ALERT_SENT
     * and as an SMS callback. As in sendSMS, the success body holds the details as a nested JSON
     * string. Errors and unreadable replies are only logged or printed, and the tallies are not
     * changed.
     */
    public void fetchSmsStatus(String sid) {

        JsonObject paramsMap = new JsonObject();
        paramsMap.addProperty("sid", sid);

        activity.runOnUiThread(() -> {

            Observable<Response> call;

            call = apiService.fetchSmsStatus(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

            call.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {
                    log("SMS STATUS: completed");
                }

                @Override
                public void onError(Throwable e) {
                    logError("SMS STATUS: " + e.getMessage());
                }

                @Override
                public void onNext(Response response) {
                    JSONObject result = new JSONObject();

                    try {
                        result.put("type", "SMSSTATUS");

                        if (response.isSuccess()) {

                            String jsonInString = new Gson().toJson(response.getResponse());
                            JSONObject mJSONObjectRes = new JSONObject(jsonInString);
                            String mStringBody = mJSONObjectRes.getString("body");
                            JSONObject mJSONObjectBody = new JSONObject(mStringBody);
                            String smsStatus = mJSONObjectBody.getString("status");


                            JSONObject mJSONObjectResult = new JSONObject();
                            mJSONObjectResult.put("smsStatus", smsStatus);
                            mJSONObjectResult.put("sid", sid);
                            result.put("status", 200);
                            result.put("result", mJSONObjectResult);

                        } else {

                            String jsonInString = new Gson().toJson(response.getResponse());

                            JSONObject mJSONObject = new JSONObject(jsonInString);
                            result.put("status", mJSONObject.getString("status"));
                            result.put("result", mJSONObject);
                        }

                        if (bbSideEngineListener != null)
                            bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.INCIDENT_ALERT_SENT, result);

                        if (bbSideEngineListenerUI != null)
                            bbSideEngineListenerUI.onSendSMSCallback(true, result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        });
    }


    /**
     * Builds the same text as an SMS alert and sends it with Common's email subject. Outside
     * testing mode each reply moves one tally. A success passes the whole reply as result; a
     * failure passes the reply body with its status, or an empty status when the body has none.
     */
    public void sendEmail(String toEmail, boolean flagTestingMode) {


        LocationData locationData = preferencesHelper.getLocationData(context);
        double latitude = 0;
        double longitude = 0;
        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();
        }

        String message = common.getImpactBody();

        if (!common.getRiderName().equals("")) {
            message = message + " " + common.getRiderName();
        }
        if (latitude != 0) {
            message = message + " at https://maps.google.com/maps?q=" + latitude + "," + longitude;
        }

        JsonObject paramsMap = new JsonObject();

        paramsMap.addProperty("toEmail", toEmail);
        paramsMap.addProperty("subject", common.getEmailSubject());
        paramsMap.addProperty("message", message);


        activity.runOnUiThread(() -> {

            Observable<Response> call;

            call = apiService.sendEmail(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

            call.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {
                    log("SEND EMAIL: completed");
                }

                @Override
                public void onError(Throwable e) {
                    if (!flagTestingMode) {
                        totalFailedAlerts = totalFailedAlerts + 1;
                        updateAlertCount();
                    }
                    common.exceptionHandler(activity, "SEND EMAIL API: " + e.getMessage());
                    logError("SEND EMAIL: " + e.getMessage());
                }

                @Override
                public void onNext(Response response) {

                    JSONObject result = new JSONObject();

                    try {
                        result.put("type", Constants.EVENT_TYPE.EMAIL.getText());

                        // Converted once before the branch, so both branches parse the same
                        // string.
                        String jsonInString = new Gson().toJson(response.getResponse());


                        if (response.isSuccess()) {

                            JSONObject mJSONObjectRes = new JSONObject(jsonInString);
                            result.put("status", 200);
                            result.put("result", mJSONObjectRes);

                            if (!flagTestingMode) {
                                totalSuccessAlerts = totalSuccessAlerts + 1;
                                updateAlertCount();
                            }
                        } else {

                            JSONObject mJSONObject = new JSONObject(jsonInString);

                            if (mJSONObject.has("status"))
                                result.put("status", mJSONObject.getString("status"));
                            else
                                result.put("status", "");

                            result.put("result", mJSONObject);

                            if (!flagTestingMode) {
                                totalFailedAlerts = totalFailedAlerts + 1;
                                updateAlertCount();
                            }
                        }

                        if (bbSideEngineListener != null)
                            bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.EMAIL, result);


                        if (bbSideEngineListenerUI != null)
                            bbSideEngineListenerUI.onSendEmailCallback(true, result);
                    } catch (JSONException e) {

                        if (!flagTestingMode) {
                            totalFailedAlerts = totalFailedAlerts + 1;
                            updateAlertCount();
                        }

                        common.exceptionHandler(activity, "SEND EMAIL API: " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            });
        });
    }

    /**
     * Posts the success count once every configured notification has a result. With three
     * notifications, two successes and one failure make 3, equal to the list size, so totalAlerts
     * 2 is sent; at 2 of 3 nothing happens. Nothing is posted while incidentId is empty, and any
     * reply clears incidentId, so later calls do not post again for the same incident.
     */
    public void updateAlertCount() {

        if (common.getPartnerData() != null) {
            if (common.getPartnerData().getIncidentNotifications() != null) {
                int totalAlerts = totalSuccessAlerts + totalFailedAlerts;
                if (totalAlerts == common.getPartnerData().getIncidentNotifications().size()) {

                    if (!incidentId.equals("")) {

                        JsonObject paramsMap = new JsonObject();

                        paramsMap.addProperty("incidentId", incidentId);
                        paramsMap.addProperty("totalAlerts", totalSuccessAlerts);

                        activity.runOnUiThread(() -> {
                            Observable<Response> responseObservable = apiService.updateTotalAlerts(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                            responseObservable.subscribe(new Subscriber<Response>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    logError("UPDATE ALERT COUNT: " + e.getMessage());
                                    common.exceptionHandler(activity, "UPDATE ALERT API: " + e.getMessage());
                                }

                                @Override
                                public void onNext(Response response) {

                                    incidentId = "";// After updated count reset incident id
                                    JSONObject result = new JSONObject();

                                    try {
                                        result.put("type", Constants.EVENT_TYPE.INSERT_COUNT.getText());

                                        if (!response.isSuccess()) {
                                            String jsonInString = new Gson().toJson(response.getResponse());
                                            JSONObject mJSONObject = new JSONObject(jsonInString);
                                            result.put("status", mJSONObject.getString("status"));
                                            result.put("result", mJSONObject);
                                        }
                                    } catch (JSONException e) {
                                        common.exceptionHandler(activity, "Update alert API: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        });
                    }

                }
            }
        }
    }


    /*
     * Configure SDK
     * */

    public void configureSdk(String licenseKey, String environment) {
        // An empty key or environment shows a toast and sends nothing, leaving isConfigured as it
        // was.
        if (licenseKey.isEmpty()) {
            Common.getInstance().showToast("Enter licence key for validate sdk");

        } else if (environment.isEmpty()) {
            Common.getInstance().showToast("Enter environment for validate sdk");

        } else {

            // The device id and the API level string identify the device to the check.
            String deviceId = Settings.Secure.getString(bbSideEngine.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String osVersion = Build.VERSION.SDK;

            JsonObject paramsMap = new JsonObject();

            paramsMap.addProperty("licenseKey", licenseKey);
            paramsMap.addProperty("deviceId", deviceId);
            paramsMap.addProperty("type", "SDK");
            paramsMap.addProperty("deviceType", "Android");
            paramsMap.addProperty("osVersion", osVersion);
            paramsMap.addProperty("environment", environment.toLowerCase());
            paramsMap.addProperty("androidSDKVersion", common.getAndroidSDKVersion());

            activity.runOnUiThread(() -> {
                Observable<Response> call;

                call = apiService.checkConfigure(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

                call.subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {
                        log("ConfigSDK: completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed call clears isConfigured, so startSideEngine refuses to run,
                        // and reports CONFIGURE false.
                        isConfigured = false;
                        if (bbSideEngineListener != null)
                            bbSideEngineListener.onSideEngineCallback(false, Constants.BBSideOperation.CONFIGURE, null);

                        Common.getInstance().showToast(common.getPleaseEnterValidLicenseKey());

                        common.exceptionHandler(activity, "Config SDK API: " + e.getMessage());
                        logError("ConfigSDK: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Response response) {
                        Gson gson = new Gson();
                        String jsonInString = new Gson().toJson(response.getResponse());
                        final ConfigResponse configResponse = gson.fromJson(jsonInString, ConfigResponse.class);
                        // Any non-null parse counts as configured, whatever fields the reply
                        // holds.
                        if (configResponse != null) {
                            isConfigured = true;
                            User user = configResponse.getUser();
                            Config config = configResponse.getConfig();

                            // The handlers exist from here on, so startSideEngine can run after
                            // this reply.
                            validateKey();

                            if (user != null) {
                                common.setPartnerData(user);
                            }

                            if (config != null) {

                                // Config values arrive as strings and are parsed here; the motion
                                // threshold takes the minSpeedThresholdAndroid value, and the
                                // testing-mode threshold takes thresholdAndroid.
                                common.setMotionThreshold(Double.parseDouble(config.getMinSpeedThresholdAndroid()));
                                common.setConfigMotionThreshold(Double.parseDouble(config.getThresholdAndroid()));
                                // countDownDuration overrides any interval set earlier through
                                // setIncidentTimeInterval.
                                common.setTimerInterval(Integer.parseInt(config.getCountDownDuration()));
                                common.setMovedMeters(Long.parseLong(config.getMovedMeters()));
                                common.setMinSpeed(Double.parseDouble(config.getMinSpeed()));
                                common.setMinSpeedThresholdAndroid(Double.parseDouble(config.getMinSpeedThresholdAndroid()));
                                common.setMaxSpeedThresholdAndroid(Double.parseDouble(config.getMaxSpeedThresholdAndroid()));
                                common.setMinSpeedThresholdIOS(Double.parseDouble(config.getMinSpeedThresholdIOS()));
                                common.setMaxSpeedThresholdIOS(Double.parseDouble(config.getMaxSpeedThresholdIOS()));
                                common.setThresholdBreachDelay(Long.parseLong(config.getThresholdBreachDelay()));

                                // A real activity id still stored means an earlier completion
                                // update did not succeed; it is sent again now with the stored
                                // track.
                                String activityId = preferencesHelper.getStringData(context, "activity_id");
                                if (activityId != null && !activityId.equals("") && !activityId.equals("tempActivityId")){
                                    updateActivity();
                                }

                                // An incident payload saved while offline or after a failed insert
                                // is sent again; a successful insert clears it. This replay
                                // happens only when the reply carries a config.
                                String incidentData = preferencesHelper.getStringData(context, "incident_data");
                                if (incidentData!= null && !incidentData.equals("")){
                                   try {
                                       JsonObject mJSONObject = new JsonParser().parse(incidentData).getAsJsonObject();
                                       if (bbSideEngine != null)
                                            bbSideEngine.callAPIForIncident(mJSONObject);
                                   }
                                   catch (Exception e){
                                       common.exceptionHandler(activity, "Config SDK API: " + e.getMessage());
                                   }
                               }

                            }

                            if (bbSideEngineListener != null)
                                bbSideEngineListener.onSideEngineCallback(true, Constants.BBSideOperation.CONFIGURE, null);

                        } else {
                            Common.getInstance().showToast(common.getPleaseEnterValidLicenseKey());
                            if (bbSideEngineListener != null)
                                bbSideEngineListener.onSideEngineCallback(false, Constants.BBSideOperation.CONFIGURE, null);

                        }
                    }
                });
            });

        }
    }


    /**
     * Builds the incident payload and inserts it, or saves it for replay at the next successful
     * configuration when no network is connected. Position, speed, altitude and accuracy come from
     * the stored fix, and heading is always 0. City and country come from a one-result Geocoder
     * lookup that runs on the calling thread and leaves them empty on IOException. Partner data
     * from a configuration reply must already be set.
     */
    public void notifyPartner() {

        LocationData locationData = preferencesHelper.getLocationData(context);

        double latitude = 0;
        double longitude = 0;
        float speed = 0;
        float acceleration = 0;
        float heading = 0;
        double altitude = 0;
        String countryIsoCode = "";
        String city = "";
        Geocoder gcd = new Geocoder(context, Locale.getDefault());

        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();

            if (locationData.getLocation() != null) {

                speed = locationData.getLocation().getSpeed();
                // The acceleration field carries the fix's accuracy.
                acceleration = locationData.getLocation().getAccuracy();
                altitude = locationData.getLocation().getAltitude();

                try {
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        city = addresses.get(0).getLocality();
                        countryIsoCode = addresses.get(0).getCountryCode();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String partnerId = common.getPartnerData().getId();
        boolean isVerified = true;


        JsonObject paramsMap = new JsonObject();
        paramsMap.addProperty("partnerId", partnerId);
        paramsMap.addProperty("userName", common.getRiderName());
        paramsMap.addProperty("speed", speed);
        paramsMap.addProperty("acceleration", acceleration);
        paramsMap.addProperty("heading", heading);
        paramsMap.addProperty("altitude", altitude);
        paramsMap.addProperty("isVerified", isVerified);
        paramsMap.addProperty("userResponse", "User unresponsive");
        paramsMap.addProperty("userResponseLower", "user unresponsive");
        paramsMap.addProperty("city", city);
        paramsMap.addProperty("countryIsoCode", countryIsoCode);
        paramsMap.addProperty("userEmail", common.getRiderEmail());
        paramsMap.addProperty("userEmailLower", common.getRiderEmail().toLowerCase(Locale.ROOT));
        paramsMap.addProperty("userId", "-");


        //Device info
        String deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        BatteryManager bm = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
        // Battery percentage from the capacity property, sent as a string.
        String battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "";

        paramsMap.addProperty("deviceType", "android");
        paramsMap.addProperty("deviceId", deviceId);
        paramsMap.addProperty("battery", battery);
        paramsMap.addProperty("environment", environment);

        // calculate distance

        ArrayList<LocationData> arrayLocationData = preferencesHelper.getArrayLocationData(context);
        ArrayList<String> coordinates = new ArrayList<>();
        float totalDistance = 0;
        Calendar calendar = Calendar.getInstance();
        // Distance sums each consecutive pair of stored fixes: points 100 m apart and then 50 m
        // apart give 150. Each coordinate string holds latitude, longitude and one time read once
        // before the loop, with a trailing comma.
        for (int i=0; i<arrayLocationData.size(); i++){

            String location =  arrayLocationData.get(i).getLatitude() + "," + arrayLocationData.get(i).getLongitude() + "," + calendar.getTime() + ",";
            if (i+1 <  arrayLocationData.size()) {

                Location locationA = new Location("point A");

                locationA.setLatitude( arrayLocationData.get(i).getLatitude());
                locationA.setLongitude(arrayLocationData.get(i).getLongitude());

                Location locationB = new Location("point B");

                locationB.setLatitude(arrayLocationData.get(i+1).getLatitude());
                locationB.setLongitude(arrayLocationData.get(i+1).getLongitude());

                totalDistance = totalDistance + locationA.distanceTo(locationB);
            }
            coordinates.add(location);
        }

        paramsMap.addProperty("distance", totalDistance);

        /*------flare attributes*/
        JsonObject paramsFlareApiPayload = new JsonObject();
        // These are the last closed window's values, so an incident in testing mode, or before any
        // window closed, sends zeros or values from an earlier check.
        paramsFlareApiPayload.addProperty("maxSpeed",speedArrayMaxValue);
        paramsFlareApiPayload.addProperty("minSpeed",speedArrayMinValue);
        paramsFlareApiPayload.addProperty("maxAccelX",accelerometerXArrayMaxValue);
        paramsFlareApiPayload.addProperty("minAccelX",accelerometerXArrayMinValue);
        paramsFlareApiPayload.addProperty("maxAccelY",accelerometerYArrayMaxValue);
        paramsFlareApiPayload.addProperty("minAccelY",accelerometerYArrayMinValue);
        paramsFlareApiPayload.addProperty("maxAccelZ",accelerometerZArrayMaxValue);
        paramsFlareApiPayload.addProperty("minAccelZ",accelerometerZArrayMinValue);
        paramsFlareApiPayload.addProperty("maxGyroX",gyroscopeXArrayMaxValue);
        paramsFlareApiPayload.addProperty("minGyroX",gyroscopeXArrayMinValue);
        paramsFlareApiPayload.addProperty("maxGyroY",gyroscopeYArrayMaxValue);
        paramsFlareApiPayload.addProperty("minGyroY",gyroscopeYArrayMinValue);
        paramsFlareApiPayload.addProperty("maxGyroZ",gyroscopeZArrayMaxValue);
        paramsFlareApiPayload.addProperty("minGyroZ",gyroscopeZArrayMinValue);
        paramsFlareApiPayload.addProperty("maxOrientPitch",orientationPitchArrayMaxValue);
        paramsFlareApiPayload.addProperty("minOrientPitch",orientationPitchArrayMinValue);
        paramsFlareApiPayload.addProperty("maxOrientYaw",orientationYawArrayMaxValue);
        paramsFlareApiPayload.addProperty("minOrientYaw",orientationYawArrayMinValue);
        paramsFlareApiPayload.addProperty("maxOrientRoll",orientationRollArrayMaxValue);
        paramsFlareApiPayload.addProperty("minOrientRoll",orientationRollArrayMinValue);
        paramsFlareApiPayload.addProperty("activity", activityType);
        paramsFlareApiPayload.addProperty("type", activityType);

        String flareApiPayload = new Gson().toJson(paramsFlareApiPayload);
        paramsMap.addProperty("flareApiPayload",flareApiPayload);

        // The list's toString form, brackets and separators included, is sent as one string.
        paramsMap.addProperty("coordinates",String.valueOf(coordinates));

        if (latitude != 0) {
            // Incident coordinates are added only for a non-zero latitude.
            paramsMap.addProperty("incidentLatitude", latitude);
            paramsMap.addProperty("incidentLongitude", longitude);
        }


        paramsMap.addProperty("incidentRaisedFrom", "SDK");
        paramsMap.addProperty("incidentRaisedFromKey", secretKey);


        paramsMap.addProperty("testingMode", common.isFlagTestingMode());

        // An offline payload overwrites any earlier saved one, so only the latest unsent incident
        // is kept.
        if(isConnected()){
            callAPIForIncident(paramsMap);
        }
        else{
            Gson gson = new Gson();
            String incidentData = gson.toJson(paramsMap);
            preferencesHelper.setStringData(context, "incident_data", incidentData);
        }

    }

    /**
     * Inserts the incident; on a transport error the payload is saved for replay. A success clears
     * the saved payload, starts a fresh tally for the returned id and sends the configured alerts.
     * A non-success reply leaves the saved payload as it was.
     */
    private void callAPIForIncident(JsonObject paramsMap) {
        activity.runOnUiThread(() -> {

            Observable<Response> call;

            call = apiService.insertIncident(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            call.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    try {
                        Gson gson = new Gson();
                        String incidentData = gson.toJson(paramsMap);
                        preferencesHelper.setStringData(context, "incident_data", incidentData);
                    }
                    catch (Exception e1){}
                }

                @Override
                public void onNext(Response response) {


                    JSONObject result = new JSONObject();

                    try {
                        result.put("type", Constants.EVENT_TYPE.INSERT_INCIDENT.getText());

                        if (response.isSuccess()) {

                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(response.getResponse());
                            JSONObject mJSONObject = new JSONObject(jsonStr);

                            preferencesHelper.setStringData(context, "incident_data", "");
                            // incidentId must be set, and the tallies zeroed, before
                            // insertNotifications runs, because each alert reply can call
                            // updateAlertCount.
                            totalAlertCount = 0;
                            totalFailedAlerts = 0;
                            totalSuccessAlerts = 0;
                            // getJSONObject throws when Item or id is missing; the catch reports
                            // it, and no alerts are sent.
                            incidentId = mJSONObject.getJSONObject("Item").getString("id");
                            insertNotifications();

                        } else {
                            String jsonInString = new Gson().toJson(response.getResponse());
                            JSONObject mJSONObject = new JSONObject(jsonInString);
                            result.put("status", mJSONObject.getString("status"));
                            result.put("result", mJSONObject);
                        }


                    } catch (JSONException e) {
                        common.exceptionHandler(activity, "Insert Incident API: " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            });
        });
    }


    /**
     * Uses the availability and connection state of the active network; no active network or any
     * exception counts as offline.
     */
    public boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            return nInfo != null && nInfo.isAvailable() && nInfo.isConnected();
        }
        catch (Exception e){
            return false;
        }
    }



    /**
     * Sends one alert for each notification in the partner data, choosing by notificationSettings
     * regardless of case: email, sms, webhooks or slack. Each entry is turned into JSON through
     * Gson to read its fields. An entry missing a needed field is skipped with a printed trace,
     * and one with another setting sends nothing. Email and SMS go out with testing mode off, so
     * their results are tallied.
     */
    @SuppressLint("LongLogTag")
    private void insertNotifications() {
        if (common.getPartnerData() != null) {
            if (common.getPartnerData().getIncidentNotifications() != null) {
                if (common.getPartnerData().getIncidentNotifications().size() > 0) {

                    for (int i = 0; i <common.getPartnerData().getIncidentNotifications().size(); i++) {

                        String jsonInString = new Gson().toJson(common.getPartnerData().getIncidentNotifications().get(i));

                        try {
                            JSONObject object = new JSONObject(jsonInString);
                            String notificationSettings = object.getString("notificationSettings");

                            if (notificationSettings.equalsIgnoreCase("email")) {
                                String toEmail = object.getString("notificationEmail");
                                sendEmail(toEmail, false);
                            } else if (notificationSettings.equalsIgnoreCase("sms")) {
                                String notificationMobileNo = object.getString("notificationMobileNo");
                                String notificationCountryCallingCode = object.getString("notificationCountryCallingCode");

                                ContactClass contactClass = new ContactClass();
                                contactClass.setCountryCode(notificationCountryCallingCode);
                                contactClass.setPhoneNumber(notificationMobileNo);

                                sendSMS(contactClass, false);
                            } else if (notificationSettings.equalsIgnoreCase("webhooks")) {
                                String notificationWebhookURL = object.getString("notificationWebhookURL");
                                sendWebhooks(notificationWebhookURL);
                            } else if (notificationSettings.equalsIgnoreCase("slack")) {
                                // Slack entries keep their URL under the same
                                // notificationWebhookURL key as webhook entries.
                                String notificationSlackURL = object.getString("notificationWebhookURL");
                                sendSlack(notificationSlackURL);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }



    /**
     * Posts a text message to the given URL through the slack client. The text holds the impact
     * title with the rider id, rider details, coordinates, a map link when the stored fix has a
     * Location, city and country from Geocoder, the send time, speed, accuracy as acceleration,
     * heading 0 and altitude. Each reply counts as a success and each transport error as a
     * failure, with no testing-mode exception.
     */
    private void sendSlack(String notificationSlackURL) {

        LocationData locationData = preferencesHelper.getLocationData(context);
        double latitude = 0;
        double longitude = 0;
        float speed = 0;
        float acceleration = 0;
        float heading = 0;
        double altitude = 0;
        String location_map = "";
        String iso_country_code = "";
        String city = "";
        Geocoder gcd = new Geocoder(context, Locale.getDefault());

        // The send time is used as the incident time in the text.
        Date date = new Date();

        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();

            if (locationData.getLocation() != null) {

                speed = locationData.getLocation().getSpeed();
                acceleration = locationData.getLocation().getAccuracy();
                altitude = locationData.getLocation().getAltitude();

                location_map = location_map + "https://maps.google.com/maps?q=" + latitude + "," + longitude;


                try {
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        city = addresses.get(0).getLocality();
                        iso_country_code = addresses.get(0).getCountryCode();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //Incident Parameters
        JsonObject parameters = new JsonObject();


        // The title line is wrapped in asterisks, and the last name line is always blank.
        String slack =  "Title :*" + common.getImpactBody() + " Rider ID:" +  common.getRiderId() + "*\n" +
                "Rider ID: " +  common.getRiderId() + "\n" +
                "First name: " +  common.getRiderName() + "\n" +
                "Last name: " + "\n" +
                "Email Address of the Rider: " +  common.getRiderEmail() + "\n" +
                "Location of incident (lat,lon): " + latitude + "," + longitude + "\n" +
                "Location Map: " + location_map + "\n" +
                "ISO Country code: " + iso_country_code + "\n" +
                "City: " + city + "\n" +
                "Date & Time of incident :" + date + "\n"+
                "Speed: " + speed + "\n" +
                "Acceleration: " + acceleration + "\n" +
                "Heading: " + heading + "\n" +
                "Altitude: " + altitude;

        parameters.addProperty("text", slack);


        activity.runOnUiThread(() -> {
            Observable<Object> responseObservable = apiServiceSlack.slack(notificationSlackURL, parameters).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            responseObservable.subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    totalFailedAlerts = totalFailedAlerts + 1;
                    updateAlertCount();
                    common.exceptionHandler(activity, "Slack API: " + e.getMessage());

                }

                @Override
                public void onNext(Object response) {

                    totalSuccessAlerts = totalSuccessAlerts + 1;
                    updateAlertCount();
                }
            });
        });
    }


    /**
     * Posts the incident details as JSON to the partner webhook. Numbers are sent as strings
     * except speed, and the location fields are included only when latitude is non-zero. Every
     * reply moves one tally, and a transport error counts as a failed alert.
     */
    private void sendWebhooks(String notificationWebhookURL) {

        LocationData locationData = preferencesHelper.getLocationData(context);

        double latitude = 0;
        double longitude = 0;
        float speed = 0;
        float acceleration = 0;
        float heading = 0;
        double altitude = 0;
        String location_map = "";
        Date date = new Date();
        String iso_country_code = "";
        String city = "";
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        // The impact body and rider name are joined with a space even when the name is empty.
        String description = common.getImpactBody() + " " +  common.getRiderName();



        if (locationData != null) {
            latitude = locationData.getLatitude();
            longitude = locationData.getLongitude();

            if (locationData.getLocation() != null) {

                speed = locationData.getLocation().getSpeed();
                acceleration = locationData.getLocation().getAccuracy();
                altitude = locationData.getLocation().getAltitude();
                location_map = location_map + "https://maps.google.com/maps?q=" + latitude + "," + longitude;

                try {
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        city = addresses.get(0).getLocality();
                        iso_country_code = addresses.get(0).getCountryCode();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        String title =  common.getImpactBody() + " with Rider ID:" +  common.getRiderId();
        //Incident Parameters
        JsonObject paramsMap = new JsonObject();


        // acceleration carries the fix accuracy, like the other alerts.
        paramsMap.addProperty("acceleration", String.valueOf(acceleration));
        paramsMap.addProperty("altitude", String.valueOf(altitude));
        paramsMap.addProperty("city", city);
        paramsMap.addProperty("date_time", String.valueOf(date));
        paramsMap.addProperty("description", description);
        paramsMap.addProperty("email_address", common.getRiderEmail());
        paramsMap.addProperty("heading", String.valueOf(heading));
        paramsMap.addProperty("iso_country_code", iso_country_code);

        if (latitude != 0) {
            paramsMap.addProperty("location_lat_lng", latitude+","+longitude);
            paramsMap.addProperty("location_map",location_map);
        }
        paramsMap.addProperty("rider_id",  common.getRiderId());
        paramsMap.addProperty("rider_firstname",  common.getRiderName());
        paramsMap.addProperty("rider_lastname", "");
        paramsMap.addProperty("speed", speed);
        paramsMap.addProperty("title", title);


        activity.runOnUiThread(() -> {

            Observable<Response> responseObservable = apiService.webHook(notificationWebhookURL, paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            responseObservable.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    totalFailedAlerts = totalFailedAlerts + 1;
                    updateAlertCount();
                    common.exceptionHandler(activity, "Webhook API: " + e.getMessage());
                }

                @Override
                public void onNext(Response response) {


                    JSONObject result = new JSONObject();

                    try {
                        result.put("type", Constants.EVENT_TYPE.INSERT_INCIDENT.getText());

                        if (response.isSuccess()) {
                            totalSuccessAlerts = totalSuccessAlerts + 1;
                            updateAlertCount();
                        }
                        else
                        {
                            totalFailedAlerts = totalFailedAlerts + 1;
                            updateAlertCount();

                            // This inner catch keeps an unreadable error body from reaching the
                            // outer catch, which would add a second failure for the same reply.
                            try {
                            String jsonInString = new Gson().toJson(response.getResponse());
                            JSONObject mJSONObject = new JSONObject(jsonInString);
                            result.put("status", mJSONObject.getString("status"));
                            result.put("result", mJSONObject);
                            }
                            catch (Exception ignored) {}
                        }
                    } catch (JSONException e) {
                        totalFailedAlerts = totalFailedAlerts + 1;
                        updateAlertCount();
                        common.exceptionHandler(activity, "Webhook API: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        });

    }


    /**
     * Opens an activity record only when partner data exists, telemetry is enabled, location
     * updates are being requested and testing mode is off; otherwise nothing is recorded and no
     * placeholder is written. The start location is the stored fix, or null. A successful reply
     * replaces the placeholder id with the server's; an error leaves the placeholder, which
     * updateActivity and configureSdk skip.
     */
    protected void insertActivity() {

        if (common.getPartnerData() != null) {

            if (enableActivityTelemetry) {

                // The location-enabled receiver calls this method again, so a start stopped by
                // this check gets another try once that broadcast arrives.
                if (LocationUtils.requestingLocationUpdates(context) && !common.isFlagTestingMode()) {

                    LocationData locationData = preferencesHelper.getLocationData(bbSideEngine.context);
                    String locationDataPayload = null;
                    if (locationData != null) {
                        JsonObject paramsLocationData = new JsonObject();
                        paramsLocationData.addProperty("latitude", locationData.getLatitude());
                        paramsLocationData.addProperty("longitude", locationData.getLongitude());
                        locationDataPayload = new Gson().toJson(paramsLocationData);
                    }

                    // Placeholder id until the server returns the real one
                    preferencesHelper.setStringData(bbSideEngine.context, "activity_id", "tempActivityId");

                    String deviceId = Settings.Secure.getString(bbSideEngine.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String partnerId = common.getPartnerData().getId();

                    JsonObject paramsMap = new JsonObject();

                    paramsMap.addProperty("partnerId", partnerId);
                    paramsMap.addProperty("deviceId", deviceId);
                    paramsMap.addProperty("activityStatus", "active");
                    paramsMap.addProperty("licenseKey", secretKey);
                    paramsMap.addProperty("environment", environment);
                    paramsMap.addProperty("startLocation", locationDataPayload);


                    activity.runOnUiThread(() -> {

                        Observable<Response> responseObservable = apiService.insertActivityHistory(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                        responseObservable.subscribe(new Subscriber<Response>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                common.exceptionHandler(activity, "Insert Activity API: " + e.getMessage());

                            }

                            @Override
                            public void onNext(Response response) {

                                try {
                                    if (response.isSuccess()) {

                                        String jsonInString = new Gson().toJson(response.getResponse());
                                        JSONObject mJSONObject = new JSONObject(jsonInString);
                                        JSONObject mJSONObjectItem = mJSONObject.getJSONObject("Item");
                                        String activityId = mJSONObjectItem.getString("id");
                                        preferencesHelper.setStringData(bbSideEngine.context, "activity_id", activityId);

                                    }
                                } catch (JSONException e) {
                                    common.exceptionHandler(activity, "Insert Activity API: " + e.getMessage());
                                    e.printStackTrace();
                                }

                            }
                        });
                    });
                }
            }
        }
    }

    /**
     * Closes the stored activity record as completed, with the end location and the summed
     * distance between consecutive stored fixes. Does nothing while the id is empty or still the
     * placeholder. A success clears the id and the track; an error clears only the track, so the
     * id remains and the next successful configuration sends the update again, with the distance
     * of whatever track was stored by then.
     */
    private void updateActivity(){
        LocationData locationData = preferencesHelper.getLocationData(bbSideEngine.context);

        String activityId = preferencesHelper.getStringData(bbSideEngine.context, "activity_id");
        if (activityId != null && !activityId.equals("") && !activityId.equals("tempActivityId")) {

            String locationDataPayload = null;

            if (locationData != null) {
                JsonObject paramsLocationData = new JsonObject();
                paramsLocationData.addProperty("latitude", locationData.getLatitude());
                paramsLocationData.addProperty("longitude", locationData.getLongitude());
                locationDataPayload = new Gson().toJson(paramsLocationData);
            }

            ArrayList<LocationData> arrayLocationData = preferencesHelper.getArrayLocationData(bbSideEngine.context);

            float totalDistance = 0;
            for (int i=0; i<arrayLocationData.size(); i++){
                if (i+1 <  arrayLocationData.size()) {

                    Location locationA = new Location("point A");

                    locationA.setLatitude( arrayLocationData.get(i).getLatitude());
                    locationA.setLongitude(arrayLocationData.get(i).getLongitude());

                    Location locationB = new Location("point B");

                    locationB.setLatitude(arrayLocationData.get(i+1).getLatitude());
                    locationB.setLongitude(arrayLocationData.get(i+1).getLongitude());

                    totalDistance =  totalDistance + locationA.distanceTo(locationB);
                }
            }

            JsonObject paramsMap = new JsonObject();

            paramsMap.addProperty("activityId", activityId);
            paramsMap.addProperty("activityStatus", "completed");
            paramsMap.addProperty("distance", totalDistance);
            paramsMap.addProperty("endLocation", locationDataPayload);


            activity.runOnUiThread(() -> {
                Observable<Response> responseObservable = apiService.updateActivityHistory(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                responseObservable.subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        common.exceptionHandler(activity, "Update Activity API: " + e.getMessage());
                        ArrayList<LocationData> locationDataArrayList = new ArrayList<>();
                        preferencesHelper.setArrayLocationData(bbSideEngine.context, locationDataArrayList);

                    }

                    @Override
                    public void onNext(Response response) {

                        try {
                            preferencesHelper.setStringData(bbSideEngine.context, "activity_id", "");
                            ArrayList<LocationData> locationDataArrayList = new ArrayList<>();
                            preferencesHelper.setArrayLocationData(bbSideEngine.context, locationDataArrayList);
                        } catch (Exception e) {
                            common.exceptionHandler(activity, "Update Activity API: " + e.getMessage());
                            e.printStackTrace();
                        }

                    }
                });
            });


        }
    }


    /**
     * Handles the location-enabled broadcast. Only an intent with extras containing reason and
     * with the action string from Common opens an activity record; the receiver then unregisters
     * itself, so it fires once per registration until getInstance's setup block registers it
     * again.
     */
    BroadcastReceiver locationEnable = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {
                if (intent.hasExtra("reason")) {
                    if (intent.getAction() != null) {
                        if (intent.getAction().equals(common.getLocationEnabledStr())){
                            insertActivity();

                            try {
                                mLocalBroadcastManager.unregisterReceiver(locationEnable);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers with the local broadcast manager for the action string held in Common; a failure
     * is printed and leaves the receiver unregistered.
     */
    private void registerBroadCasterForLocationEnabled() {
        try {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(bbSideEngine.context);
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(common.getLocationEnabledStr());
            mLocalBroadcastManager.registerReceiver(locationEnable, mIntentFilter);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

}
