package com.drarobex.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the profile and settings screens show: their texts, snackbars included, and their dialogs. */
public final class ProfileAreaViews {
    private ProfileAreaViews() {}

    /**
     * Logs in with the app's login screen and opens the main screen with the intent the login
     * screen gives; returns it once it has stored the logged-in user.
     */
    public static NoteListActivity signedIn(String mobile, String password) throws InterruptedException {
        return mainScreen(SignIn.as(mobile, password));
    }

    /** The main screen opened with the login screen's intent, once it has stored the user. */
    public static NoteListActivity mainScreen(Intent main) throws InterruptedException {
        // the app's folders hang off paths fixed once per process (Constants), and this process
        // outlives the storage of each test: the root is made again, as a device would have it
        new File(Constants.baseDir).mkdirs();
        NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        AppTest.waitFor("the main screen", 30, () -> main.getStringExtra("user_id").equals(prefs.getString("logged_in_user", null)));
        return activity;
    }

    /** Picks the menu entry with this title; returns the intent of the screen it opens. */
    public static Intent pickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of every TextView in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts of the dialog shown last, while it shows. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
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
