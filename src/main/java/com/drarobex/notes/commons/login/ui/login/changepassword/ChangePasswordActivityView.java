/*
 * Host contract that supplies the username and receives the token after a change.
 */
package com.drarobex.notes.commons.login.ui.login.changepassword;

public interface ChangePasswordActivityView {
    String getUsername();
    void setToken(String token);
}
