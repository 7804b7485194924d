/*
 * First login step, where the user enters an email or mobile number. The next button validates it
 * and passes it to the host through OnFragmentInteractionListener.onContinueRequested. A help
 * dialog offers signup, which is forwarded as onSignupRequested. The host must implement the
 * listener, which is set in onAttach and cleared in onDetach, so these callbacks reach the host
 * only while the fragment is attached.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment1.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment1 extends Fragment {

    private String param1Value;
    private String param2Value;

    private EditText emailOrMobileInput;
    private TextView errorText;
    private ImageView nextButton;
    private ImageView signupButton;
    /**
     * Host callback; null once the fragment is detached.
     */
    private OnFragmentInteractionListener listener;

    public LoginFragment1() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LoginFragment1.
     */
    public static LoginFragment1 newInstance(String param1, String param2) {
        // Stores both values under param1 and param2 for onCreate to read back.
        LoginFragment1 fragment = new LoginFragment1();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_fragment1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailOrMobileInput = view.findViewById(R.id.et_mobile_no);
        nextButton = view.findViewById(R.id.iv_next);
        // Disabled until the text watcher sees at least one character.
        nextButton.setEnabled(false);
        errorText = view.findViewById(R.id.tv_mobile_error_text);

        signupButton = view.findViewById(R.id.iv_signup_instead);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showHelpDialog();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mobile check runs first, then the email check; on either pass the error is
                // hidden and the trimmed text is handed on. Anything else shows the error and
                // sends nothing.
                if(isValidMobile(emailOrMobileInput.getText().toString().trim())) {
                    errorText.setVisibility(View.GONE);
                    listener.onContinueRequested(emailOrMobileInput.getText().toString().trim());
                }
                else if(isValidEmail(emailOrMobileInput.getText().toString().trim())){
                    errorText.setVisibility(View.GONE);
                    listener.onContinueRequested(emailOrMobileInput.getText().toString().trim());
                }
                else {
                    errorText.setText("Please enter valid email or mobile number.");

                    errorText.setVisibility(View.VISIBLE);
                }

            }
        });

        emailOrMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);

                // Any character, even a space, enables the button; the real validation happens on
                // click, after trimming.
                if(s.length() > 0) {
                    nextButton.setBackgroundResource(R.drawable.next_purple_bg);
                    nextButton.setEnabled(true);
                }
                else {
                    nextButton.setBackgroundResource(R.drawable.next_bg);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showHelpDialog() {
        SpannableString ss = new SpannableString("If you are associated with a school that uses the Campusly app, you do NOT need to signup. You would have received a username/password through SMS.\n\n" +
                "In case you have forgotten your username or password please contact us at support@helpdesk.example or call us at 5550100199 from 10 AM-6 PM.\n\n" +
                "For experiencing our app without being a part of any school, please continue with the signup.");
        // requireNonNull throws if the fragment has no context, as happens when it is not
        // attached.
        CustomDialog customDialog = new CustomDialog(Objects.requireNonNull(getContext()));
        customDialog.setTitleText("Need Help?");
        customDialog.setDescription("If you are associated with a school that uses the Campusly app, you do NOT need to signup. You would have received a username/password through SMS.\n\n" +
                "In case you have forgotten your username or password please contact us at support@helpdesk.example or call us at 5550100199 from 10 AM-6 PM.\n\n" +
                "For experiencing our app without being a part of any school, please continue with the signup.");

        // Signup closes the dialog and asks the host to start signup; Cancel only closes it.
        customDialog.setPositiveButton("Signup", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                UoloLogger.info("Fabric", "positive");
                listener.onSignupRequested();
            }
        });
        customDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                UoloLogger.info("Fabric", "onDismiss");
            }
        });
        customDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException when the host does not implement the listener, so
        // listener is never left unset while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the host after detach.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the trimmed input that passed the mobile or email check.
         */
        void onContinueRequested(String emailOrMobile);

        void onSignupRequested();
    }


    private boolean isValidEmail(String email) {
        // Empty input fails before any matching; otherwise the platform email pattern must match
        // the whole string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isValidMobile(String phone) {
        // An optional 0 or 91 prefix, then a digit from 6 to 9 and nine more digits: 9876543210,
        // 09876543210 and 919876543210 pass, while 5876543210 and 12345 do not.
        String pattern = "(0|91)?[6-9][0-9]{9}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(phone);
        // find can match inside a longer string, so the matched text must equal the whole input:
        // 9876543210x finds a match but fails the equality check.
        return m.find() && m.group().equals(phone);
    }

}
