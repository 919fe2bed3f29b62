/*
 * Reads and writes one boolean in the USER_PREFERENCE shared preferences file, recording whether
 * location updates are being requested.
 */
package com.jalsavex.busbysideengine.location;

import android.content.Context;

/**
 * Keeps in shared preferences whether LocationService is requesting location updates.
 */
public class LocationUtils {

    private static final String USER_PREFERENCE = "USER_PREFERENCE";
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    public static boolean requestingLocationUpdates(Context context) {
        // Mode 0 is MODE_PRIVATE. A key that was never written reads as false.
        return context.getSharedPreferences(USER_PREFERENCE, 0).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply writes to disk in the background, but a read straight after in the same process
        // already sees the new value.
        context.getSharedPreferences(USER_PREFERENCE, 0).edit().putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }
}
