/*
 * Contract the group list fragment uses to drive its presenter. register and unregister bracket
 * onStart and onStop, loadArguments runs in onCreateView, and destroy runs in onDestroy. The rest
 * serve item clicks, deletions, undo snackbars keyed by uid, and the unread count.
 */
package com.drarobex.notes.ui.notelist.grouplist;

import android.app.Application;
import android.os.Bundle;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.database.model.Channel;

public interface GroupListPresenter {

    SnackBar.OnVisibilityChangeListener getVisibilityListener(final String uid);

    void register();

    void setApplication(Application application);

    void loadArguments(Bundle arguments);

    void openChannel(Channel channel);

    void deleteChannel(String name, String id);

    Snackbar.Callback getUndoCallback(final String uid);

    void unregister();

    void destroy();

    int getUnreadCount();

}
