/*
 * Stand-in for Pinview (com.goodiebag:pinview), a library no registry serves. A plain working pin
 * field: one centred, widely spaced EditText inside a LinearLayout. The pin length is taken from
 * android:maxLength on the view in the layout (4 when absent), the input type from
 * android:inputType (plain text without suggestions when absent). The listener is told when the
 * pin is complete, whether typed (fromUser) or set with setValue.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Pinview extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_PIN_LENGTH = 4;

    private final EditText field;
    private final int pinLength;
    private PinViewEventListener listener;
    private boolean settingValue;

    public Pinview(Context context) {
        this(context, null);
    }

    public Pinview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Pinview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int length = attrs == null ? DEFAULT_PIN_LENGTH
                : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_PIN_LENGTH);
        pinLength = length > 0 ? length : DEFAULT_PIN_LENGTH;
        int inputType = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "inputType", 0);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        field = new EditText(context);
        field.setGravity(Gravity.CENTER);
        field.setSingleLine(true);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        field.setLetterSpacing(0.5f);
        field.setMinEms(pinLength);
        field.setInputType(inputType != 0 ? inputType
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == pinLength && listener != null) {
                    listener.onDataEntered(Pinview.this, !settingValue);
                }
            }
        });
        addView(field, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The pin entered so far (never null). */
    public String getValue() {
        return field.getText().toString();
    }

    /** Puts the value in the field, cut to the pin length. */
    public void setValue(String value) {
        settingValue = true;
        try {
            field.setText(value == null ? "" : value);
            field.setSelection(field.getText().length());
        } finally {
            settingValue = false;
        }
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }

    public interface PinViewEventListener {
        void onDataEntered(Pinview pinview, boolean fromUser);
    }
}
