/*
 * Contract the presenter uses to read the form and user id and to drive progress, messages,
 * dialogs and navigation on the screen.
 */
package com.drarobex.notes.ui.creategroup;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.commons.database.model.Channel;

public interface CreateGroupView {
    /**
     * Receives 0 idle, 1 loading, 2 error or 3 complete, as held in the presenter's state field.
     */
    void setProgressState(int state);

    void showMessage(String message);

    @Deprecated
    void navigateWithArgs(Bundle bundle);

    void dismissView();

    @Deprecated
    void showDialog(MaterialDialog dialog);

    String getGroupName();

    String getDescription();

    String getUserId();

    void onChannelCreated(Channel channel);

    boolean canLeave();
}
