/*
 * Screen operations the sign-up presenter calls to read the form, show messages, the loading state
 * and field values, and report the outcome.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

public interface SignUpView {
  void showMessage(String message);

  void navigateToLogin(String email, String pass);

  SignUpData getFormData();

  void showFormData(SignUpData data);

  void setLoadingState(int state);

  void showMobile(String mobile);

  void showEmail(String email);

  void onSignUpComplete();

  void onSignUpFailed();
}
