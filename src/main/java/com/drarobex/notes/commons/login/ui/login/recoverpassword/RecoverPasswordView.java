/*
 * Contract the presenter drives: reading the username and showing messages, progress, the OTP-sent
 * step and the limit-exceeded dialog.
 */
package com.drarobex.notes.commons.login.ui.login.recoverpassword;

public interface RecoverPasswordView {
    String getUsername();
    void showMessage(String message);
    void setProgressState(int progressState);
    void showOtpSent(String username, boolean canPhoneCall);
    void showRecoveryLimitExceeded();
}
