/*
 * Starts LocationService as a foreground service from one shared launcher instance, using an
 * intent whose action is ACTION_START_FOREGROUND_SERVICE.
 */
package com.jalsavex.busbysideengine.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts LocationService again as a foreground service, the way BBLocationHandler starts it.
 */
public class ForegroundServiceLauncher {

    private static final ForegroundServiceLauncher foregroundServiceLauncher = new ForegroundServiceLauncher();

    public static ForegroundServiceLauncher getInstance() {
        return foregroundServiceLauncher;
    }

    public void startService(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that. On newer releases the service must call startForeground soon after, or the
        // system stops it.
        ContextCompat.startForegroundService(context, intent);
    }
}
