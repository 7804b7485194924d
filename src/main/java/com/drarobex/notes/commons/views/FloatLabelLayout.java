package com.drarobex.notes.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout that shows the hint of its EditText as a small label above the field once
 * the field has text, so the hint stays readable while the user types. The label takes the accent
 * colour while the field is focused. In XML the EditText is usually placed inside this layout;
 * setEditText links the two.
 */
public class FloatLabelLayout extends LinearLayout {

    private static final long ANIMATION_DURATION = 150;

    private final TextView label;
    private EditText editText;
    private CharSequence hint;
    private int normalLabelColor;
    private int focusedLabelColor;
    private boolean labelFocused;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(View.INVISIBLE);
        normalLabelColor = Color.GRAY;
        focusedLabelColor = themeColor(context, android.R.attr.colorAccent, Color.DKGRAY);
        label.setTextColor(normalLabelColor);
        addView(label, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Takes the field's hint as the label text and follows the field's text from now on.
     */
    public void setEditText(EditText editText) {
        if (editText == null) {
            return;
        }
        this.editText = editText;
        if (hint == null || hint.length() == 0) {
            hint = editText.getHint();
        }
        label.setText(hint);
        if (editText.getHintTextColors() != null) {
            normalLabelColor = editText.getHintTextColors().getDefaultColor();
            label.setTextColor(labelFocused ? focusedLabelColor : normalLabelColor);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel(true);
            }
        });
        updateLabel(false);
    }

    /**
     * Colours the label as focused or not; a focused empty field shows the label as well.
     */
    public void setLabelFocused(boolean focused) {
        labelFocused = focused;
        label.setTextColor(focused ? focusedLabelColor : normalLabelColor);
        updateLabel(true);
    }

    private void updateLabel(boolean animate) {
        if (editText == null) {
            return;
        }
        boolean show = !TextUtils.isEmpty(editText.getText()) || labelFocused;
        if (show && label.getVisibility() != View.VISIBLE) {
            label.setVisibility(View.VISIBLE);
            if (animate) {
                label.setAlpha(0f);
                label.setTranslationY(label.getHeight());
                label.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION).start();
            }
            // The label now carries the hint, so the field does not repeat it.
            editText.setHint(null);
        } else if (!show && label.getVisibility() == View.VISIBLE) {
            label.animate().cancel();
            label.setVisibility(View.INVISIBLE);
            editText.setHint(hint);
        }
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
