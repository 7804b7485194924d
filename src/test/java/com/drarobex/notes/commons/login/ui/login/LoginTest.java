/*
 * Signs in with a password through the SignIn helper and checks what the login leaves behind. It
 * looks at the started main-screen intent and its extras, the stored user and channels, and, for a
 * parent account, which channels and notes were synced. A refused password must start no activity
 * and store no user. Each check builds new repository objects over the application context, so it
 * reads what the login wrote to the device.
 */
package com.drarobex.notes.commons.login.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.Screens;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A3: password login and the first sync against the stand-in, then the main screen. */
public class LoginTest extends AppTest {

    /**
     * Robolectric's application is the context the app itself writes to, so repositories and
     * shared preferences opened on it see the login's data.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginSyncsTheUsersGroupsAndOpensTheMainScreen() throws Exception {
        // SignIn.as hands back the intent the login started, so the assertions below read its
        // component and extras rather than a running screen.
        Intent main = SignIn.as("9800000001", "asha123");

        assertEquals(NoteListActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("10001", main.getStringExtra("user_id"));
        assertTrue(main.getBooleanExtra("from_login", false));
        assertEquals("Asha", new UserRepository(context).getUserById("10001").fname);
        // the password is not kept on the device
        assertFalse(context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).contains("AUTOLOGIN_PASS"));
        ChannelRepository channels = new ChannelRepository(context);
        assertNotNull(channels.getChannelById("20001"));
        assertNotNull(channels.getChannelById("20002"));
    }

    @Test
    public void aParentGetsOnlyTheGroupsAndNotesOfHerChild() throws Exception {
        SignIn.as("9800000003", "priya123");

        ChannelRepository channels = new ChannelRepository(context);
        assertNotNull(channels.getChannelById("20001"));
        // A null here is the point: channel 20002 is stored for user 10001 in the first test, so
        // its absence shows the sync kept only this account's own groups.
        assertNull(channels.getChannelById("20002"));
        NoteRepository notes = new NoteRepository(context);
        assertNotNull(notes.getNoteById("300002"));
        assertNotNull(notes.getNoteById("300004"));
        // Note 300003 must be absent while 300002 and 300004 are stored, so notes are filtered one
        // by one and not just by group.
        assertNull(notes.getNoteById("300003"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        LoginMainActivity activity = SignIn.openLogin();
        SignIn.enter(activity, "9800000001", "wrong-password");

        // The refusal text is awaited first; only once it is shown do the checks below mean the
        // login ended without starting an activity or storing the user.
        waitFor("the refusal", 30, () -> Screens.visibleTexts(activity)
                .contains("Unable to Log in. Invalid username or password"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new UserRepository(context).existsById("10001"));
    }
}
