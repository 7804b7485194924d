/*
 * Holds a user and a context given to the constructor, plus a token string that starts empty.
 */
package com.drarobex.notes.commons.utils;

import android.content.Context;

import com.drarobex.notes.commons.database.model.User;

public class GCMUtils {

    User user;
    Context context;
    String gcmToken = "";

    public GCMUtils(User user, Context context) {
        this.user = user;
        this.context = context;
    }
}
