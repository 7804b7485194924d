/*
 * Robolectric tests of the group-note flow. A signed-in user picks two contacts, and the picked
 * user ids travel in the next intent to the group channel screen. Sending a quick note there must
 * leave one server-stored note per recipient. A second test checks that the contacts list fills
 * with members of the user's groups. Asynchronous loading is awaited with waitFor and idle from
 * AppTest, and every screen started through GroupsArea is closed after each test.
 */
package com.drarobex.notes.ui.groupChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.ui.contactslist.ContactsActivity;
import com.drarobex.notes.ui.contactslist.ContactsListActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** C7: contacts picked in the contacts screen, and one note sent to each of them. */
public class GroupChannelActivityTest extends AppTest {

    /**
     * Robolectric's application, used both to build intents and to open the note repository.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    /**
     * The server's copy of the note sent to the recipient, stored under the server's id, or null.
     * The app sends a note before it stores its local copy, so an answer that comes at once (as the
     * stand-in's can) leaves that copy beside the server's.
     */
    private Note sentTo(String recipient, String message) {
        // Only the 50 most recent notes are scanned, so the sent note must be among them. A note
        // whose id differs from its local_id counts as the server's copy; a local copy, whose two
        // ids match, is skipped.
        for (Note note : new NoteRepository(context).getRecentNotes(50)) {
            if (message.equals(note.message) && recipient.equals(note.recipient_id) && !note.id.equals(note.local_id)) {
                return note;
            }
        }
        return null;
    }

    @Test
    public void eachPickedContactGetsTheNote() throws Exception {
        String asha = GroupsArea.login("9800000001", "asha123");
        ContactsActivity contacts = GroupsArea.start(ContactsActivity.class,
                new Intent(context, ContactsActivity.class).putExtra("user_id", asha)).get();
        // Rows load asynchronously; waiting for one contact first keeps the clicks below from
        // landing on a null row.
        waitFor("the contacts", 20, () -> GroupsArea.rowWithText(contacts, "Diya Iyer") != null);
        GroupsArea.rowWithText(contacts, "Aarav Shah").performClick();
        GroupsArea.rowWithText(contacts, "Diya Iyer").performClick();
        idle();
        // The go button must hand the picked ids to the next screen and finish the contacts
        // screen, as the assertions below check.
        contacts.findViewById(R.id.go_button_group).performClick();
        idle();

        Intent picked = GroupsArea.next(contacts);
        // The ids arrive space-separated under "usersList". Comparing them as sets ignores pick
        // order, so "10006 10005" passes as well.
        assertEquals(new HashSet<>(Arrays.asList("10005", "10006")),
                new HashSet<>(Arrays.asList(picked.getStringExtra("usersList").split(" "))));
        assertTrue(contacts.isFinishing());
        // The group screen is started with the exact intent the contacts screen produced, linking
        // the two screens as the app does.
        GroupChannelActivity note = GroupsArea.start(GroupChannelActivity.class, picked).get();
        String names = ((TextView) note.findViewById(R.id.toolbar_subtitle_textview_group)).getText().toString();
        assertTrue(names, names.contains("Aarav") && names.contains("Diya"));

        ((EditText) note.findViewById(R.id.quicknote_edittext_group)).setText("School closes at noon tomorrow");
        note.findViewById(R.id.action_send_quick_note_group).performClick();
        idle();

        // After sending, the screen's result carries code 200 and a comma-separated "channel_ids"
        // extra, unlike the space-separated list above.
        assertEquals(200, shadowOf(note).getResultCode());
        assertEquals(new HashSet<>(Arrays.asList("10005", "10006")), new HashSet<>(Arrays.asList(
                shadowOf(note).getResultIntent().getStringExtra("channel_ids").split(","))));
        // Server storage happens asynchronously, so both recipients' copies are polled for, with a
        // limit of 30.
        waitFor("both notes stored by the server", 30, () -> sentTo("10005", "School closes at noon tomorrow") != null
                && sentTo("10006", "School closes at noon tomorrow") != null);
        // Different server ids show that two separate notes were stored, not one shared note.
        assertNotEquals(sentTo("10005", "School closes at noon tomorrow").id,
                sentTo("10006", "School closes at noon tomorrow").id);
    }

    @Test
    public void theContactsListShowsTheMembersOfTheUsersGroups() throws Exception {
        String asha = GroupsArea.login("9800000001", "asha123");
        ContactsListActivity list = GroupsArea.start(ContactsListActivity.class,
                new Intent(context, ContactsListActivity.class).putExtra("user_id", asha)).get();

        // Once one row is present, the other members are checked without further waiting.
        waitFor("the contacts", 20, () -> GroupsArea.rowWithText(list, "Diya Iyer") != null);
        assertNotNull(GroupsArea.rowWithText(list, "Aarav Shah"));
        assertNotNull(GroupsArea.rowWithText(list, "Rahul Verma"));
    }
}
