/*
 * Actions the OTP screen asks of its presenter, including lifecycle and timeout hooks.
 */
package com.drarobex.notes.commons.login.ui.login.otp;

import android.os.Bundle;

public interface VerifyOTPPresenter {
    void verifyOtp(String userId, String pass);

    void start(Bundle arguments);

    void resendOtp();

    void onDestroy();

    void onResume();

    void onPause();

    void onTimeout();

    boolean canRequestOtp();
}
