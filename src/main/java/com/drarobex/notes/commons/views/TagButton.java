/*
 * A Button subclass that switches between two background drawables and two text colour lists on
 * request. The three constructors only pass through to Button, so none of this styling is applied
 * until setupLayout is called.
 */
package com.drarobex.notes.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.drarobex.notes.commons.R;

public class TagButton extends Button {
    /**
     * Resource ids for the two looks: normal background with regular text, and inverted background
     * with inverted text. None of them is reassigned in this class.
     */
    private int normalBackgroundRes = R.drawable.tag_rounded_bg,
            normalPressedBackgroundRes = R.drawable.tag_rounded_bg_inv,
            textColorRes = R.color.tag_text_color,
            invertedTextColorRes = R.color.tag_text_color_inv;

    public TagButton(Context context) {
        super(context);
    }

    public TagButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * True applies the normal background with the regular colour list. False applies the inverted
     * background with the inverted colour list.
     */
    public void setupLayout(boolean switchTheme) {
        if (switchTheme) {
            this.setBackground(this.getContext().getResources().getDrawable(normalBackgroundRes));
            this.setTextColor(this.getContext().getResources().getColorStateList(textColorRes));
        } else {
            this.setBackground(this.getContext().getResources().getDrawable(normalPressedBackgroundRes));
            this.setTextColor(this.getContext().getResources().getColorStateList(invertedTextColorRes));
        }
    }
}
