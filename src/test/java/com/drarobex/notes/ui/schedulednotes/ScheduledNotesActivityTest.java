/*
 * Exercises a group's scheduled-notes list end to end. A note with a future due time is composed
 * through a second signed-in device, the group screen is opened and its scheduled-note counter
 * waited on, and a tap on that counter opens the list. Deleting goes through a long press, the
 * selection bar's delete button and a confirming dialog. One test deletes a note due in two days;
 * the other schedules one due in ten minutes and checks that it stays listed while the refusal is
 * shown.
 */
package com.drarobex.notes.ui.schedulednotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.ui.channel.ChannelActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B11: a group's scheduled notes, opened from the group screen's count of them, and deleting one
 * (delete_scheduled_notes); the stand-in refuses one due within 15 minutes.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class ScheduledNotesActivityTest extends AppTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    /** Asha schedules a note to the group from her other device, due in the given minutes. */
    private static void schedule(String groupId, String message, long minutesAhead) throws Exception {
        // The due time is written as wall-clock time in Asia/Kolkata, the same zone sent in the
        // note's timezone field, so both describe one instant.
        SimpleDateFormat ist = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ist.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // The product is computed in long arithmetic, so two days (2880 minutes) gives 172,800,000
        // ms; ten minutes gives 600,000 ms added to now.
        String due = ist.format(new Date(System.currentTimeMillis() + minutesAhead * 60_000L));
        // The lid is built from System.nanoTime(), so each note scheduled in a run carries its own
        // local id.
        JSONObject reply = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject()
                .put("request", "compose_note/v3.0").put("composer_id", "10001")
                .put("note", new JSONObject().put("lid", "lid" + System.nanoTime()).put("composer_id", "10001")
                        .put("msgtype", 1).put("receivergroupids", groupId).put("note_type", 1).put("title", "")
                        .put("msg", message).put("timezone", "Asia/Kolkata").put("scheduledts", due)));
        // The whole reply is used as the assertion message, so a failure shows what the server
        // answered.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
    }

    /** Logs Asha in, opens the group and, from its count of scheduled notes, their list. */
    private static ScheduledNotesActivity open(String groupId, String count) throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", groupId);
        TextView counted = group.findViewById(R.id.scheduled_notes_count);
        // The counter is filled asynchronously, so its exact text is polled with a limit of 30
        // instead of being read once; contentEquals compares with the CharSequence directly.
        waitFor("the count of scheduled notes", 30, () -> count.contentEquals(counted.getText()));
        group.findViewById(R.id.scheduled_notes_count_layout).performClick();
        // GroupsArea.next takes the intent the group screen has just started, so the list is built
        // from the intent produced by the counter's click.
        return GroupsArea.start(ScheduledNotesActivity.class, GroupsArea.next(group)).get();
    }

    /** Long-presses the note's row and deletes it through the selection bar's dialog. */
    private static void delete(ScheduledNotesActivity list, String message) {
        // A row that is not found would be null here and fail on the long click, before any
        // assertion.
        GroupsArea.rowWithText(list, message).performLongClick();
        // Each idle() lets work posted to the main thread run, so the selection bar is up before
        // its title is read.
        idle();
        assertEquals("1 Note selected", ((TextView) list.findViewById(R.id.dummy_toolbar_textview)).getText().toString());
        list.findViewById(R.id.delete_button).performClick();
        idle();
        // The latest dialog is the confirmation just opened by the delete button; its positive
        // button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();
    }

    @Test
    public void aScheduledNoteIsListedAndDeleted() throws Exception {
        // 2 * 24 * 60 = 2880 minutes ahead, far outside the 15-minute window named in the refusal
        // text.
        schedule("20002", "PTM on Monday", 2 * 24 * 60);
        ScheduledNotesActivity list = open("20002", "1 Scheduled Note");
        assertEquals("Class 6B", ((TextView) list.findViewById(R.id.channel_name_textview)).getText().toString());
        assertEquals("Scheduled Notes", ((TextView) list.findViewById(R.id.toolbar_subtitle_textview)).getText().toString());
        assertNotNull(GroupsArea.rowWithText(list, "PTM on Monday"));

        delete(list, "PTM on Monday");
        // The removal happens after the server answers, so the row's disappearance is polled
        // rather than checked straight after the dialog.
        waitFor("the list without the note", 30, () -> GroupsArea.rowWithText(list, "PTM on Monday") == null);
        assertFalse(list.findViewById(R.id.dummy_toolbar).isShown());
    }

    @Test
    public void aScheduledNoteDueWithinFifteenMinutesIsNotDeleted() throws Exception {
        // Ten minutes ahead falls inside the 15-minute limit, so the deletion must be refused.
        schedule("20001", "Bus leaves at noon", 10);
        ScheduledNotesActivity list = open("20001", "1 Scheduled Note");

        delete(list, "Bus leaves at noon");
        waitFor("the refusal", 30, () -> Screens.visibleTexts(list).contains("Selected note cannot be deleted now. "
                + "Scheduled notes can be deleted upto before 15 minutes of scheduled time"));
        assertNotNull(GroupsArea.rowWithText(list, "Bus leaves at noon"));
        // After the refusal the selection bar is gone while the list, still holding the row, stays
        // shown.
        assertFalse(list.findViewById(R.id.dummy_toolbar).isShown());
        assertTrue(list.findViewById(R.id.scheduled_notes_list).isShown());
    }
}
