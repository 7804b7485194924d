/*
 * Display operations the OTP presenter calls on its screen, plus the username it reads and sets
 * there.
 */
package com.drarobex.notes.commons.login.ui.login.otp;

public interface VerifyOTPView {
    void setProgressVisible(boolean progressVisible);

    void navigateBack();

    void setResendVisible(boolean resendVisible);

    void setProgressState(int state);

    void showMessage(String message);

    void setTimerText(CharSequence text);

    void showVerificationSuccess(String key);

    void setOtpValue(String otp);

    String getUsername();

    void setUsername(String username);
}
