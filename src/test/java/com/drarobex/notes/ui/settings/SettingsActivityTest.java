/*
 * Checks the settings screen of a signed-in user, opened with an explicit intent. One test flips
 * the welcome switch, waits until no event request remains queued locally, leaves the screen, and
 * then signs in again with the stored flag reset to see it come back. Another logs out and checks
 * the result code and the emptied user preferences. The last walks through sync, help, auto-start
 * and the status check, with and without a network.
 */
package com.drarobex.notes.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.utils.FTUEPrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** F1: the settings screen of a logged-in user, opened as the main screen's menu opens it. */
public class SettingsActivityTest extends AppTest {

    /**
     * Robolectric's application, shared by the preferences, repositories and intents below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private boolean sentEvents() {
        // True when the local request queue holds no event/v3.0 request, meaning the queued
        // setting change has left it; polled by waitFor.
        return new ServerRequestRepository(app).getAllRequests().stream().noneMatch(r -> r.request.equals("event/v3.0"));
    }

    @Test
    public void theWelcomeSwitchIsKeptByTheServerAndLeavingKeepsNotificationsOn() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        SettingsActivity settings = open();
        Switch welcome = settings.findViewById(R.id.welcome_switch_btn);
        // A newly signed-in user starts with the switch off.
        assertFalse(welcome.isChecked());

        welcome.performClick();
        // The click stores 2 as the welcome flag at once, before the server is involved.
        assertEquals(2, NoteUtils.getWelcomeScreenFlag(app));
        waitFor("the setting to reach the server", 30, this::sentEvents);
        settings.onBackPressed();
        SharedPreferences notifications = app.getSharedPreferences("notif_preferences", Context.MODE_PRIVATE);
        // The main, sound and vibrate preferences must all be true; the false defaults make a
        // missing key fail.
        assertTrue(notifications.getBoolean("notif_main", false) && notifications.getBoolean("notif_sound", false)
                && notifications.getBoolean("notif_vibrate", false));

        // the next login brings the choice back from the server
        NoteUtils.setWelcomeScreenFlag(app, 0);
        // The local flag was cleared to 0 just before, so reading 2 afterwards shows the value
        // came back with the login.
        SignIn.as("9800000003", "priya123");
        assertEquals(2, NoteUtils.getWelcomeScreenFlag(app));
    }

    @Test
    public void logOutClearsTheAccountAndTellsTheCaller() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        SettingsActivity settings = open();
        settings.findViewById(R.id.cl_logout).performClick();
        ProfileAreaViews.clickDialog(true);

        // Logout reports result code 98 to the caller and finishes the screen.
        assertEquals(98, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // getAll().isEmpty() requires every key in UserDetails to be gone, not only a sign-in
        // marker.
        assertTrue(app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void syncHelpAutoStartAndTheStatusCheck() throws Exception {
        ProfileAreaViews.signedIn("9800000001", "asha123");
        SettingsActivity settings = open();

        settings.findViewById(R.id.cl_sync_data).performClick();
        idle();
        // The progress indicator is visible while the sync request runs.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cb_sync_data_progress).getVisibility());
        waitFor("the sync message", 10, () -> ProfileAreaViews.texts(settings).contains("All app data will be synced automatically now within a few minutes"));
        // Advancing the paused main looper by 600 ms runs the delayed step that hides the
        // indicator after the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, settings.findViewById(R.id.cb_sync_data_progress).getVisibility());

        // The hint is set to false first so that the help option's effect is visible; the read's
        // true default means a removed key would pass as well as a true one.
        FTUEPrefUtils.init(settings).putBoolean("inbox_hint", false);
        settings.findViewById(R.id.cl_show_help).performClick();
        assertTrue(FTUEPrefUtils.getInstance().getBoolean("inbox_hint", true));

        // Clicking constraintLayout3 and accepting its dialog starts the system's
        // application-details settings screen.
        settings.findViewById(R.id.constraintLayout3).performClick();
        ProfileAreaViews.clickDialog(true);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        settings.findViewById(R.id.cl_check_system_status).performClick();
        // The status check waits for a service answer, hence the larger limit of 20.
        waitFor("the check's answer", 20, () -> ProfileAreaViews.texts(settings).contains("Notes Service is running normally"));
        // without a network the check ends at once
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.cl_check_system_status).performClick();
        waitFor("the check's end", 10, () -> ProfileAreaViews.texts(settings).contains("Device is not connected to any networks"));
    }
}
