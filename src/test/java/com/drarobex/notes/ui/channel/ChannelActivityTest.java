/*
 * Exercises ChannelActivity, the group screen. GroupsArea signs in and opens the screen, and the
 * tests then act on its rows, inputs and dialogs. Results are checked on screen and in the notes
 * NoteRepository stores. notesOf rebuilds a group's notes from their ids, and noteWithMessage adds
 * the group's scheduled notes before matching by message. Server replies come asynchronously, so
 * most checks wait rather than assert at once. closeScreens runs after each test so no screen
 * stays open into the next.
 */
package com.drarobex.notes.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.communication.WebSocketConnectionEvent;
import com.drarobex.notes.services.MediaUploaderService;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

/**
 * C1-C3: the group screen opened as the main screen opens it, its notes, quick notes and
 * selection; on a tall screen, so that a group's notes are laid out together.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class ChannelActivityTest extends AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    private List<Note> notesOf(String channelId) {
        NoteRepository notes = new NoteRepository(context);
        List<Note> out = new java.util.ArrayList<>();
        // Each id is loaded one at a time, so the list reflects the stored rows at the moment of
        // the call.
        for (String id : notes.getNoteIds(channelId)) {
            out.add(notes.getNoteById(id));
        }
        return out;
    }

    private Note noteWithMessage(String channelId, String message) {
        List<Note> notes = notesOf(channelId);
        // The scheduled notes are fetched separately and added here, so a scheduled note can be
        // matched too.
        notes.addAll(new NoteRepository(context).getScheduledNotes(channelId));
        for (Note n : notes) {
            if (message.equals(n.message)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void theGroupScreenShowsItsNotesAndSendsTheirReadReceipts() throws Exception {
        String priya = GroupsArea.login("9800000003", "priya123");
        // Before the screen opens, note 300001 has read_status 2; once the receipts are answered
        // every note of the group must read 1.
        assertEquals(2, new NoteRepository(context).getNoteById("300001").read_status);
        ChannelActivity group = GroupsArea.groupScreen(priya, "20001");

        waitFor("the group's notes", 30, () -> GroupsArea.rowWithText(group, "Maths: exercise 4.2") != null);
        List<String> texts = Screens.visibleTexts(group);
        assertTrue(texts.toString(), texts.contains("Class 5A") && texts.contains("Tap here for group info"));
        // For this user in group 20001 the input bar stays hidden, whereas the quick-note tests,
        // signed in as 9800000001 in 20002, wait for it to show.
        assertFalse(group.findViewById(R.id.input_layout).isShown());
        // read here, and the read times taken by the server
        waitFor("the read receipts", 30, () -> new NoteRepository(context).getNotesForUpdate("20001").isEmpty());
        for (Note note : notesOf("20001")) {
            assertEquals(1, note.read_status);
        }

        // a newer note, sent meanwhile from another device, comes with a pull to refresh
        AnotherDevice.login("asha.menon", "asha123").send(new JSONObject().put("request", "compose_note/v3.0")
                .put("composer_id", "10001").put("note", new JSONObject().put("lid", "lid-pull").put("composer_id", "10001")
                        .put("msgtype", 1).put("receivergroupids", "20001").put("note_type", 1)
                        .put("title", "").put("msg", "Parents meeting on Friday")));
        SwipeRefreshLayout pull = group.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is the private field mListener of SwipeRefreshLayout; it is read by
        // reflection and called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor("the newer note", 30, () -> GroupsArea.rowWithText(group, "Parents meeting on Friday") != null);
    }

    @Test
    public void aLostConnectionShowsTheBannerUntilTheSocketIsBack() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000002", "rahul123", "20001");
        waitFor("the group's header", 30, () -> Screens.visibleTexts(group).contains("Tap here for group info"));
        View banner = group.findViewById(R.id.server_error_textview);
        assertFalse(banner.isShown());

        // the socket client reports its connection closed, and no reconnect within the 5 s grace
        EventBus.getDefault().postSticky(new WebSocketConnectionEvent(-1));
        // The events are sticky, so the screen gets the latest connection state even if it
        // registers after the post; the wait covers the grace period before the banner shows.
        waitFor("the banner", 30, banner::isShown);

        EventBus.getDefault().postSticky(new WebSocketConnectionEvent(1));
        waitFor("the banner gone", 30, () -> !banner.isShown());
    }

    @Test
    public void aQuickNoteIsSentToTheGroupAndAnEmptyOneIsNot() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", "20002");
        waitFor("the input bar", 30, () -> group.findViewById(R.id.input_layout).isShown());
        EditText input = group.findViewById(R.id.quicknote_edittext);

        int before = notesOf("20002").size();
        // Sending with an empty input stores nothing, so the group's note count stays at its
        // earlier value.
        group.findViewById(R.id.action_send_quick_note).performClick();
        idle();
        assertEquals(before, notesOf("20002").size());
        // with the voice module, an empty note opens the recorder instead (or says there is no room)
        Intent recorder = GroupsArea.next(group);
        // Either outcome passes: the recorder was started, or the screen shows the storage
        // message.
        assertTrue(recorder != null ? recorder.getComponent().getClassName().endsWith("CreateVoiceNoteActivity")
                : Screens.visibleTexts(group).contains("Insufficient space on Internal storage"));

        input.setText("Bring sports shoes on Saturday");
        group.findViewById(R.id.action_send_quick_note).performClick();
        idle();
        // A sent note clears the input and shows its row at once, before the server has answered.
        assertEquals("", input.getText().toString());
        assertNotNull(GroupsArea.rowWithText(group, "Bring sports shoes on Saturday"));
        // the server's copy is stored under the server's id (beside the local one, when the answer
        // comes before the app has stored it)
        waitFor("the note stored by the server", 30, () -> notesOf("20002").stream().anyMatch(
                n -> "Bring sports shoes on Saturday".equals(n.message) && !n.id.equals(n.local_id)));
    }

    @Test
    public void aNoteIsScheduledOnlyForATimeAhead() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", "20002");
        waitFor("the input bar", 30, () -> group.findViewById(R.id.input_layout).isShown());
        ((EditText) group.findViewById(R.id.quicknote_edittext)).setText("PTM on Monday");

        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        // onDateTimePicked is called directly with a time an hour back; that is refused with a
        // message and stores no note.
        group.onDateTimePicked(past);
        waitFor("the refusal", 10, () -> Screens.visibleTexts(group).contains("Your can't schedule in the past."));
        assertNull(noteWithMessage("20002", "PTM on Monday"));

        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.DAY_OF_MONTH, 2);
        // Two days ahead is accepted: the note is stored with schedulestate
        // STATE_SCHEDULE_REQUESTED before any server reply.
        group.onDateTimePicked(ahead);
        idle();
        Note scheduled = noteWithMessage("20002", "PTM on Monday");
        assertEquals(Note.STATE_SCHEDULE_REQUESTED, scheduled.schedulestate);
        // the uploader service the screen starts takes the note to the server
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(MediaUploaderService.class.getName(), service.getComponent().getClassName());
        // The captured intent is run by building the service and giving it one start command;
        // passSeconds(1) then lets the screen update its scheduled count.
        Robolectric.buildService(MediaUploaderService.class, service).create().startCommand(0, 1);
        GroupsArea.passSeconds(1);
        assertEquals("1 Scheduled Note", ((TextView) group.findViewById(R.id.scheduled_notes_count)).getText().toString());
        waitFor("the scheduled note stored by the server", 30,
                () -> noteWithMessage("20002", "PTM on Monday").schedulestate == Note.STATE_SCHEDULE_SUCCESS);
    }

    @Test
    public void aSelectedNoteIsCopiedAndDeleted() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", "20001");
        String homework = "Maths: exercise 4.2";
        waitFor("the group's notes", 30, () -> GroupsArea.rowWithText(group, homework) != null);

        // A long click starts selection mode, shown by the dummy toolbar and its selection count.
        GroupsArea.rowWithText(group, homework).performLongClick();
        idle();
        assertTrue(group.findViewById(R.id.dummy_toolbar).isShown());
        assertEquals("1 Note selected", ((TextView) group.findViewById(R.id.dummy_toolbar_textview)).getText().toString());
        group.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the start of the clip is compared, as the copied text begins with the note's
        // message.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(homework));

        group.findViewById(R.id.delete_button).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete Notes", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Are you sure you want to delete 1 note?",
                ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        // Confirming deletes the selected note and leaves selection mode.
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();

        assertFalse(group.findViewById(R.id.dummy_toolbar).isShown());
        // 300002 is the note with the homework message; it is gone from the database at once,
        // while its row leaves the list a little later.
        assertNull(new NoteRepository(context).getNoteById("300002"));
        waitFor("the list without the note", 10, () -> GroupsArea.rowWithText(group, homework) == null);
        // The other note of group 20001 is still listed, so only the selected note was deleted.
        assertNotNull(GroupsArea.rowWithText(group, "Welcome to the new term."));
    }

    @Test
    public void deleteAllAsksFirstThenDeletesEveryNoteOfTheGroup() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", "20002");
        String sports = "Sports day is on Saturday";
        waitFor("the group's notes", 30, () -> GroupsArea.rowWithText(group, sports) != null);

        View row = GroupsArea.rowWithText(group, sports);
        row.performLongClick();
        idle();
        // Delete-all is reached from selection mode too, after a long click on any one row.
        group.findViewById(R.id.delete_button_all).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete All Notes", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Delete All", ((TextView) dialog.findViewById(R.id.tv_positive_btn)).getText().toString());
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();

        // The group's notes are cleared only after the dialog is confirmed, so the wait covers the
        // deletion finishing.
        waitFor("the emptied group", 10, () -> notesOf("20002").isEmpty());
    }
}
