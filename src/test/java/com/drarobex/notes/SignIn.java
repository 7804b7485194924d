package com.drarobex.notes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logs in as a person would: the app's login screen, against the stand-in server. */
public final class SignIn {

    private SignIn() {
    }

    /** The login screen as the onboarding opens it, with the permissions it asked for granted. */
    public static LoginMainActivity openLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, LoginMainActivity.class).putExtra("isForLogin", "Login");
        LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class, intent).setup().get();
        AppTest.idle();
        return activity;
    }

    /**
     * Types the mobile number into the first login step, goes on, types the password into the
     * second and taps its login button.
     */
    public static void enter(LoginMainActivity activity, String mobile, String password) {
        ((EditText) activity.findViewById(R.id.et_mobile_no)).setText(mobile);
        activity.findViewById(R.id.iv_next).performClick();
        AppTest.idle();
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.iv_next_for_login).performClick();
    }

    /**
     * Logs in and waits until the first sync is done and the login screen opens the main screen;
     * returns the intent it opens the main screen with.
     */
    public static Intent as(String mobile, String password) throws InterruptedException {
        LoginMainActivity activity = openLogin();
        enter(activity, mobile, password);
        Intent[] next = new Intent[1];
        AppTest.waitFor("the main screen after login", 60,
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Opens the main screen with the login screen's intent; returns once the notes sync it asks
     * for half a second after it starts (app open) has been stored. That sync stores the user's
     * notes again, so a test that goes on to use them waits for it.
     */
    public static ActivityController<NoteListActivity> mainScreenSynced(Intent main) throws InterruptedException {
        Syncs syncs = new Syncs();
        EventBus.getDefault().register(syncs);
        ActivityController<NoteListActivity> screen = Robolectric.buildActivity(NoteListActivity.class, main).setup();
        AppTest.waitFor("the main screen's notes sync", 30, () -> syncs.stored > 0);
        EventBus.getDefault().unregister(syncs);
        return screen;
    }

    /** Counts the notes syncs the socket client has stored. */
    public static class Syncs {
        volatile int stored;

        public void onEvent(IncomingNoteEvent event) {
            stored++;
        }
    }
}
