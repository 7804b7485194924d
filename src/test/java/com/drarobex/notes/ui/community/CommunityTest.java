/*
 * Robolectric tests drive the community screens against the server: each test signs a user in
 * through SignIn, builds a screen, and waits with waitFor until the expected text is visible
 * before acting on it. openFeed and openMyQuestions, with the inherited openThread and next, hand
 * over screens that are already loaded, so assertions do not race the network. After an upvote, a
 * post or an attachment, the tests open a fresh screen and read the result from it, so what they
 * check is what the server recorded. attachPhoto answers the activity's picker request with a file
 * URI in place of a real gallery.
 */
package com.drarobex.notes.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.Screens;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.ui.community.Bookmark.BookmarkActivity;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.utils.CommunityUtils;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs G1 to G5: the community feed, a question's thread, asking, answering with an attachment
 * and the user's own questions, for users the stand-in puts in its two communities.
 */
public class CommunityTest extends KnitTest {

    /** Signs in and opens the main screen on its community tab, as the community notification does. */
    static NoteListActivity openFeed(String mobile, String password, String expected) throws InterruptedException {
        // SignIn.as returns the intent that opens the main screen for this user; the "tilename"
        // extra is what steers it to the community tab, without which the expected question would
        // not be shown.
        Intent main = SignIn.as(mobile, password);
        main.putExtra("tilename", "Knit");
        NoteListActivity home = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        // The feed fills in asynchronously, so the caller gets the activity only once the expected
        // text is among the visible texts.
        waitFor("the community feed", 60, () -> Screens.visibleTexts(home).contains(expected));
        return home;
    }

    /**
     * The count is returned as the shown string, so callers compare it with "0" or "1" rather than
     * parsing it.
     */
    static String likes(View answerRow) {
        return ((TextView) answerRow.findViewById(R.id.community_answeritem_like_count)).getText().toString();
    }

    @Test
    public void feedShowsTheQuestionsOfTheUsersCommunitiesWithTheirFirstAnswer() throws Exception {
        // SEEDED is the question text expected in this user's feed; waiting on it means the feed
        // has finished loading.
        NoteListActivity home = openFeed("9800000003", "priya123", SEEDED);
        // The first answer is drawn in the same feed row as its question, so it must also appear
        // among the visible texts.
        assertTrue(Screens.visibleTexts(home).toString().contains(SEEDED_ANSWER));
        // another user's approved question carries no status, and no view shows a layout's placeholder
        String shown = Screens.visibleTexts(home).toString();
        // Each word is looked for in the joined string of all visible texts, so a match inside any
        // longer text also fails; the word is passed as the message and names what leaked.
        for (String word : new String[]{"rejected", "pending", "Whatquestion username", "composer info", "Badge name"}) {
            assertFalse(word, shown.contains(word));
        }
        // the feed also keeps the user's communities and the question templates
        assertEquals(2, CommunityUtils.getCommunities(home).size());
        assertEquals(2, CommunityUtils.getTemplates(home).size());
    }

    @Test
    public void threadShowsTheAnswersAndCountsAnUpvoteOncePerUser() throws Exception {
        SignIn.as("9800000003", "priya123");
        // Discussion id 400001 is the thread of the SEEDED question, whose first answer is
        // SEEDED_ANSWER.
        ViewQuestionActivity thread = openThread("400001", SEEDED_ANSWER);
        // findViewByPosition returns null until the RecyclerView has laid out the row, so the wait
        // guards the reads below.
        waitFor("the answer row", 10, () -> answerRow(thread, 0) != null);
        assertEquals("0", likes(answerRow(thread, 0)));
        assertFalse(Screens.visibleTexts(thread).toString().contains("composer info"));

        // Tapping the like layout of the first answer sends the upvote for the signed-in user.
        answerRow(thread, 0).findViewById(R.id.community_answeritem_like_layout).performClick();
        // The count is read from a newly opened thread rather than the tapped row, so it shows
        // what the server stored, not only a local change.
        ViewQuestionActivity again = openThread("400001", SEEDED_ANSWER);
        waitFor("one upvote", 10, () -> answerRow(again, 0) != null && likes(answerRow(again, 0)).equals("1"));

        // a second tap by the same user takes the upvote back instead of adding one
        answerRow(again, 0).findViewById(R.id.community_answeritem_like_layout).performClick();
        // Reopening again checks that the second tap brought the stored count back from 1 to 0.
        ViewQuestionActivity third = openThread("400001", SEEDED_ANSWER);
        waitFor("no upvote", 10, () -> answerRow(third, 0) != null && likes(answerRow(third, 0)).equals("0"));
    }

    /** Signs in and opens My Questions from the main screen's menu. */
    static BookmarkActivity openMyQuestions(String mobile, String password, String expected) throws InterruptedException {
        // Without the "tilename" extra the main screen opens on its default tab; this path reaches
        // My Questions through the menu instead.
        NoteListActivity home = Robolectric.buildActivity(NoteListActivity.class, SignIn.as(mobile, password)).setup().get();
        // chooseMenu inflates the options menu into a RoboMenu and selects the entry whose title
        // matches, failing when none does.
        chooseMenu(home, "My Questions");
        // next fails unless the last started intent targets BookmarkActivity, then builds that
        // screen from it.
        BookmarkActivity mine = next(home, BookmarkActivity.class);
        // Both conditions must hold; a caller passing "" relies on the second alone, since every
        // string contains the empty string.
        waitFor("the user's questions", 30, () -> Screens.visibleTexts(mine).toString().contains(expected)
                && !CommunityUtils.getCommunities(mine).isEmpty());
        return mine;
    }

    @Test
    public void myQuestionsFromTheMainMenuListTheUsersOwnQuestions() throws Exception {
        // SEEDED appears in this user's own list because this user is expected to have asked that
        // question.
        BookmarkActivity mine = openMyQuestions("9800000004", "vikram123", SEEDED);
        // the rejected question (older, second) says so once, and its thread tells why
        waitFor("the rejected question", 30, () -> Screens.visibleTexts(mine).contains("This question was rejected."));
        // Collections.frequency counts exact matches among the visible texts, so 1 proves that
        // only one row carries the status line.
        assertEquals(1, Collections.frequency(Screens.visibleTexts(mine), "This question was rejected."));
        RecyclerView rows = mine.findViewById(R.id.community_question_recycler);
        // Position 1 is the second row, which can be found now because the wait above let the list
        // lay out its rows.
        rows.getLayoutManager().findViewByPosition(1).performClick();
        ViewQuestionActivity thread = next(mine, ViewQuestionActivity.class);
        waitFor("the rejected thread", 30, () -> Screens.visibleTexts(thread).contains("This question was rejected."));
        // Tapping the status layout opens a MaterialDialog whose content view carries the reason
        // stored for the rejection.
        thread.findViewById(R.id.community_questionitem_status_layout).performClick();
        assertEquals("Bus timings are set by the transport office; please write to it.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void askedQuestionWithAPhotoIsPostedAndAnEmptyOneIsRefused() throws Exception {
        // An empty expected text means only the stored communities gate the wait, since a new
        // asker may have no questions listed.
        BookmarkActivity mine = openMyQuestions("9800000003", "priya123", "");
        FloatingActionsMenu fab = mine.findViewById(R.id.community_askquestion_fab);
        // next fails below unless expanding this menu started AskQuestionActivity.
        fab.expand();
        AskQuestionActivity ask = next(mine, AskQuestionActivity.class);

        // Posting with no text sets an error on the text field and leaves no result intent, so the
        // screen stays open.
        ask.findViewById(R.id.ask_question_post_button).performClick();
        assertNotNull(((EditText) ask.findViewById(R.id.ask_question_edittext)).getError());
        assertNull(shadowOf(ask).getResultIntent());

        // a photo from the gallery, previewed before it goes with the question
        attachPhoto(ask);
        ((RecyclerView) ask.findViewById(R.id.ask_question_attachment_recycler)).getLayoutManager()
                .findViewByPosition(0).findViewById(R.id.contentlayout).performClick();
        // Tapping the attachment row opens the preview screen; a non-null drawable shows the
        // picked file was decoded as an image.
        KnitPreviewImageActivity preview = next(ask, KnitPreviewImageActivity.class);
        assertNotNull(((ImageView) preview.findViewById(R.id.community_photoview)).getDrawable());

        ((EditText) ask.findViewById(R.id.ask_question_edittext)).setText("Is there a uniform for sports day?");
        ask.findViewById(R.id.ask_question_post_button).performClick();
        // The ask screen finishes itself once the post succeeds, so isFinishing is the completion
        // signal.
        waitFor("the question to be posted", 30, ask::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        // A new BookmarkActivity is built because the list of mine was loaded before the question
        // existed.
        BookmarkActivity again = start(BookmarkActivity.class, new Intent(mine, BookmarkActivity.class));
        // The attachment recycler having one child proves the photo was sent with the question and
        // shown back.
        waitFor("the new question with its photo", 30, () -> Screens.visibleTexts(again).contains("Is there a uniform for sports day?")
                && ((RecyclerView) again.findViewById(R.id.knit_question_item_attachmentrecycler)).getChildCount() == 1);
    }

    @Test
    public void aSecondImageIsRefusedWhenTwoFilesAreAllowed() throws Exception {
        BookmarkActivity mine = openMyQuestions("9800000003", "priya123", "");
        // commit writes synchronously, so the limit of 2 is already in preferences when the ask
        // screen is opened below.
        CommunityUtils.getPrefs(mine).edit().putInt("attachmentslimit", 2).commit();
        FloatingActionsMenu fab = mine.findViewById(R.id.community_askquestion_fab);
        fab.expand();
        AskQuestionActivity ask = next(mine, AskQuestionActivity.class);

        attachPhoto(ask);

        // at most one image goes with a question, whatever the number of files allowed
        while (shadowOf(ask).getNextStartedActivityForResult() != null) {
            // the screens started for a result so far are left aside
        }
        // This is the second image tap, after attachPhoto has already added one image.
        ask.findViewById(R.id.ask_question_attach_image_button).performClick();
        assertNull(shadowOf(ask).getNextStartedActivityForResult());
        // Refusing the image shows a toast instead of starting a picker, so the queue stays empty.
        assertEquals("You can attach only one image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerWithADocumentIsPostedAndItsAttachmentDownloads() throws Exception {
        // A different account signs in to answer, so the answer comes from someone other than the
        // asker.
        SignIn.as("9800000001", "asha123");
        ViewQuestionActivity thread = openThread("400001", SEEDED);
        thread.findViewById(R.id.btnWriteAnswer).performClick();
        AskReplyActivity reply = next(thread, AskReplyActivity.class);
        // The reply screen repeats the question text it answers, passed on from the thread.
        assertEquals(SEEDED, ((TextView) reply.findViewById(R.id.ask_reply_question_textview)).getText().toString());

        File document = new File(reply.getFilesDir(), "holidays.pdf");
        // The bytes begin with a PDF header; the file name is what the attachment row is expected
        // to show.
        Files.write(document.toPath(), "%PDF-1.4 holiday list".getBytes());
        reply.findViewById(R.id.ask_reply_attach_document_button).performClick();
        // The attach button starts a picker for a result; the test answers that same request with
        // the file's URI.
        Intent picker = shadowOf(reply).getNextStartedActivityForResult().intent;
        shadowOf(reply).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // idle runs the queued main-looper work so the attachment row is bound before it is read.
        idle();
        assertEquals("holidays.pdf", ((TextView) ((RecyclerView) reply.findViewById(R.id.ask_reply_attachment_recycler))
                .getLayoutManager().findViewByPosition(0).findViewById(R.id.knit_attachment_textview)).getText().toString());

        ((EditText) reply.findViewById(R.id.ask_reply_edittext)).setText("The holiday list is attached.");
        reply.findViewById(R.id.ask_reply_post_button).performClick();
        // As with asking, the reply screen finishes itself once the answer is accepted, with
        // RESULT_OK.
        waitFor("the answer to be posted", 30, reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        // The thread is reopened so the new answer and its attachment come from the server, not
        // from the reply screen.
        ViewQuestionActivity updated = openThread("400001", "The holiday list is attached.");
        waitFor("the attachment row", 10, () -> Screens.visibleTexts(updated).contains("holidays.pdf"));
    }

    /** Picks a one-pixel photo from the gallery for the question, as the user does. */
    private static void attachPhoto(AskQuestionActivity ask) throws Exception {
        // The image is written into the app's files directory from the Base64 literal, so the
        // picker result can point at a real file.
        File photo = new File(ask.getFilesDir(), "sports-kit.png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
        ask.findViewById(R.id.ask_question_attach_image_button).performClick();
        // The attach tap queued a request for a result; the test replies to that intent with
        // RESULT_OK and the photo's URI.
        Intent picker = shadowOf(ask).getNextStartedActivityForResult().intent;
        shadowOf(ask).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // idle lets the activity handle the result and add the attachment row before the caller
        // looks for it.
        idle();
    }
}
