package com.drarobex.notes.ui.invite;

import android.content.Intent;

import com.drarobex.notes.BaseView;

/**
 * Callbacks made by the invitation presenter. showErrorAndExit closes the screen, so callers
 * return right after it.
 */
public interface GroupInvitationView extends BaseView {
    /**
     * sets description text
     * @param message description text
     */
    void setDescription(CharSequence message);

    /**
     * sets group code
     * @param code group code
     */
    void setGroupCode(CharSequence code);

    /**
     * show success or faliure message
     * @param message snackbar message
     */
    void showMessage(String message);

    /**
     * opens intent
     * @param share_intent share intent
     */
    void openIntent(Intent share_intent);


    /**
     * show error message and close the screen
     */
    void showErrorAndExit();
}
