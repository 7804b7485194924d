package com.drarobex.notes.commons.login.ui.login;

import android.os.Bundle;

import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;

public interface LoginMainPresenter {

    void onStart();

    void onCreate(Bundle savedInstanceState);

    void onSignUpData(SignUpData signUpData);

    void onMobileEntered(String mobileNo);

    void onCredentialsEntered(String username, String password);


    void onResume();

    void onError(String message);

    void onBackPressed();

    void onMessage(String message);

    void onDestroy();

    int getCurrentState();
}
