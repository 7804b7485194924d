/*
 * Hosts a CommunityFragment built by newMyDiscussionInstance under a toolbar titled My Questions,
 * and acts as that fragment's navigation callback. onCreate loads typefaces, sets up the toolbar
 * and places the fragment with this activity as its CommunityNoteListCommunicationView. The
 * fragment then calls the open methods here, and each starts another community screen for a result
 * with its own request code. showMessageDialog shows text from the fragment in a one-button
 * dialog.
 */
package com.drarobex.notes.ui.community.Bookmark;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.ui.community.AskQuestionActivity;
import com.drarobex.notes.ui.community.AskReplyActivity;
import com.drarobex.notes.ui.community.CommunityFragment;
import com.drarobex.notes.ui.community.CommunityNoteListCommunicationView;
import com.drarobex.notes.ui.community.KnitLeaderboardActivity;
import com.drarobex.notes.ui.community.KnitProfileActivity;
import com.drarobex.notes.ui.community.ViewQuestionActivity;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.List;

public class BookmarkActivity extends BaseActivity implements CommunityNoteListCommunicationView {
    private Toolbar toolbar;
    /**
     * Typefaces are fetched once in onCreate; the title and button faces style the dialog in
     * showMessageDialog.
     */
    private Typeface titleTypeface;
    private Typeface bodyTypeface;
    private Typeface buttonTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        titleTypeface = TypefaceUtils.getTypeface(this, 1);
        buttonTypeface = TypefaceUtils.getTypeface(this, 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 3);
        setupToolbar();

        // Passing this activity lets the fragment call back into openReply, openQuestionViewer and
        // the other methods below.
        CommunityFragment fragment = CommunityFragment.newMyDiscussionInstance(this);

        // replace runs on every onCreate, so after a recreation any fragment restored into
        // blankFragment is swapped for this new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.blankFragment, fragment).commit();
    }

    public void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.community_toolbar);
        if (toolbar != null) {
            // The title view is read from the activity layout, not from inside the toolbar, and is
            // used without a null check, so the layout must hold it whenever it holds the toolbar.
            final TextView mTitle = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            mTitle.setText("My Questions");

            toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void openReply(Question mDiscussion) {
        Intent intent = new Intent(BookmarkActivity.this, AskReplyActivity.class);
        // The attachments are copied into a String array for the extra; getAttachments must not
        // return null, and an empty list gives a zero-length array.
        List<String> list = mDiscussion.getAttachments();
        String[] attachmentsArray = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            attachmentsArray[i] = list.get(i);

        // The Question goes into the intent whole, so it must be Parcelable or Serializable for
        // this putExtra call to compile.
        intent.putExtra("discussion", mDiscussion);
        intent.putExtra("ATTACHMENT", attachmentsArray);
        // Request code 1 marks results coming back from the reply screen.
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the question viewer by id only, unlike openReply, which passes the whole object.
     */
    @Override
    public void openQuestionViewer(Question question) {
        Intent intent = new Intent(BookmarkActivity.this, ViewQuestionActivity.class);
        intent.putExtra("discussionid", question.getQuestionId());
        startActivityForResult(intent, 7);
    }

    /**
     * Opens the question composer. Its result arrives with request code 15.
     */
    @Override
    public void openAskQuestion() {
        Intent intent = new Intent(BookmarkActivity.this, AskQuestionActivity.class);
        startActivityForResult(intent, 15);
    }

    /**
     * Opens the leaderboard with request code 2, the same code openKnitProfile uses, so results from
     * the two screens cannot be told apart by code alone.
     */
    @Override
    public void openLeaderboard() {
        Intent intent = new Intent(BookmarkActivity.this, KnitLeaderboardActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public void openKnitProfile() {
        Intent intent = new Intent(BookmarkActivity.this, KnitProfileActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public void showMessageDialog(String question) {
        // The positive button only closes the dialog; the title and button text use the typefaces
        // loaded in onCreate.
        MaterialDialog ko = new MaterialDialog.Builder(this).title("Message").content(question).typeface(titleTypeface, buttonTypeface).positiveText("Close").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                dialog.dismiss();
            }
        }).build();
        // A failure in show is caught so the screen keeps running; it is logged under the BOOKMARK
        // tag and reported to Crashlytics as a new Exception whose message NoteUtils builds.
        try {
            ko.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("BOOKMARK", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void onDismiss() {

    }
}
