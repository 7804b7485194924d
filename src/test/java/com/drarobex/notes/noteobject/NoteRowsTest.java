package com.drarobex.notes.noteobject;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.quiz.QuizActivity;
import com.drarobex.notes.views.UpvoteView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * B8: the note rows of a list (NoteObjectRecycleAdapter), here the group screen's as a parent
 * sees them: an upvote that reaches the school, a quiz's start button.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class NoteRowsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    /** The note's upvote count as its composer's phone gets it from the server. */
    private static int upvotes(String noteId) throws Exception {
        JSONArray notes = AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject()
                .put("request", "notes/v3.2").put("lastsyncts", "-1")).getJSONObject("response").getJSONArray("notes");
        for (int i = 0; i < notes.length(); i++) {
            if (noteId.equals(notes.getJSONObject(i).getString("id"))) {
                return notes.getJSONObject(i).getInt("opinioncount");
            }
        }
        throw new AssertionError("no note " + noteId);
    }

    @Test
    public void anUpvoteReachesTheSchoolAndAQuizRowStartsTheQuiz() throws Exception {
        String priya = GroupsArea.login("9800000003", "priya123");
        ActivityController<ChannelActivity> screen = GroupsArea.start(ChannelActivity.class,
                new Intent(app, ChannelActivity.class).putExtra("user_id", priya).putExtra("channel_id", "20001"));
        ChannelActivity group = screen.get();
        waitFor("the group's notes", 30, () -> GroupsArea.rowWithText(group, "Maths: exercise 4.2") != null
                && GroupsArea.rowWithText(group, "Fractions check") != null);

        // Rahul's homework: an upvote from Priya counts one
        UpvoteView upvote = GroupsArea.rowWithText(group, "Maths: exercise 4.2").findViewById(R.id.upvote_view);
        upvote.performClick();
        assertEquals("1", ((TextView) upvote.getChildAt(1)).getText().toString());

        // the quiz's start button opens the quiz to be taken
        GroupsArea.rowWithText(group, "Fractions check").findViewById(R.id.start_quiz).performClick();
        Intent quiz = GroupsArea.next(group);
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("300005", quiz.getStringExtra("noteid"));
        assertEquals(0, quiz.getIntExtra("quizmode", -1));

        // leaving the screen sends the upvote
        screen.pause();
        waitFor("the upvote at the server", 30, () -> {
            try {
                return upvotes("300002") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
