package com.drarobex.notes.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateChangesUtils {

    private SharedPreferences preferences;
    private Context            context;

    private static UpdateChangesUtils instance;

    public UpdateChangesUtils(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("update_changes_pref", Context.MODE_PRIVATE);
    }

    public static UpdateChangesUtils getInstance() {
        return instance;
    }

    public static UpdateChangesUtils initialize(Context context) {
        instance = new UpdateChangesUtils(context);
        return instance;
    }

    public boolean isChangesSeen() {
        return preferences.getBoolean("0.2.30.2", false);
    }

    public void setChangesSeen(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("0.2.30.2", value);
        // commit writes synchronously; its boolean success result is ignored.
        editor.commit();
    }
}
