/*
 * Loads the logged-in user at construction and exposes that user's full name and profile picture
 * URL. The user id is read from the app_pref preferences and looked up in the UserRepository. The
 * result is wrapped in a UserObject, whose fetch callback forwards server fetch events to the
 * app's web socket client.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.services.UoloWebSocketClient;

public class IWEBUtils {
    public User user;

    Context context;
    String loggedInUser;
    SharedPreferences prefs;
    private UserRepository userRepository;
    private UserObject userObject;

    public IWEBUtils(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        // null when no user id is stored; the value is passed to the repository lookup and to
        // UserObject as it is.
        this.loggedInUser = prefs.getString("logged_in_user", null);
        userRepository = new UserRepository(this.context);
        user = userRepository.getUserById(this.loggedInUser);
        userObject = new UserObject(user, loggedInUser, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent serverFetchEvent) {
                if(IWEBUtils.this.context != null) {
                    // The application context is cast to App, so the context passed in must belong
                    // to an App application.
                    UoloWebSocketClient.getInstance((App)IWEBUtils.this.context.getApplicationContext()).onServerFetch(serverFetchEvent);
                }

            }
        });
    }

    public String getUserName() {
        return userObject.getFullName();
    }

    /**
     * Returns the profile picture URL taken from the wrapped user object.
     */
    public String getUserKey() {
        return userObject.getProfilePicUrl();
    }

}
