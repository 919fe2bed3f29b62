/*
 * Delivers a single device location to a one-shot callback, using the fused location provider
 * through one shared instance. Creating the instance asks for high-accuracy updates every 10
 * seconds and for the last known location, but only if both location permissions are granted.
 * findLocation stores the callback, asks again and starts a 15-second timer. The first of an
 * update, a last-location result or the timeout reaches triggerCallback. That method hands over
 * the location once, stops the updates and the timer, and clears the callback. On timeout, the
 * last location seen is handed over, which may be null.
 */
package com.jalsavex.busbysideengine.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

public class FusedLocationService {

    private Location mLastLocation;
    private FindOutLocation findOutLocation;
    private boolean callbackTriggered = false;
    private final FusedLocationProviderClient mFusedLocationClient;
    private Timer timer;
    private final LocationRequest locationRequest;
    private final Context context;

    private static FusedLocationService ourInstance;

    /**
     * The context from the first call is kept for the life of the instance; contexts passed in
     * later calls are ignored.
     */
    static FusedLocationService getInstance(Context pContext)
    {
        if (null == ourInstance) {
            ourInstance = new FusedLocationService(pContext);
        }
        return ourInstance;
    }

    private FusedLocationService(Context pContext)
    {
        context = pContext;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = getLocationRequest();
        requestLocation(context);
    }

    private void requestLocation(Context context)
    {
        // If either permission is missing, no request is made and only the timeout can answer
        // findLocation.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient.requestLocationUpdates(locationRequest,
                    mLocationCallback, Looper.getMainLooper());

            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            mLastLocation = location;
                            triggerCallback(mLastLocation);
                        }
                    });
        }
    }

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Keeps the last non-null location in the batch.
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    mLastLocation = location;
                }
            }

            if (null != mLastLocation) {
                triggerCallback(mLastLocation);
            }
        }
    };

    public static LocationRequest getLocationRequest()
    {
        // Interval and fastest interval are both 10000 ms, so updates come no more than every 10
        // seconds.
        LocationRequest locationRequest = new LocationRequest();
        // Setting the Interval
        long INTERVAL = 10000L;
        locationRequest.setInterval(INTERVAL);
        // Setting the Fastest Interval
        long FASTEST_INTERVAL = 10000L;
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Setting the Priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @SuppressLint("MissingPermission")
    void findLocation(FindOutLocation findOutLocation) {
        long TIMER_TIME_OUT = 15000L;
        this.findOutLocation = findOutLocation;
        // Clearing the flag lets this new callback be called even though an earlier one already
        // was.
        callbackTriggered = false;
        try {
            requestLocation(context);
            // A pending timeout of an earlier call would otherwise fire for this one.
            if (null != timer)
                timer.cancel();
            timer = new Timer();
            timer.schedule(new GetLastLocation(context), TIMER_TIME_OUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because the Timer thread and main-looper callbacks can both call it. Without a
     * pending callback, it only records the location.
     */
    private synchronized void triggerCallback(Location location) {
        if (null != location)
            mLastLocation = location;

        if (!callbackTriggered && null != findOutLocation) {
            callbackTriggered = true;
            removeLocationUpdates();

            if (findOutLocation != null) {
                findOutLocation.gotLocation(location);
            }
            findOutLocation = null;
        }
    }

    /**
     * After this, updates start again only when findLocation calls requestLocation.
     */
    void removeLocationUpdates() {
        if (null != timer)
            timer.cancel();

        if ( null != mFusedLocationClient)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    public static abstract class FindOutLocation {
        public abstract void gotLocation(Location location);
    }

    private class GetLastLocation extends TimerTask {

        Context context;

        GetLastLocation(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Runs on the Timer's thread 15000 ms after findLocation and hands over whatever
            // mLastLocation holds, possibly null.
            triggerCallback(mLastLocation);
        }
    }
}
