/*
 * Contract between LoginFragment and its presenter: state reset, login-click binding, flags for
 * the next and signup buttons, and reporting of errors, failures and lost connections.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.os.Bundle;
import android.view.View;

public interface LoginPresenter {

    void resetLoginState();

    void onCreate(Bundle savedInstanceState);

    void bindLoginClick(View view);
    void onConnectionLost();

    boolean isNextEnabled();

    boolean isSignupEnabled();

    void showGenericError();

    boolean canStartLogin();

    void onLoginFailed();
}
