/*
 * Shows the password-recovery form, whose username field is read by RecoverPasswordPresenterImpl.
 * The presenter validates the username, calls the server and sends results back through the
 * RecoverPasswordView methods here. Lifecycle callbacks pass attach, pause, resume and destroy on
 * to the presenter so it can hold back or drop late results. Navigation goes to the host activity
 * only when the host implements RecoverPasswordActivityView; otherwise clicks that need the host
 * do nothing. The presenter is built in onCreate from the application context captured in
 * onAttach, so the host must attach before creation, which the fragment lifecycle guarantees.
 */
package com.drarobex.notes.commons.login.ui.login.recoverpassword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.views.FloatLabelLayout;

public class RecoverPasswordFragment extends Fragment implements RecoverPasswordView {

    /**
     * Circular button whose progress value mirrors the presenter's state, as set in
     * setProgressState.
     */
    private CircularProgressButton recoverButton;
    private TextView infoTextView;
    private FloatLabelLayout usernameLabelLayout;
    private EditText usernameEditText;
    private RecoverPasswordPresenter presenter;
    private RecoverPasswordActivityView activityView;
    /**
     * Application context captured in onAttach; used for the presenter, the font assets and crash
     * logging.
     */
    private Context context;
    /**
     * Mobile number taken from the arguments; it starts empty so onCreateView can always put it
     * into the field.
     */
    private String prefilledMobile = "";
    private TextView usernameErrorText;
    private ImageView alreadyHaveOtpIcon, submitIcon;
    private ProgressBar progressBar;

    private Typeface boldTypeface, regularTypeface;
    private  CircularProgressButton otpButton;

    public static RecoverPasswordFragment newInstance() {
        RecoverPasswordFragment fragment = new RecoverPasswordFragment();

        return fragment;
    }

    public RecoverPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Besides the normal storage, this copies a "mobile" entry into prefilledMobile and, when the
     * view already exists, straight into the field. Before onCreateView the field is null, so
     * onCreateView applies the stored value instead. A bundle without that key keeps the previous
     * value.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if (bundle != null) {
            if (bundle.containsKey("mobile")) {
                prefilledMobile = bundle.getString("mobile");
            }

            if (usernameEditText != null) {
                usernameEditText.setText(prefilledMobile);
            }
        } else {
            UoloLogger.info("settings mobile number", "usernameedittext is null");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface leaves activityView null, and each
        // navigation call below checks for that.
        if (activity instanceof RecoverPasswordActivityView) {
            activityView = (RecoverPasswordActivityView) activity;
        }
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the context from onAttach, which runs before onCreate.
        presenter = new RecoverPasswordPresenterImpl(this, context);
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If a view from an earlier creation still sits in a parent, it is detached first so it
        // does not stay there alongside the newly inflated one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_recover_password_layout, container, false);
        } catch (InflateException e) {
        }

        // Keeps the window from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        AssetManager assets = context.getAssets();
        boldTypeface = Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-Regular.ttf");

        // Setting username text layout
        usernameLabelLayout = (FloatLabelLayout) rootView.findViewById(R.id.username_labellayout);
        usernameEditText = (EditText) rootView.findViewById(R.id.username_edittext);
        usernameLabelLayout.setEditText(usernameEditText);
        alreadyHaveOtpIcon = (ImageView) rootView.findViewById(R.id.iv_already_have_otp);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        submitIcon = (ImageView) rootView.findViewById(R.id.iv_next_otp_submit);
        usernameErrorText = (TextView) rootView.findViewById(R.id.tv_username_error);
        infoTextView = (TextView) rootView.findViewById(R.id.recover_info_textview);
        recoverButton = (CircularProgressButton) rootView.findViewById(R.id.recover_password_circular_button);

       // Submit asks the presenter for an OTP; the presenter does its own validation and network
       // check. The host is then asked to open help whenever a host is present, whatever the
       // request outcome.
       submitIcon.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               presenter.requestOtp();
               if (null!=activityView){
                   activityView.openHelp();
               }
           }
       });
        otpButton = (CircularProgressButton) rootView.findViewById(R.id.otp_circular_button);

        // Already-have-OTP needs a host and a non-empty field. The check uses the raw text, so
        // spaces alone pass, and the host receives the untrimmed text.
        alreadyHaveOtpIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null!=activityView){
                    if (usernameEditText.getText().toString().isEmpty()){
                        usernameErrorText.setVisibility(View.VISIBLE);
                    }
                    else{
                        usernameErrorText.setVisibility(View.GONE);
                        activityView.openAlreadyHaveOtp(usernameEditText.getText().toString());

                    }
                }
            }
        });

        // Applies any number stored by setArguments before this view existed.
        usernameEditText.setText(prefilledMobile);
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing anything hides the empty-field error and gives the submit icon its active
                // background. Clearing the field restores the plain background but does not show
                // the error again.
                if (s.length() > 0){
                    usernameErrorText.setVisibility(View.GONE);
                    submitIcon.setBackgroundResource(R.drawable.next_purple_bg);
                }else{
                    submitIcon.setBackgroundResource(R.drawable.next_bg);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Marks the presenter attached so error results can reach this view; onDestroy clears the
        // flag.
        presenter.onAttach();
        return rootView;
    }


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
        presenter.onDetach();
    }

    /**
     * Lets the host ask whether a new request is allowed, which the presenter decides from its
     * state and a timeout.
     */
    public boolean canRequestOtp() {
        return presenter.canRequestOtp();
    }

    @Override
    public String getUsername() {
        // Trimmed, so " abc " reaches the presenter as "abc"; the presenter rejects an empty
        // result.
        return usernameEditText.getText().toString().trim();
    }

    @Override
    public void showMessage(String message) {
        // From API 26 a Material Snackbar is anchored on the host's fragment_container view. Older
        // versions use the SnackBar library builder, and only while the fragment still has an
        // activity.
        if (Build.VERSION.SDK_INT >= 26) {
            Snackbar.make(getActivity().findViewById(R.id.fragment_container), message, Snackbar.LENGTH_SHORT).show();
        } else {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                new SnackBar.Builder(activity).withMessage(message).show();
            }
        }
    }

    @Override
    public void setProgressState(int progressState) {
        // Maps the presenter's STATE_ constants onto button progress values; unknown values fall
        // back to 0, as idle does.
        switch (progressState) {
            case RecoverPasswordPresenterImpl.STATE_IDLE:
                recoverButton.setProgress(0);
                break;

            case RecoverPasswordPresenterImpl.STATE_SENDING:
                // Progress is reset to 0 before indeterminate mode is turned on. It is then set to
                // 60, strictly between the idle 0 and the 100 used for a sent OTP.
                recoverButton.setProgress(0);
                recoverButton.setIndeterminateProgressMode(true);
                recoverButton.setProgress(60);
                break;

            case RecoverPasswordPresenterImpl.STATE_OTP_SENT:
                recoverButton.setProgress(100);
                break;

            case RecoverPasswordPresenterImpl.STATE_ERROR:
                recoverButton.setProgress(-1);
                break;
            case RecoverPasswordPresenterImpl.STATE_LIMIT_EXCEEDED:
                // Same -1 as STATE_ERROR, plus a fixed error label for the limit case.
                recoverButton.setProgress(-1);
                recoverButton.setErrorText("Recovery Failed");
                break;
            default:
                recoverButton.setProgress(0);
        }
    }

    @Override
    public void showOtpSent(final String username, final boolean usingEmail) {
        FragmentActivity activity = getActivity();
        String message;

        // Starts the Play services SMS Retriever so an incoming verification SMS can reach the app
        // by broadcast; the two listeners below take no action on either outcome.
        Task<Void> task = SmsRetriever.getClient(activity).startSmsRetriever();

        // Listen for success/failure of the start Task. If in a background thread, this
        // can be made blocking using Tasks.await(task, [timeout]);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever, inspect Exception for more details
            }
        });

        // Nothing is shown or navigated if the fragment has lost its activity.
        if (activity != null) {
            // Email usernames get a non-cancelable dialog whose only button navigates with
            // canPhoneCall false. Mobile usernames navigate at once with true. Inside this branch
            // usingEmail is true, so the ternary always yields its first text.
            if (usingEmail) {
                message = usingEmail ? "We have sent an OTP to your registered primary mobile number." : "We have sent an OTP to your registered primary mobile number." + " via SMS - KOEZTM";
                message += "\nIt might take few minutes to receive the OTP. Once you receive the OTP, please verify it.";
                CustomDialog dialog=new CustomDialog(activity);
                dialog.setTitleText("Password Recovery");
                dialog.setDescription(message);
                dialog.setPositiveButton("Okay", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        proceedToOtp(username,false);
                    }
                });
                dialog.setHideNegativeButton(true);
                dialog.setCancelable(false);
                dialog.show();

            } else {
                proceedToOtp(username, true);
            }
        }
    }


    @Override
    public void showRecoveryLimitExceeded() {
        FragmentActivity activity = getActivity();

        // Shown only while the fragment has an activity. The dialog has no negative button, and
        // its Okay button both dismisses it and opens the support email composer.
        if (activity != null) {
            CustomDialog dialog=new CustomDialog(activity);
            dialog.setTitleText("Recovery Limit Exceeded");
            dialog.setDescription("You have tried to recover your password more than 3 times in last 24 hours, so we have blocked your username from resetting the password. You may try again after 24 hours.\nYou may contact your school admin or Acme Labs for further assistance.");
            dialog.setPositiveButton("Okay", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendSupportEmail();
                }
            });
            dialog.setHideNegativeButton(true);
            dialog.show();
        }
    }

    /**
     * Host hook for a lost connection. The presenter is null before onCreate, so earlier calls are
     * ignored, and the presenter itself reacts only while a request is in flight.
     */
    public void notifyConnectionFailed() {
        if (presenter != null)
            presenter.onConnectionFailed();
    }

    /**
     * Both OTP paths in showOtpSent end here; without a host the navigation is dropped.
     */
    private void proceedToOtp(String username, boolean canPhoneCall) {
        if (activityView != null) {
            activityView.navigateToOtp(username, canPhoneCall);
        }
    }



    /**
     * Builds a mailto compose intent whose HTML body lists device model, device name, OS release
     * and SDK level, then the raw username text and a help prompt. Html.fromHtml turns that body
     * into styled text for EXTRA_TEXT, and the user picks the mail app from a chooser.
     */
    private void sendSupportEmail() {
        try {
            String manufacturer = Build.MODEL;
            String deviceName = Build.DEVICE;
            String androidVersion = Build.VERSION.RELEASE;
            String sdkVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@company.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Assistance with Password Recovery v" + "0.2.30.2");

            String sdkInfo = "Android SDK version : " + sdkVersion + "<br>";
            String deviceInfo = "Device : " + deviceName + "<br>";
            String manufacturerInfo = "Device model : " + manufacturer + "<br>";
            String androidVersionInfo = "OS version : " + androidVersion + "<br>" + "<br>";
            String username = "User Name : " + usernameEditText.getText().toString() + "<br>";

            String message = "------------------<br>" +
                    "TO RESOLVE THE ISSUE BETTER, PLEASE DO NOT MODIFY THE DETAILS BELOW.>" +
                    "<br>------------------<br>" +
                    "<b>Device info :-</b>" +
                    "<br>" + sdkInfo + deviceInfo + manufacturerInfo + androidVersionInfo + username +

                    "<p><b>How can we help you? </b></p>";

            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
            startActivity(Intent.createChooser(intent, "Send Email Via"));
        } catch (Exception e) {
            // Any exception while building or starting the intent is reported to Crashlytics
            // through NoteUtils instead of leaving the click handler.
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
    }

}
