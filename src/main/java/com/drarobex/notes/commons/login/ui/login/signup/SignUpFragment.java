/*
 * Runs the password step of sign-up: it shows password and confirmation fields, checks them
 * locally, and hands submission to a SignUpPresenterImpl built in onCreate. The presenter drives
 * the flow through the SignUpView callbacks, taking a SignUpData from getFormData and sending back
 * loading states, messages and next steps. The fragment forwards those steps to the host activity
 * as a LoginMainView, or reports onSignUpError to the presenter when no host listener is attached.
 * Name and mobile arrive as fragment arguments, and the passwords are copied out only after
 * validation passes.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainView;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.views.TagButton;

public class SignUpFragment extends Fragment implements SignUpView {

    /**
     * Argument keys shared by newInstance and onCreate; the user type is stored under the first
     * key.
     */
    private static final String ARG_PARAM_USER_TYPE = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final java.lang.String TAG = "SignUpFragment";
    /**
     * A value of 8 shows the class picker and calls presenter.selectRoleEight. Any other value
     * hides the picker and calls selectRoleSeven.
     */
    private int userType;
    /**
     * Sent as the name by getFormData.
     */
    private String param2Value;
    /**
     * Sent as the mobile by getFormData. It is also the label passed to setButtonLabel and,
     * through mobileNumber, the number written into the support email.
     */
    private String param3Value;
    private Context appContext;
    private EditText emailEdit, contactEdit;
    private EditText nameEdit;
    private ImageView showHidePassButton;
    private ImageView nextButton;
    private TextView passErrorText;
    private TextView confirmPassErrorText;
    private ImageView passMatchedIcon;
    private TagButton parentButton;
    private TagButton teacherButton;
    private TagButton studentButton;
    private EditText passwordEdit, confirmPasswordEdit;
    private Typeface regularFont;
    private LoginMainView loginListener;
    private SignUpPresenter presenter;
    private CircularProgressButton signUpButton;
    private CheckBox showPasswordCheckBox;
    private Spinner classSpinner;
    private boolean passwordVisible = false;
    private TextView privacyTextView;
    /**
     * Created with no Looper in onCreate, so it posts to the thread that ran onCreate. showMessage
     * and setLoadingState post through it, so their view updates run on that thread.
     */
    private Handler handler;
    private View snackbarContainer;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private TextView classOrderLabel;
    /**
     * validateAndSubmit copies the trimmed password and confirmation here just before
     * presenter.signUp. getFormData reads these copies rather than the fields, and clearFields
     * does not reset them.
     */
    private String savedPassword;
    private String savedConfirmPassword;

    /**
     * Packs the user type, name and mobile into the arguments Bundle so they survive recreation of
     * the fragment; onCreate reads them back.
     */
    public static SignUpFragment newInstance(int userType, String param2, String param3) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_USER_TYPE, userType);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Clears the password fields while the views still exist, before super tears the view
        // down.
        this.clearFields();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a LoginMainView, the cast failure is only logged and
            // loginListener stays null. Every callback that needs the listener then falls back to
            // presenter.onSignUpError.
            loginListener = (LoginMainView) activity;
        } catch (ClassCastException ex) {
            UoloLogger.errorWithException(TAG, "ClassCastException", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userType = getArguments().getInt(ARG_PARAM_USER_TYPE);
            param2Value = getArguments().getString(ARG_PARAM2);
            param3Value = getArguments().getString(ARG_PARAM3);
        }

        appContext = getActivity().getApplicationContext();
        // The presenter gets the application context and is created once per fragment instance, so
        // it outlives a view rebuilt by onCreateView.
        presenter = new SignUpPresenterImpl(this, appContext);
        handler = new Handler();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
        // The password fields and class choice are wiped on every pause, so a returning user must
        // type the passwords again. The saved copies are left unchanged.
        clearFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    /**
     * Kept across onCreateView calls. An earlier view that is still attached is detached first and
     * a fresh layout is inflated; if inflation throws, the earlier view is reused.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_signup_layout, container, false);
        } catch (InflateException e) {
        }
        regularTypeface = Typeface.createFromAsset(appContext.getAssets(),
                "fonts/Dosis/Dosis-Regular.ttf");

        boldTypeface = Typeface.createFromAsset(appContext.getAssets(),
                "fonts/Dosis/Dosis-Bold.ttf");

        regularFont = ResourcesCompat.getFont(appContext, R.font.commonproximanovaregular);

        emailEdit = rootView.findViewById(R.id.email_edittext);
        passwordEdit = rootView.findViewById(R.id.password_edittext);
        nameEdit = rootView.findViewById(R.id.name_edittext);
        contactEdit = rootView.findViewById(R.id.contact_edittext);
        confirmPasswordEdit = rootView.findViewById(R.id.confirm_password_edittext);
        showHidePassButton = rootView.findViewById(R.id.iv_show_hide_pass);
        nextButton = rootView.findViewById(R.id.iv_next_password);
        snackbarContainer = rootView.findViewById(R.id.snackbar_container);
        passErrorText = rootView.findViewById(R.id.tv_pass_error_txt);
        confirmPassErrorText = rootView.findViewById(R.id.tv_confirm_pass_error_txt);
        passMatchedIcon = rootView.findViewById(R.id.iv_pass_matched);
        parentButton = rootView.findViewById(R.id.parent_button);
        parentButton.setVisibility(View.GONE);
        teacherButton = rootView.findViewById(R.id.teacher_button);
        studentButton = rootView.findViewById(R.id.student_button);
        classSpinner = rootView.findViewById(R.id.class_order);
        classOrderLabel = rootView.findViewById(R.id.tv_class_order_lbl);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        adapter.add("Select class");
        adapter.add("I");
        adapter.add("II");
        adapter.add("III");
        adapter.add("IV");
        adapter.add("V");
        adapter.add("VI");
        adapter.add("VII");
        adapter.add("VIII");
        adapter.add("IX");
        adapter.add("X");
        adapter.add("XI");
        adapter.add("XII");
        adapter.add("Other");
        classSpinner.setAdapter(adapter);
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder keeps its default styling. A null selected view also ends the
                // handler without changes.
                if (position == 0) {
                    return;
                }
                CheckedTextView ctv = (CheckedTextView) classSpinner.getSelectedView();
                if (ctv == null) {
                    return;
                }
                // Text starting with 'C' gets the black_54 color and all other text black_87. Both
                // use the regular font at 26sp.
                if (ctv.getText() != null && ctv.getText().charAt(0) == 'C') {
                    ctv.setTextColor(getResources().getColor(R.color.black_54));
                    ctv.setTypeface(regularFont);
                    ctv.setTextSize(26f);
                } else {
                    ctv.setTextColor(getResources().getColor(R.color.black_87));
                    ctv.setTypeface(regularFont);
                    ctv.setTextSize(26f);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (userType == 8) {
            classSpinner.setVisibility(View.VISIBLE);
            classOrderLabel.setVisibility(View.VISIBLE);
            presenter.selectRoleEight();
        } else {
            classSpinner.setVisibility(View.GONE);
            classOrderLabel.setVisibility(View.GONE);
            presenter.selectRoleSeven();
        }
        signUpButton = rootView.findViewById(R.id.signup_circular_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        privacyTextView = rootView.findViewById(R.id.privacy_textview);
        showPasswordCheckBox = rootView.findViewById(R.id.show_password_checkbox);
        showHidePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields switch together: a null transformation shows plain text, and
                // PasswordTransformationMethod masks it again. Each setSelection moves the cursor
                // to the end after the change, and the icon and the passwordVisible flag follow
                // the new state.
                if (!passwordVisible) {
                    passwordEdit.setTransformationMethod(null);
                    passwordEdit.setSelection(passwordEdit.length());
                    confirmPasswordEdit.setTransformationMethod(null);
                    confirmPasswordEdit.setSelection(confirmPasswordEdit.length());
                    showHidePassButton.setImageResource(R.drawable.ic_show_pass);
                    passwordVisible = true;
                } else {
                    passwordEdit
                            .setTransformationMethod(new PasswordTransformationMethod());
                    passwordEdit.setSelection(passwordEdit.length());
                    confirmPasswordEdit
                            .setTransformationMethod(new PasswordTransformationMethod());
                    confirmPasswordEdit.setSelection(confirmPasswordEdit.length());
                    showHidePassButton.setImageResource(R.drawable.ic_hide_pass);
                    passwordVisible = false;
                }
            }
        });
        setupListeners();
        // Applies to the host activity's whole window: the soft keyboard covers the layout without
        // resizing or panning it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootView;
    }

    @Override
    public SignUpData getFormData() {
        // Email comes from the live field, trimmed. The passwords come from the copies taken at
        // the last passing validateAndSubmit, and name and mobile come from the arguments. Class
        // order is the spinner position.
        final SignUpData data = new SignUpData();
        final String email = emailEdit.getText().toString().trim();
        data.setEmail(email);
        data.setPassword(savedPassword);
        data.setConfirmPassword(savedConfirmPassword);
        data.setMobile(param3Value);
        data.setName(param2Value);
        data.setClassOrder(classSpinner.getSelectedItemPosition());
        return data;
    }

    @Override
    public void showMessage(final String message) {
        // Posted through the handler so it may be called from any thread. On API 26 and above a
        // Material Snackbar appears inside snackbarContainer; below that the other SnackBar
        // library builds from the activity. Any exception, for example with no activity attached,
        // is printed and dropped.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Snackbar.make(snackbarContainer,
                                message, Snackbar.LENGTH_SHORT).show();
                    }
                    else {
                        SnackBar.Builder builder = new SnackBar.Builder(getActivity()).withMessage(message);
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.post(runnable);
    }

    public void showNetworkError() {
        // Marks the button as failed and tells the user, then lets the presenter react through
        // onSignUpError.
        setLoadingState(2);
        showMessage("Unable to connect to server");
        presenter.onSignUpError();
    }

    @Override
    public void setLoadingState(final int state) {

        // States are 0 idle, 1 indeterminate spinner, 2 error (progress -1) and 3 complete
        // (progress 100); any other value sets idle. For state 1, progress is reset to 0 first,
        // then indeterminate mode is enabled and 60 is set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        signUpButton.setProgress(0);
                        break;
                    case 1:
                        signUpButton.setProgress(0);
                        signUpButton.setIndeterminateProgressMode(true);
                        signUpButton.setProgress(60);
                        break;
                    case 2:
                        signUpButton.setProgress(-1);
                        break;
                    case 3:
                        signUpButton.setProgress(100);
                        break;
                    default:
                        signUpButton.setProgress(0);
                }
            }
        });
    }

    public void onEmailChecked(boolean b) {
        // Shows the result to the user, then passes it to the presenter, which decides the next
        // step.
        if(!b) {
            showMessage("Email is already registered. Choose a different email");
        }
        else {
            showMessage("Email available. Registering...");
        }
        presenter.onEmailChecked(b);
    }

    @Override
    public void showEmail(String email) {
        if(loginListener != null) {
            // Sends the email to the host as its title.
            loginListener.setTitle(email);
        }
        else {
            presenter.onSignUpError();
        }
    }

    @Override
    public void showFormData(SignUpData data) {
        if(loginListener != null) {
            UoloLogger.info("SignUpFragment", "signing up");
            // Hands the whole form to the host to carry out sign-up.
            loginListener.showSignUp(data);
        }
        else {
            presenter.onSignUpError();
        }
    }

    public void requestEmailCheck() {
        presenter.resetState();
    }

    public void onBackRequested() {
        presenter.onSignUpError();
    }

    public void handleSignUpSuccess() {
        UoloLogger.info(TAG, "onSignUpSuccess");
        presenter.onSignUpSuccess();
    }

    @Override
    public void navigateToLogin(String email, String password) {
        if(loginListener != null) {
            // Hands the credentials to the host's login path.
            loginListener.onLoginSuccess(email, password);
        }
        else {
            presenter.onSignUpError();
        }
    }

    public void onRetry() {
        // A retry goes to the presenter as onVerificationNeeded.
        presenter.onVerificationNeeded();
    }

    @Override
    public void showMobile(String mobile) {
        if(loginListener != null) {
            // Asks the host to check the mobile number.
            loginListener.checkPhone(mobile);
        }
        else {
            presenter.onSignUpError();
        }
    }

    public void onMobileChecked(boolean b) {
        if(!b) {
            showMessage("Mobile number is already registered. Choose a different contact");
        }
        else {
            showMessage("Mobile number is available. Registering...");
        }
        presenter.onMobileChecked(b);
    }

    @Override
    public void onSignUpComplete() {
        if (getActivity() != null) {
            // Stored so that sendSupportEmail can put the number in the message body.
            mobileNumber = param3Value;
            // onPositive opens a support email. onNegative requests a password for the number
            // given in the step before (param3) and clears the fields.
            new MaterialDialog.Builder(getActivity())
                    .title("Mobile Number")
                    .content("The mobile number that you have provided is already registered. If you have an auto generated password for the given mobile number, kindly use it to Log In. You may register with another mobile number.\nYou may contact your school admin or Acme Learning for further assistance.")

                    .typeface(boldTypeface, regularTypeface)
                    .positiveText("Contact Support")
                    .negativeText("Get Password")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Positive opens the mail chooser; onAny only calls through to the
                            // base class.
                            sendSupportEmail();
                        }

                        @Override
                        public void onAny(MaterialDialog dialog) {
                            super.onAny(dialog);

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // Passes the mobile from the arguments to the host as its button
                            // label, then clears the password fields and the class choice.
                            if(loginListener != null) {
                                loginListener.setButtonLabel(param3Value);
                            }
                            else {
                                presenter.onSignUpError();
                            }
                            clearFields();
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts empty and only onSignUpComplete sets it. A support email sent from onSignUpFailed
     * therefore names a number only if onSignUpComplete ran earlier on this instance.
     */
    String mobileNumber = "";
    public void onSignUpFailed() {
        if (getActivity() != null) {
            // Same buttons and callbacks as onSignUpComplete, worded for an email that is already
            // registered. Get Password still passes the mobile from the arguments.
            new MaterialDialog.Builder(getActivity())
                    .title("Email Address")
                    .content("The email address that you have provided is already registered. You may register with another email address.\nYou may contact your school admin or Acme Learning for further assistance.")
                    .typeface(boldTypeface, regularTypeface)
                    .positiveText("Contact Support")
                    .negativeText("Get Password")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            sendSupportEmail();
                        }

                        @Override
                        public void onAny(MaterialDialog dialog) {
                            super.onAny(dialog);

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            if(loginListener != null) {
                                loginListener.setButtonLabel(param3Value);
                            }
                            else {
                                presenter.onSignUpError();
                            }
                            clearFields();
                        }
                    })
                    .show();
        }
    }



    public void clearFields() {
        // Any exception, such as a null view before onCreateView has run, is logged at info level
        // and ignored. Resetting the spinner also sets classOrder back to 0 for getFormData.
        try {
            passwordEdit.getText().clear();
            confirmPasswordEdit.getText().clear();
            classSpinner.setSelection(0);
        }
        catch(Exception e) {
            UoloLogger.info("SignUpFragment", e.toString());
        }
    }

    public boolean isPresenterReady() {
        // Readiness is whatever the presenter's canRetry reports.
        return presenter.canRetry();
    }

    /**
     * Returns the screen x of the button's centre: with the left edge at 100 and a measured width
     * of 240, it returns 100 + 120 = 220. Before layout the measured width is 0, so only the left
     * edge comes back.
     */
    public int getButtonCenterX() {
        final int[] loc = new int[]{0, 0};
        signUpButton.getLocationOnScreen(loc);
        return signUpButton.getMeasuredWidth() / 2 + loc[0];
    }

    public int getButtonTop() {
        final int[] loc = new int[]{0, 0};
        signUpButton.getLocationOnScreen(loc);
        // Index 1 of the location array holds the top edge's screen y.
        return loc[1];
    }

    public int getButtonHalfHeight() {
        // Uses the measured height, which is 0 until the button has been measured.
        return signUpButton.getMeasuredHeight() / 2;
    }

    public void refreshPresenter() {
        // Null-checked because the presenter is created only in onCreate. The refresh reaches the
        // presenter as onNetworkError.
        if(presenter != null) {
            presenter.onNetworkError();
        }
    }

    /**
     * Both checks always run, so both error indicators update in one pass. Length and match are
     * tested on the trimmed text, the same text that the saved copies hold.
     */
    private void validateAndSubmit() {
        boolean valid = true;
        if (passwordEdit.getText() != null) {
            if (passwordEdit.getText().toString().trim().length() >= 6) {
                passErrorText.setVisibility(View.GONE);
            } else {
                valid = false;
                passErrorText.setVisibility(View.VISIBLE);
            }
        } else {
            valid = false;
            //Show error
            passErrorText.setVisibility(View.VISIBLE);
        }
        if (confirmPasswordEdit.getText() != null) {
            // This comparison trims both sides, unlike the live watcher. "secret " and "secret"
            // pass here even though the match icon stayed hidden while typing.
            if (confirmPasswordEdit.getText().toString().trim().equals(passwordEdit.getText().toString().trim())) {
                confirmPassErrorText.setVisibility(View.GONE);
                passMatchedIcon.setVisibility(View.VISIBLE);
            } else {
                valid = false;
                confirmPassErrorText.setVisibility(View.VISIBLE);
                passMatchedIcon.setVisibility(View.GONE);
            }
        } else {
            valid = false;
            confirmPassErrorText.setVisibility(View.VISIBLE);
            passMatchedIcon.setVisibility(View.GONE);
        }
        if (valid) {
            // submit form data
            savedPassword = passwordEdit.getText().toString().trim();
            savedConfirmPassword = confirmPasswordEdit.getText().toString().trim();
            presenter.signUp();
        }
    }

    private void setupListeners() {
        // The next button runs the full check. The watchers below only clear errors and update
        // hints as the user types.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing into the password field hides its error; clearing the field does not show
                // the error again.
                if (charSequence.length() > 0) {
                    passErrorText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A non-empty confirmation hides its error, turns the next button purple, and
                // shows the match icon on an exact, untrimmed match. Emptying the field restores
                // the plain background but leaves the icon as it was.
                if (charSequence.length() > 0) {
                    confirmPassErrorText.setVisibility(View.GONE);
                    nextButton.setBackgroundResource(R.drawable.next_purple_bg);
                    if (confirmPasswordEdit.getText() != null && confirmPasswordEdit.getText().toString().equals(passwordEdit.getText().toString())) {
                        passMatchedIcon.setVisibility(View.VISIBLE);
                    } else {
                        passMatchedIcon.setVisibility(View.GONE);
                    }
                }
                else {
                    nextButton.setBackgroundResource(R.drawable.next_bg);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void sendSupportEmail() {
        // Builds a mailto intent with a fixed subject. The HTML body names mobileNumber when one
        // is known, and the chooser lets the user pick a mail app.
        final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@helpdesk.example", null));
        email.putExtra(Intent.EXTRA_SUBJECT, "Assistance with Registration");
        if (mobileNumber != null && !mobileNumber.isEmpty()) {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>Please give detail description of your issue, Support Team will contact you on this number :" + mobileNumber  + ". </b></p>"));
        } else {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>Please give detail description of your issue, Support Team will contact you.</b></p>"));

        }
        startActivity(Intent.createChooser(email, "Send Email Via"));
    }
}
