/*
 * Shows the password step of login and hands the login button to a LoginPresenterImpl, which
 * validates input and calls back through the LoginView methods here. onAttach keeps the host as a
 * LoginMainView, and that host receives successful credentials and forgot-password requests and
 * supplies the current tab; each use falls back when the host is not one. UI updates that may come
 * from callbacks, such as snackbars, button progress and hiding the splash, are posted to a
 * Handler created in onCreate. Call order matters: onAttach stores the context the presenter needs
 * in onCreate, and onCreateView reads presenter flags and binds the presenter's click listener.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment implements LoginView {

    /**
     * Gear rotations loaded in onCreateView; hideSplash clears them from the two gear images.
     */
    Animation largeGearAnimation, smallGearAnimation;
    public EditText editText;
    private String param1Value;
    private String param2Value;
    private LinearLayout splashContainer;
    private RelativeLayout formContainer;
    private ImageView largeGear, smallGear;
    private EditText mobileInput;
    private EditText passwordInput;
    private TextView mobileErrorText;
    private TextView passErrorText;
    private CircularProgressButton loginButton;
    /**
     * Host as LoginMainView; it stays null when the host does not implement that interface, and
     * every use checks for null.
     */
    private LoginMainView mainView;
    private ImageView nextLoginButton;
    private Button connectButton;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Context context;
    private int accentColor;
    private TextView forgotPasswordText;
    /**
     * Created in onCreate with no Looper argument, so it runs posted work on the thread that ran
     * onCreate; showSnackbar, updateLoginProgress and hideSplash all post through it.
     */
    private Handler handler;
    private TextView signUpText;
    private ImageView showHidePassButton;
    /**
     * Tracks whether the password is currently shown as plain text; flipped by the show/hide
     * toggle.
     */
    private boolean passwordVisible = false;
    private View snackbarContainer;
    private View rootView;
    private LoginPresenter presenter;
    private ConstraintLayout mobileStep;
    private ConstraintLayout passwordStep;
    private ImageView nextButton;
    private ImageView alreadyHaveOtpButton;
    private ImageView signupInsteadButton;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // Packs both values into the arguments Bundle so they survive recreation; onCreate reads
        // them back under the same keys, and param1 becomes the value returned by getUsername.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Saved before onCreate, which passes it to the presenter; later used for fonts,
        // animations and shared preferences.
        this.context = ctx;
        try {
            // If the host is not a LoginMainView the cast fails, the error is logged and reported,
            // and mainView stays null.
            mainView = (LoginMainView) ctx;
        } catch (ClassCastException exception) {
            UoloLogger.errorWithException(LoginFragment.class.getSimpleName(), "ClassCastException", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(ctx,
                    exception, null).toString()));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }

        // Must exist before any post; the posting methods rely on it.
        handler = new Handler();
        // Created here because onCreateView, which runs after onCreate, queries isNextEnabled and
        // isSignupEnabled and binds the login click.
        presenter = new LoginPresenterImpl(this, context);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login_layout, container, false);

        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        accentColor = getResources().getColor(R.color.color_accent);

        formContainer = rootView.findViewById(R.id.login_form_container);
        splashContainer = rootView.findViewById(R.id.login_splash_container);

        largeGear = rootView.findViewById(R.id.large_gear);
        smallGear = rootView.findViewById(R.id.small_gear);
        largeGearAnimation = AnimationUtils.loadAnimation(context, R.anim.self_rotate_large_clockwise);
        smallGearAnimation = AnimationUtils.loadAnimation(context, R.anim.self_rotate_small_clockwise);

        // The splash starts hidden, so the form is what the user sees first.
        splashContainer.setVisibility(View.GONE);

        mobileInput = rootView.findViewById(R.id.et_mobile_no);
        passwordInput = rootView.findViewById(R.id.et_password);

        mobileErrorText = rootView.findViewById(R.id.tv_mobile_error_text);
        passErrorText = rootView.findViewById(R.id.tv_pass_error_text);
        nextLoginButton = rootView.findViewById(R.id.iv_next_for_login);

        // Stays disabled until the password watcher sees non-blank text.
        nextLoginButton.setEnabled(false);

        showHidePassButton = rootView.findViewById(R.id.iv_show_hide_pass);


        connectButton = rootView.findViewById(R.id.connect_button);

        connectButton.setTypeface(boldTypeface);

        forgotPasswordText = rootView.findViewById(R.id.forgot_password_textview);
        forgotPasswordText.setTypeface(boldTypeface);


        alreadyHaveOtpButton = rootView.findViewById(R.id.iv_already_have_otp);
        snackbarContainer = rootView.findViewById(R.id.snackbar_container);
        mobileStep = rootView.findViewById(R.id.cl_enter_mobile);
        passwordStep = rootView.findViewById(R.id.cl_enter_pass);
        nextButton = rootView.findViewById(R.id.iv_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Hidden when the presenter disables the next step; LoginPresenterImpl reports it enabled.
        if(!presenter.isNextEnabled()) {
            alreadyHaveOtpButton.setVisibility(View.GONE);
        }

        alreadyHaveOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UoloLogger.info(LoginFragment.class.getSimpleName(),"Forgot password clicked");
                // Ignored while a login is in progress, that is, while the presenter's state is 1.
                if(presenter.canStartLogin()) {
                    requestForgotPassword();
                }
            }
        });

        signupInsteadButton = rootView.findViewById(R.id.iv_signup_instead);
        signupInsteadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if(!presenter.isSignupEnabled()) {
            signupInsteadButton.setVisibility(View.GONE);
        }

        loginButton = rootView.findViewById(R.id.login_circular_button);
        loginButton.setTypeface(boldTypeface);
        // The presenter owns the click handling of nextLoginButton: it validates the username and
        // password and starts the login.
        presenter.bindLoginClick(nextLoginButton);


        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passErrorText.setVisibility(View.GONE);
                String psw = s.toString();
                // Only non-blank text enables the next button: three spaces leave it disabled
                // because the trimmed text is empty. Any edit also hides a stale password error.
                if (s.length() > 0 && !psw.trim().equals("")) {
                    nextLoginButton.setBackgroundResource(R.drawable.next_purple_bg);
                    nextLoginButton.setEnabled(true);
                    nextLoginButton.setClickable(true);
                    nextLoginButton.setFocusable(true);
                } else {
                    nextLoginButton.setBackgroundResource(R.drawable.next_bg);
                    nextLoginButton.setEnabled(false);
                    nextLoginButton.setClickable(false);
                    nextLoginButton.setFocusable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        showHidePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation shows the text as typed, and restoring
                // PasswordTransformationMethod masks it again; the icon and the flag are updated
                // to match.
                if (!passwordVisible) {
                    passwordInput.setTransformationMethod(null);
                    // change cursor position back to the end
                    passwordInput.setSelection(passwordInput.length());

                    showHidePassButton.setImageResource(R.drawable.ic_show_pass);
                    passwordVisible = true;
                } else {
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    // change cursor position back to the end
                    passwordInput.setSelection(passwordInput.length());

                    showHidePassButton.setImageResource(R.drawable.ic_hide_pass);
                    passwordVisible = false;
                }
            }
        });


        return rootView;
    }


    @Override
    public String getUsername() {
        // The username is the first factory argument, not the text of mobileInput.
        return param1Value;
    }

    @Override
    public String getPassword() {
        // Trimmed, so leading or trailing spaces never count toward the empty check in the
        // presenter or the length check in updateLoginProgress.
        return passwordInput.getText().toString().trim();
    }

    @Override
    public void showSnackbar(String message) {
        // Posted so that it runs on the handler's thread even when called from a callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // API 26 and above use the Material Snackbar anchored at snackbarContainer; older
                // versions use the builder on the activity.
                if (Build.VERSION.SDK_INT >= 26) {
                    Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT)
                            .show();
                } else
                    new SnackBar.Builder(getActivity()).withMessage(message).show();
            }
        });

    }

    @Override
    public void updateLoginProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (progress) {
                    case 0:
                        loginButton.setProgress(0);
                        break;
                    case 1:
                        loginButton.setProgress(0);
                        loginButton.setIndeterminateProgressMode(true);
                        loginButton.setProgress(60);
                        break;
                    case 2:
                        loginButton.setProgress(-1);
                        break;
                    case 3:
                        loginButton.setProgress(100);
                        // On success the username is saved for auto-login only when the trimmed
                        // password has more than 5 characters: a 6-character password saves it, a
                        // 5-character one does not. apply writes in the background.
                        SharedPreferences sharedPref = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                        if (getPassword().length() > 5) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("AUTOLOGIN_USER", getUsername());
                            editor.apply();
                        }
                        break;
                    default:
                        loginButton.setProgress(0);
                        break;
                }
            }
        });

    }

    @Override
    public int getAuthState() {
        if (getActivity() instanceof LoginMainActivity)
            ((LoginMainActivity) getActivity()).showProgress();
        if (mainView != null)
            return mainView.getCurrentTab();
        else return -1;
    }

    @Override
    public void proceedWithLogin(String username, String password) {
        if (mainView != null)
            mainView.onLoginSuccess(username, password);
        else {
            if (getActivity() instanceof LoginMainActivity)
                ((LoginMainActivity) getActivity()).hideProgress();
            showSnackbar("We have encountered some problem.");


        }
    }

    public void showNetworkError() {
        // Hides the splash, puts the button in state 2 and hides the host progress, then shows the
        // network message.
        hideSplash();
        updateLoginProgress(2);
        if (getActivity() instanceof LoginMainActivity)
            ((LoginMainActivity) getActivity()).hideProgress();
        showSnackbar("Poor or no network connection. Unable to connect to server.");
    }

    public void onResetRequested() {
        // Hides the host progress, then the presenter sets state 0, which calls back
        // updateLoginProgress(0).
        if (getActivity() instanceof LoginMainActivity)
            ((LoginMainActivity) getActivity()).hideProgress();
        presenter.resetLoginState();
    }

    public void onGenericError() {
        // Hides the host progress; the presenter then sets state 0, resets the button and shows a
        // retry snackbar.
        if (getActivity() instanceof LoginMainActivity)
            ((LoginMainActivity) getActivity()).hideProgress();
        presenter.showGenericError();
    }

    public void onLoginFailed() {
        // Hides the host progress; the presenter then sets state 2 and updates the button to
        // match.
        if (getActivity() instanceof LoginMainActivity)
            ((LoginMainActivity) getActivity()).hideProgress();
        presenter.onLoginFailed();
    }

    @Override
    public void showMobileError(String s) {
        mobileErrorText.setVisibility(View.VISIBLE);
        mobileErrorText.setText(s);
    }

    @Override
    public void showPasswordError(String s) {
        passErrorText.setVisibility(View.VISIBLE);
        passErrorText.setText(s);
    }

    public void hideSplash() {
        // Clears both gear animations and hides the splash, then logs whether the form is visible
        // and the splash is gone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                largeGear.clearAnimation();
                smallGear.clearAnimation();
                splashContainer.setVisibility(View.GONE);
                UoloLogger.info(LoginFragment.class.getSimpleName(), (formContainer.getVisibility() == View.VISIBLE) + " " + (splashContainer.getVisibility() == View.GONE));
            }
        });

    }

    public int getLoginButtonHalfHeight() {
        // Integer division: a measured height of 75 gives 37. It returns 0 until the button has
        // been measured.
        return loginButton.getMeasuredHeight() / 2;
    }

    public int getLoginButtonCenterX() {
        // getLocationOnScreen fills x then y. The centre is half the measured width plus the
        // screen x: width 200 at x 40 gives 140.
        int viewAbsPosition[] = {0,0};
        loginButton.getLocationOnScreen(viewAbsPosition);
        return loginButton.getMeasuredWidth() / 2 + viewAbsPosition[0];
    }

    public int getLoginButtonTopY() {
        // Returns the screen y of the button's top edge.
        int viewAbsPosition[] = {0,0};
        loginButton.getLocationOnScreen(viewAbsPosition);
        return viewAbsPosition[1];
    }

    public void onConnectionLost() {
        // The null check covers calls made before onCreate creates the presenter; the presenter
        // acts only if a login is in progress.
        if (presenter != null)
            presenter.onConnectionLost();
    }


    private void requestForgotPassword() {
        // Does nothing when the host is not a LoginMainView.
        if (mainView != null)
            mainView.openForgotPassword();
    }
}
