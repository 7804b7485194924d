/*
 * Drives sign-up between a SignUpView and availability callbacks. signUp checks the role, the
 * network and the form, then starts with the email when it is valid, or else the mobile.
 * onEmailChecked and onMobileChecked move to the next step only while state is 1. The state field
 * remembers a taken email or mobile, so the same value is refused without another request, and it
 * blocks parallel attempts. Outcomes that arrive while paused are held in flags and replayed by
 * onResume.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SignUpPresenterImpl implements SignUpPresenter {

  private Context context;
  private final int roleCodeSix = 6;
  private final int roleCodeSeven = 7;
  private final int roleCodeEight = 8;
  /**
   * -1 means no role is chosen; signUp refuses to run until selectRoleSeven or selectRoleEight
   * sets it.
   */
  private int selectedRole = -1;
  private SignUpView view;
  private SignUpData signUpData;
  private int state = 0;// 0:default, 1:signing up, 2:duplicate email, 3:verification needed, 4:duplicate mobile
  /**
   * Set when an attempt starts; canRetry measures its 15-second limit from this time.
   */
  private Date requestStartTime;

  private Handler handler;

  /**
   * The pending flags keep a failure or completion that arrived while paused, so the view is told
   * only after onResume.
   */
  private boolean paused = false, pendingSuccess = false, pendingFailure = false;

  public SignUpPresenterImpl(SignUpView view, Context context) {
    this.context = context;
    this.view = view;
    handler = new Handler();
  }

  @Override
  public void onPause() {
    paused = true;
  }

  @Override
  public void onResume() {
    paused = false;
    // each held result is shown once
    if (pendingSuccess) view.onSignUpComplete();
    if (pendingFailure) view.onSignUpFailed();
    pendingSuccess = pendingFailure = false;
  }

  @Override
  public void selectRoleSeven() {
    selectedRole = roleCodeSeven;
  }

  @Override
  public void selectRoleEight() {
    selectedRole = roleCodeEight;
  }

  private void showSignUpData(SignUpData data) {
    view.showEmail(data.getEmail());
  }

  private void showMobile(SignUpData data) {
    view.showMobile(data.getMobile());
  }

  @Override
  public void signUp() {
    if (selectedRole == -1) {
      view.showMessage("Please select your role before signing up");
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(context, true)) {
      view.showMessage("Unable to connect. Please check your network connection");
      return;
    }

    SignUpData formData = view.getFormData();
    formData.setRoleId(selectedRole);
    // first names the failing field and second is a code; an empty field with code 0 means the
    // form is valid. For example, ("Password", -2) gives the confirmation message and ("Email",
    // -2) gives "Invalid Email provided".
    Pair<String, Integer> ans = formData.validateAll();
    String error = "";
    String field = ans.first;
    int errorVal = ans.second;
    if (!field.isEmpty() || errorVal != 0) {
      switch (errorVal) {
        case -1:
          error = "Please provide " + field;
          break;
        case -2:
          if (field.equals("Password"))
            error = "Your confirmation password is incorrect";
          else
            error = "Invalid " + field + " provided";
          break;
        case -3:
          if (field.equals("Name"))
            error = "Please provide complete name";
          else
            error = field + " is short";
          break;
        case 50:
          error = "Name Should be less than or equal to 50 characters";
          break;
        case 3:
          error = "Name should contain atleast 3 characters";
          break;
        case 51:
          error = "Please enter a valid Phone number";
          break;
      }
      view.showMessage(error);
    } else {
      // Refused locally only when the email equals the one already reported taken; a changed email
      // goes on to a new attempt.
      if (state == 2 && signUpData != null && formData.getEmail().equals(signUpData.getEmail())) {
        view.showMessage("Email is already registered. Enter different email");
        return;
      }

      if (state == 4 && signUpData != null && formData.getMobile().equals(signUpData.getMobile())) {
        view.showMessage("Mobile number is already registered. Enter a different contact");
        return;
      }


      // While an attempt runs, repeated taps do nothing until a callback or resetState moves state
      // off 1.
      if (state == 1) {
        UoloLogger.info("SignUpPresenter", "already working");
        return;
      }
      // Kept so the later callbacks and onSignUpSuccess use the submitted values even if the form
      // changes afterwards.
      signUpData = formData;

      view.showMessage("Signing Up");
      state = 1;
      // A given email is checked first and the mobile after it (onEmailChecked), so that only
      // the last free check sends the sign-up.
      if (view.getFormData().getEmail() != null && !view.getFormData().getEmail().isEmpty()
          && ValidationUtils.isValidEmail(view.getFormData().getEmail())) {
        showSignUpData(signUpData);
      } else {
        showMobile(signUpData);
      }
      requestStartTime = new Date();
      view.setLoadingState(1);
    }
  }

  @Override
  public void onEmailChecked(boolean available) {
    // A taken email sets state 2, so the same address is refused on the next signUp. An available
    // one moves to the mobile step only if this attempt is still running, so a late reply after an
    // error or reset does nothing.
    if (!available) {
      state = 2;// email taken
      view.setLoadingState(0);
      if (paused) {
        pendingFailure = true;
      } else {
        view.onSignUpFailed();
      }
    } else if (state == 1) {
      UoloLogger.info("SignUpPresenter", "check mobile");
      showMobile(signUpData);
    }
  }

  @Override
  public void onSignUpError() {
    // onSignUpError and onNetworkError both return to state 0 with loading state 2, but
    // onNetworkError acts only while an attempt is running.
    state = 0;
    view.setLoadingState(2);
    view.showMessage("Something went wrong. Please try again");
  }

  @Override
  public void resetState() {
    view.setLoadingState(0);
    state = 0;
  }

  @Override
  public void onNetworkError() {
    if (state == 1) {
      state = 0;
      view.setLoadingState(2);
      view.showMessage("Unable to connect. Please check your network connection");
    }
  }

  @Override
  public void onSignUpSuccess() {
    UoloLogger.info("SignUpPresenter", "onSignUpSuccess");
    UoloLogger.info("SignUpPresenter", "do login");
    try {
      // Passes the mobile, not the email, as the login name, together with the stored password; a
      // null view or signUpData lands in the NullPointerException branch, which only logs.
      view.navigateToLogin(signUpData.getMobile(), signUpData.getPassword());
    } catch (NullPointerException npe) {
      UoloLogger.info("SignUpPresenter", "view is null " + npe.toString());
    } catch (Exception e) {
        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
    }
  }

  @Override
  public boolean canRetry() {
    // While an attempt runs, retry is allowed only after more than 15 seconds: started 20 s ago
    // gives true, 10 s gives false. Without a start time, the clock starts now and false is
    // returned.
    if (state == 1) {
      if (requestStartTime != null) {
        return DateUtils.durationSince(requestStartTime, TimeUnit.SECONDS) > 15;
      } else {
        requestStartTime = new Date();
      }
    }
    return state != 1;
  }

  @Override
  public void onVerificationNeeded() {
    // signUp does not check state 3, so a new attempt is allowed straight away.
    state = 3;
    view.setLoadingState(2);
  }

  @Override
  public void onMobileChecked(boolean available) {
    // A taken number sets state 4, so the same mobile is refused locally next time; an available
    // one asks the view to show the stored form data, but only while the attempt is still running.
    if (!available) {
      state = 4;// mobile taken
      view.setLoadingState(0);
      if (paused) {
        pendingSuccess = true;
      } else {
        view.onSignUpComplete();
      }
    } else if (state == 1) {
      UoloLogger.info("SignUpPresenter", "signup");
      view.showFormData(signUpData);
    }
  }
}
