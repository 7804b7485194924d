/*
 * Callbacks the login host screen provides. LoginFragment uses onLoginSuccess, getCurrentTab and
 * openForgotPassword; the others cover signup and password-recovery screens, email and phone
 * checks, step progress, titles, animations, field clearing and error display.
 */
package com.drarobex.notes.commons.login.ui.login;

import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;

public interface LoginMainView {

    void onBackNavigated();

    void onLoginSuccess(String username, String password);


    void showChangePassword(final String username, boolean request);

    void onEmailChecked(boolean visible);

    void showPlayServicesError(int index);

    void openNoteList(String userId);

    void onMobileChecked(boolean b);

    void setStepProgress(int progress);

    void showErrorMessage(String message);

    void showRecoverPassword(boolean b);

    void setTitle(String title_str);

    int getCurrentTab();

    void showSettingsSnackbar(String message);

    void showNetworkError();

    void checkPhone(String mobile);

    void showLoginForm();

    void submitNewPassword(String password);

    void playRevealAnimation(String footer_str);

    void clearFields();

    void setButtonLabel(String button_str);

    void showForgotPassword();

    void showTermsDialog();

    void showSignupForm();

    void openForgotPassword();
    void openHelp();

    void showSignUp(SignUpData signUpData);

}
