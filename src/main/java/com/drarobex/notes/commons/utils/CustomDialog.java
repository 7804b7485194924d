/*
 * Shows a title-less dialog filled from text and click listeners stored by its setters. The
 * setters only store values; onCreate reads them when the dialog is first shown, so all setters
 * must be called before show, and later changes do not reach views already built. Setting either
 * button also dismisses the dialog.
 */
package com.drarobex.notes.commons.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drarobex.notes.commons.R;

public class CustomDialog extends Dialog {

    boolean hideNegativeButton;
    private String description, title;
    private String positiveText, negativeText;
    private View.OnClickListener positiveListener = null, negativeListener = null;


    public CustomDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before the content view is set, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_view);

        Window window = getWindow();
        // Stretches the dialog to the full window width while the height follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_description = findViewById(R.id.tv_description);
        TextView tv_positive_btn = findViewById(R.id.tv_positive_btn);
        TextView tv_negative_btn = findViewById(R.id.tv_negative_btn);

        tv_title.setText(getTitleText());
        tv_description.setText(getDescription());
        tv_positive_btn.setText(positiveText);
        tv_negative_btn.setText(negativeText);

        // A null listener leaves that button without a click handler, so a button that was never
        // given a listener does nothing when tapped.
        tv_positive_btn.setOnClickListener(positiveListener);
        tv_negative_btn.setOnClickListener(negativeListener);

        if (hideNegativeButton) {
            tv_negative_btn.setVisibility(View.GONE);
        } else {
            tv_negative_btn.setVisibility(View.VISIBLE);
        }
    }

    public String getTitleText() {
        return title;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setHideNegativeButton(boolean mHideNegativeButton) {
        this.hideNegativeButton = mHideNegativeButton;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        // Dismisses the dialog first, so calling this while it is showing closes it.
        dismiss();
        this.positiveText = text;
        this.positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        dismiss();
        this.negativeText = text;
        this.negativeListener = listener;
    }


}
