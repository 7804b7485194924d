/*
 * Shows the first sign-up step, a choice of user type from a radio group, and reports the choice
 * to the host activity. The checked-change listener maps a button labelled Student to 8 and any
 * other button to 7. The next button forwards that value through OnFragmentInteractionListener, or
 * shows an error when nothing is checked. The host must implement that interface: onAttach
 * enforces this and onDetach drops the reference.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drarobex.notes.commons.R;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SignUpFragment1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class  SignUpFragment1 extends Fragment {
    private String param1Value;
    private String param2Value;

    private ImageView nextButton;
    private RadioGroup userTypeGroup;
    private RadioButton checkedRadioButton;
    /**
     * Stays 0 until the checked-change listener runs, which is the only place it is set.
     */
    int userType;
    private TextView userTypeErrorText;
    private ImageView signInInsteadButton;

    public SignUpFragment1() {
        // Required empty public constructor
    }

    public static SignUpFragment1 newInstance(String param1, String param2) {
        SignUpFragment1 fragment = new SignUpFragment1();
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
        return inflater.inflate(R.layout.fragment_sign_up_fragment1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the custom up indicator when the host has a support action bar. The cast
        // requires an AppCompatActivity host.
        if (((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setHomeAsUpIndicator(null);
        }

        nextButton = view.findViewById(R.id.iv_next_user_type);
        userTypeGroup = view.findViewById(R.id.rg_student_teacher);
        // Looked up once when the view is created; later changes go through the listener below.
        checkedRadioButton = (RadioButton) userTypeGroup.findViewById(userTypeGroup.getCheckedRadioButtonId());
        userTypeErrorText = view.findViewById(R.id.tv_user_type_error_txt);
        signInInsteadButton = view.findViewById(R.id.iv_signin_instead);
        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if (rb.isChecked()) {
                    nextButton.setBackgroundResource(R.drawable.next_purple_bg);
                    // Matched by the button's visible text, ignoring case.
                    if (rb.getText().toString().equalsIgnoreCase("Student")) {
                        userType = 8;
                    } else {
                        userType = 7;
                    }

                } else {
                    // An unchecked button resets the next button to its plain background.
                    nextButton.setBackgroundResource(R.drawable.next_bg);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means no button is checked, so the error shows and nothing is forwarded.
                if (userTypeGroup.getCheckedRadioButtonId() == -1) {
                    userTypeErrorText.setVisibility(View.VISIBLE);
                } else {
                    userTypeErrorText.setVisibility(View.GONE);
                    listener.onUserTypeSelected(userType);
                }
            }
        });
        signInInsteadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSignInInstead();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with a RuntimeException.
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
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the value held in userType when the next button is pressed with a button
         * checked.
         */
        void onUserTypeSelected(int userType);

        /**
         * Called when the sign-in-instead button is pressed.
         */
        void onSignInInstead();
    }

    private OnFragmentInteractionListener listener;
}
