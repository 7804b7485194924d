/*
 * Logs in with an issued password, waits for the change-password step, then submits three invalid
 * forms and one valid one. It checks each snackbar message, the request counts StandIn.logged
 * reports, and the intent that opens the main screen. The before-method leaves the activity on
 * that step, and shown, submit and snackbarText all act on whichever fragment fills the container,
 * so they rely on that step having been reached. The new password is then tried from another
 * device.
 */
package com.drarobex.notes.commons.login.ui.login.changepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;

import org.junit.Before;
import org.junit.Test;

import standin.StandIn;

/** A4: a user whose password was given to them changes it at the first login, then syncs. */
public class ForcedPasswordChangeTest extends AppTest {

    private LoginMainActivity activity;

    @Before
    public void loginWithTheGivenPassword() throws Exception {
        activity = SignIn.openLogin();
        SignIn.enter(activity, "9800000007", "gvs4821");
        // The wait is on the fragment's type rather than a fixed delay, because the step appears
        // only after the login's answer arrives.
        waitFor("the change-password step", 30, () -> shown() instanceof ChangePasswordFragment);
    }

    /**
     * Returns whatever fragment fills the container at the moment; callers check or cast its type
     * themselves.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void submit(String password, String confirmation) {
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.password_edittext)).setText(password);
        ((EditText) form.findViewById(R.id.confirm_password_edittext)).setText(confirmation);
        // Idling after the click lets the click's posted work finish before the caller reads the
        // snackbar.
        form.findViewById(R.id.iv_next_password).performClick();
        idle();
    }

    private String snackbarText() {
        TextView text = shown().getView().getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        // An empty string when no snackbar is attached makes assertEquals fail with a readable
        // message instead of a NullPointerException.
        return text == null ? "" : text.getText().toString();
    }

    /** One test: the server keeps the changed password for the rest of the class. */
    @Test
    public void newPasswordThenFirstSyncThenMainScreen() throws Exception {
        // Both baselines are taken first and later compared as deltas: sent must grow by exactly
        // one and refused must not grow at all.
        int sent = StandIn.logged("change_password/v3.0"), refused = StandIn.logged("change_password/v3.0 -> 200 (");
        // no current password is asked for; a short or unconfirmed password is not sent
        assertEquals(View.GONE, shown().getView().findViewById(R.id.old_password_edittext).getVisibility());
        submit("neha", "neha");
        assertEquals("Password should be at least 6 characters long.", snackbarText());
        submit("neha2026", "");
        assertEquals("Please confirm your password.", snackbarText());
        submit("neha2026", "neha2027");
        assertEquals("Confirm password do not match.", snackbarText());
        // An unchanged count shows that the three bad forms were stopped on the device and no
        // change request went out.
        assertEquals(sent, StandIn.logged("change_password/v3.0"));

        submit("neha2026", "neha2026");
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes the intent it returns and a second read would give null.
        waitFor("the main screen", 60, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.drarobex.notes.ui.notelist.NoteListActivity", next[0].getComponent().getClassName());
        assertEquals("10007", next[0].getStringExtra("user_id"));
        assertTrue(next[0].getBooleanExtra("from_login", false));
        assertEquals(sent + 1, StandIn.logged("change_password/v3.0"));
        assertEquals(refused, StandIn.logged("change_password/v3.0 -> 200 ("));
        // the new password is the one the server takes now
        AnotherDevice.login("9800000007", "neha2026");
    }
}
