/*
 * Signs a user in through SignIn.as, opens NoteListActivity, and drives it through two ways of
 * logging out. Both tests end in assertLoggedOut, which checks the same state. The activity must
 * be finishing, its next started screen must be SplashScreenActivity, the stored logged-in id must
 * be empty, and the user row and channel 20001 must be gone from the local database. The menu path
 * first seeds a pending download row. It then compares StandIn's count of logged logout calls
 * before and after, so exactly one new call must reach the server. The forced path reads the
 * session's token and login id from NoteUtils, ends that session with a direct HTTP POST, and then
 * fires the app's periodic sync.
 */
package com.drarobex.notes.ui.notelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.ui.splashscreen.SplashScreenActivity;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** A7: logout from the main screen's menu, and the logout forced by a token the server ended. */
public class LogoutTest extends AppTest {

    /**
     * Shared by the helpers and both tests to build the repositories and read NoteUtils state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private NoteListActivity signedIn(String mobile, String password) throws Exception {
        Intent main = SignIn.as(mobile, password);
        // setup() runs the activity through create, start and resume with the sign-in intent, so
        // the screen loads as it would after a real login.
        NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        TextView title = activity.findViewById(R.id.note_list_title_textview);
        // A non-empty title means the user has been loaded, so later steps act on a signed-in
        // screen.
        waitFor("the user on the main screen", 20, () -> title.getText().length() > 0);
        return activity;
    }

    /** The main screen hands over to the onboarding, with nothing of the user left on the device. */
    private void assertLoggedOut(NoteListActivity activity, String userId) throws InterruptedException {
        // Polls until the activity finishes itself, since logout runs off the main thread and the
        // screen closes only when it is done.
        waitFor("the onboarding", 30, activity::isFinishing);
        // Takes the first intent the activity started, which must be the one that opens the
        // onboarding.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // After logout the stored user id is the empty string, not a leftover id.
        assertEquals("", NoteUtils.getLoggedInUserId(app));
        assertFalse(new UserRepository(app).existsById(userId));
        // Channel 20001 is a group the signed-in user belongs to, so its absence shows that groups
        // are cleared too.
        assertEquals(null, new ChannelRepository(app).getChannelById("20001"));
    }

    @Test
    public void logoutFromTheMenuEndsTheSessionAndClearsTheDevice() throws Exception {
        // User 10002, checked at the end of this test.
        NoteListActivity activity = signedIn("9800000002", "rahul123");
        // A download left IN_PROGRESS, so the test can show that logout also clears pending
        // transfers.
        FileTransfer pending = new FileTransfer();
        pending.transfer_id = 7;
        pending.key = pending.fileName = pending.mmPath = "notes/7.jpg";
        pending.type = "download";
        pending.status = "IN_PROGRESS";
        pending.note_id = "300001";
        new FileTransferRepository(app).addFileTransfer(pending);
        // The count is read before the action, so the check at the end compares a difference and
        // does not depend on calls made earlier in the run.
        int logouts = StandIn.logged("logout/v3.0 -> 200");

        // Inflates the activity's own options menu into a Robolectric menu so that the item can be
        // found as the user sees it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem logout = null;
        // Matches items by title, not by id; if several match, the last one is kept.
        for (int i = 0; i < menu.size(); i++) {
            if ("Log Out".contentEquals(menu.getItem(i).getTitle())) {
                logout = menu.getItem(i);
            }
        }
        // Selecting the item only opens a confirmation dialog; the click on its positive button is
        // what starts the logout.
        activity.onOptionsItemSelected(logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // User 10002 is the one signed in for this test.
        assertLoggedOut(activity, "10002");
        // Exactly one more successful logout call must be logged than before the click.
        assertEquals(logouts + 1, StandIn.logged("logout/v3.0 -> 200"));
        // The seeded download row is gone, so logout also empties the transfer table.
        assertEquals(0, new FileTransferRepository(app).countDownloads());
    }

    @Test
    public void aTokenTheServerEndedLogsOutAtTheNextSync() throws Exception {
        // User 10004.
        NoteListActivity activity = signedIn("9800000004", "vikram123");
        // the session is ended on the server (signed out elsewhere)
        String form = "request=logout%2Fv3.0&version=3.0&user_id=10004&token="
                + URLEncoder.encode(NoteUtils.getToken(app), StandardCharsets.UTF_8)
                + "&login_id=" + URLEncoder.encode(NoteUtils.getLoginId(app), StandardCharsets.UTF_8);
        // The request carries the app's own token and login id, URL-encoded for the form body, so
        // the server ends the very session the app still holds.
        HttpResponse<String> ended = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("https://app.notesapp.example/notesv3/operate"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Checks that the server really ended the session, so a later failure cannot come from a
        // logout that never happened.
        assertTrue(ended.body().contains("\"success\":1"));

        // the periodic sync, as its repeating alarm starts it: refused (502), the token renewal
        // refused too, so the app logs out
        appAlarm(0).operation.send();
        // Sending the alarm's PendingIntent runs the sync the way its schedule would; the server
        // refuses the ended token and the app has to log itself out.
        assertLoggedOut(activity, "10004");
    }
}
