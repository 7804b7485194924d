/*
 * Runs the change-password screen: it reads the current, new and confirm fields, gives live match
 * feedback, and sends every tap on the next button to a ChangePasswordPresenterImpl created in
 * onCreate, which reports back through the ChangePasswordView methods. The activity that attaches
 * the fragment sets the mode. A LoginMainView host hides the current-password field and receives
 * the finished password through submitNewPassword. A ChangePasswordActivityView host requires the
 * current password, supplies the username and receives the token. Button states set by the
 * presenter are shown on the circular progress button, and the outcome dialogs lead either back to
 * OTP recovery or to a fresh login task.
 */
package com.drarobex.notes.commons.login.ui.login.changepassword;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.login.ui.login.LoginMainView;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;

public class ChangePasswordFragment extends Fragment implements ChangePasswordView{
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private CircularProgressButton changePasswordButton;
    /**
     * Whether the three fields currently show plain text, flipped by each tap on showHidePassIcon.
     */
    private boolean passwordVisible = false;
    private ImageView showHidePassIcon;
    private ImageView passMatchedIcon;
    private ChangePasswordPresenter presenter;
    private Context context;
    private Handler handler;
    private View snackbarContainer;
    private Typeface regularFont, boldFont;
    private TextView currentPasswordLabel;
    /**
     * Stays true unless the host is a ChangePasswordActivityView and not a LoginMainView; when
     * true the current-password row is hidden and the presenter skips checking it.
     */
    private boolean skipOldPassword = true;
    /**
     * Set only for LoginMainView hosts; while null, onPasswordReady reports failure and
     * requestNewOtp does nothing.
     */
    private LoginMainView loginMainView;
    /**
     * Set only for ChangePasswordActivityView hosts; without it getUsername returns null and
     * setToken does nothing.
     */
    private ChangePasswordActivityView activityView;

    /**
     * Kept across onCreateView calls so an earlier view can be detached and, if inflation throws,
     * returned again.
     */
    View rootView;

    public static ChangePasswordFragment newInstance(){
        return new ChangePasswordFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The first matching branch wins, so a host implementing both interfaces is handled as
        // LoginMainView and the current password stays hidden.
        if(activity instanceof LoginMainView) {
            try {
                loginMainView = (LoginMainView) activity;
            } catch (ClassCastException e) {
                UoloLogger.errorWithException("ChangePasswordFragment", "ClassCastException", e);
            }
        } else if(activity instanceof ChangePasswordActivityView) {
            try {
                activityView = (ChangePasswordActivityView) activity;
                skipOldPassword = false;
            } catch (ClassCastException e) {
                UoloLogger.errorWithException("ChangePasswordFragment", "ClassCastException", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context serves the presenter, font assets and toasts; getActivity() must
        // be non-null here, which holds during onCreate.
        context = getActivity().getApplicationContext();
        presenter = new ChangePasswordPresenterImpl(this, context);
        // A Handler built without a looper binds to the current thread's looper, and
        // setButtonState posts every button change to it.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view kept from an earlier creation must leave its old parent before it is returned
        // again, because a view can have only one parent.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        }
        // If inflation throws, rootView keeps the earlier view, and all the lookups below rely on
        // one of the two existing.
        try {
            rootView = inflater.inflate(R.layout.fragment_change_password_layout, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }

        // create fonts
        regularFont = Typeface.createFromAsset(context.getAssets(),"fonts/Dosis/Dosis-Regular.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(),"fonts/Dosis/Dosis-Bold.ttf");

        //EditTexts
        newPasswordEditText=(EditText) rootView.findViewById(R.id.password_edittext);
        confirmPasswordEditText=(EditText) rootView.findViewById(R.id.confirm_password_edittext);
        oldPasswordEditText=(EditText)rootView.findViewById(R.id.old_password_edittext);

        //ImageViews
        showHidePassIcon=(ImageView)rootView.findViewById(R.id.iv_show_hide_pass);
        passMatchedIcon=(ImageView)rootView.findViewById(R.id.iv_pass_matched);
        currentPasswordLabel=(TextView)rootView.findViewById(R.id.tv_current_pass);
        snackbarContainer = rootView.findViewById(R.id.snackbar_container);

        final ImageView nextButton = (ImageView) rootView.findViewById(R.id.iv_next_password);

        changePasswordButton = (CircularProgressButton) rootView.findViewById(R.id.change_password_circular_button);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // In this mode the current password is neither shown nor read by the presenter.
        if(skipOldPassword) {
            oldPasswordEditText.setVisibility(View.GONE);
            currentPasswordLabel.setVisibility(View.GONE);
        }

        //display dynamic feedback that password matches
        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            // Only the confirm field is watched, so edits to the other two fields refresh the
            // button and tick only on the next change to confirm.
            @Override
            public void onTextChanged(CharSequence data, int start, int before, int count) {

                //background color change accordingly
                if (oldPasswordEditText.getText().length()<=0&&(newPasswordEditText.getText().length()<=0||data.length()<=0)) {
                    // next_bg is used only when the current field is empty and either the new
                    // field or the confirm text is empty. Example: current empty, new "abc",
                    // confirm "" gives next_bg; typing "a" into confirm switches to
                    // next_purple_bg.
                    nextButton.setBackgroundResource(R.drawable.next_bg);
                }
                else {
                    nextButton.setBackgroundResource(R.drawable.next_purple_bg);
                }

                //display pass matched icon
                if (confirmPasswordEditText.getText()==null||
                        confirmPasswordEditText.getText().toString().isEmpty()||
                        !confirmPasswordEditText.getText().toString().equals(newPasswordEditText.getText().toString())) {
                    // The tick shows only when confirm is non-empty and exactly equals the new
                    // field. The values are untrimmed, whereas the presenter compares trimmed
                    // values, so "abc " against "abc" shows no tick but still passes submission.
                    passMatchedIcon.setVisibility(View.GONE);
                } else {
                    passMatchedIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //submit password change
        nextButton.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter reads the fields back through the getters and ignores the tap
                // while a request is loading.
                presenter.submitPasswordChange(skipOldPassword);
            }
        });

        // Retrieve passed arguments
        presenter.initialize(getArguments());


        //show and hide password
        showHidePassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation method shows plain text and PasswordTransformationMethod
                // masks it. Each cursor is moved back to the end of its field, and all three
                // fields switch together, including the hidden current-password field.
                if (!passwordVisible) {
                    newPasswordEditText.setTransformationMethod(null);
                    newPasswordEditText.setSelection(newPasswordEditText.length());
                    confirmPasswordEditText.setTransformationMethod(null);
                    confirmPasswordEditText.setSelection(confirmPasswordEditText.length());
                    oldPasswordEditText.setTransformationMethod(null);
                    oldPasswordEditText.setSelection(oldPasswordEditText.length());
                    showHidePassIcon.setImageResource(R.drawable.ic_show_pass);
                    passwordVisible = true;
                } else {
                    newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    newPasswordEditText.setSelection(newPasswordEditText.length());
                    confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    confirmPasswordEditText.setSelection(confirmPasswordEditText.length());
                    oldPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    oldPasswordEditText.setSelection(oldPasswordEditText.length());
                    showHidePassIcon.setImageResource(R.drawable.ic_hide_pass);
                    passwordVisible = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter from EventBus so connectivity events no longer reach it.
        presenter.release();
    }

    //return the old password that user has entered
    @Override
    public String getOldPassword() {
        return oldPasswordEditText.getText().toString().trim();
    }

    @Override
    public String getUsername() {
        if(activityView != null)
            return activityView.getUsername();
        return null;
    }

    @Override
    public void setToken(String token) {
        if(activityView != null)
            activityView.setToken(token);
    }

    @Override
    public boolean isReadyToSubmit() {
        // Ready means the presenter is not in loading state 1.
        return presenter.isIdle();
    }

    //return the new password that user has entered
    @Override
    public String getNewPassword() {
        // Trimmed before validation, so "  abc12 " is checked as "abc12", which has length 5 and
        // is rejected by the presenter's six-character rule.
        return newPasswordEditText.getText().toString().trim();
    }

    //return the new confirm password that user has entered
    @Override
    public String getConfirmPassword() {
        return confirmPasswordEditText.getText().toString().trim();
    }

    //show a message as a snackbar
    @Override
    public void showMessage(String msg) {
        try {
            // From API 26 the material Snackbar is anchored to snackbarContainer; below that the
            // SnackBar library builds one on the activity. Any exception is only logged.
            if(Build.VERSION.SDK_INT >= 26)
                Snackbar.make(snackbarContainer, msg, Snackbar.LENGTH_SHORT).show();
            else
                new SnackBar.Builder(getActivity())
                        .withMessage(msg)
                        .show();
        }
        catch(Exception e){
            UoloLogger.info("ChangePasswordFragment", e.toString());
        }
    }

    @Override
    public void showConnectionError() {
        // Marks the button as error and shows the connection message. The presenter's
        // onRequestFailed then records state 2 and shows its own generic message as well.
        setButtonState(2);
        showMessage("Unable to connect to server");
        presenter.onRequestFailed();
    }

    // button states: 0 normal, 1 loading, 2 error, 3 success
    @Override
    public void setButtonState(final int buttonState) {
        // Posting through the handler from onCreate runs the change on that thread, so network
        // callbacks can call this directly. Progress values are 100 for success, -1 for error, 60
        // in indeterminate mode for loading, and 0 for normal and for any unknown code.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (buttonState) {
                    case 3:
                        changePasswordButton.setProgress(100);
                        break;
                    case 2:
                        changePasswordButton.setProgress(-1);
                        break;
                    case 1:
                        changePasswordButton.setProgress(0);
                        changePasswordButton.setIndeterminateProgressMode(true);
                        changePasswordButton.setProgress(60);
                        break;
                    case 0:
                        changePasswordButton.setProgress(0);
                        break;
                    default:
                        changePasswordButton.setProgress(0);
                        break;
                }
            }
        });
    }

    @Override
    public void onPasswordReady(String password) {
        // Only a LoginMainView host can take the password. Otherwise onRequestFailed sets state 2,
        // and submitPasswordChange then sees that the state is not 1 and returns without showing
        // loading.
        if(loginMainView != null) {
            UoloLogger.info("ChangePasswordFragment", "changing password");
            loginMainView.submitNewPassword(password);
        } else
            presenter.onRequestFailed();
    }

    @Override
    public void resetButton() {
        // Sets the presenter's state to 0, which also returns the button to normal.
        presenter.resetState();
    }

    public void showGenericError() {
        presenter.onRequestFailed();
    }

    public void setFailedState() {
        presenter.setFailedState();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public boolean canNavigateBack() {
        // True once the password has changed and false while loading; in other states it needs two
        // back presses less than 2000 ms apart.
        return presenter.canNavigateBack();
    }

    public int getButtonCenterX() {
        // Screen x of the button's left edge plus half its measured width; for example, a left
        // edge at 100 with width 200 gives 200.
        int[] location = {0, 0};
        changePasswordButton.getLocationOnScreen(location);
        return changePasswordButton.getMeasuredWidth() / 2 + location[0];
    }

    public int getButtonTop() {
        int[] location = {0, 0};
        changePasswordButton.getLocationOnScreen(location);
        // Screen y of the button's top edge.
        return location[1];
    }

    public int getButtonCenterY() {
        // Unlike the two getters above, this is measured from the button's own top, not a screen
        // coordinate.
        return changePasswordButton.getMeasuredHeight() / 2;
    }

    /**
     * Show dialog to prompt user to re-request OTP
     */
    @Override
    public void showOtpRequestDialog() {
        // Skipped when detached, since the dialog needs an activity. The dialog cannot be
        // cancelled and has no negative button, so the positive button is the only way out, and
        // errors from show are printed instead of thrown.
        if(getActivity() != null) {
            final CustomDialog dialog = new CustomDialog(getActivity());
            dialog.setTitleText("Unsuccessful");
            dialog.setDescription("We were unable to process your request. Please request another OTP. We regret the inconvenience.");
            dialog.setPositiveButton("Request OTP", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns to recovery only for LoginMainView hosts; for any other host the
                    // dialog just closes.
                    requestNewOtp();
                    dialog.dismiss();
                }
            });
            dialog.setHideNegativeButton(true);
            dialog.setCancelable(false);
            try {
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showPasswordChangedDialog() {
        if(getActivity() != null) {
            final CustomDialog dialog = new CustomDialog(getActivity());
            dialog.setTitleText("Password Changed");
            dialog.setDescription("We have successfully changed your password. Please login with the new password.");
            dialog.setPositiveButton("Login", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The login activity is started before the dialog is dismissed.
                    goToLogin();
                    dialog.dismiss();
                }
            });
            dialog.setHideNegativeButton(true);
            dialog.setCancelable(false);
            try {
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void requestNewOtp() {
        if(loginMainView != null)
            loginMainView.showRecoverPassword(false);
    }

    private void goToLogin() {
        if(getActivity() != null) {
            Intent intent = new Intent(context, LoginMainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so
            // login starts with an empty back stack, and finish() also closes this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    public void onNetworkLost() {
        // The presenter is created in onCreate, so a connectivity notice that arrives before then
        // is ignored.
        if(presenter != null)
            presenter.onConnectionLost();
    }
}
