package com.drarobex.notes.commons.login.ui.login.changepassword;

import android.os.Bundle;

/**
 * Presenter of the change-password screen (forced change at first login and the change after an
 * OTP). Implemented by ChangePasswordPresenterImpl.
 */
public interface ChangePasswordPresenter {
    void initialize(Bundle args);
    void release();
    /**
     * Checks the form and sends the change; the old password is not asked for when
     * skipOldPassword is set (OTP flow).
     */
    void submitPasswordChange(boolean skipOldPassword);
    void onRequestFailed();
    void setFailedState();
    void resetState();
    void onConnectionLost();
    boolean isIdle();
    boolean canNavigateBack();
}
