package com.drarobex.notes;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the profile and settings screens show: their texts, snackbars included, and their dialogs. */
public final class ProfileAreaViews {
    private ProfileAreaViews() {}

    /** The texts of every TextView in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** Clicks the positive (or negative) button of the CustomDialog shown last. */
    public static Dialog clickDialog(boolean positive) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(positive ? com.drarobex.notes.commons.R.id.tv_positive_btn
                : com.drarobex.notes.commons.R.id.tv_negative_btn).performClick();
        return dialog;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
