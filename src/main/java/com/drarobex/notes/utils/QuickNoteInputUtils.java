/*
 * Keeps quick-note drafts as strings in one private SharedPreferences file, keyed by the caller's
 * key. There is one shared instance: newInstance creates or replaces it, and getInstance returns
 * null until newInstance has run.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class QuickNoteInputUtils {

    private static QuickNoteInputUtils instance;
    private SharedPreferences preferences;

    private QuickNoteInputUtils(Context context) {
        preferences = context.getSharedPreferences("quick_note_input_pref", Context.MODE_PRIVATE);
    }

    public static QuickNoteInputUtils getInstance() {
        return instance;
    }

    public static QuickNoteInputUtils newInstance(Context context) {
        instance = new QuickNoteInputUtils(context);
        return instance;
    }


    public String getQuickNote(String key) {
        // A key that was never saved gives an empty string.
        return preferences.getString(key, "");
    }

    public void saveQuickNote(String key, String quickInputNote) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, quickInputNote);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }
}
