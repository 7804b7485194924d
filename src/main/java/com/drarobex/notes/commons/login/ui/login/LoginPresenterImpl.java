/*
 * Validates the login form and tracks progress as a state code that it pushes to
 * LoginView.updateLoginProgress: 0 is idle, 1 is logging in and 2 is failed. The click listener
 * attached by bindLoginClick starts a login. Error, failure and connection callbacks change the
 * state and push it back to the view. The next and signup buttons are always reported as enabled,
 * since neither flag is ever changed.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

public class LoginPresenterImpl implements LoginPresenter {
    private LoginView view;
    /**
     * Value 1 means a login is in progress; each click overwrites it with the view's auth state.
     */
    private int loginState;
    private Context context;
    private boolean nextEnabled = true;
    private boolean signupEnabled = true;

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click is ignored while the state reads 1. Otherwise the username must pass the
            // mobile check or, failing that, the email check. A non-empty password then moves the
            // state to 1 before the trimmed username and the password are handed to the view.
            loginState = view.getAuthState();
            UoloLogger.info(LoginPresenterImpl.class.getSimpleName(), loginState + " login state");
            if (loginState != 1) {
                String username = view.getUsername();
                boolean isMobile = false;
                isMobile = ValidationUtils.isValidMobile(username);
                boolean isEmail = false;
                if (!isMobile)
                    isEmail = ValidationUtils.isValidEmail(username);
                if (isMobile || isEmail) {
                    String password = view.getPassword();
                    UoloLogger.info(LoginPresenterImpl.class.getSimpleName(), "Password length is " + password.length());
                    if (!password.isEmpty()) {
                        loginState = 1;
                        view.proceedWithLogin(username.trim(), password);
                    } else {
                        view.showPasswordError("Enter the password");
                    }
                } else {
                    UoloLogger.info(LoginPresenterImpl.class.getSimpleName(), "show snackbar");
                    view.showMobileError("Please enter valid mobile number");
                }
            }
        }
    };

    public LoginPresenterImpl(final LoginView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void bindLoginClick(View loginView) {
        loginView.setOnClickListener(loginClickListener);
    }

    @Override
    public void resetLoginState() {
        this.loginState = 0;
        view.updateLoginProgress(loginState);
    }

    @Override
    public void onConnectionLost() {
        // Only a login in progress moves to failed and notifies the view; in any other state a
        // lost connection is ignored.
        if (loginState == 1) {
            loginState = 2;
            view.updateLoginProgress(loginState);
            view.showSnackbar("Unable to connect. Please check your network connection");
        }
    }

    @Override
    public boolean isNextEnabled() {
        return nextEnabled;
    }

    @Override
    public boolean isSignupEnabled() {
        return signupEnabled;
    }

    @Override
    public void showGenericError() {
        loginState = 0;
        view.updateLoginProgress(loginState);
        view.showSnackbar("Something went wrong. Try Again");
    }

    @Override
    public boolean canStartLogin() {
        UoloLogger.info(LoginPresenterImpl.class.getSimpleName(), "loginState: " + String.valueOf(loginState));
        return (loginState != 1);
    }

    @Override
    public void onLoginFailed() {
        loginState = 2;
        view.updateLoginProgress(loginState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //no-op
    }
}
