/*
 * Robolectric tests of the note details screen, opened with the extras the channel screen passes.
 * They use notes already on the server and events composed in a second device session. Each test
 * signs in through the main screen, waits until the shared preferences name the expected user, and
 * then opens the details. Server-side effects such as read receipts and RSVP answers are checked
 * by asking the server for read statistics from the composer's session. Helpers find notes by
 * title in the local repository and click dialog rows by their text. Both activity controllers are
 * torn down after each test, details first.
 */
package com.drarobex.notes.ui.notedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.ui.share.SharedContentReceiverActivity;
import com.drarobex.notes.vidcomprnupload.ui.VideoDownloadResponseObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/**
 * Note details (job B7): opened as the group screen opens them, for notes that came from the
 * stand-in; reading, the admin's read statistics, an event's answer and calendar entry, forward.
 */
public class NoteDetailsActivityTest extends AppTest {

    /**
     * Kept as fields so the After hook can destroy them; either stays null when a test never
     * opened that screen.
     */
    private ActivityController<NoteListActivity> main;
    private ActivityController<NoteDetailsActivity> details;

    @After
    public void closeScreens() {
        // The details screen is torn down before the main screen, the reverse of the order they
        // were opened.
        if (details != null) {
            details.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Signs in and opens the main screen, from which the user reaches a group's notes. */
    private void signIn(String mobile, String password, String userId) throws InterruptedException {
        main = SignIn.mainScreenSynced(SignIn.as(mobile, password));
        // Signing in completes asynchronously; the user id appears under "logged_in_user" in the
        // "app_pref" preferences once it is done.
        waitFor("the main screen's user", 20, () -> userId.equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_pref", 0).getString("logged_in_user", null)));
    }

    /** As ChannelActivity opens a note's details. */
    private NoteDetailsActivity open(String noteId, String userId, String composer, String group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteDetailsActivity.class)
                .putExtra("id", noteId).putExtra("user_id", userId)
                .putExtra("composer", composer).putExtra("group_name", group);
        // setup runs create, start and resume, and idle lets the screen's loading finish before
        // the activity is returned.
        details = Robolectric.buildActivity(NoteDetailsActivity.class, intent).setup();
        idle();
        return details.get();
    }

    private static String text(NoteDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Read statistics of a note, as its composer's phone asks for them. */
    private static JSONObject stats(String noteId) throws Exception {
        // The statistics are requested from the composer's own session, and the first data entry
        // is returned, because only one note id is asked for.
        JSONObject reply = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject()
                .put("request", "notes_stat/v3.0").put("noteids", new JSONArray().put(noteId)).put("lastsyncts", "-1"));
        return reply.getJSONObject("response").getJSONArray("data").getJSONObject(0);
    }

    private static String ist(long millis) {
        // Locale.ENGLISH keeps the digits and separators fixed whatever the device locale. The
        // zone makes the text match the "Asia/Kolkata" timezone the note declares.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return format.format(new Date(millis));
    }

    /** Asha sends Class 6B an event starting in the given hours. */
    private static void sendEvent(String title, long hoursAhead) throws Exception {
        sendEvent(title, hoursAhead, "Families are welcome.");
    }

    /** The same, with the given description, or with none when it is null (it is optional). */
    private static void sendEvent(String title, long hoursAhead, String description) throws Exception {
        // Hours are turned into milliseconds, so 72 hours ahead adds 259,200,000 ms to now; the
        // event ends two hours after it begins.
        long begin = System.currentTimeMillis() + hoursAhead * 3600_000L;
        // org.json drops a key whose value is put as null, so a null description leaves the key
        // out of the event.
        JSONObject event = new JSONObject().put("beginTime", ist(begin)).put("endTime", ist(begin + 2 * 3600_000L))
                .put("allDay", false).put("location", "School ground").put("description", description);
        // nanoTime keeps each composed event's local id distinct, even within one test.
        JSONObject note = new JSONObject().put("lid", "lid" + System.nanoTime()).put("composer_id", "10001")
                .put("msgtype", 1).put("receivergroupids", "20002").put("note_type", 4)
                .put("title", title).put("msg", event.toString()).put("timezone", "Asia/Kolkata");
        JSONObject reply = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject()
                .put("request", "compose_note/v3.0").put("composer_id", "10001").put("note", note));
        // The reply text is passed as the failure message, so a rejected compose shows what the
        // server answered.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
    }

    private static String noteIdOf(String title) {
        // The date range is wide enough for any note time. The exact title check follows because a
        // text search can also return notes that merely contain the title.
        for (Note note : new NoteRepository(RuntimeEnvironment.getApplication()).searchNotesByText(title, new Date(0), new Date(Long.MAX_VALUE / 2))) {
            if (title.equals(note.title)) {
                return note.id;
            }
        }
        throw new AssertionError("no note " + title);
    }

    /** Taps the row of a dialog's list that shows the text (the list, not the row, takes the click). */
    private static void clickRow(View root, String text) {
        // Asserting that the text was found turns a missing row into a clear failure rather than a
        // null error.
        View row = find(root, text);
        assertNotNull(text, row);
        // Climbs from the matching text view to the child the AdapterView holds directly, because
        // only that child has a list position.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick passes the position and id, so the list's item listener receives the
        // tap as a real one would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first match in child order; contentEquals compares
        // the text with a CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void readingANoteShowsItMarksItReadAndTellsTheSchool() throws Exception {
        signIn("9800000004", "vikram123", "10004");
        NoteDetailsActivity activity = open("300003", "10004", "Asha Menon", "Class 6B");

        assertEquals("Sports day", text(activity, R.id.note_title_textview));
        assertEquals("By Asha Menon in Class 6B", text(activity, R.id.note_composer_channel_textview));
        assertTrue(text(activity, R.id.note_message_textview).startsWith("Sports day is on Saturday"));
        // The read flag is set locally as soon as the screen opens; the server's receipt is
        // awaited separately below.
        assertEquals(1, new NoteRepository(activity).getNoteById("300003").read_status);
        waitFor("the read receipt at the stand-in", 30, () -> {
            try {
                // The checked exceptions of stats are wrapped as AssertionError, so a failing
                // request ends the wait with its cause.
                return stats("300003").getJSONArray("details").toString().contains("10004");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // forward: to the share screen, with the note's title and text
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharedContentReceiverActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("Sports day", forward.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sports day is on Saturday"));
    }

    @Test
    public void anotherNotesFinishedDownloadLeavesTheOpenNoteAlone() throws Exception {
        signIn("9800000004", "vikram123", "10004");
        NoteDetailsActivity activity = open("300003", "10004", "Asha Menon", "Class 6B");
        // The open note's path is captured before the other note's event, so any change to it
        // would be detected.
        String path = new NoteRepository(activity).getNoteById("300003").mmpath_local;
        Note other = new Note();
        other.id = "300099";
        other.mmpath_local = new java.io.File(activity.getCacheDir(), "VID_other.mp4").getPath();

        // Posts a download-finished event for a different note; the open note must keep its stored
        // path and its title.
        EventBus.getDefault().post(new VideoDownloadResponseObject(other, 1, 0));
        idle();

        assertEquals(path, new NoteRepository(activity).getNoteById("300003").mmpath_local);
        assertEquals("Sports day", text(activity, R.id.note_title_textview));
    }

    @Test
    public void adminSeesHowManyHaveReadANote() throws Exception {
        // Priya reads the homework on her phone
        JSONObject read = AnotherDevice.login("priya.shah", "priya123").send(new JSONObject().put("request", "update_notes/v3.1")
                .put("version", "3.1").put("notes", new JSONArray().put(new JSONObject().put("id", "300001").put("readts", ist(System.currentTimeMillis())))));
        // One subscriber reads the note from another session before the admin signs in, giving a
        // known read count.
        assertEquals(read.toString(), 1, read.getInt("success"));
        signIn("9800000001", "asha123", "10001");
        NoteDetailsActivity activity = open("300001", "10001", "Asha Menon", "Class 5A");

        // Class 5A reaches Rahul and, for Aarav, Priya
        waitFor("the read statistics", 30, () -> text(activity, R.id.bottomSheettitle).equals("Read By: 1/2 Subscriber"));
        assertEquals(2, new NoteRepository(activity).getNoteById("300001").total_count);
    }

    @Test
    public void eventIsAnsweredAndAddedToTheCalendar() throws Exception {
        sendEvent("Annual day", 72);
        signIn("9800000004", "vikram123", "10004");
        String id = noteIdOf("Annual day");
        NoteDetailsActivity activity = open(id, "10004", "Asha Menon", "Class 6B");

        activity.findViewById(R.id.rsvp_response_button).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        clickRow(options.getWindow().getDecorView(), "Not Attending");
        idle();
        // Picking "Not Attending" must store "3" as the note's response_text.
        assertEquals("3", new NoteRepository(activity).getNoteById(id).response_text);
        waitFor("the answer at the stand-in", 30, () -> {
            try {
                // Polls until the server counts exactly one negative answer for this event.
                return stats(id).getJSONObject("stats").getInt("negative") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new android.content.pm.ActivityInfo();
        calendar.activityInfo.packageName = "calendar.app";
        calendar.activityInfo.name = "calendar.app.EditEvent";
        // Registers a calendar activity for the insert intent, so the intent resolves under
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(insert, calendar);
        activity.findViewById(R.id.rsvp_schedule_image_layout).performClick();
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Annual day", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("School ground", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void eventWithoutADescriptionKeepsItsAnswer() throws Exception {
        sendEvent("Science fair", 72, null);
        signIn("9800000004", "vikram123", "10004");
        String id = noteIdOf("Science fair");
        NoteDetailsActivity activity = open(id, "10004", "Asha Menon", "Class 6B");

        activity.findViewById(R.id.rsvp_response_button).performClick();
        idle();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not Attending");
        idle();
        assertEquals("3", new NoteRepository(activity).getNoteById(id).response_text);

        // opened again, the event shows the answer it was given
        details.pause().stop().destroy();
        NoteDetailsActivity again = open(id, "10004", "Asha Menon", "Class 6B");
        // Reopened, the button must show the answer saved earlier, even though the event has no
        // description.
        assertEquals("Not Attending", text(again, R.id.rsvp_response_button));
    }

    @Test
    public void eventStartingWithinTwelveHoursTakesNoAnswer() throws Exception {
        // The event begins 6 hours ahead, inside the twelve-hour window in the test's name.
        sendEvent("Parents meeting", 6);
        signIn("9800000004", "vikram123", "10004");
        String id = noteIdOf("Parents meeting");
        NoteDetailsActivity activity = open(id, "10004", "Asha Menon", "Class 6B");
        // The latest dialog is captured before the tap; finding the same dialog afterwards shows
        // that no answer dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();

        activity.findViewById(R.id.rsvp_response_button).performClick();

        // The closed message is looked for anywhere in the screen's view tree.
        waitFor("the closed message", 10, () -> find(activity.getWindow().getDecorView(), "RSVP for this event has been closed") != null);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
