/*
 * Holds process-wide SDK configuration and runtime state in one singleton that is created when the
 * class loads. It also offers helpers for connectivity checks, toasts, logging, location
 * permission lists and remote exception reporting. Callers get the instance through getInstance
 * and must call init with a Context before any helper that reads the stored context: isOnline,
 * showToast and exceptionHandler. Configuration fields start with fixed defaults and change only
 * through plain setters, so every component reading the singleton sees the last value written.
 * Logging output is gated by the showLog flag, and isOnline and showExceptionLog send their errors
 * through that gate.
 */
package com.jalsavex.busbysideengine.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.JsonObject;
import com.jalsavex.busbysideengine.Constants;
import com.jalsavex.busbysideengine.R;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.ApiClient;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.ApiService;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.Response;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.User;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Class to store common data
 */
public class Common {
    /**
     * These defaults apply until a setter replaces them. No setter checks range or sign, so any
     * value passed in is stored as given and seen by every reader of the shared instance.
     */
    private long timerInterval = 30;
    private boolean flagTestingMode = false;
    private double motionThreshold = 25;
    private double configMotionThreshold = 10;
    private long movedMeters = 10;
    private double minSpeed = 2.2;
    private double minSpeedThresholdAndroid = 46.68;
    private double maxSpeedThresholdAndroid = 35.78;
    private double minSpeedThresholdIOS = 9.08;
    private double maxSpeedThresholdIOS = 6.9;
    private long thresholdBreachDelay = 10;
    /**
     * Null until setPartnerData is called, so getPartnerData can return null.
     */
    private User partnerData = null;
    private boolean analysingIncident = false;
    private String riderName = "";
    private String riderId = "";
    private String riderEmail = "";
    private String emailSubject = "Incident detected involving";

    private String swipeBtnTitle = "Swipe to Cancel";
    private String locationENABLEBRODCASTER = "com.jalsavex.busbysideengine.locationbroadcaster.enable";
    private String locationDisableBRODCASTER = "com.jalsavex.busbysideengine.locationbroadcaster.disable";
    private boolean locationEnabled = false;

    //change notification friendly name and loading text names
    private String incidentHeader = "Impact/Fall Detected";
    private String incidentMessage = "Your emergency contacts will be notified in:";
    private String impactBody = "Detected a potential fall or impact involving";
    private String pleaseEnterValidLicenseKey = "Please enter valid license key";
    private String secretKey = "";
    private String environment = "";
    /**
     * Null by default, so getSwipeBtnThumbImage returns null until an image is set.
     */
    private Drawable swipeBtnThumbImage = null;
    private int swipeBtnTextSize = 16;

    //change color
    private String mainBackGroundColor = "#E93323";
    private String headerTextColor = "#ffffff";
    private String headerMessageColor = "#ffffff";
    private String swipeBtnTextColor = "#000000";
    private int swipeBtnBgColor = R.color.white;
    private String swipeBtnBorderColor = "#F07368";
    /**
     * Same text as Manifest.permission.ACCESS_FINE_LOCATION, kept as a literal so
     * setLocationPermission can replace it.
     */
    private String locationPermission = "android.permission.ACCESS_FINE_LOCATION";
    private String locationEnabledStr = "LOCATION_ENABLED";
    private String androidSDKVersion = "1.3.1";
    private boolean check_Settings = false;

    private String notificationTitle = "Side engine active";
    private boolean stickyEnable = true;
    private int notificationId = 12345678;

    /**
     * Created eagerly when the class loads, so getInstance never returns null. The lint
     * suppression covers the Context that this static instance keeps for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Common ourInstance = new Common();
    /**
     * Null until init runs. isOnline, showToast and exceptionHandler all dereference it.
     */
    private Context context;

    /**
     * Reused by getAllPermissions, which clears and refills it on every call.
     */
    ArrayList<String> permissionList = new ArrayList<String>();
    /**
     * Both arrays are returned as they are by getPermissionArray, so every caller shares these
     * same array instances.
     */
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    String[] PERMISSIONS_NEW = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * On by default. It gates both showLog and showLogError.
     */
    boolean showLog = true;


    /**
     * Private, so ourInstance stays the only instance.
     */
    private Common() {
    }

    /**
     * Method to set the context used by this class
     *
     * @param context context of the class
     */
    public void init(Context context) {
        // Each call replaces the stored context, and the last one applies to every helper that
        // uses it.
        this.context = context;
    }

    /**
     * Method to get instance for Common class
     *
     * @return instance of Common
     */
    public static Common getInstance() {
        return ourInstance;
    }

    /**
     * Method to check network is available or not
     *
     * @param message show error message if Boolean is true
     * @return boolean
     */
    public final boolean isOnline(boolean message) {
        // Any exception is logged and turns into a false result, including the
        // NullPointerException thrown when init has not been called.
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as online, so this returns true before the
            // connection is fully up.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            // Without the message flag, this returns false silently. With it, a toast is shown and
            // control falls through to the final false.
            if (!message) {
                return false;
            }
            showToast(context.getString(R.string.internet_not_available));
        } catch (Exception e) {
            showExceptionLog(e);
        }
        return false;
    }

    public void showToast(String message) {
        // A null or blank message, or the literal text null, is skipped, so no empty toast is
        // shown.
        if (isStringNotEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Method to check String value is not empty or null
     *
     * @param value value to check
     * @return boolean
     */
    public boolean isStringNotEmpty(String value) {
        // Both checks run on the trimmed value. " null " and "   " give false, while " a " gives
        // true. A null value short-circuits before trim is reached.
        return value != null && !value.trim().equals("null") && !value.trim().isEmpty();
    }

    /**
     * Builds a MessageCard-shaped JSON report containing the license key, device id, API level
     * string, SDK version and error text. It then posts the report to the endpoint whose path
     * comes from the exceptionHandler string resource. The activity is used only to run the work
     * on its UI thread, and the stored context must already be set.
     */
    public  void exceptionHandler(Activity activity, String error)
    {
        // Reads ANDROID_ID through the stored context. If init has not run, this line throws
        // before anything is built or sent.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String osVersion = Build.VERSION.SDK;

        JsonObject paramsMap = new JsonObject();
        paramsMap.addProperty("@type", "MessageCard");
        paramsMap.addProperty("title", "SDK Exception");
        // Each entry is an HTML paragraph with a bold label, and the values are concatenated as
        // they are. For example, a null error string appears as the word null.
        paramsMap.addProperty("text", "<p><b>License Key</b>: " + getSecretKey() + "<p><b>Device Type</b>: Android"+
                "<p><b>Device ID: </b>" + deviceId + "<p><b>OS Version: </b>" + osVersion +
                "<p><b>SDK Version: </b>" + getAndroidSDKVersion() + "<p><b>Exception: </b>"+error);

        // The client and observable are created inside the UI-thread runnable.
        // subscribeOn(Schedulers.io()) moves the request itself off that thread, and observeOn
        // brings the callbacks back to the main thread.
        activity.runOnUiThread(() -> {
            ApiService apiService = ApiClient.getApiClient().getClient(context).create(ApiService.class);

            Observable<Response> responseObservable =
                    apiService.exceptionHandler(context.getString(R.string.exceptionHandler), paramsMap)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());

            // None of the three callbacks acts on the outcome, so the caller learns nothing about
            // whether the report was delivered.
            responseObservable.subscribe(new Subscriber<Response>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Response response) {
                }
            });
        });
    }

    /**
     * Method to show logs
     *
     * @param e Exception
     */
    public void showExceptionLog(Exception e) {
        // Logs only getMessage(), without the stack trace, and only while showLog is on.
        showLogError(e.getMessage());
    }

    public ArrayList<String> getAllPermissions() {

        // Clearing first keeps the list at exactly two entries however often this runs. The field
        // itself is returned, so an earlier caller's list is the same object and gets reset too.
        // Background location is never included here, unlike the array from getPermissionArray on
        // Android Q and later.
        permissionList.clear();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        return permissionList;
    }

    /**
     * Android Q is API level 29. From that level on, the three-entry array is returned, and below
     * it the two-entry array.
     */
    public String[] getPermissionArray() {
        // background location has to be requested as well from Android Q on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PERMISSIONS_NEW;
        }
        return PERMISSIONS;
    }

    /**
     * The context parameter shadows the stored field, so this works before init. A null context, a
     * null list or an empty list gives true. Otherwise the loop returns false at the first
     * permission not granted. For example, with fine granted and coarse denied, it returns false
     * on the second entry.
     */
    public boolean hasPermissions(Context context, ArrayList<String> permissionList) {

        if (context != null && (permissionList != null && permissionList.size() != 0)) {

            for (String permission : permissionList) {

                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Plain accessors from here on: each getter returns its field, and each setter overwrites it
     * without checks or notifications.
     */
    public long getTimerInterval() {
        return timerInterval;
    }

    public void setTimerInterval(long timerInterval) {
        this.timerInterval = timerInterval;
    }

    public boolean isFlagTestingMode() {
        return flagTestingMode;
    }

    public void setFlagTestingMode(boolean flagTestingMode) {
        this.flagTestingMode = flagTestingMode;
    }

    public double getMotionThreshold() {
        return motionThreshold;
    }

    public void setMotionThreshold(double motionThreshold) {
        this.motionThreshold = motionThreshold;
    }

    public double getConfigMotionThreshold() {
        return configMotionThreshold;
    }

    public void setConfigMotionThreshold(double configMotionThreshold) {
        this.configMotionThreshold = configMotionThreshold;
    }

    public long getMovedMeters() {
        return movedMeters;
    }

    public void setMovedMeters(long movedMeters) {
        this.movedMeters = movedMeters;
    }

    public double getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(double minSpeed) {
        this.minSpeed = minSpeed;
    }

    public double getMinSpeedThresholdAndroid() {
        return minSpeedThresholdAndroid;
    }

    public void setMinSpeedThresholdAndroid(double minSpeedThresholdAndroid) {
        this.minSpeedThresholdAndroid = minSpeedThresholdAndroid;
    }

    public double getMaxSpeedThresholdAndroid() {
        return maxSpeedThresholdAndroid;
    }

    public void setMaxSpeedThresholdAndroid(double maxSpeedThresholdAndroid) {
        this.maxSpeedThresholdAndroid = maxSpeedThresholdAndroid;
    }

    public double getMinSpeedThresholdIOS() {
        return minSpeedThresholdIOS;
    }

    public void setMinSpeedThresholdIOS(double minSpeedThresholdIOS) {
        this.minSpeedThresholdIOS = minSpeedThresholdIOS;
    }

    public double getMaxSpeedThresholdIOS() {
        return maxSpeedThresholdIOS;
    }

    public void setMaxSpeedThresholdIOS(double maxSpeedThresholdIOS) {
        this.maxSpeedThresholdIOS = maxSpeedThresholdIOS;
    }

    public long getThresholdBreachDelay() {
        return thresholdBreachDelay;
    }

    public void setThresholdBreachDelay(long thresholdBreachDelay) {
        this.thresholdBreachDelay = thresholdBreachDelay;
    }

    public User getPartnerData() {
        return partnerData;
    }

    public void setPartnerData(User pData) {
        this.partnerData = pData;
    }

    public boolean isAnalysingIncident() {
        return analysingIncident;
    }

    public void setAnalysingIncident(boolean analysingIncident) {
        this.analysingIncident = analysingIncident;
    }

    public String getRiderName() {
        return riderName;
    }

    public void setRiderName(String riderName) {
        this.riderName = riderName;
    }

    public String getRiderId() {
        return riderId;
    }

    public void setRiderId(String riderId) {
        this.riderId = riderId;
    }

    public String getRiderEmail() {
        return riderEmail;
    }

    public void setRiderEmail(String riderEmail) {
        this.riderEmail = riderEmail;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getSwipeBtnTitle() {
        return swipeBtnTitle;
    }

    public void setSwipeBtnTitle(String swipeBtnTitle) {
        this.swipeBtnTitle = swipeBtnTitle;
    }

    public String getLocationENABLEBRODCASTER() {
        return locationENABLEBRODCASTER;
    }

    public void setLocationENABLEBRODCASTER(String locationENABLEBRODCASTER) {
        this.locationENABLEBRODCASTER = locationENABLEBRODCASTER;
    }

    public String getLocationDisableBRODCASTER() {
        return locationDisableBRODCASTER;
    }

    public void setLocationDisableBRODCASTER(String locationDisableBRODCASTER) {
        this.locationDisableBRODCASTER = locationDisableBRODCASTER;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public String getIncidentHeader() {
        return incidentHeader;
    }

    public void setIncidentHeader(String incidentHeader) {
        this.incidentHeader = incidentHeader;
    }

    public String getIncidentMessage() {
        return incidentMessage;
    }

    public void setIncidentMessage(String incidentMessage) {
        this.incidentMessage = incidentMessage;
    }

    public String getImpactBody() {
        return impactBody;
    }

    public void setImpactBody(String impactBody) {
        this.impactBody = impactBody;
    }

    public String getPleaseEnterValidLicenseKey() {
        return pleaseEnterValidLicenseKey;
    }

    public void setPleaseEnterValidLicenseKey(String pleaseEnterValidLicenseKey) {
        this.pleaseEnterValidLicenseKey = pleaseEnterValidLicenseKey;
    }

    public Drawable getSwipeBtnThumbImage() {
        return swipeBtnThumbImage;
    }

    public void setSwipeBtnThumbImage(Drawable swipeBtnThumbImage) {
        this.swipeBtnThumbImage = swipeBtnThumbImage;
    }

    public int getSwipeBtnTextSize() {
        return swipeBtnTextSize;
    }

    public void setSwipeBtnTextSize(int swipeBtnTextSize) {
        this.swipeBtnTextSize = swipeBtnTextSize;
    }

    public String getMainBackGroundColor() {
        return mainBackGroundColor;
    }

    public void setMainBackGroundColor(String mainBackGroundColor) {
        this.mainBackGroundColor = mainBackGroundColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public String getHeaderMessageColor() {
        return headerMessageColor;
    }

    public void setHeaderMessageColor(String headerMessageColor) {
        this.headerMessageColor = headerMessageColor;
    }

    public String getSwipeBtnTextColor() {
        return swipeBtnTextColor;
    }

    public void setSwipeBtnTextColor(String swipeBtnTextColor) {
        this.swipeBtnTextColor = swipeBtnTextColor;
    }

    public int getSwipeBtnBgColor() {
        return swipeBtnBgColor;
    }

    public void setSwipeBtnBgColor(int swipeBtnBgColor) {
        this.swipeBtnBgColor = swipeBtnBgColor;
    }

    public String getSwipeBtnBorderColor() {
        return swipeBtnBorderColor;
    }

    public void setSwipeBtnBorderColor(String swipeBtnBorderColor) {
        this.swipeBtnBorderColor = swipeBtnBorderColor;
    }

    public String getLocationPermission() {
        return locationPermission;
    }

    public void setLocationPermission(String locationPermission) {
        this.locationPermission = locationPermission;
    }

    /**
     * This getter and setter pair both read and write check_Settings, despite the different
     * spelling of their names.
     */
    public boolean isCheckSettings() {
        return check_Settings;
    }

    public void setCheck_Settings(boolean check_Settings) {
        this.check_Settings = check_Settings;
    }

    public String getLocationEnabledStr() {
        return locationEnabledStr;
    }

    public void setLocationEnabledStr(String locationEnabledStr) {
        this.locationEnabledStr = locationEnabledStr;
    }

    public String getAndroidSDKVersion() {
        return androidSDKVersion;
    }

    public void setAndroidSDKVersion(String androidSDKVersion) {
        this.androidSDKVersion = androidSDKVersion;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public boolean isAppInBackground() {
        // getMyMemoryState fills a fresh RunningAppProcessInfo for this process only, and it needs
        // no stored context.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        // Any importance other than IMPORTANCE_FOREGROUND counts as background. For example, a
        // visible or foreground-service state makes this return true.
        return myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public boolean isShowLog() {
        return showLog;
    }

    public void showLog(String msg) {
        if (showLog) {
            // Logs at info level under Constants.LOG_TAG.
            Log.i(Constants.LOG_TAG, msg);
        }
    }

    public void showLogError(String msg) {
        if (showLog) {
            // Also logs at info level. The only difference from showLog is the " Error " suffix
            // added to the tag.
            Log.i(Constants.LOG_TAG + " Error ", msg);
        }
    }

    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    /**
     * Empty until set. Whatever value is stored is placed as it is into every exceptionHandler
     * report.
     */
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public boolean isStickyEnable() {
        return stickyEnable;
    }

    public void setStickyEnable(boolean stickyEnable) {
        this.stickyEnable = stickyEnable;
    }
}
