/*
 * Runs the sign-in and sign-up flow inside one fragment container. It swaps among the
 * password-login, sign-up, change-password, recover-password and OTP screens and records which one
 * is active in currentStep. Fragments report user input through the listener methods, which either
 * push the next screen or hand the data to the presenter. The presenter answers through the view
 * methods, and most of those dispatch on currentStep to whichever fragment is registered under
 * that step's tag. currentStep must be updated as soon as a screen is committed, because the
 * progress, error, failure and reveal callbacks and updateToolbar all read it. Back presses go
 * through the back stack, an exit dialog or a full restart, depending on that state.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.login.ui.login.changepassword.ChangePasswordFragment;
import com.drarobex.notes.commons.login.ui.login.otp.VerifyOTPActivityView;
import com.drarobex.notes.commons.login.ui.login.otp.VerifyOTPFragment;
import com.drarobex.notes.commons.login.ui.login.recoverpassword.RecoverPasswordActivityView;
import com.drarobex.notes.commons.login.ui.login.recoverpassword.RecoverPasswordFragment;
import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;
import com.drarobex.notes.commons.login.ui.login.signup.SignUpFragment;
import com.drarobex.notes.commons.login.ui.login.signup.SignUpFragment1;
import com.drarobex.notes.commons.login.ui.login.signup.SignUpFragment2;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is at once the listener for several fragment interfaces and the view for the
 * presenter. The same instance therefore receives both the user-driven navigation calls and the
 * presenter's result callbacks, and both groups share the fields below.
 */
public class LoginMainActivity extends AppCompatActivity implements
        LoginFragment1.OnFragmentInteractionListener, LoginMainView, VerifyOTPActivityView, RecoverPasswordActivityView, SignUpFragment1.OnFragmentInteractionListener, SignUpFragment2.OnFragmentInteractionListener {

    private Toolbar toolbar;
    private TextView titleTextView;
    private View snackbarContainer;
    /**
     * These fields cache fragment instances. Most presenter callbacks overwrite them with a fresh
     * findFragmentByTag lookup before use, so between lookups a field may still point at an
     * instance that is no longer in the container.
     */
    private LoginFragment loginFragment;
    private SignUpFragment signUpFragment;
    private ChangePasswordFragment changePasswordFragment;
    private SignUpFragment1 signUpFragment1;
    private SignUpFragment2 signUpFragment2;
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the main looper;
     * showErrorMessage relies on this so it can be called from any thread.
     */
    private Handler handler;
    /**
     * Package-private and reassigned on each visit: showRecoverPassword creates a new instance
     * each time, and the step-4 branches refresh it by tag.
     */
    RecoverPasswordFragment recoverPasswordFragment;
    VerifyOTPFragment verifyOtpFragment;
    private View circularRevealView;
    private Typeface typeface;
    private ConstraintLayout progressView;
    /**
     * Value placed in the "mobile" argument of RecoverPasswordFragment. setButtonLabel sets it,
     * and showRecoverPassword(true) may overwrite it with the login fragment's username. It starts
     * empty, so the argument is "" until one of those writes happens.
     */
    String mobileNumber = "";
    LoginFragment1 loginFragment1;
    private LoginMainPresenter presenter;

    /**
     * Taken from the "isForLogin" intent extra. "Login" opens the first login screen and "SignUp"
     * opens the first sign-up screen. A missing extra (null) also opens login, but any other
     * non-null string opens no fragment at all.
     */
    String loginMode = "";


    /**
     * Finishes the given activity and starts it again with the intent that launched it, so extras
     * such as isForLogin carry over. The new instance starts from its initial state, with
     * currentStep 1 and an empty fragment container before onCreate picks the first screen.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is absent, which is why loginMode is
        // null-checked below before equals is called.
        loginMode=  getIntent().getStringExtra("isForLogin");
        handler = new Handler();

        // Coloring the status bar needs API 21, and the light-navigation-bar flag and white
        // navigation bar need API 26. setSystemUiVisibility replaces all current UI visibility
        // flags with only that one flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            int myColor = Color.parseColor("#B6C8FB");
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(myColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getWindow().setNavigationBarColor(Color.WHITE);
            }

        }


        // The presenter is built and given the saved state before setContentView. Anything it
        // calls back during onCreate runs before progressView, snackbarContainer and the toolbar
        // have been looked up.
        presenter = new LoginMainPresenterImpl(this, getApplicationContext(), this);
        presenter.onCreate(savedInstanceState);


        typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        setContentView(R.layout.activity_login_layout);
        // The full-screen view that playRevealAnimation makes visible and expands in a circle.
        circularRevealView = findViewById(R.id.circular_reveal_view);
        // Runs while currentStep still has its initial value 1, so the toolbar becomes the support
        // action bar before any fragment is shown. Step 5's branch in updateToolbar depends on
        // that earlier setSupportActionBar call.
        updateToolbar();

        snackbarContainer = findViewById(R.id.snackbar_container);
        progressView = (ConstraintLayout) findViewById(R.id.cl_progress_view);
        // Only the two exact strings select a screen, and the comparison is case-sensitive. For
        // example, "signup" matches neither branch, so the container stays empty.
        if (loginMode != null) {
            if (loginMode.equals("Login")) {
                onSignInInstead();
            } else if (loginMode.equals("SignUp")) {
                onSignupRequested();
            }
        } else {

            onSignInInstead();
        }


        // Fires after every push or pop of the back stack and appends whatever fragment then
        // occupies the container, which can be null.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment current_fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                fragmentHistory.add(current_fragment);
                Log.d("LoginActivity", "onBackStackChanged: " + getSupportFragmentManager().getBackStackEntryCount());
            }
        });
    }

    /**
     * Grows by one entry for each back stack change reported to the listener registered in
     * onCreate.
     */
    List<Fragment> fragmentHistory = new ArrayList<>();


    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewPaused();
    }

    /**
     * Sets visibility directly, so callers must already be on the main thread. While the overlay
     * is visible, onBackPressed ignores back presses.
     */
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses runOnUiThread so presenter callbacks from other threads can hide the overlay. On the
     * main thread the runnable runs immediately, not later.
     */
    public void hideProgress() {

        runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Second login screen: the email is passed as LoginFragment's first argument, and the
     * transaction is added to the back stack so back returns to LoginFragment1. currentStep is
     * left unchanged; step-1 callbacks find this fragment through the "LOGIN_FRAGMENT" tag.
     */
    @Override
    public void onContinueRequested(final String email) {
        loginFragment = LoginFragment.newInstance(email, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loginFragment.setEnterTransition(new Slide(Gravity.RIGHT));
            loginFragment.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
            // state is saved, at the cost of the change possibly not being restored. Any other
            // exception is logged and sent to Crashlytics, and the screen stays as it was.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment, "LOGIN_FRAGMENT").addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    /**
     * Set to true by onSignupRequested.
     */
    private boolean signUpInProgress = false;


    /**
     * Second sign-up screen, carrying the chosen user type. It is pushed onto the back stack so
     * back returns to SignUpFragment1, and currentStep stays at the 2 set by onSignupRequested.
     */
    @Override
    public void onUserTypeSelected(int user_type) {

        signUpFragment2 = SignUpFragment2.newInstance(user_type, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signUpFragment2.setEnterTransition(new Slide(Gravity.RIGHT));
            signUpFragment2.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, signUpFragment2, "SIGNUP_FRAGMENT_2").addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    /**
     * Final sign-up screen, built from the type, name and phone collected by the earlier two
     * screens. Its "SIGNUP_FRAGMENT" tag is the one every step-2 callback looks up, so those
     * callbacks do nothing until this screen has been added.
     */
    @Override
    public void onSubmit(int user_type, String name, String phone) {


        signUpFragment = SignUpFragment.newInstance(user_type, name, phone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signUpFragment.setEnterTransition(new Slide(Gravity.RIGHT));
            signUpFragment.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, signUpFragment, "SIGNUP_FRAGMENT").addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    @Override

    public void onSignInInstead() {
        // Replaces the container without adding a back stack entry, so with nothing else stacked,
        // back shows the exit dialog. currentStep is reset to 1 once the commit returns.
        loginFragment1 = LoginFragment1.newInstance("", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loginFragment1.setEnterTransition(new Slide(Gravity.RIGHT));
            loginFragment1.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment1, "LOGIN_FRAGMENT_1").commitAllowingStateLoss();
            currentStep = 1;
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    /**
     * The toolbar's up arrow goes through onBackPressed. It is therefore ignored while progress
     * shows and restarts the activity on step 3, exactly like the hardware back key. The
     * superclass result is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("LoginActivity", "onOptionsItemSelected: " + currentStep);
                    onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Presenter is told after the superclass resume, once the view is interactive again.
        presenter.onViewResumed();
    }

    /**
     * Selects which fragment the step-specific callbacks address: 1 password login, 2 sign-up
     * form, 3 change password, 4 recover password, 5 OTP verification. showLoginForm, showChangePassword,
     * showRecoverPassword and showOtpFragment set it only when their commit does not throw.
     * onSignupRequested sets it after its try block either way.
     */
    private int currentStep = 1;

    /**
     * Nothing happens while the progress overlay is visible, so a request in flight cannot be
     * abandoned with back. With no back stack entries, as on LoginFragment1 or SignUpFragment1,
     * the exit dialog appears. Otherwise step 3 restarts the whole activity, and any other step
     * pops one transaction without changing currentStep.
     */
    @Override
    public void onBackPressed() {
        if (progressView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showExitDialog();
        } else if (currentStep == 3) {
            restartActivity(this);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Exit finishes the activity; No only dismisses the dialog and leaves the current screen as it
     * was.
     */
    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Exit");
        dialog.setDescription("Are you sure you want to exit?");
        dialog.setPositiveButton("Exit", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                LoginMainActivity.this.finish();
            }
        });

        dialog.setNegativeButton("No", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release runs after the superclass teardown, on every destroy, including the finish in
        // openNoteList where onDestroy was already sent to the presenter.
        presenter.release();
    }

    @Override
    public void openNoteList(String userId) {
        // Tells the presenter to shut down before navigating. The later onDestroy of this activity
        // then calls release as well.
        presenter.onDestroy();

        Intent intent = new Intent();
        // The target is named by a string, so this module needs no compile-time reference to that
        // class. If the name does not resolve, startActivity throws.
        intent.setClassName(this , "com.drarobex.notes.ui.notelist.NoteListActivity");
        intent.putExtra("user_id", userId);
        intent.putExtra("from_login",true);
        startActivity(intent);
        // Finishing removes the login screen, so back from the note list does not return here.
        finish();
    }

    @Override
    public void showPlayServicesError(int index) {
        try {
            // index is the Play services status code. Only errors the user can fix get the
            // library's dialog, which reports back with request code 9000; others are ignored
            // silently.
            if (GooglePlayServicesUtil.isUserRecoverableError(index)) {
                GooglePlayServicesUtil.getErrorDialog(index, this, 9000).show();

            }
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }
    }

    @Override
    public void showErrorMessage(final String message) {

        // Posted to the main-thread handler so presenter threads can call this method. The message
        // appears after any work already queued on the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // On API 26 and later a Material Snackbar anchored to snackbarContainer is
                    // shown. Older devices use the SnackBar library builder attached to this
                    // activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

                        com.google.android.material.snackbar.Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();

                    else {
                        new SnackBar.Builder(LoginMainActivity.this)
                                .withMessage(message)
                                .show();
                    }
                } catch (Exception exception) {
                    UoloLogger.errorWithException("LoginActivity", "Exception", exception);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(LoginMainActivity.this.getApplicationContext(), exception, null).toString()));
                }
            }
        });

    }

    /**
     * Only steps 1–3 have a progress-aware fragment; on steps 4 and 5 the value is dropped. Each
     * lookup returns null when that tag is not currently added, and then nothing happens.
     */
    @Override
    public void setStepProgress(int progress) {
        switch (currentStep) {
            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    loginFragment.updateLoginProgress(progress);
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    signUpFragment.setLoadingState(progress);
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    changePasswordFragment.setButtonState(progress);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getCurrentTab() {
        // The presenter owns this value; the activity keeps no copy of it.
        return presenter.getCurrentState();
    }


    @Override
    public void onLoginSuccess(String userName, String password) {
        // The user name and password go straight to the presenter. Outcomes arrive later through
        // the view callbacks below, which read currentStep, still 1 on the login screens.
        presenter.onCredentialsEntered(userName, password);

    }

    @Override
    public void showNetworkError() {
        // Progress is hidden before anything else, so the screen is usable again even when no
        // fragment matches the current step.
        hideProgress();
        // Reports a synthetic exception whose message is a space followed by the step number; for
        // example, a failure on the sign-up form logs " 2".
        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getBaseContext(), new Exception(" " + currentStep), null).toString()));
        switch (currentStep) {
            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    loginFragment.showNetworkError();
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    signUpFragment.showNetworkError();
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    changePasswordFragment.showConnectionError();
                }
                break;

            default:
                break;

        }
    }

    @Override
    public void showLoginForm() {
        try {
            UoloLogger.info("LoginActivity", "switching to login fragemnt");

            // Runs before the step checks, so the sign-up fields are cleared even when a check
            // below returns early. A failure here is logged, not propagated.
            if (signUpFragment != null)
                signUpFragment.clearFields();
        } catch (Exception exception) {
            UoloLogger.info("LoginActivity", exception.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }
        // Each case is a guard. Step 1 is already the login form. Steps 2 and 5 refuse with a
        // message while their work is busy, and steps 3 and 4 refuse silently when their fragment
        // says leaving is not allowed. A missing fragment lets navigation proceed.
        switch (currentStep) {
            case 1:
                return;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null)
                    if (!signUpFragment.isPresenterReady()) {
                        showErrorMessage("Sign Up in process...");
                        return;
                    }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null)
                    if (!changePasswordFragment.canNavigateBack()) {
                        return;
                    }
                break;
            case 4:
                recoverPasswordFragment = (RecoverPasswordFragment) getSupportFragmentManager().findFragmentByTag("RECOVERY_PASSWORD_FRAGMENT");
                if (recoverPasswordFragment != null && (recoverPasswordFragment instanceof RecoverPasswordFragment))
                    if (!recoverPasswordFragment.canRequestOtp())
                        return;
                break;
            case 5:
                verifyOtpFragment = (VerifyOTPFragment) getSupportFragmentManager().findFragmentByTag("VERIFY_OTP_FRAGMENT");

                if (verifyOtpFragment != null && (verifyOtpFragment instanceof VerifyOTPFragment))
                    if (!verifyOtpFragment.canSubmitOtp()) {
                        showErrorMessage("OTP Verification in process. Please wait.");
                        return;
                    }
                break;
            default:
                break;
        }
        // Reuses the cached instance when there is one, which may be the fragment created by
        // onContinueRequested with its email argument. Only when the field is null does it create
        // a blank one.
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance("", "");
        }
        try {
            // Not added to the back stack. currentStep becomes 1 and the toolbar is refreshed only
            // after the commit call returns without throwing.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment, "LOGIN_FRAGMENT").commitAllowingStateLoss();
            currentStep = 1;
            updateToolbar();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }
    }

    @Override
    public void onSignupRequested() {
        UoloLogger.info("LoginActivity", "onRegisterClicked");
        // Replaces the container without a back stack entry, so back on this screen with nothing
        // stacked shows the exit dialog.
        signUpFragment1 = SignUpFragment1.newInstance("", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signUpFragment1.setEnterTransition(new Slide(Gravity.RIGHT));
            signUpFragment1.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, signUpFragment1, "SIGNUP_FRAGMENT_1").commitAllowingStateLoss();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }
        // Set after the try block, so the step becomes 2 even if the commit threw and the previous
        // screen is still showing.
        currentStep = 2;
        signUpInProgress = true;

        updateToolbar();

    }


    @Override
    public void onEmailChecked(boolean b) {

        // The check result only reaches the final sign-up screen. If the user is still on
        // SignUpFragment1 or SignUpFragment2, it is discarded.
        signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
        if (signUpFragment != null) {

            signUpFragment.onEmailChecked(b);
        }
    }

    @Override
    public void setTitle(String s) {
        // No window title is set. The string goes to the presenter's email check instead.
        presenter.requestEmailCheck(s);
    }

    @Override
    public void showSignUp(SignUpData signupData) {
        UoloLogger.info("LoginActivity", "signup");
        // The collected sign-up data is passed to the presenter unchanged.
        presenter.onSignUpData(signupData);

    }

    @Override
    public void onBackNavigated() {
        // Hides progress and then asks the step's fragment to react. Unlike setStepProgress, steps
        // 4 and 5 are handled here too.
        hideProgress();
        switch (currentStep) {
            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    loginFragment.onConnectionLost();
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    signUpFragment.requestEmailCheck();
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    changePasswordFragment.resetButton();
                }
                break;
            case 4:
                recoverPasswordFragment = (RecoverPasswordFragment) getSupportFragmentManager().findFragmentByTag("RECOVERY_PASSWORD_FRAGMENT");
                if (recoverPasswordFragment != null) {
                    recoverPasswordFragment.notifyConnectionFailed();
                }
                break;
            case 5:
                // Looked up as a plain Fragment and type-checked before the cast, so another
                // fragment under this tag is skipped rather than causing a ClassCastException.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("VERIFY_OTP_FRAGMENT");
                if (fragment != null && (fragment instanceof VerifyOTPFragment)) {
                    VerifyOTPFragment verifyOTPFragment = (VerifyOTPFragment) fragment;
                    verifyOTPFragment.onResendTimeout();
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void clearFields() {
        // Same dispatch as onBackNavigated except for steps 2 and 3. Each case stores its lookup
        // in a local that shadows the field of the same name, so the cached fields are not updated
        // here.
        hideProgress();
        switch (currentStep) {
            case 1:
                LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    loginFragment.onConnectionLost();
                }
                break;
            case 2:
                SignUpFragment signupFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signupFragment != null) {
                    signupFragment.refreshPresenter();
                }
                break;
            case 3:
                ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {

                    changePasswordFragment.onNetworkLost();
                }
                break;
            case 4:
                Fragment outFragment = getSupportFragmentManager().findFragmentByTag("RECOVERY_PASSWORD_FRAGMENT");
                if (outFragment != null && (outFragment instanceof RecoverPasswordFragment)) {
                    RecoverPasswordFragment recoverPasswordFragment = (RecoverPasswordFragment) outFragment;
                    recoverPasswordFragment.notifyConnectionFailed();
                }
                break;
            case 5:
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("VERIFY_OTP_FRAGMENT");
                if (fragment != null && (fragment instanceof VerifyOTPFragment)) {
                    VerifyOTPFragment verifyOTPFragment = (VerifyOTPFragment) fragment;
                    verifyOTPFragment.onResendTimeout();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showForgotPassword() {
        // Despite its name, this opens no recovery screen. It hides progress and calls each step's
        // generic-error handler, and it also serves as the fallback from showSignupForm.
        hideProgress();
        switch (currentStep) {
            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {

                    loginFragment.onGenericError();
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    signUpFragment.onBackRequested();
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    changePasswordFragment.showGenericError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showTermsDialog() {
        // No dialog is built here. Progress is hidden and the step's fragment is told its request
        // failed; steps 4 and 5 are ignored.
        hideProgress();
        switch (currentStep) {
            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    loginFragment.onLoginFailed();
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    signUpFragment.onRetry();
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    changePasswordFragment.setFailedState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showSettingsSnackbar(String message) {
        // LENGTH_INDEFINITE keeps the bar on screen until its action is tapped or it is dismissed.
        com.google.android.material.snackbar.Snackbar snackbar = com.google.android.material.snackbar.Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings, addressed by a package: URI
                // built from getPackageName. The activity is started for a result with request
                // code 1000.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 1000);
            }
        });

        snackbar.show();

    }

    @Override
    public void onMobileChecked(boolean b) {
        // Same pattern as onEmailChecked: the result is dropped unless "SIGNUP_FRAGMENT" is
        // currently added.
        signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
        if (signUpFragment != null)
            signUpFragment.onMobileChecked(b);
    }

    @Override
    public void checkPhone(String s) {
        // Only forwards the number to the presenter.
        presenter.requestPhoneCheck(s);
    }

    @Override
    public void showChangePassword(String username, boolean request) {
        // One instance is created and kept for the activity's life, so later calls re-add the same
        // fragment.
        if (changePasswordFragment == null) {
            changePasswordFragment = ChangePasswordFragment.newInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                changePasswordFragment.setEnterTransition(new Slide(Gravity.RIGHT));
                changePasswordFragment.setExitTransition(new Slide(Gravity.LEFT));
            }
        }
        if (username != null) {
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putBoolean("isOTPInvolved", request);
            // Arguments are attached only once. If the first call passes ("alice", true) and a
            // later one ("bob", false), the fragment keeps "alice" and isOTPInvolved true. When
            // username is null, no bundle is created at all.
            if (changePasswordFragment.getArguments() == null) {
                changePasswordFragment.setArguments(bundle);
            }
        }
        try {
            // Committed without a back stack entry. Back on this step is therefore handled by
            // onBackPressed's step-3 branch, which restarts the activity whenever the stack is not
            // empty.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, changePasswordFragment, "CHANGE_PASSWORD_FRAGMENT").commitAllowingStateLoss();
            hideProgress();
            currentStep = 3;
            updateToolbar();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    @Override
    public void submitNewPassword(String s) {
        // The new password goes to the presenter as entered; the fragment is updated later through
        // setStepProgress or the failure callbacks for step 3.
        presenter.changePassword(s);
    }

    @Override
    public void showSignupForm() {
        // Success is delivered only while the sign-up form is current and added. In every other
        // state an error is logged and showForgotPassword runs the generic-error handler for
        // whatever step is active.
        if (currentStep == 2) {
            signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
            if (signUpFragment != null) {
                UoloLogger.info("LoginActivity", "onSignUpSuccess");

                signUpFragment.handleSignUpSuccess();
                return;
            }
        }
        UoloLogger.error("LoginActivity", "invalid fragment");
        showForgotPassword();
    }

    /**
     * createCircularReveal needs API 21; TargetApi only silences the lint check and adds no
     * runtime check. Callers run it while the reveal view has already been laid out.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void playRevealAnimation(String s) {
        UoloLogger.info("LoginActivity", "show reveal");
        // Half the larger side; on a 1080×1920 view this gives 960, and the centre is (540, 960).
        int finalRadius = Math.max(circularRevealView.getWidth(), circularRevealView.getHeight()) / 2;
        UoloLogger.info("LoginActivity", "final Radius: " + String.valueOf(finalRadius));
        int cx = circularRevealView.getMeasuredWidth() / 2;
        int cy = circularRevealView.getMeasuredHeight() / 2;
        // the reveal starts from the view centre unless the current fragment provides its button position
        int revealX = cx;
        int revealY = cy;
        int initialRadius = 50;
        UoloLogger.info("LoginActivity", "cx: " + String.valueOf(cx));
        UoloLogger.info("LoginActivity", "cy: " + String.valueOf(cy));
        switch (currentStep) {


            case 1:
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
                if (loginFragment != null) {
                    revealX = loginFragment.getLoginButtonCenterX();
                    revealY = loginFragment.getLoginButtonTopY();
                    initialRadius = loginFragment.getLoginButtonHalfHeight();
                    // Grows the radius by how much farther the button lies than the centre. On a
                    // 1080×1920 view with the button centred at x 540 and top at y 1500,
                    // finalRadius becomes 960 + (1500 − 960) = 1500.
                    finalRadius += (Math.max(revealX, revealY) - Math.max(cx, cy));
                }
                break;
            case 2:
                signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag("SIGNUP_FRAGMENT");
                if (signUpFragment != null) {
                    initialRadius = signUpFragment.getButtonHalfHeight();
                    revealX = signUpFragment.getButtonCenterX();
                    revealY = signUpFragment.getButtonTop();
                    finalRadius += (Math.max(revealX, revealY) - Math.max(cx, cy));
                }
                break;
            case 3:
                changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
                if (changePasswordFragment != null) {
                    revealX = changePasswordFragment.getButtonCenterX();
                    revealY = changePasswordFragment.getButtonTop();
                    // For step 3, the initial radius comes from getButtonCenterY, not from a
                    // half-height getter as on steps 1 and 2.
                    initialRadius = changePasswordFragment.getButtonCenterY();
                    finalRadius += (Math.max(revealX, revealY) - Math.max(cx, cy));
                }
                break;
            default:
                break;
        }
        try {
            // The view is made visible just before start, so it first appears clipped to
            // initialRadius around the button. Steps 4 and 5, or a missing fragment, reveal from
            // the centre with radius 50.
            Animator anim = ViewAnimationUtils.createCircularReveal(circularRevealView, revealX, revealY, initialRadius, finalRadius);
            circularRevealView.setVisibility(View.VISIBLE);
            anim.start();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }

    @Override
    public void openHelp() {

        // Only hides the soft keyboard; no other screen or content is opened.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null) {
            // The window token must come from a view that is attached. With no focused view,
            // nothing is hidden and only an error is logged.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        } else {
            UoloLogger.error("LoginActivity", "focusedview is null");
        }
    }

    @Override
    public void openForgotPassword() {

        // Skipped while finishing, so a late presenter callback cannot add a fragment to a closing
        // activity.
        if (!isFinishing()) {
            showRecoverPassword(true);
        }
    }

    @Override
    public void setButtonLabel(String s) {
        if (!isFinishing()) {
            // Stored first so showRecoverPassword can read it. A non-empty value is used as given.
            // An empty one calls showRecoverPassword(true), which substitutes the login username
            // when there is one; for example, "" plus a typed username "abc" yields mobile "abc".
            mobileNumber = s;
            if (!TextUtils.isEmpty(s)) {
                showRecoverPassword(false);
            } else {
                showRecoverPassword(true);
            }

        }
    }


    @Override
    public void showRecoverPassword(boolean b) {
        // A new instance each time, so every visit starts from fresh arguments built from
        // mobileNumber.
        recoverPasswordFragment = RecoverPasswordFragment.newInstance();
        if (b) {
            try {
                // The email or mobile typed on the first login step. If loginFragment is null the
                // read throws and is caught; then, or when it is empty, mobileNumber keeps its
                // previous value, which starts as "".
                if (!TextUtils.isEmpty(loginFragment.getUsername())) {
                    mobileNumber = loginFragment.getUsername();
                }
            } catch (Exception exception) {
                UoloLogger.info("LoginActivity", exception.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
            }

        }
        Bundle bundle = new Bundle();
        bundle.putString("mobile", mobileNumber);
        recoverPasswordFragment.setArguments(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recoverPasswordFragment.setEnterTransition(new Slide(Gravity.RIGHT));
            recoverPasswordFragment.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            // Pushed onto the back stack so back returns to the screen below. currentStep becomes
            // 4 only if the commit call does not throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, recoverPasswordFragment, "RECOVERY_PASSWORD_FRAGMENT").addToBackStack(null).commitAllowingStateLoss();
            currentStep = 4;
            updateToolbar();

        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);

        }

    }

    @Override
    public void navigateToOtp(String s, boolean b) {
        if (!isFinishing()) {
            // The flag is passed through unchanged as the OTP screen's autoRetrieval argument.
            showOtpFragment(s, b);
        }
    }

    @Override
    public void openAlreadyHaveOtp(String s) {
        if (!isFinishing()) {
            // Always opens the OTP screen with autoRetrieval false.
            showOtpFragment(s, false);
        }
    }

    @Override
    public void openSetPassword(String s) {
        if (!isFinishing()) {
            // Opens the change-password screen with isOTPInvolved true, subject to
            // showChangePassword attaching arguments only on the fragment's first use.
            showChangePassword(s, true);
        }
    }

    /**
     * The toolbar and its title view are looked up once and then cached. The background is set to
     * color 0, which is fully transparent, and the title is emptied. Every known step shows the
     * back arrow, and an unknown step leaves the toolbar untouched.
     */
    private void updateToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(0);
            titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title_textview);
            toolbar.setTitle("");
        }

        switch (currentStep) {
            case 1:
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
                toolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                break;

            case 2:
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
                toolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                break;

            case 3:
                setSupportActionBar(toolbar);
                toolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                break;
            case 4:
                setSupportActionBar(toolbar);
                toolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            // Step 5 skips setSupportActionBar and uses the action bar installed by an earlier
            // call, first made from onCreate. If none had been set, getSupportActionBar would
            // return null here.
            case 5:
                toolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            default:
                break;
        }
    }


    /**
     * A new instance on every call; without a userName it gets no arguments at all. It is pushed
     * onto the back stack, and currentStep becomes 5 and the toolbar is refreshed only if the
     * commit does not throw.
     */
    private void showOtpFragment(String userName, boolean isAutoretrieval) {
        verifyOtpFragment = VerifyOTPFragment.newInstance();
        if (userName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("username", userName);
            bundle.putBoolean("autoRetrieval", isAutoretrieval);
            verifyOtpFragment.setArguments(bundle);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verifyOtpFragment.setEnterTransition(new Slide(Gravity.RIGHT));
            verifyOtpFragment.setExitTransition(new Slide(Gravity.LEFT));
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, verifyOtpFragment, "VERIFY_OTP_FRAGMENT").addToBackStack(null).commitAllowingStateLoss();
            currentStep = 5;
            updateToolbar();
        } catch (Exception exception) {
            UoloLogger.errorWithException("LoginActivity", "Exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), exception, null).toString()));
        }

    }
}
