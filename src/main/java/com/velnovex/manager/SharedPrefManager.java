/*
 * Reads and writes single typed values in one private preferences file, looking the file up
 * through the application context on every call so no handle is kept. Writes use apply, which
 * updates the in-memory values at once and saves them to disk in the background.
 */
package com.velnovex.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;

/**
 * The app's settings in the SharedPreferences file Constants.PREFS_NAME. A key that was never set
 * reads as "", 0, 0L or false, never null.
 */
public class SharedPrefManager {
    private static SharedPrefManager instance;

    public static SharedPrefManager sharedManager() {
        if (instance == null) instance = new SharedPrefManager();
        return instance;
    }

    private SharedPreferences getPrefs() {
        return VelnovexApp.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setSharedData(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public void setSharedData(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void setSharedData(String key, int value) {
        // An int and a long are stored as different types, and reading a key with the other getter
        // throws ClassCastException, so a value stored here must be read with getSharedDataInt.
        getPrefs().edit().putInt(key, value).apply();
    }

    public void setSharedData(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public String getSharedDataString(String key) {
        return getPrefs().getString(key, "");
    }

    public boolean getSharedDataBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public int getSharedDataInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public long getSharedDataLong(String key) {
        return getPrefs().getLong(key, 0L);
    }
}
