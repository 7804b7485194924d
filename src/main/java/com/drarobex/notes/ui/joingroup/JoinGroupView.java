/*
 * Callbacks the join-group presenter uses to read the typed code and drive the screen: messages,
 * progress, dialogs, hints, results, navigation and exit.
 */
package com.drarobex.notes.ui.joingroup;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.BaseView;

public interface JoinGroupView extends BaseView {
    void goBack();
    void showMessage(final String msg);
    void navigateToGroup();
    /**
     * flag is passed through to the host; the presenter sends 92 when opening a joined group.
     */
    void navigateWithResult(Bundle args,int flag);
    void updateProgress(JoinGroupActivity.PROGRESS_STATE state);
    String getGroupCode();
    boolean canRetry();
    void showDialog(MaterialDialog dialog);

    void showCreateGroupHint(boolean forced);

    void setActivityResult(int resultnum,int result,String data);

    void onHelpDismissed();

    void finishWithError();
}
