/*
 * Shares one FirebaseAnalytics instance through a lazily made singleton whose logEvent passes
 * calls straight through. The first getInstance call builds it with that call's context. If
 * app_pref then holds a logged_in_user id whose user row exists, it sets the Firebase user id plus
 * the userId, mobile and email properties. Later calls ignore their context and return the same
 * object, so a user who logs in afterwards is not tagged by this class.
 */
package com.drarobex.notes.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.User;

public class FirebaseAnalyticsHelper {

    //this class is implemented using singleton design pattern.
    private static FirebaseAnalyticsHelper instance = null;
    private FirebaseAnalytics firebaseAnalytics;

    public static FirebaseAnalyticsHelper getInstance(Context context) {

        if (instance == null) {
            //we would like obtain the class level lock.
            synchronized (FirebaseAnalyticsHelper.class) {
                instance = new FirebaseAnalyticsHelper(context);
            }
        }
        return instance;
    }

    private FirebaseAnalyticsHelper(Context context) {

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            String loggedInUser = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                    .getString("logged_in_user", null);
            if (loggedInUser != null) {
                User user = new UserRepository(context).getUserById(loggedInUser);
                if (user != null) {
                    firebaseAnalytics.setUserId(loggedInUser);
                    firebaseAnalytics.setUserProperty("userId", loggedInUser);
                    firebaseAnalytics.setUserProperty("mobile", user.mobile1);
                    firebaseAnalytics.setUserProperty("email", user.email);
                }
            }
        }
    }

    public void logEvent(String name, Bundle bundle) {

        firebaseAnalytics.logEvent(name, bundle);

    }
}
