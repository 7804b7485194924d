/*
 * Takes the quiz and survey notes a parent receives through QuizActivity, after signIn has set up
 * the main screen. open starts the screen with a note id and a quizmode: 0 for a fresh attempt, 1
 * to resume an aborted one, and 2 to replay a finished one, as these tests use them. choose, next
 * and question work the screen as a user would, and stored reads the quiz back from the note's
 * message as JSON. waitForSubmission runs the started services until the queued submission leaves
 * ServerRequestRepository, and stopServices stops them after each test so none outlives it.
 */
package com.drarobex.notes.ui.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * D11: the quiz (note 300005) and the survey (300006) the stand-in sends to Class 5A, taken by
 * Priya, whose son is in the class: taken and submitted, refused with questions unanswered,
 * left and resumed, replayed, and a survey, which has no right answers.
 */
public class QuizTest extends AppTest {

    /**
     * These are the note ids of the quiz and the survey the server delivers to the class.
     */
    private static final String QUIZ = "300005";
    private static final String SURVEY = "300006";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        StartedServices.stopAll();
    }

    private static void signIn() throws InterruptedException {
        Intent main = SignIn.as("9800000003", "priya123");
        // Setting up the main screen lets the app run the same start-up it runs after a real login
        // before any quiz is opened.
        Robolectric.buildActivity(NoteListActivity.class, main).setup();
        idle();
    }

    /** The quiz screen as the group screen opens it (noteid, quizmode). */
    private QuizActivity open(String noteId, int mode) {
        Intent intent = new Intent(app, QuizActivity.class).putExtra("noteid", noteId).putExtra("quizmode", mode);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        idle();
        return quiz;
    }

    /** Taps option (0-based) of the question on screen. */
    private static void choose(QuizActivity quiz, int option) {
        RecyclerView options = quiz.findViewById(R.id.quiz_options_recyclerview);
        // A RecyclerView creates no view holders until it is laid out. Measuring it and laying it
        // out in a 1000 by 2000 box creates holders for the options, so
        // findViewHolderForAdapterPosition does not return null.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        options.findViewHolderForAdapterPosition(option).itemView.findViewById(R.id.option_root).performClick();
        idle();
    }

    private static void next(QuizActivity quiz) {
        quiz.findViewById(R.id.quiz_next_button).performClick();
        idle();
    }

    private static String question(QuizActivity quiz) {
        return ((TextView) quiz.findViewById(R.id.quiz_question_textview)).getText().toString();
    }

    private Quiz stored(String noteId) {
        // The quiz, its answers and its status are kept as JSON in the note's message field, so
        // Gson rebuilds a Quiz from that field.
        return new Gson().fromJson(new NoteRepository(app).getNoteById(noteId).message, Quiz.class);
    }

    /** The stored submission, sent by the uploader the app started, until the stand-in took it. */
    private void waitForSubmission(String noteId) throws InterruptedException {
        ServerRequestRepository requests = new ServerRequestRepository(app);
        // The submission is queued under the note id itself. It must exist before the wait, or the
        // wait would pass at once.
        assertTrue(requests.existsById(noteId));
        waitFor("the submission", 60, () -> {
            // Robolectric does not run started services by itself, so each poll runs the queued
            // ones to send the request.
            StartedServices.run();
            return !requests.existsById(noteId);
        });
    }

    @Test
    public void aQuizIsTakenSubmittedAndSummarised() throws Exception {
        signIn();
        QuizActivity quiz = open(QUIZ, 0);
        assertEquals("What is 1/2 + 1/4?", question(quiz));

        choose(quiz, 0);  // 3/4, right
        next(quiz);
        choose(quiz, 0);  // 2/5, wrong
        next(quiz);
        assertEquals("Is 4/8 equal to 1/2?", question(quiz));
        choose(quiz, 0);  // yes, right
        quiz.findViewById(R.id.quiz_submit_button).performClick();
        idle();

        Intent summary = shadowOf(quiz).getNextStartedActivity();
        assertEquals(QuizSummaryActivity.class.getName(), summary.getComponent().getClassName());
        QuizSummaryActivity screen = Robolectric.buildActivity(QuizSummaryActivity.class, summary).setup().get();
        // Two of the three answers are right, and the leading space is part of the label's text.
        assertEquals(" 2", ((TextView) screen.findViewById(R.id.correct_answers)).getText().toString());
        assertEquals(" 1", ((TextView) screen.findViewById(R.id.incorrect_answers)).getText().toString());
        // 2 of 3 is 66.67 percent, shown truncated as 66 rather than rounded up.
        assertEquals("66 %", ((TextView) screen.findViewById(R.id.percentageScore)).getText().toString());
        // Completion is stored locally first, and the upload is checked separately afterwards.
        assertEquals(Quiz.QUIZ_COMPLETED, stored(QUIZ).getQuizstatus());
        waitForSubmission(QUIZ);
    }

    @Test
    public void aQuizWithUnansweredQuestionsIsNotSubmitted() throws Exception {
        signIn();
        QuizActivity quiz = open(QUIZ, 0);
        choose(quiz, 0);
        next(quiz);
        // The second next leaves question two unanswered and shows question three, also
        // unanswered.
        next(quiz);

        quiz.findViewById(R.id.quiz_submit_button).performClick();
        idle();

        assertEquals("Please answer all the questions", ShadowToast.getTextOfLatestToast());
        assertFalse(quiz.isFinishing());
        assertNull(shadowOf(quiz).getNextStartedActivity());
        // Nothing is queued for upload when the all-answered check fails.
        assertFalse(new ServerRequestRepository(app).existsById(QUIZ));
    }

    @Test
    public void aQuizLeftMidwayResumesWithItsAnswersAndTimeLeft() throws Exception {
        signIn();
        QuizActivity quiz = open(QUIZ, 0);
        choose(quiz, 0);

        // Back opens a confirmation that counts how many of the three questions were answered.
        quiz.onBackPressed();
        Dialog abort = ShadowDialog.getLatestDialog();
        assertEquals("You have attempted 1/3. Do you want to abort this message.",
                ((TextView) abort.findViewById(R.id.tv_description)).getText().toString());
        abort.findViewById(R.id.tv_positive_btn).performClick();
        idle();
        assertTrue(quiz.isFinishing());
        Quiz left = stored(QUIZ);
        assertEquals(Quiz.QUIZ_ABORTED, left.getQuizstatus());
        // Selected options are zero-based, so 0 means the first option was kept.
        assertEquals(0, left.getQuestion(0).getSelectedoption());

        // Mode 1 resumes the aborted attempt, so the saved answer is still there and the abort
        // dialog still counts one of three.
        QuizActivity resumed = open(QUIZ, 1);
        assertEquals(0, stored(QUIZ).getQuestion(0).getSelectedoption());
        resumed.onBackPressed();
        assertEquals("You have attempted 1/3. Do you want to abort this message.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void aFinishedQuizIsReplayedWithoutBeingSentAgain() throws Exception {
        signIn();
        QuizActivity quiz = open(QUIZ, 0);
        // Answers all three questions and moves on only after the first two, since the third is
        // the last.
        for (int i = 0; i < 3; i++) {
            choose(quiz, 0);
            if (i < 2) {
                next(quiz);
            }
        }
        quiz.findViewById(R.id.quiz_submit_button).performClick();
        idle();
        waitForSubmission(QUIZ);

        QuizActivity replay = open(QUIZ, 2);
        RecyclerView options = replay.findViewById(R.id.quiz_options_recyclerview);
        // The first question shown in the replay offers three options.
        assertEquals(3, options.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            choose(replay, 1);
            if (i < 2) {
                next(replay);
            }
        }
        replay.findViewById(R.id.quiz_submit_button).performClick();
        idle();

        assertEquals(QuizSummaryActivity.class.getName(), shadowOf(replay).getNextStartedActivity().getComponent().getClassName());
        // A replay shows the summary but queues nothing. The stored answers keep the first
        // attempt's option 0 even though option 1 was picked this time.
        assertFalse(new ServerRequestRepository(app).existsById(QUIZ));
        assertEquals(0, stored(QUIZ).getQuestion(0).getSelectedoption());
    }

    @Test
    public void aSurveyHasNoScoreAndIsSent() throws Exception {
        signIn();
        QuizActivity survey = open(SURVEY, 0);
        assertEquals("Which event should come first?", question(survey));
        // The survey has two questions, and submit is pressed on the second.
        choose(survey, 2);
        next(survey);
        choose(survey, 0);

        survey.findViewById(R.id.quiz_submit_button).performClick();
        idle();

        // A survey ends with a thank-you toast and closes without starting a summary screen.
        assertEquals("Thank you for submitting survey.", ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());
        assertNull(shadowOf(survey).getNextStartedActivity());
        waitForSubmission(SURVEY);
    }
}
