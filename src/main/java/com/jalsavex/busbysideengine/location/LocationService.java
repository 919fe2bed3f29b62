/*
 * Runs a foreground Android service that collects device positions and rebroadcasts them. On
 * creation it registers two receivers, builds a high-accuracy fused location request that
 * subscribes at once, and starts a once-a-minute poll on the main looper. Each fused update goes
 * through onNewLocation, which persists it via PreferencesHelper, appends it to the stored track
 * while the engine flag is set, tunes the motion threshold on Common and broadcasts it locally.
 * The poll sends coordinates through sendLocation as a system broadcast. onStartCommand promotes
 * the service to foreground; onDestroy tears everything down and then either relaunches the
 * service or stops it.
 */
package com.jalsavex.busbysideengine.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.jalsavex.busbysideengine.BBSideEngine;
import com.jalsavex.busbysideengine.R;
import com.jalsavex.busbysideengine.utils.Common;

import java.util.ArrayList;

/**
 * the location service will be commenced and the side engine starts within the service it will be run with a foreground notification.
 */
public class LocationService extends Service {

    private final String PACKAGE_NAME = "com.jalsavex.busbysideengine";
    /**
     * Set true by the enable broadcast, and false by the disable broadcast or in onDestroy.
     */
    boolean isLocationEnabled = true;
    Context context;
    /**
     * Holds the last "reason" extra seen by locationBroadCaster, or the not_able_to_get_location
     * string when that extra's value is null.
     */
    String reasonTxt = "";
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Both singletons are assigned in onCreate, and every receiver and callback here uses them, so
     * none of those may run before onCreate.
     */
    Common common = null;
    PreferencesHelper preferencesHelper = null;
    private LocationRequest mLocationRequest;
    private final String CHANNEL_ID = "channel_01";

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Both foreground paths post under this id, so they share one notification slot.
     */
    private static final int NOTIFICATION_ID = 12345678;

    private Location mLocation;

    /**
     * Carries the self-reposting retrieveLocation runnable; onDestroy clears all of its messages,
     * which is what ends the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The fused provider is asked for a fix about every 10 000 ms but may deliver them as often as
     * every 5 000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        common = Common.getInstance();
        preferencesHelper = PreferencesHelper.getPreferencesHelper();

        // Both receivers read action names from common, so they are registered only after common
        // is assigned above.
        registerBroadcaster();
        registerNetworkBroadCaster();

        common.showLog("Location Service Created");

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the newest fix in a batch is handled; any earlier fixes in the same result
                // are dropped.
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // Must follow the client and callback setup, because createLocationRequest ends by calling
        // requestLocationUpdates, which hands both to the fused client.
        createLocationRequest();
        // The first poll runs 60 s after creation.
        retrieveLocation();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);

        }

    }

    /**
     * Reposts itself on the main looper every 60 * 1000 = 60 000 ms until onDestroy removes it. The
     * next run is scheduled before this run's work, so it stays queued even if the work throws. It
     * acts only while online, and falls back to the last stored location, then to (0.0, 0.0).
     */
    public void retrieveLocation() {
        // In seconds; it is multiplied by 1000 for postDelayed below.
        long interval = 60;
        handler.postDelayed(() -> {
            retrieveLocation();
            if (Common.getInstance().isOnline(false)) {
                // With location services off, the fused client is skipped and the position that
                // onNewLocation last persisted is reused.
                if (common.isLocationEnabled())
                    getLastLocation();
                else {
                    LocationData locationData = preferencesHelper.getLocationData(context);
                    if (locationData != null)
                        sendLocation(locationData.getLatitude(), locationData.getLongitude());
                    else sendLocation(0.0, 0.0);
                }
            }
        }, interval * 1000);

    }


    /**
     * Asks the fused client for its cached fix and forwards it through sendLocation. If the task
     * fails or yields null, it falls back to the persisted LocationData, then to (0.0, 0.0). The
     * result arrives later in the completion listener, so this method returns before anything is
     * sent.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {

                            // Also refreshes mLocation, the same field that onNewLocation writes.
                            mLocation = task.getResult();
                            sendLocation(mLocation.getLatitude(), mLocation.getLongitude());

                        } else {
                            LocationData locationData = preferencesHelper.getLocationData(context);
                            if (locationData != null)
                                sendLocation(locationData.getLatitude(), locationData.getLongitude());
                            else sendLocation(0.0, 0.0);
                        }
                    });
        } catch (SecurityException unlikely) {
        }
    }

    /**
     * Handles each fused update. It stores the fix as the single latest LocationData and, while
     * the side-engine flag in preferences is set, also appends it to the stored track. A null
     * location skips all of that but is still broadcast with ACTION_BROADCAST.
     */
    private void onNewLocation(Location location) {
        mLocation = location;
        if (mLocation != null) {
            LocationData locationData = new LocationData(mLocation.getLatitude(), mLocation.getLongitude(), location);
            preferencesHelper.setLocationData(context, locationData);
            if (preferencesHelper.isSideEngineStarted(context)) {
                String activityId = preferencesHelper.getStringData(context, preferencesHelper.ACTIVITY_ID);
                // On the first fix of a run with no activity id, this announces that location is
                // enabled and stores a placeholder id, so the branch fires only once until the id
                // is replaced or cleared.
                if (activityId == null || activityId.equals("")) {
                    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                    bm.sendBroadcast(new Intent(common.getLocationEnabledStr()).putExtra("reason", "location_enable"));
                    preferencesHelper.setStringData(context, preferencesHelper.ACTIVITY_ID, "tempActivityId");
                }
                // Read-modify-write of the whole JSON list: each fix deserializes and
                // re-serializes every stored point, so the cost grows with the length of the
                // track.
                ArrayList<LocationData> locationDataArrayList = preferencesHelper.getArrayLocationData(context);
                locationDataArrayList.add(locationData);
                preferencesHelper.setArrayLocationData(context, locationDataArrayList);
            }
            // Outside testing mode, a speed above common.getMinSpeed() selects the max-speed
            // threshold, and anything else selects the min-speed one. getSpeed() is in metres per
            // second and reports 0 for a fix with no speed, so with a non-negative minimum such a
            // fix takes the min-speed threshold.
            if (!common.isFlagTestingMode()) {
                if (mLocation.getSpeed() > common.getMinSpeed()) {
                    common.setMotionThreshold(common.getMaxSpeedThresholdAndroid());
                } else {
                    common.setMotionThreshold(common.getMinSpeedThresholdAndroid());
                }
            }
        }
        final String ACTION_BROADCAST = "com.jalsavex.busbysideengine.broadcast";
        Intent intent = new Intent(ACTION_BROADCAST);
        final String EXTRA_LOCATION = "com.jalsavex.busbysideengine.location";
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sets the requesting flag in LocationUtils before subscribing and clears it again if the
     * platform throws SecurityException. Looper.myLooper() is the caller's looper; when called
     * from onCreate that is the main looper, so onLocationResult runs there.
     */
    public void requestLocationUpdates() {
        common.showLog("Requesting location updates");
        LocationUtils.setRequestingLocationUpdates(this, true);
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            LocationUtils.setRequestingLocationUpdates(this, false);
        }
    }

    /**
     * Unsubscribes the callback and clears the flag; on SecurityException the flag is left reading
     * true.
     */
    public void removeLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            LocationUtils.setRequestingLocationUpdates(this, false);
        } catch (SecurityException unlikely) {
            LocationUtils.setRequestingLocationUpdates(this, true);
        }
    }

    /**
     * Sets the location request parameters.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates start as soon as the request exists, so calling this method also subscribes the
        // callback.
        requestLocationUpdates();
    }


    /**
     * Only an explicit ACTION_START_FOREGROUND_SERVICE intent on API 26 or later uses
     * startForegroundService, which builds its own high-importance channel. Every other start,
     * including the null intent of a sticky restart, uses getNotification. START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        common.showLog("Location Service Started");

        final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                intent != null &&
                intent.getAction() != null &&
                ACTION_START_FOREGROUND_SERVICE.equals(intent.getAction())) {
            startForegroundService();
        } else {
            // In case Android tries to recreate this service, start it as a foreground service
            startForeground(NOTIFICATION_ID, getNotification());
        }

        return START_STICKY;
    }

    /**
     * Returns the {@link Notification} used as part of the foreground service.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, LocationService.class);
        final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        RemoteViews mRemoteViews = new RemoteViews(
                getPackageName(),
                R.layout.custom_bg_notification);
        mRemoteViews.setTextViewText(R.id.title, common.getNotificationTitle());


        // The builder starts on the channel_id resource and, on API 26 or later, is switched to
        // CHANNEL_ID, the channel that onCreate registered.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentText(common.getNotificationTitle())
                .setCustomContentView(mRemoteViews)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_sideengine_launcher)
                .setWhen(System.currentTimeMillis());
        // Channel ID

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }


    /**
     * On API 26 or later, registers the channel named by R.string.channel_id with IMPORTANCE_HIGH.
     * It then posts a custom-layout notification with the Common title on that channel and
     * promotes the service to foreground.
     */
    private void startForegroundService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.channel_id),
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id));

        RemoteViews mRemoteViews = new RemoteViews(
                getPackageName(),
                R.layout.custom_bg_notification);
        mRemoteViews.setTextViewText(R.id.title, common.getNotificationTitle());

        notificationBuilder.setContentText(common.getNotificationTitle());
        notificationBuilder.setCustomContentView(mRemoteViews);
        notificationBuilder.setSmallIcon(R.drawable.ic_sideengine_launcher);

        Notification notification = notificationBuilder.build();
        startForeground(NOTIFICATION_ID, notification);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isLocationEnabled = false;
        removeLocationUpdates();
        // Removes the pending poll; without this, the self-reposting runnable would keep firing
        // after the service is gone.
        handler.removeCallbacksAndMessages(null);
        // Any exception thrown while unregistering is ignored.
        try {
            unregisterReceiver(networkChangeReceiver);
            mLocalBroadcastManager.unregisterReceiver(locationBroadCaster);
        } catch (Exception e) {
        }

        try {
            // If the engine still reports started, the service is relaunched through
            // ForegroundServiceLauncher so tracking continues; otherwise it leaves foreground and
            // stops itself.
            if (BBSideEngine.getInstance(null).isEngineStarted()) {
                ForegroundServiceLauncher.getInstance().startService(this);
            } else {
                stopForegroundService();
            }
        } catch (Exception e) {

        }

        common.showLog("Location Service Stopped");
    }

    /**
     * stopForeground(true) also removes the notification and runs only on API 26 or later, while
     * stopSelf runs on every version.
     */
    public void stopForegroundService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);

        }
        stopSelf();
    }

    /**
     * Listens on the in-process local broadcast bus for the enable and disable actions whose names
     * come from Common.
     */
    void registerBroadcaster() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(common.getLocationENABLEBRODCASTER());
        mIntentFilter.addAction(common.getLocationDisableBRODCASTER());
        try {
            mLocalBroadcastManager.registerReceiver(locationBroadCaster, mIntentFilter);
        } catch (Exception e) {
        }

    }

    /**
     * Registers on the Context rather than LocalBroadcastManager, because connectivity changes
     * arrive as system broadcasts.
     */
    void registerNetworkBroadCaster() {
        //Register BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, filter);
    }

    BroadcastReceiver locationBroadCaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.hasExtra("reason")) {
                reasonTxt = intent.getExtras().getString("reason", getResources().getString(R.string.not_able_to_get_location));

            }
            // On enable, the foreground notification is dropped unless Common reports sticky mode;
            // the service itself keeps running.
            if (intent.getAction() != null && intent.getAction().equals(common.getLocationENABLEBRODCASTER())) {
                isLocationEnabled = true;
                if (!common.isStickyEnable()) {
                    stopForeground(true);
                }
            } else if (intent.getAction() != null && intent.getAction().equals(common.getLocationDisableBRODCASTER())) {
                isLocationEnabled = false;
            }
        }
    };

    /**
     * Only logs the change; the poll checks isOnline on its own each minute.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Common.getInstance().isOnline(false)) {
                common.showLog("Internet connected");
            } else {
                common.showLog("Internet disconnected");

            }

        }
    };

    /**
     * Sends latitude and longitude as double extras on a "LocationBroadCast" intent through
     * Context.sendBroadcast, so it travels through the system rather than the local bus that
     * onNewLocation uses.
     */
    public void sendCurrentLocation(Location location) {
        String BROADCAST_ACTION = "LocationBroadCast";

        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("Latitude", location.getLatitude());
        intent.putExtra("Longitude", location.getLongitude());

        sendBroadcast(intent);
        if (Common.getInstance().isOnline(false)) {
            common.showLog("Disconnected");
        }

    }

    /**
     * Wraps raw coordinates in a Location tagged with the GPS provider name, so real fixes and the
     * (0.0, 0.0) fallback take the same path.
     */
    private void sendLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        sendCurrentLocation(location);
    }

}
