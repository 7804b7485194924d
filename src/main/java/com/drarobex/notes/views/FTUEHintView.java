package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.notes.inhouse.supertooltips.TooltipPointerView;

/**
 * The body of a first-time-use hint tooltip: the hint text and one button ("Got it"). A
 * cancelable hint closes itself when the button is tapped; otherwise the tap goes to the dismiss
 * listener, which closes the tooltip that shows it.
 */
public class FTUEHintView extends LinearLayout {

    private final Button positiveButton;
    private boolean cancelable = false;
    private OnClickListener dismissListener;

    public FTUEHintView(Context context, CharSequence text, CharSequence positiveButtonText) {
        super(context);
        setOrientation(VERTICAL);
        int padding = dp(12);
        setPadding(padding, padding, padding, dp(4));

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        positiveButton = new Button(context);
        positiveButton.setText(positiveButtonText);
        positiveButton.setAllCaps(false);
        positiveButton.setTextColor(Color.parseColor("#FFD54F"));
        positiveButton.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = android.view.Gravity.END;
        addView(positiveButton, buttonParams);

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    closeSelf();
                } else if (dismissListener != null) {
                    dismissListener.onClick(v);
                }
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setDismissListener(OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Hides the tooltip bubble that holds this hint, or the hint itself when it is shown alone.
     */
    private void closeSelf() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof TooltipPointerView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((View) parent).setVisibility(GONE);
        } else {
            setVisibility(GONE);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
