/*
 * Every constructor sets the no-answer state, so the button reads "RSVP" until a caller passes an
 * answer. setState chooses a label and colour for the state, then uses that colour for the text
 * and for the 1dp border of a white rounded background.
 */
package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The answer button of an event (RSVP) note. Its state is the reader's answer: -1 none yet
 * ("RSVP"), 1 attending, 2 maybe, 3 not attending; each answer has its own colour.
 */
public class RSVPResponseButton extends AppCompatButton {

    public RSVPResponseButton(Context context) {
        super(context);
        setState(-1);
    }

    public RSVPResponseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(-1);
    }

    public RSVPResponseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setState(-1);
    }

    public void setState(int state) {
        String text;
        int color;
        // Any value other than 1, 2 or 3, not only -1, falls to the default and shows "RSVP".
        switch (state) {
            case 1:
                text = "I'm Attending";
                color = Color.parseColor("#4CAF50");
                break;
            case 2:
                text = "Maybe";
                color = Color.parseColor("#FF9800");
                break;
            case 3:
                text = "Not Attending";
                color = Color.parseColor("#F44336");
                break;
            default:
                text = "RSVP";
                color = Color.parseColor("#8181cf");
                break;
        }
        setText(text);
        setAllCaps(false);
        setTextColor(color);
        // Each call builds a new drawable that replaces the old background. The corners are
        // rounded at 16dp and the border takes the answer's colour.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), color);
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        setBackground(background);
    }
}
