package com.drarobex.notes.ui.creategroup;

import android.os.Bundle;

import com.drarobex.notes.commons.database.model.Channel;

/**
 * The screen that hosts CreateGroupFragment: the main screen, or the join screen's create panel.
 */
public interface CreateGroupHost {

    /**
     * Id of the logged-in user. (Not getUserId: Context has a hidden int getUserId() that an
     * activity cannot override with another return type.)
     */
    String getLoggedInUserId();

    void showMessage(String message);

    void navigateWithArgs(Bundle args, int requestCode);

    void closeCurrentView();

    void onChannelCreated(Channel channel);
}
