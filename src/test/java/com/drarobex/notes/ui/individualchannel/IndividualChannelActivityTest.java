/*
 * Robolectric tests of the one-to-one chat screen, opened with user_id and channel_id extras. A
 * teacher reads a conversation and answers it: the answer shows in the list at once, sets the
 * result code and is later stored by the server. Opening a chat whose channel is not yet stored
 * locally creates that channel. A parent sees the conversation without an input bar. Screens
 * started through GroupsArea are closed after each test.
 */
package com.drarobex.notes.ui.individualchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.ui.userprofile.UserProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** C6: the one-to-one chat, with the extras the main screen's chat list opens it with. */
public class IndividualChannelActivityTest extends AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    /**
     * Every call here passes the other user's id as the channel id.
     */
    private IndividualChannelActivity chat(String userId, String channelId) {
        return GroupsArea.start(IndividualChannelActivity.class, new Intent(context, IndividualChannelActivity.class)
                .putExtra("user_id", userId).putExtra("channel_id", channelId)).get();
    }

    /** The server's copy of the sent note (stored under the server's id), or null. */
    private Note sent(String message) {
        // Only the 50 most recent notes are scanned. A note whose id differs from its local_id is
        // taken as the server's copy. There is no recipient filter, so the caller checks
        // recipient_id itself.
        for (Note note : new NoteRepository(context).getRecentNotes(50)) {
            if (message.equals(note.message) && !note.id.equals(note.local_id)) {
                return note;
            }
        }
        return null;
    }

    @Test
    public void aTeacherReadsTheConversationAndAnswersIt() throws Exception {
        IndividualChannelActivity chat = chat(GroupsArea.login("9800000002", "rahul123"), "10003");

        // The conversation loads asynchronously; the answer is typed only after an existing
        // message appears.
        waitFor("the conversation", 30, () -> GroupsArea.rowWithText(chat, "Could we meet on Thursday") != null);
        assertEquals("Priya Shah", ((TextView) chat.findViewById(R.id.channel_name_textview)).getText().toString());
        ((EditText) chat.findViewById(R.id.quicknote_edittext)).setText("Thursday at 4 pm works for me");
        chat.findViewById(R.id.action_send_quick_note).performClick();
        idle();

        // The sent text must show in the list right after idle, before the server has stored it.
        assertNotNull(GroupsArea.rowWithText(chat, "Thursday at 4 pm works for me"));
        assertEquals(90, shadowOf(chat).getResultCode());
        // Polls until the server's copy exists and is addressed to the chat partner.
        waitFor("the answer stored by the server", 30, () -> {
            Note note = sent("Thursday at 4 pm works for me");
            return note != null && "10003".equals(note.recipient_id);
        });

        // Tapping the picture must open the profile of the chat partner, not of the signed-in
        // user.
        chat.findViewById(R.id.display_picture_imageview).performClick();
        Intent profile = GroupsArea.next(chat);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("10003", profile.getStringExtra("profile_user_id"));
    }

    @Test
    public void aChatWithAUserWithoutOneYetMakesItsChannel() throws Exception {
        String rahul = GroupsArea.login("9800000002", "rahul123");
        ChannelRepository channels = new ChannelRepository(context);
        // Checking for null first shows that the channel found later was created by opening the
        // chat.
        assertEquals(null, channels.getChannelById("10001"));

        IndividualChannelActivity chat = chat(rahul, "10001");
        // The title appears once the chat has set itself up, and only then is the repository read.
        waitFor("the chat's title", 10, () -> "Asha Menon".contentEquals(
                ((TextView) chat.findViewById(R.id.channel_name_textview)).getText()));
        Channel made = channels.getChannelById("10001");
        assertEquals(2, made.type);
        // Both participants must be subscribers of the new channel.
        assertTrue(made.subscribers.contains("10002") && made.subscribers.contains("10001"));
    }

    @Test
    public void aParentReadsButHasNoInputBar() throws Exception {
        IndividualChannelActivity chat = chat(GroupsArea.login("9800000003", "priya123"), "10002");

        waitFor("the conversation", 30, () -> GroupsArea.rowWithText(chat, "Could we meet on Thursday") != null);
        // isShown is false when the input layout or any of its parents is not visible.
        assertFalse(chat.findViewById(R.id.input_layout).isShown());
    }
}
