/*
 * Keeps boolean flags in a private preferences file behind a single instance that init creates and
 * getInstance returns. getInstance gives null before init is called, and each later init replaces
 * the instance.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FTUEPrefUtils {
    private Context context;
    private SharedPreferences prefs;
    private static FTUEPrefUtils instance = null;

    private FTUEPrefUtils(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ftue_preferences", Context.MODE_PRIVATE);
    }

    public static FTUEPrefUtils init(Context context) {
        FTUEPrefUtils.instance = new FTUEPrefUtils(context);
        return instance;
    }

    public static FTUEPrefUtils getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // apply saves in the background, whereas clear below uses commit and writes synchronously.
        edit.apply();
    }

    public void clear() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    public boolean contains(String key) {
        // Lets callers tell a stored false apart from a key that was never set, a difference that
        // getBoolean's default value hides.
        return prefs.contains(key);
    }
}
