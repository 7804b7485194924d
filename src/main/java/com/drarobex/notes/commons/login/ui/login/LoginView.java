/*
 * View side of the login presenter: supplies credentials and host state, and shows progress, field
 * errors and snackbars.
 */
package com.drarobex.notes.commons.login.ui.login;

public interface LoginView {
    String getUsername();

    String getPassword();
    void proceedWithLogin(String username, String password);

    void updateLoginProgress(int progress);

    void showSnackbar(String message);

    void showMobileError(String message);

    void showPasswordError(String message);

    int getAuthState();
}
