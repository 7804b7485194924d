/*
 * Contract for the presenter behind the main login screen: lifecycle hooks, email and phone
 * checks, credential and signup submission, password change, release, and a query for its current
 * state.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.os.Bundle;

import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;

public interface LoginMainPresenter {

    void onViewResumed();

    void onCreate(Bundle savedInstanceState);

    void onSignUpData(SignUpData signUpData);

    void requestEmailCheck(String mobile);

    void onCredentialsEntered(String username, String password);


    void onViewPaused();

    void changePassword(String message);

    void release();

    void requestPhoneCheck(String message);

    void onDestroy();

    int getCurrentState();
}
