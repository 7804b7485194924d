/*
 * Host-screen callbacks the recovery fragment uses to open the OTP, already-have-OTP and help
 * screens.
 */
package com.drarobex.notes.commons.login.ui.login.recoverpassword;

public interface RecoverPasswordActivityView {
     void navigateToOtp(String username,boolean canPhoneCall);
     void openAlreadyHaveOtp(String username);
     void openHelp();
}
