/*
 * Persists location-tracking state in the USER_PREFERENCE SharedPreferences file through one
 * process-wide instance. LocationService stores each fix as a single JSON LocationData and, while
 * the engine-state flag is on, a growing JSON list of them; Gson does both conversions. Other keys
 * hold a per-day counter, an activity id, a location message and values under caller-given tags.
 * Every write uses apply(), which updates memory at once and writes to disk in the background, so
 * a later read in the same process sees the new value.
 */
package com.jalsavex.busbysideengine.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalsavex.busbysideengine.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * saving and retrieving the locations of the side engine in the shared preference . it is locations data to the shared preference.
 */
public class PreferencesHelper {


    /**
     * Created eagerly when the class loads; the package-private constructor leads code in other
     * packages to getPreferencesHelper.
     */
    static PreferencesHelper preferencesHelper = new PreferencesHelper();
    /**
     * Reassigned by each call that uses it, so it carries no state between calls.
     */
    private static SharedPreferences mPrefs;

    private final String USER_PREFERENCE = "USER_PREFERENCE";
    private final String LOCATION_DATA_ARRAY = "LOCATION_DATA_ARRAY";
    private final String LOCATION_DATA = "location_data";

    private final String LOCATION_MESSAGE = "location_message";
    private final String SIDE_ENGINE_STATE = "side_engine_state";

    /**
     * Key that LocationService reads with getStringData and writes with setStringData.
     */
    public final String ACTIVITY_ID = "activity_id";
    public final String INCIDENT_DATA = "incident_data";

    /**
     * getApiKey reads this key, but storeApiKey writes under whatever tag it is given, so the two
     * match only when the tag passed is API_KEY.
     */
    public final String API_KEY = "API_KEY";
    private static final String PREF_COUNTER = "location_counter";
    private static final String CURRENT_DATE = "current_date";

    PreferencesHelper() {
    }

    public static PreferencesHelper getPreferencesHelper() {
        return preferencesHelper;
    }

    /**
     * Removes every key in the file, including the track, the counter and the activity id.
     */
    public static void clearAllPref(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(preferencesHelper.USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Counts calls per calendar day by comparing today's DAY_OF_MONTH with the stored day. On a
     * match the counter becomes the stored value + 1; otherwise today's day is stored and the
     * counter restarts at 1. For example, with day 14 and counter 3 stored, a call on the 14th
     * writes 4 and a call on the 15th writes 1. The first call ever finds day 0, which never
     * matches 1 to 31, so it starts at 1.
     */
    public void setLocationCounter(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        Calendar c = Calendar.getInstance();
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        int counter = 1;
        if (currentDay == getCurrentDate(context)) {
            counter = getLocationCounter(context) + 1;
        } else {
            setCurrentDate(context, currentDay);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_COUNTER, counter);
        editor.apply();
    }

    public void setCurrentDate(Context context, int currentDate) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CURRENT_DATE, currentDate);
        editor.apply();
    }

    public int getCurrentDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        return sp.getInt(CURRENT_DATE, 0);
    }


    /**
     * Replaces the whole stored list with the Gson JSON of the given list.
     */
    public void setArrayLocationData(Context context, ArrayList<LocationData> locationDataArrayList) {

        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String positionData = gson.toJson(locationDataArrayList);
        editor.putString(LOCATION_DATA_ARRAY, positionData);
        editor.apply();

    }

    /**
     * Returns a new empty list when nothing is stored or the JSON fails to parse; the exception is
     * swallowed, so a corrupted entry reads as an empty track. The TypeToken keeps the element
     * type, so Gson builds LocationData objects rather than maps.
     */
    public ArrayList<LocationData> getArrayLocationData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        ArrayList<LocationData> locationDataArrayList = new ArrayList<>();
        String positionData = sp.getString(LOCATION_DATA_ARRAY, null);
        try {
            if (positionData != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<LocationData>>() {
                }.getType();// define a variable type
                locationDataArrayList = gson.fromJson(positionData, type);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return locationDataArrayList;
    }

    public int getLocationCounter(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        // With no counter stored, this reports 1.
        return sp.getInt(PREF_COUNTER, 1);
    }


    /**
     * Keeps only the latest fix, overwriting the previous one; getLocationData returns null until
     * the first write.
     */
    public void setLocationData(Context context, LocationData locationData) {

        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        Gson gson = new Gson();
        String positionData = gson.toJson(locationData);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LOCATION_DATA, positionData);
        editor.apply();
    }

    public LocationData getLocationData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        String positionData = sp.getString(LOCATION_DATA, null);
        if (positionData != null) {
            Gson gson = new Gson();
            return gson.fromJson(positionData, LocationData.class);
        } else return null;
    }

    public String getLocationMessage(Context context) {
        mPrefs = context.getSharedPreferences(USER_PREFERENCE, 0);
        // Falls back to the not_able_to_get_location resource string until a message is stored.
        return mPrefs.getString(LOCATION_MESSAGE, context.getString(R.string.not_able_to_get_location));
    }

    public void setSideEngineState(Context context, boolean state) {
        mPrefs = context.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SIDE_ENGINE_STATE, state);
        editor.apply();
    }

    /**
     * False until setSideEngineState(true) is called; LocationService checks this on each fix to
     * decide whether to append to the track.
     */
    public boolean isSideEngineStarted(Context context) {
        mPrefs = context.getSharedPreferences(USER_PREFERENCE, 0);
        return mPrefs.getBoolean(SIDE_ENGINE_STATE, false);
    }


    public void setLocationMessage(Context mContext, String message) {
        mPrefs = mContext.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(LOCATION_MESSAGE, message);
        editor.apply();
    }

    public void setStringData(Context mContext, String tag, String data) {
        SharedPreferences sp = mContext.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tag, data);
        editor.apply();
    }

    /**
     * A missing key reads as "", which is why LocationService treats an empty activity id like a
     * missing one.
     */
    public String getStringData(Context mContext, String tag) {
        SharedPreferences sp = mContext.getSharedPreferences(USER_PREFERENCE, 0);
        return sp.getString(tag, "");
    }

    public void storeApiKey(Context context, String tag, String apiKey) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tag, apiKey);
        editor.apply();
    }

    public String getApiKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCE, 0);
        return sp.getString(API_KEY, "");
    }
}
