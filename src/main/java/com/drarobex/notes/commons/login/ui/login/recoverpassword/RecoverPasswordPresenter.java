package com.drarobex.notes.commons.login.ui.login.recoverpassword;

/**
 * Presenter of the forgot-password screen: asks the server for an OTP for the entered email or
 * mobile. Implemented by RecoverPasswordPresenterImpl.
 */
public interface RecoverPasswordPresenter {
    void onAttach();
    void onDetach();
    void onPause();
    void onResume();
    boolean canRequestOtp();
    void requestOtp();
    void onConnectionFailed();
}
