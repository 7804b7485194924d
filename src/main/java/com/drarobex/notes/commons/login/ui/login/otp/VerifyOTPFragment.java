/*
 * Screen where the user enters a one-time code. The layout's next arrow sends the username and the
 * trimmed PIN to a VerifyOTPPresenterImpl. The presenter drives the screen back through the
 * VerifyOTPView methods: messages, the timer text, the verify button's progress state and the
 * success dialog. Lifecycle callbacks are forwarded so the presenter can stop and restart its
 * event listening and hold back a success dialog while paused. Once the success dialog is
 * confirmed, the result is passed to the host activity if it implements VerifyOTPActivityView.
 */
package com.drarobex.notes.commons.login.ui.login.otp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.goodiebag.pinview.Pinview;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.utils.CustomDialog;

public class VerifyOTPFragment extends Fragment implements VerifyOTPView {

    private VerifyOTPPresenter presenter;
    /**
     * Application context taken in onAttach; onCreate hands it to the presenter, and onCreateView
     * reads font assets from it.
     */
    private Context context;
    private ImageView nextButton;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Pinview pinView;
    private String username;
    private CircularProgressButton otpButton;
    private TextView timeText;
    private CircularProgressButton verifyButton;
    private View snackbarContainer;
    private VerifyOTPActivityView activityView;
    /**
     * Kept across view recreations so an already inflated view can be reused if a new inflation
     * fails.
     */
    View rootView;

    public static VerifyOTPFragment newInstance() {
        return new VerifyOTPFragment();
    }

    /**
     * Stores the activity as the callback only when it implements VerifyOTPActivityView; otherwise
     * openSetPassword is silently ignored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
        if (context instanceof VerifyOTPActivityView) {
            this.activityView = (VerifyOTPActivityView) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having already set context.
        presenter = new VerifyOTPPresenterImpl(context, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches a previously returned root from its old parent, because a view can only have
        // one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_verify_otp, container, false);

        } catch (InflateException e) {
            Log.e("verifyOTPFragment", "onCreateView: " + e);
            // Rethrows only when there is no earlier root to fall back on; otherwise the old view
            // is wired up again below.
            if (rootView == null) {
                throw e;
            }
        }
        AssetManager am = context.getAssets();
        boldTypeface = Typeface.createFromAsset(am, "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(am, "fonts/Dosis/Dosis-Regular.ttf");

        verifyButton = (CircularProgressButton) rootView.findViewById(R.id.verify_otp_circular_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        nextButton = (ImageView) rootView.findViewById(R.id.iv_next_otp_varify);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username comes from setUsername, which presenter.start calls at the end of
                // this method.
                presenter.verifyOtp(username, pinView.getValue().trim());
            }
        });
        otpButton = (CircularProgressButton) rootView.findViewById(R.id.otp_circular_button);
        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.resendOtp();
            }
        });

        pinView = (Pinview) rootView.findViewById(R.id.pinView);
        // Focus goes to the PIN field so the user can type at once.
        pinView.requestFocus();
        //hooking up pinviews eventlistener
        pinView.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
                Log.e("verifyOTPFragment", "onDataEntered: "+pinview.getValue().length()+" "+fromUser);
                // Closes the keyboard once the PIN view reports its data is entered, whether typed
                // or set through setOtpValue.
                hideKeyboard();
                // The purple arrow marks that at least one character is present.
                if (pinView.getValue().length() > 0) {
                    nextButton.setImageResource(R.drawable.next_purple_bg);
                } else {
                    nextButton.setImageResource(R.drawable.next_bg);
                }
            }
        });

        timeText = (TextView) rootView.findViewById(R.id.tv_time_text);
        snackbarContainer = rootView.findViewById(R.id.snackbar_container);
        // Must stay after every findViewById, because start calls setTimerText and setUsername,
        // which use these fields.
        presenter.start(getArguments());
        return rootView;
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Pause and resume are forwarded so the presenter stops receiving OTP events while hidden and
     * can show a deferred success dialog afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }


    @Override
    public void showMessage(String message) {
        // Returns quietly if the fragment is detached, because both snackbar paths need an
        // activity.
        if (getActivity() == null) return;

        // On API 26 and above the Material Snackbar is anchored to the content view; older
        // versions use the SnackBar library's builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        } else {
            new SnackBar.Builder(getActivity()).withMessage(message).show();
        }
    }

    @Override
    public void setProgressVisible(boolean progressVisible) {
    }

    @Override
    public void navigateBack() {
        if (getActivity() == null) return;
        getActivity().onBackPressed();
    }

    @Override
    public void setResendVisible(boolean resendVisible) {
    }

    /**
     * Maps presenter states to the button's progress values: 0 idle, indeterminate for an
     * in-flight request, -1 the library's error look and 100 its complete look. State 2, the
     * countdown, falls to the default of 0.
     */
    @Override
    public void setProgressState(int state) {
        switch (state) {
            case 1:
                verifyButton.setProgress(0);
                break;
            case 3:
                verifyButton.setProgress(0);
                verifyButton.setIndeterminateProgressMode(true); // turn on indeterminate progress
                verifyButton.setProgress(60);
                break;
            case 4:
                verifyButton.setProgress(-1);
                break;
            case 5:
                verifyButton.setProgress(100);
                break;
            default:
                verifyButton.setProgress(0);
        }
    }

    @Override
    public void showVerificationSuccess(final String key) {
        // Only the positive button closes the dialog because it is not cancelable; it then passes
        // the received value to the host.
        if (getActivity() == null) return;
        final CustomDialog dialog = new CustomDialog(getActivity());
        dialog.setTitleText("Verification Successful");

        dialog.setDescription("Your OTP has been verified. Please set new password.");
        dialog.setPositiveButton("Set Password", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSetPassword(key);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);

        // A failure to show the dialog is printed rather than thrown.
        try {
            dialog.setHideNegativeButton(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTimerText(CharSequence timerText) {
        timeText.setText(timerText);
    }

    @Override
    public void setOtpValue(String otp) {
        pinView.setValue(otp);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * False while the presenter is counting down or verifying (states 2 and 3).
     */
    public boolean canSubmitOtp() {
        return this.presenter.canRequestOtp();
    }

    /**
     * Null check because this can be called before onCreate has created the presenter.
     */
    public void onResendTimeout() {
        if (presenter != null) {
            presenter.onTimeout();
        }
    }

    private void openSetPassword(String key) {
        if (activityView != null) {
            this.activityView.openSetPassword(key);
        }
    }
}
