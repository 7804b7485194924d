package com.drarobex.notes.commons.login.ui.login;

import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;

public interface LoginMainView {

    void onBackNavigated();

    void onLoginSuccess(String username, String password);


    void showChangePassword(final String prompt, boolean isNetworkProgressVisible);

    void onEmailChecked(boolean visible);

    void showPlayServicesError(int i);

    void openNoteList(String message);

    void onMobileChecked(boolean b);

    void setStepProgress(int color);

    void showErrorMessage(String message);

    void showRecoverPassword(boolean b);

    void setTitle(String title_str);

    int getCurrentTab();

    void showSettingsSnackbar(String subtitle_str);

    void showNetworkError();

    void checkPhone(String hint_str);

    void showLoginForm();

    void submitNewPassword(String header_str);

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
