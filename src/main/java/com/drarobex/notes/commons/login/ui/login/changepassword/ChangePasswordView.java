/*
 * Callbacks through which the change-password presenter reads the form, sets numeric button
 * states, shows messages, toasts and dialogs, and passes on a ready password or a received token.
 */
package com.drarobex.notes.commons.login.ui.login.changepassword;

public interface ChangePasswordView {
    String getOldPassword();
    String getUsername();
    void setToken(String token);
    String getNewPassword();
    boolean isReadyToSubmit();
    String getConfirmPassword();
    void showConnectionError();
    void showMessage(String message);
    void setButtonState(int buttonState);
    void onPasswordReady(String password);
    void resetButton();
    void showToast(String message);
    void showOtpRequestDialog();
    void showPasswordChangedDialog();
}
