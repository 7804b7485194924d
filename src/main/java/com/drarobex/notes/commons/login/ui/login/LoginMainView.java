package com.drarobex.notes.commons.login.ui.login;

import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;

public interface LoginMainView {

    void onBackNavigated();

    void onLoginSuccess(String username, String password);


    void showPrompt(final String prompt, boolean isNetworkProgressVisible);

    void setProgressVisible(boolean visible);

    void setTabIndex(int i);

    void showToast(String message);

    void setBackEnabled(boolean b);

    void setToolbarColor(int color);

    void showErrorMessage(String message);

    void showRecoverPassword(boolean b);

    void setTitle(String title_str);

    int getCurrentTab();

    void setSubtitle(String subtitle_str);

    void showNetworkError();

    void setHint(String hint_str);

    void showSplash();

    void setHeader(String header_str);

    void setFooter(String footer_str);

    void clearFields();

    void setButtonLabel(String button_str);

    void showForgotPassword();

    void showTermsDialog();

    void showSignupForm();

    void openForgotPassword();
    void openHelp();

    void showSignUp(SignUpData signUpData);

}
