/*
 * Builds a rounded tag chip entirely in code: a coloured text label followed by an 18dp close
 * icon. A click on the icon passes the chip's stored text to the callback's matches method, and
 * getText returns that same text.
 */
package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.notes.utils.NotesCallback;

/**
 * A tag chip of the note composer: the tag text and a small remove mark. Tapping the mark hands
 * the tag text to the remove callback, which takes the chip (and its twin) away.
 */
public class TagView extends LinearLayout {

    private final String text;

    public TagView(Context context, String text, final NotesCallback removeCallback) {
        super(context);
        // The text is kept in a final field, so the click listener and getText both report exactly
        // the text the chip was built with.
        this.text = text;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), dp(4), dp(6), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#EDEDF9"));
        background.setCornerRadius(dp(14));
        setBackground(background);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(2), dp(4), dp(2));
        setLayoutParams(params);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#8181cf"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView);

        ImageView removeView = new ImageView(context);
        removeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        removeView.setContentDescription("Remove tag");
        LayoutParams removeParams = new LayoutParams(dp(18), dp(18));
        removeParams.leftMargin = dp(4);
        addView(removeView, removeParams);
        removeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback the close icon is still shown, but tapping it does nothing.
                if (removeCallback != null) {
                    removeCallback.matches(TagView.this.text);
                }
            }
        });
    }

    public String getText() {
        return text;
    }

    /**
     * Converts density-independent pixels to raw pixels for the current screen, and the cast
     * truncates. For example, at density 1.5 dp(14) gives 21, while dp(5) gives 7.5, which becomes
     * 7.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
