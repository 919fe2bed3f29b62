package com.jalsavex.busbysideengine;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.jalsavex.busbysideengine.location.FusedLocationService;
import com.jalsavex.busbysideengine.location.LocationService;
import com.jalsavex.busbysideengine.location.PreferencesHelper;
import com.jalsavex.busbysideengine.utils.Common;

import java.util.List;
import java.util.Objects;

/**
 * Shared handler that checks location permission and settings, starts LocationService and reports
 * the location state through local broadcasts. Call getInstance(context, common) before start(),
 * because the receiver and the start path use common and preferencesHelper without null checks.
 */
public class BBLocationHandler {

    /**
     * Static object for creating instance of BBLocationHandler class.
     */
    private static final BBLocationHandler bbLocationHandler = new BBLocationHandler();
    /**
     * The App context.
     */
    Context context = null;
    /**
     * The App Activity.
     */
    Activity appCompatActivity;
    /**
     * Common class reference.
     */
    Common common = null;
    PreferencesHelper preferencesHelper = null;
    /**
     * LocationService intent which will get used to start and stop service.
     */
    Intent locationIntent = null;

    /**
     * BBLocationHandler  constructor.
     */
    BBLocationHandler() {
    }

    /**
     * Method for setting the context, common and preferences helper references,
     * then returning the singleton instance of the BBLocationHandler class.
     *
     * @param appContext App context
     * @param common     Common class reference
     * @return BBLocationHandler instance
     */
    public BBLocationHandler getInstance(Context appContext, Common common) {
        // These fields are set on the object this is called on, and the returned object is always
        // the shared static instance.
        context = appContext;
        this.common = common;
        preferencesHelper =  PreferencesHelper.getPreferencesHelper();
        return bbLocationHandler;
    }

    /**
     * Method for returning the instance of the BBLocationHandler class.
     *
     * @return BBLocationHandler instance
     */
    public static BBLocationHandler getInstance() {
        return bbLocationHandler;
    }

    /**
     * Broadcast receiver for gps switch change state.
     * Its onReceive method checks whether gps/network location is on/off.
     */
    BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only provider-change broadcasts are handled. An intent with no action makes
            // requireNonNull throw here.
            if (Objects.requireNonNull(intent.getAction()).matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm == null)
                    return;
                // getProviders(true) lists only enabled providers, so either GPS or network alone
                // counts as location being on.
                List<String> providers = lm.getProviders(true);
                if (providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    common.setLocationEnabled(true);
                    preferencesHelper.setLocationMessage(context, context.getString(R.string.not_able_to_get_location));
                    // Switching location back on restarts the service if it is not running and
                    // sends the enable broadcast. The fallback message is stored and sent as the
                    // reason.
                    startLocationService(common.getLocationENABLEBRODCASTER(), context.getString(R.string.not_able_to_get_location));
                } else {
                    common.setLocationEnabled(false);
                    preferencesHelper.setLocationMessage(context, context.getString(R.string.location_disable));
                    sendLocationBroadcast(common.getLocationDisableBRODCASTER(), context.getString(R.string.location_disable));
                }
            }
        }
    };

    /**
     * Method to start the BBLocationHandler.
     * It will check for the permission and enabling the location.
     * A broadcaster would get start which listen the gps switch on/off states
     * and apply logic according to that.
     * if getting the location is success then service would be started which will send location updates
     * to receiver.Else appropriate error messages will be displayed like
     * 1-Location is disable
     * 2-Unable to get location
     */
    public void start(Activity appActivity) {

        // A null argument keeps the activity from an earlier start(), so the first call must pass
        // a non-null one.
        if (appActivity != null) {
            this.appCompatActivity = appActivity;
        }
        // The receiver is registered before the permission flow, so provider toggles made during
        // the dialogs are still seen.
        registerBroadCaster();
        // Runtime permissions exist only from API 23. Below that, permissions are granted at
        // install and the flow goes straight to the settings check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is cleared here and set to true only when the user is sent to the app
            // details screen.
            common.setCheck_Settings(false);
            multiplePermission();
        } else {
            displayLocationSettingsRequest(appCompatActivity);
        }

    }

    /**
     * MultiplePermission dialog method which will ask for ask for permission if it is not allocated.
     */
    public void multiplePermission() {
        List<String> stringArrayList = Common.getInstance().getAllPermissions();
        String[] permissionArray = new String[stringArrayList.size()];
        stringArrayList.toArray(permissionArray); // add list in string array.
        Dexter.withContext(appCompatActivity).withPermissions(permissionArray).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                List<PermissionGrantedResponse> granted = report.getGrantedPermissionResponses();
                if (report.areAllPermissionsGranted()) {
                    displayLocationSettingsRequest(appCompatActivity);
                } else if (granted.size() == 1 && granted.get(0).getPermissionName().equalsIgnoreCase(common.getLocationPermission())) {
                    displayLocationSettingsRequest(appCompatActivity);
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    permissionDialog("forceDenied");
                } else {
                    permissionDialog("");
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // This continues straight to the system prompt, with no custom rationale shown
                // first.
                token.continuePermissionRequest();
            }

        }).check();
    }

    /**
     * Method to get the current device location
     * It will check for location enable/disable
     * Then it will start Service which will return the location asynchronously.
     *
     * @param context context
     */
    private void displayLocationSettingsRequest(Context context) {

        LocationRequest locationRequest = FusedLocationService.getLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // The listeners are bound to the activity, so they are removed when the activity stops.
        task.addOnSuccessListener(appCompatActivity, locationSettingsResponse -> {
            common.showLog("All location settings are satisfied.");
            common.setLocationEnabled(true);
            getLocation();

        });

        task.addOnFailureListener(appCompatActivity, e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    // The result of the resolution dialog goes to the activity's onActivityResult
                    // with REQUEST_CHECK_SETTINGS (100), so it is handled there. Non-resolvable
                    // failures take no action here.
                    resolvable.startResolutionForResult(appCompatActivity, Constants.RequestCode.REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    common.showLogError("Location Setting: Intent unable to execute request.");
                }
            }
        });
    }

    /**
     * Method which will check for the location and send it to the broadcaster.
     */
    public void getLocation() {
        startLocationService(common.getLocationENABLEBRODCASTER(), appCompatActivity.getString(R.string.not_able_to_get_location));
    }

    /**
     * PermissionDialog method which will display alert box with message to user about giving permission
     * to the app.
     * If There are two states where this Alert dialog box would be displayed.
     * 1- The very first time when app comes in the foreground.
     * 2- When user deny the permission so at that time permanent permission denied would be false so it
     * will directly open the alert box to display the message.
     * And
     * 3- When user deny the permission at first place and then come to the App without providing the permission.
     * Then this Alert dialog box would be displayed.
     * String parameter action which determine what actions will be performed
     * if action is "" then requestpermission would be re-called.
     * If action is "forceDenied" (permanently denied, so the system shows no prompt) then
     * common.setCheck_Settings is set to true and the Settings screen would get open.
     */
    public void permissionDialog(String action) {

        new AlertDialog.Builder(appCompatActivity, R.style.AlertDialogTheme)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(R.string.permission_rationale_message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                    dialog.dismiss();
                    // Cancel records location as disabled and stores the disabled message for
                    // later reads.
                    common.setLocationEnabled(false);
                    preferencesHelper.setLocationMessage(appCompatActivity, appCompatActivity.getString(R.string.location_disable));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        appCompatActivity.onRequestPermissionsResult(1, new String[]{""}, new int[]{1});

                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                    if (action.equalsIgnoreCase("")) {
                        // The context from getInstance must be an Activity, or this cast throws
                        // ClassCastException. Request code 0 is used here.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

                    } else if (action.equalsIgnoreCase("forceDenied")) {
                        // The flag is set before leaving for the settings screen. start() clears
                        // it again on API 23 and above.
                        common.setCheck_Settings(true);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", appCompatActivity.getPackageName(), null));
                        // NEW_TASK opens the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appCompatActivity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * StartLocationService method which covers starting either foreground/background service based
     * on android version.
     * If the service is already running then it would not again start the service.
     * This method would also send the given broadcast with the location message.
     *
     * @param status          broadcast action to send
     * @param locationMessage message put in the "reason" extra
     */
    public void startLocationService(String status, String locationMessage) {

        locationIntent = new Intent(appCompatActivity, LocationService.class);
        locationIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        // This check avoids starting the service twice. The broadcast below is sent either way.
        if (!isServiceRunning(appCompatActivity, LocationService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background start is restricted, so it uses startForegroundService.
                // The service must then call startForeground promptly.
                ContextCompat.startForegroundService(appCompatActivity, locationIntent);
            } else {
                appCompatActivity.startService(locationIntent);
            }
        }
        sendLocationBroadcast(status, locationMessage);
    }

    /**
     * Method to register broadcaster for gps switch change state.
     * This Method will call onReceive method to check gps is on/off.
     * Errors while registering are logged.
     */
    void registerBroadCaster() {
        try {
            // Any failure, including a null activity, is logged and not rethrown.
            appCompatActivity.registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } catch (Exception e) {
            Log.e("register listener error", e.getMessage());
        }
    }

    /**
     * This method would stop the location service and unregister the broadcaster.
     * Errors while unregistering are ignored.
     */
    public void stop() {
        stopLocationService();
        try {
            // Unregistering a receiver that was never registered throws. Swallowing that lets
            // stop() be called without a prior start().
            appCompatActivity.unregisterReceiver(mGpsSwitchStateReceiver);
        } catch (Exception e) {
        }
        // The second call repeats the running check, so it does nothing when the first call
        // already stopped the service.
        stopLocationService();
    }

    /**
     * Method for sending the local broadcast to the receiver.
     *
     * @param broadCastName STRING - determine the broadcaster will be send with either location or gps enable/disable event.
     * @param message       message put in the "reason" extra.
     */
    public void sendLocationBroadcast(String broadCastName, String message) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(appCompatActivity);
        // Only receivers registered through LocalBroadcastManager in this process get this. The
        // message is carried in the "reason" extra.
        bm.sendBroadcast(new Intent(broadCastName).putExtra("reason", message));
    }

    public void stopLocationService() {
        // locationIntent stays null until startLocationService has run once, so nothing is stopped
        // before that.
        if (locationIntent != null && isServiceRunning(appCompatActivity, LocationService.class)) {
            appCompatActivity.stopService(locationIntent);
        }
    }

    /**
     * Method to check service is already running.
     *
     * @param context      service context
     * @param serviceClass generic which would be class
     * @return false if not running and true when service running.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        // Integer.MAX_VALUE sets no limit on the list. From API 26 this list holds only the
        // caller's own services, which is enough for checking LocationService.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            Log.d("Service running", String.format("Service:%s", runningServiceInfo.service.getClassName()));
            // A service matches by fully qualified class name only.
            if (runningServiceInfo.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

}
