/*
 * Second sign-up step, which collects a name and a mobile number. onViewCreated finds the views
 * and wires the listeners. As the user types, text watchers hide the error labels and change the
 * next button's background, and tapping next runs submitForm. When both fields pass, the fragment
 * hands the number from its arguments, plus the name and mobile as typed, to the host activity,
 * which must implement OnFragmentInteractionListener or attaching fails.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarobex.notes.commons.R;

public class SignUpFragment2 extends Fragment {
  /**
   * Read from the "param1" argument in onCreate and sent as viewNo to onSubmit; it stays 0 when
   * the fragment was created without arguments.
   */
  private int paramNumber;
  private String paramText;

  private EditText nameInput, mobileInput;
  private ImageView nextButton;
  private TextView nameErrorText, mobileErrorText;
  String name = "", mobile = "";

  private OnFragmentInteractionListener listener;

  /**
   * Keeps its values in the arguments bundle under "param1" and "param2", so they survive fragment
   * re-creation and are read back in onCreate.
   */
  public static SignUpFragment2 newInstance(int number, String text) {
    SignUpFragment2 fragment = new SignUpFragment2();
    Bundle args = new Bundle();
    args.putInt("param1", number);
    args.putString("param2", text);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      paramNumber = getArguments().getInt("param1");
      paramText = getArguments().getString("param2");
    }
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState
  ) {
    // attachToRoot is false because the fragment manager adds the returned view to container
    // itself.
    return inflater.inflate(R.layout.fragment_sign_up_fragment2, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    nextButton = view.findViewById(R.id.iv_next_name_mobile);
    nameInput = view.findViewById(R.id.et_name);
    mobileInput = view.findViewById(R.id.et_mobile);
    nameErrorText = view.findViewById(R.id.tv_name_error_txt);
    mobileErrorText = view.findViewById(R.id.tv_mobile_error_txt);
    // Must run after the findViewById calls above, since the listeners use every one of these view
    // fields.
    setupListeners();
    // Affects the host activity's whole window, which then resizes when the soft keyboard opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails at attach time if the host lacks the callback, so submitForm can call listener with no
    // type check.
    if (context instanceof OnFragmentInteractionListener) {
      listener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so a detached fragment keeps no reference to its former activity.
    listener = null;
  }

  /**
   * Implemented by the host activity, which receives the step number and the untrimmed name and
   * mobile text.
   */
  public interface OnFragmentInteractionListener {
    void onSubmit(int viewNo, String nameStr, String mobileStr);
  }

  private void setupListeners() {
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitForm();
      }
    });
    nameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only hides the error; an emptied name field shows the error again only on the next
        // submit.
        if (s.length() > 0) {
          nameErrorText.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    mobileInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button background follows whether the field has any text, not whether it is valid: a
        // single digit already switches it to next_purple_bg.
        if (s.length() > 0) {
          mobileErrorText.setVisibility(View.GONE);
          nextButton.setBackgroundResource(R.drawable.next_purple_bg);
        } else {
          nextButton.setBackgroundResource(R.drawable.next_bg);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  private void submitForm() {
    // Used as a flag: only a non-blank name sets it to 1, and any failed mobile check puts it back
    // to 0.
    int isvalid = 0;
    if (nameInput.getText() == null || nameInput.getText().toString().trim().isEmpty()) {
      nameErrorText.setVisibility(View.VISIBLE);
      nameErrorText.setText("Please enter name");
    } else {
      nameErrorText.setVisibility(View.GONE);
      isvalid = 1;
    }
    if (mobileInput.getText() == null || mobileInput.getText().toString().trim().isEmpty()) {
      mobileErrorText.setVisibility(View.VISIBLE);
      mobileErrorText.setText("Please enter mobile number");
      isvalid = 0;
    } else {
      mobileErrorText.setVisibility(View.GONE);
    }
    // This check runs even after the empty check, so for an empty mobile this message replaces
    // "Please enter mobile number". It counts raw characters: "98765" (5) fails, and any 10 or
    // more pass.
    if (mobileInput.getText().toString().length() < 10) {
      mobileErrorText.setVisibility(View.VISIBLE);
      mobileErrorText.setText("Please enter valid mobile number");
      isvalid = 0;
    } else {
      mobileErrorText.setVisibility(View.GONE);
    }
    if (isvalid != 0) {
      // The values are sent as typed, without the trim used in the checks above.
      name = nameInput.getText().toString();
      mobile = mobileInput.getText().toString();
      listener.onSubmit(paramNumber, name, mobile);
    }
  }
}
