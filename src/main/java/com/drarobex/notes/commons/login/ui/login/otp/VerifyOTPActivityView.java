/*
 * Callback that the OTP fragment's host activity implements to open password setup.
 */
package com.drarobex.notes.commons.login.ui.login.otp;

public interface VerifyOTPActivityView {
    void openSetPassword(String key);
}
