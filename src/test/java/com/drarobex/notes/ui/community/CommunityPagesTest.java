/*
 * Robolectric tests of the community pages, built on KnitTest's helpers (start, intent, text,
 * next, openThread, answerRow) with SignIn choosing the account. Each test signs in and starts a
 * page directly with an intent. It waits for the page's lists to fill, then checks texts, result
 * codes and the intents a tap starts. Picker screens are started as their own activities, and
 * their result intent is passed back with receiveResult so the asking screen updates. The two
 * static helpers look the answer's attachment row up anew on each call and let pending requests
 * finish, because the thread's rows are rebound as replies arrive.
 */
package com.drarobex.notes.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.Screens;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.ui.community.Bookmark.BookmarkActivity;
import com.drarobex.notes.ui.community.badge.BadgeDetailActivity;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.GalleryView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job G6: leaderboard, profile, the members of a community, the community and template pickers,
 * attachments (download, open, a failed download, the image gallery) and the badge page.
 */
public class CommunityPagesTest extends KnitTest {


    @Test
    public void leaderboardAndProfileCountThePointsOfQuestionsAnswersAndUpvotes() throws Exception {
        SignIn.as("9800000001", "asha123");
        KnitLeaderboardActivity leaders = start(KnitLeaderboardActivity.class, intent(KnitLeaderboardActivity.class));
        RecyclerView list = leaders.findViewById(R.id.leaderboard_recycler);
        // Four rows are expected; positions 0 and 1 must be the top two in order, the first with
        // 10 points.
        waitFor("the leaderboard", 30, () -> list.getChildCount() == 4);
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Asha Menon", ((TextView) first.findViewById(R.id.lbitem_name)).getText().toString());
        assertEquals("10", ((TextView) first.findViewById(R.id.lbitem_points)).getText().toString());
        View second = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Vikram Iyer", ((TextView) second.findViewById(R.id.lbitem_name)).getText().toString());

        KnitProfileActivity profile = start(KnitProfileActivity.class, intent(KnitProfileActivity.class));
        // The profile fills after loading, so the test waits on the name before reading the
        // counts.
        waitFor("the profile", 30, () -> text(profile, R.id.knit_user_profilename).equals("Asha Menon"));
        // 10 points with one answer and no questions, matching the first leaderboard row.
        assertEquals("10", text(profile, R.id.knit_profile_pointstext));
        assertEquals("1", text(profile, R.id.knit_profile_answerstext));
        assertEquals("0", text(profile, R.id.knit_profile_questionstext));
    }

    @Test
    public void pickersFillAQuestionThatAwaitsApprovalAndACommunityShowsItsMembers() throws Exception {
        SignIn.as("9800000003", "priya123");
        BookmarkActivity mine = start(BookmarkActivity.class, intent(BookmarkActivity.class));
        // The pickers read the stored communities and templates, so the bookmark page is opened
        // first and the test waits until two of each exist.
        waitFor("the communities", 30, () -> CommunityUtils.getCommunities(mine).size() == 2
                && CommunityUtils.getTemplates(mine).size() == 2);
        AskQuestionActivity ask = start(AskQuestionActivity.class, intent(AskQuestionActivity.class));
        assertEquals("All communities", text(ask, R.id.ask_question_community_textview));

        ask.findViewById(R.id.ask_question_community_textview).performClick();
        // The community field starts the picker for a result; the test takes that intent and
        // starts the picker itself.
        Intent pick = shadowOf(ask).getNextStartedActivityForResult().intent;
        CommunitySelectActivity communities = start(CommunitySelectActivity.class, pick);
        RecyclerView rows = communities.findViewById(R.id.community_select_recyclerview);
        // Tapping row 1 picks the second community, and the picker finishes with result code 11.
        rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.community_item_rootlayout).performClick();
        assertEquals(11, shadowOf(communities).getResultCode());
        // Passing the picker's result back with the same request intent sets the community field.
        shadowOf(ask).receiveResult(pick, 11, shadowOf(communities).getResultIntent());
        assertEquals("Class 5A Maths", text(ask, R.id.ask_question_community_textview));

        ask.findViewById(R.id.ask_question_template_textview).performClick();
        Intent pickTemplate = shadowOf(ask).getNextStartedActivityForResult().intent;
        TemplateSelectActivity templates = start(TemplateSelectActivity.class, pickTemplate);
        RecyclerView templateRows = templates.findViewById(R.id.community_select_recyclerview);
        templateRows.getLayoutManager().findViewByPosition(0).findViewById(R.id.community_template_item_rootlayout).performClick();
        // The template picker's result goes back with code 12; the template fills both the
        // question text and the tags.
        shadowOf(ask).receiveResult(pickTemplate, 12, shadowOf(templates).getResultIntent());
        assertEquals("My child needs help with this homework: ", text(ask, R.id.ask_question_edittext));
        assertEquals("homework", text(ask, R.id.ask_question_tags_edittext));

        // Class 5A Maths approves questions by hand: the question waits, seen only by its composer
        ((EditText) ask.findViewById(R.id.ask_question_edittext)).append("fractions, exercise 4.2");
        // append keeps the template's text, so the posted question is the template followed by
        // this text.
        ask.findViewById(R.id.ask_question_post_button).performClick();
        // Posting finishes the ask screen once it succeeds.
        waitFor("the question to be posted", 30, ask::isFinishing);
        BookmarkActivity posted = start(BookmarkActivity.class, intent(BookmarkActivity.class));
        RecyclerView questions = posted.findViewById(R.id.community_question_recycler);
        waitFor("the posted question", 30, () -> questions.getChildCount() == 1);
        // The full notice must appear exactly once, and the shorter label must not appear at all.
        assertEquals(1, Collections.frequency(Screens.visibleTexts(posted), "This question is pending approval."));
        assertFalse(Screens.visibleTexts(posted).contains("Pending approval"));
        questions.getChildAt(0).performClick();
        // next returns the thread page that the tapped row started.
        ViewQuestionActivity pending = next(posted, ViewQuestionActivity.class);
        waitFor("the pending thread", 30, () -> Screens.visibleTexts(pending).contains("This question is pending approval."));

        // The community picked earlier is read back from the picker's result to open its member
        // page.
        Community community = shadowOf(communities).getResultIntent().getParcelableExtra("community");
        CommunityViewActivity members = start(CommunityViewActivity.class,
                intent(CommunityViewActivity.class).putExtra("community", community));
        RecyclerView people = members.findViewById(R.id.community_subscribers_recycler_view);
        // The community is expected to list three members.
        waitFor("the members", 30, () -> people.getChildCount() == 3);
        assertTrue(Screens.visibleTexts(members).contains("Rahul Verma"));
    }

    /** The attachment row of the thread's first answer, as shown now (rows are rebound as replies arrive). */
    static View file(ViewQuestionActivity thread, int index) {
        // The attachments belong to the first answer's row, which is looked up again on every
        // call.
        RecyclerView files = answerRow(thread, 0).findViewById(R.id.knit_answer_item_attachmentrecycler);
        // findViewByPosition returns null for an item that is not laid out, so the index must be
        // on screen.
        return files.getLayoutManager().findViewByPosition(index);
    }

    /** Lets the thread's remaining requests (replies, reads) come back before tapping. */
    static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 50 ms sleep give about a second for replies to reach the
        // main looper.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void attachmentsDownloadAndOpenAFailedOneSaysSoAndImagesOpenInTheGallery() throws Exception {
        // the app's media folder is a static (Constants.baseDir) made in the JVM's first test: the
        // device's storage is the one it names, as it is for a process
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.baseDir).getParent());
        SignIn.as("9800000003", "priya123");
        ViewQuestionActivity thread = openThread("400001", "term-2-timetable.pdf");
        // The second attachment's name shows up later than the first, so the test waits for it
        // before settling.
        waitFor("both attachments", 10, () -> Screens.visibleTexts(thread).contains("holiday-list.pdf"));
        settle();

        // The download of attachment 1 is expected to fail, which its error layout shows.
        file(thread, 1).findViewById(R.id.knit_attachment_downloadlayout).performClick();
        waitFor("the failed download", 30, () -> file(thread, 1).findViewById(R.id.knit_attachment_error_layout).isShown());

        // a PDF reader on the device
        ComponentName reader = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity whose VIEW filter takes application/pdf, so opening a downloaded
        // PDF resolves to it.
        packages.addActivityIfNotPresent(reader);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        packages.addIntentFilterForActivity(reader, pdf);
        file(thread, 0).findViewById(R.id.knit_attachment_downloadlayout).performClick();
        // The row gets a click listener only once its download is done, so hasOnClickListeners
        // marks completion.
        waitFor("the downloaded file", 30, () -> file(thread, 0).hasOnClickListeners());
        file(thread, 0).performClick();
        Intent opened = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());

        RecyclerView images = thread.findViewById(R.id.knit_question_item_attachmentrecycler);
        // The image tap starts the gallery through the application, so the next started activity
        // is read from the application's shadow.
        images.getLayoutManager().findViewByPosition(0).findViewById(R.id.contentImage).performClick();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<?> items = (ArrayList<?>) gallery.getSerializableExtra("items");
        // The gallery gets the attachment urls as a list under "items"; with one item its counter
        // reads "1 of 1".
        assertEquals("https://community.example/discussion/attachment/500001", items.get(0));
        GalleryView shown = start(GalleryView.class, gallery);
        assertEquals("1 of 1", text(shown, R.id.gallery_counter_textview));
    }

    @Test
    public void badgeOfAnAnswerOpensTheBadgePage() throws Exception {
        SignIn.as("9800000003", "priya123");
        ViewQuestionActivity thread = openThread("400001", SEEDED_ANSWER);
        // The badge area on the first answer starts the badge page, which must load a fixed
        // address into its web view.
        answerRow(thread, 0).findViewById(R.id.cl_badge_layout_container).performClick();
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BadgeDetailActivity page = start(BadgeDetailActivity.class, badge);
        assertEquals("https://app.badges.example/knowyourbadge",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
