/*
 * Stores one timestamp, the last update time in epoch milliseconds, in a private preferences file.
 * Each constructor call replaces the shared static instance.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class DailyPrefsUtils {

    private SharedPreferences prefs;
    private static DailyPrefsUtils instance = null;

    private final String prefsName = "DailyPrefUtils";

    public DailyPrefsUtils(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // getInstance returns null until the constructor or newInstance has run at least once.
        instance = this;
    }

    public static DailyPrefsUtils getInstance() {
        return instance;
    }

    public static DailyPrefsUtils newInstance(Context context) {
        return new DailyPrefsUtils(context);
    }

    public long getUpdateTime() {
        // Returns 0 when no update time has been stored yet.
        return prefs.getLong("update_time", 0);
    }

    public void setUpdateTime(Date updateTime) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("update_time", updateTime.getTime());
        // commit writes synchronously, so the value is stored by the time this method returns.
        edit.commit();
    }
}
