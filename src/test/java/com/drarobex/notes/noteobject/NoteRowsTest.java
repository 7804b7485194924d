/*
 * Exercises the note rows of the group screen the way a parent uses them: tapping an upvote, a
 * quiz's start button, a voice note's media button and a link in a note's text. Notes are put on
 * the server through AnotherDevice logins, the group screen is opened through GroupsArea, and rows
 * are looked up by their visible text once waitFor sees them. Results are checked either in the
 * intents a row starts or, for the upvote and the download, in what the server and the note
 * repository hold afterwards. closeScreens runs after every test so screens and services do not
 * leak into the next one.
 */
package com.drarobex.notes.noteobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.services.AudioPlayerService;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.quiz.QuizActivity;
import com.drarobex.notes.utils.TrackLinkUtils;
import com.drarobex.notes.views.UpvoteView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * B8: the note rows of a list (NoteObjectRecycleAdapter), here the group screen's as a parent
 * sees them: an upvote that reaches the school, a quiz's start button, a link in a note, a voice
 * note downloaded and played.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class NoteRowsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        // Screens and started services from one test would otherwise keep running into the next
        // test's app.
        GroupsArea.closeScreens();
        StartedServices.stopAll();
    }

    /** Taps the row's media button (Dexter finds the storage permission granted at login). */
    private static void tapMedia(ChannelActivity group, String title) {
        GroupsArea.rowWithText(group, title).findViewById(R.id.mediaController).performClick();
        // The click posts its work, so the looper is drained before the caller looks at started
        // services.
        idle();
    }

    /** The note's upvote count as its composer's phone gets it from the server. */
    private static int upvotes(String noteId) throws Exception {
        // Reads the notes as the composer's own login gets them, so the count shown is the
        // server's and not the local one.
        JSONArray notes = AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject()
                .put("request", "notes/v3.2").put("lastsyncts", "-1")).getJSONObject("response").getJSONArray("notes");
        for (int i = 0; i < notes.length(); i++) {
            if (noteId.equals(notes.getJSONObject(i).getString("id"))) {
                // Returns the upvote count of the first note with the given id.
                return notes.getJSONObject(i).getInt("opinioncount");
            }
        }
        // Reached only if the note is not in the server's list.
        throw new AssertionError("no note " + noteId);
    }

    @Test
    public void anUpvoteReachesTheSchoolAndAQuizRowStartsTheQuiz() throws Exception {
        String priya = GroupsArea.login("9800000003", "priya123");
        ActivityController<ChannelActivity> screen = GroupsArea.start(ChannelActivity.class,
                new Intent(app, ChannelActivity.class).putExtra("user_id", priya).putExtra("channel_id", "20001"));
        ChannelActivity group = screen.get();
        // Both rows must be on screen before either is tapped.
        waitFor("the group's notes", 30, () -> GroupsArea.rowWithText(group, "Maths: exercise 4.2") != null
                && GroupsArea.rowWithText(group, "Fractions check") != null);

        // Rahul's homework: an upvote from Priya counts one
        UpvoteView upvote = GroupsArea.rowWithText(group, "Maths: exercise 4.2").findViewById(R.id.upvote_view);
        upvote.performClick();
        // The count is shown in the upvote view's second child and updates at once on the tap.
        assertEquals("1", ((TextView) upvote.getChildAt(1)).getText().toString());

        // the quiz's start button opens the quiz to be taken
        GroupsArea.rowWithText(group, "Fractions check").findViewById(R.id.start_quiz).performClick();
        Intent quiz = GroupsArea.next(group);
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        // The quiz opens for note 300005 in quiz mode 0.
        assertEquals("300005", quiz.getStringExtra("noteid"));
        assertEquals(0, quiz.getIntExtra("quizmode", -1));

        // leaving the screen sends the upvote
        screen.pause();
        // The upvote is sent only once the screen pauses, so the server is polled until it counts
        // it.
        waitFor("the upvote at the server", 30, () -> {
            try {
                return upvotes("300002") == 1;
            } catch (Exception e) {
                // Wraps checked exceptions so the lambda can be used as a condition.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aVoiceNoteIsDownloadedFromItsRowAndThenPlayed() throws Exception {
        byte[] song = new byte[4096];
        // A fixed byte pattern lets the downloaded file be compared byte for byte with what was
        // uploaded.
        Arrays.fill(song, (byte) 7);
        JSONObject sent = AnotherDevice.login("rahul.verma", "rahul123").sendWithFile(new JSONObject()
                .put("lid", "lid" + System.nanoTime()).put("composer_id", "10002").put("msgtype", 1)
                .put("receivergroupids", "20001").put("note_type", 6).put("mmtype", 3).put("title", "Assembly song")
                .put("msg", "").put("extension", "m4a").put("timezone", "Asia/Kolkata"), "song.m4a", song);
        // On failure the message shows the server's whole answer.
        assertEquals(sent.toString(), 1, sent.getInt("success"));
        ChannelActivity group = GroupsArea.groupScreen("9800000003", "priya123", "20001");
        waitFor("the voice note", 30, () -> GroupsArea.rowWithText(group, "Assembly song") != null);
        // The server's id for the note, used to find it in the local repository.
        String id = sent.getJSONObject("response").getJSONArray("notes").getJSONObject(0).getString("id");

        // the first tap downloads it through the media downloader, on a device with room for it
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        tapMedia(group, "Assembly song");
        // Runs the services the tap started, which perform the download.
        StartedServices.run();
        GroupsArea.passSeconds(2);
        waitFor("the downloaded file", 30, () -> {
            Note note = new NoteRepository(app).getNoteById(id);
            // Waits until the repository records a local path and that file exists.
            return note.mmpath_local != null && new File(note.mmpath_local).exists();
        });
        // the row takes the file (and shows its length) only when the downloader's event reaches it
        waitFor("the row to hold the file", 30, () -> ((TextView) GroupsArea.rowWithText(group, "Assembly song")
                .findViewById(R.id.mediaInfo)).getText().toString().contains(":"));
        File file = new File(new NoteRepository(app).getNoteById(id).mmpath_local);
        // The file on disk must equal the uploaded bytes.
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // the next plays the file (services the download started are left aside)
        while (shadowOf(app).getNextStartedService() != null) {
            idle();
        }
        tapMedia(group, "Assembly song");
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), play.getComponent().getClassName());
        // The player gets the downloaded file's path and the note id.
        assertEquals(file.getPath(), play.getStringExtra("audiofilepath"));
        assertEquals(id, play.getStringExtra("note_id"));
    }

    @Test
    public void aLinkInANoteOpensInTheBrowser() throws Exception {
        JSONObject sent = AnotherDevice.login("asha.menon", "asha123").sendNote("20001", "Circular",
                "The new timetable is at https://school.example/timetable today.");
        assertEquals(sent.toString(), 1, sent.getInt("success"));
        ChannelActivity group = GroupsArea.groupScreen("9800000003", "priya123", "20001");
        waitFor("the note", 30, () -> GroupsArea.rowWithText(group, "The new timetable") != null);

        TextView body = GroupsArea.rowWithText(group, "The new timetable").findViewById(R.id.note_body_textview);
        // Collects every clickable link span in the note body; exactly one is expected for the one
        // address in the text.
        TrackLinkUtils.InternalURLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), TrackLinkUtils.InternalURLSpan.class);
        assertEquals(1, links.length);
        // Calls the span directly, as a tap on the link would.
        links[0].onClick(body);
        Intent open = GroupsArea.next(group);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The browser intent carries the address exactly as written in the note.
        assertEquals("https://school.example/timetable", open.getDataString());
    }
}
