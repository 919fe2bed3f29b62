package com.jalsavex.busbysideengine.location;

import android.location.Location;

/**
 * One location fix as PreferencesHelper stores it with Gson: the coordinates and the fix itself,
 * whose speed the engine reads back.
 */
public class LocationData {

    private final double latitude;
    private final double longitude;
    private final Location location;

    public LocationData(double latitude, double longitude, Location location) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Location getLocation() {
        return location;
    }
}
