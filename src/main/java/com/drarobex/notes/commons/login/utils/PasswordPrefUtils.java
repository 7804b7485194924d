/*
 * Wraps a private SharedPreferences file named "PASSWORD_PREF" that holds string values by key.
 * getValue returns null for a key never stored. putValue writes one string with commit, which
 * saves synchronously on the calling thread.
 */
package com.drarobex.notes.commons.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordPrefUtils {

    private SharedPreferences prefs;

    public PasswordPrefUtils(Context context) {
        prefs = context.getSharedPreferences("PASSWORD_PREF", Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return prefs.getString(key, null);
    }

    public boolean putValue(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
        return true;
    }

}
