package com.drarobex.notes.commons.login.ui.login.signup;

/**
 * Presenter of the sign-up form: role choice, the sign-up request and the results of the
 * email/mobile availability checks, which the fragment passes on. Implemented by
 * SignUpPresenterImpl.
 */
public interface SignUpPresenter {
  void onPause();

  void onResume();

  void selectRoleSeven();

  void selectRoleEight();

  void signUp();

  void onEmailChecked(boolean available);

  void onMobileChecked(boolean available);

  void onSignUpError();

  void onSignUpSuccess();

  void onVerificationNeeded();

  void onNetworkError();

  void resetState();

  /**
   * True when no sign-up request is running (or the running one has timed out), so the user may
   * send it again.
   */
  boolean canRetry();
}
