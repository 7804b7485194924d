/*
 * Shows one community question with its attachments and paged answers, and lets the user post a
 * quick reply, follow the question or open a full reply screen. onStart drives the setup: unless
 * shouldRefresh has been cleared through setLoading or setRefreshing, it rebinds every view and
 * asks the presenter to load the discussion whose id comes from the launching intent. The
 * presenter calls back into showQuestion, showAnswers, addAnswer and the error methods.
 * showQuestion binds the question, builds the answer list and scroll listener, then requests the
 * first page of replies. Swipe refresh, a return from the reply screen and a code-2 CommunityEvent
 * from the default EventBus all rerun onStart, while error code 502 refreshes the session instead
 * of offering a retry.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.AnswerAdapter;
import com.drarobex.notes.community.adapters.AttachmentViewAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.ui.notelist.grouplist.GroupListEvent;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class ViewQuestionActivity extends BaseActivity implements QuestionAttachmentView, ViewQuestionView {

    /**
     * The class name is appended to a shared prefix, so log lines from this screen can be filtered
     * together with other community screens.
     */
    private static final String TAG = "CommunityDebug" + ViewQuestionActivity.class.getSimpleName();

    private ConstraintLayout coordinatorLayout;
    private NestedScrollView scrollView;
    private RelativeLayout progressLayout;
    private RelativeLayout userActionLayout;

    private RecyclerView answerRecycler;
    private AnswerAdapter answerAdapter;
    private TextView emptyView;
    private TextView questionText;
    private TextView userName;
    private TextView communityName;
    private TextView composerInfo;
    private TextView dateTime;
    private ImageView avatar;
    private TextView toolbarTitle;

    //Retry Views
    private LinearLayout retryLayout;
    private RelativeLayout retryProgressLayout;
    private TextView retryMessage;
    private Button retryButton;

    private Toolbar toolbar;

    private Typeface titleFont;
    private Typeface bodyFont;
    private Typeface captionFont;
    private Typeface headerFont;

    /**
     * Read from the "discussionid" intent extra in readDiscussionId and passed to
     * presenter.loadDiscussion, both on the first load and on retry.
     */
    private String discussionId;
    private FrameLayout quickAnswerLayout;
    private EditText quickAnswerBox;
    private ImageView sendButton;
    private Snackbar snackbar;
    private TextView followButton;
    private TextView viewCountView;
    private View pointView;

    private LetterTileProvider letterTileProvider;

    //Attachments
    RecyclerView attachmentRecycler;
    AttachmentViewAdapter attachmentAdapter;

    //Presenters
    private ViewQuestionPresenter presenter;

    /**
     * Guards the scroll listener so only one reply page is requested at a time. It is set when a
     * page is asked for and cleared only by showAnswers or showLoadError; showEmptyState sets it
     * to stop paging.
     */
    private boolean isLoadingMore = false;
    /**
     * Starts true, so the first onStart does the full setup. When false, the next onStart only
     * re-registers the event bus and sets it back to true, so exactly one start is skipped.
     */
    private boolean shouldRefresh = true;
    /**
     * Set by submitQuickAnswer and cleared by addAnswer and showReplyError. While it is set,
     * isAnswerReady returns false, so repeated taps on send do not post the same reply twice.
     */
    private boolean isSubmitting = false;
    /**
     * Assigned in showQuestion; the click handlers and the paging listener read it, so they rely
     * on a question having been loaded.
     */
    private Question question;
    private int pageSize = 5;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled lazily with the default bus in registerEventBus.
     */
    protected EventBus eventBus;
    /**
     * bindQuestion swaps this view and writeAnswerDisabled depending on whether the question has
     * reached its reply limit.
     */
    View writeAnswerButton;
    View writeAnswerDisabled;

    private RelativeLayout statusLayout;
    private ImageView statusIcon;
    private TextView rejectedMessage;
    private TextView viewCountText;
    private TextView pendingLabel;
    private TextView followText;
    private RelativeLayout followButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; view binding and loading happen in onStart, so they can be
        // rerun on refresh, on return from the reply screen, or on a refresh event.
        super.onCreate(savedInstanceState);
        setContentView(com.drarobex.dave.baba.vidyalaya.R.layout.community_viewquestion_layout);
        NoteUtils.sendScreenHit("Knit ViewQuestion Activity");
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so CommunityEvents are not delivered while the
        // screen is stopped.
        UoloLogger.info(TAG, "unregistering eventbus");
        unregisterEventBus();
        super.onStop();
    }

    @Override
    public void setLoading(boolean loading){
        // Writes the same flag as setRefreshing. Passing false makes the next onStart skip the
        // reload and only re-register the event bus.
        shouldRefresh = loading;
    }

    @Override
    public void setRefreshing(boolean refresh){
        shouldRefresh = refresh;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldRefresh) {

            // An analytics failure is logged and reported but not rethrown, so the refresh still
            // goes ahead.
            try{
                NoteUtils.sendEventHit("Knit ViewQuestion Activity", "Knit", "Swipe Refresh", "Question Refresh", getBaseContext());
            }catch (Exception e){
                UoloLogger.info(TAG, e.toString());
                Crashlytics.logException(e);
            }

            // The order matters. initFonts runs before setupToolbar, whose title uses headerFont.
            // bindViews creates the presenter and the swipe layout, setupRetryViews binds
            // retryProgressLayout, and readDiscussionId sets discussionId; loadQuestion needs all
            // of these.
            resetUnreadCount();
            registerEventBus();
            initFonts();
            bindViews();
            setupToolbar();
            setupRetryViews();
            setupQuickAnswer();
            readDiscussionId();
            loadQuestion();
        } else {
            // Re-arms the full reload for the following start, so only this one start is skipped.
            shouldRefresh = true;
            registerEventBus();
        }
    }

    @Override
    public Context getContext() {
        // Returns the application instance rather than the activity; getActivityContext and
        // getActivity return the activity itself.
        return App.getInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        UoloLogger.info(TAG, "On New Intent");
        // The new intent is stored first, so restartActivity relaunches with it and the new
        // instance reads the new discussion id.
        setIntent(intent);
        restartActivity();
    }

    public void initFonts() {
        titleFont = TypefaceUtils.getTypeface(this, 1);
        captionFont = TypefaceUtils.getTypeface(this, 5);
        bodyFont = TypefaceUtils.getTypeface(this, 3);
        // Font resources can only be loaded with getResources().getFont on API 26 and above; older
        // releases fall back to TypefaceUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            headerFont = getResources().getFont(com.drarobex.dave.baba.vidyalaya.R.font.proximanovabold);
        }else{
            headerFont = TypefaceUtils.getTypeface(this, 8);
        }
    }

    public void resetUnreadCount() {

        UoloLogger.info(TAG, "Posting Update unread count");
        // Stores "0" as the community unread count and posts a GroupListEvent with code 6 and an
        // empty payload on the default bus, for its subscribers to pick up.
        NoteUtils.setCommunityUnreadCount(App.getInstance(), "0");
        EventBus.getDefault().post(new GroupListEvent(6, ""));
    }

    public void bindViews() {
        coordinatorLayout = (ConstraintLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_coordinator_layout);
        scrollView = (NestedScrollView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_nestedscrollview);
        progressLayout = (RelativeLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.progress_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_swiperefersh_layout);

        // A pull to refresh sets the flag and reruns onStart, which rebinds the views and reloads
        // the question from the presenter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                shouldRefresh = true;
                onStart();
            }
        });

        // The content stays invisible until showQuestion reveals it, so a half-bound question is
        // never shown.
        scrollView.setVisibility(View.INVISIBLE);
        setProgressVisibility(View.INVISIBLE);

        // A new presenter is built on each full onStart, with this activity passed for both
        // arguments.
        presenter = new ViewQuestionPresenterImpl(this, this);
        emptyView = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_nomsg_view);
        letterTileProvider = new LetterTileProvider(getBaseContext(), CommunityUtils.getTileFontSize(getBaseContext()));


        writeAnswerButton = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.btnWriteAnswer);
        writeAnswerDisabled = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.btnWriteAnswerDisabled);
        writeAnswerButton.setClickable(true);
        writeAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewQuestionActivity.this, AskReplyActivity.class);

                // The attachment list is copied into a String[] for the intent extra; an empty
                // list gives an empty array.
                List<String> datas = question.getAttachments();
                String[] images = new String[datas.size()];

                for(int i = 0; i < datas.size(); i++) {
                    images[i] = datas.get(i);
                }

                intent.putExtra("discussion", question);
                intent.putExtra("ATTACHMENT", images);

                // Request code 1. onActivityResult ignores the request code and acts only on the
                // result code.
                startActivityForResult(intent, 1);
            }
        });

        TextView writeAnswer = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.txtWriteAnswer);
        TextView writeAnswerClosed = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.txtWriteAnswerClosed);

        viewCountView = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_view_count);
        pointView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.point);
        rejectedMessage = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tv_rejected_msg);

    }

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_toolbar);
        // When the layout has no toolbar, none of the title, follow button or navigation setup
        // below runs.
        if (toolbar != null) {

            toolbarTitle = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            followButton = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.follow_question);
            toolbarTitle.setText("Write Answer");
            toolbarTitle.setTypeface(headerFont);

            followButton.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_back_new_grey);
            int color = Color.parseColor("#FFFFFF");
            toolbar.setBackgroundColor(color);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UoloLogger.info(TAG, "Back Button Clicked");
                    // The toolbar's back icon closes the screen directly, without the discard
                    // dialog that onBackPressed shows for unsent text.
                    closeActivity();
                }
            });
            setSupportActionBar(toolbar);
        }
    }

    public void setupQuickAnswer(){
        try{
        quickAnswerBox = (EditText) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_quickanswerbox);
        sendButton = (ImageView)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_send_quickanswer);
        quickAnswerLayout = (FrameLayout)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_quickanswer_layout);
        // Kept hidden until showQuestion makes it visible. Some author statuses in bindQuestion
        // hide it again with GONE.
        quickAnswerLayout.setVisibility(View.INVISIBLE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UoloLogger.info(TAG, "Submitting the answer");
                submitQuickAnswer();
            }
        });
        }catch (Exception e){
            //ignore

        }

    }

    private void submitQuickAnswer(){
        // The keyboard is hidden before validation, so the "Please Write Answer" snackbar is not
        // covered by it.
        hideKeyboard();
        if(isAnswerReady()) {
            // The loading icon stays until addAnswer or showReplyError puts ic_send back.
            sendButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), com.drarobex.dave.baba.vidyalaya.R.drawable.ic_loading_icon));
            isSubmitting = true;
            presenter.submitReply(question.getQuestionId(), quickAnswerBox.getText().toString());
        }
    }

    public void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and logged.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            UoloLogger.info(TAG, e.toString());
        }
    }

    private boolean isAnswerReady(){
        // The text is trimmed, so "   " counts as empty and shows the prompt. Non-empty text
        // passes only when no submission is in flight.
        String answer = quickAnswerBox.getText().toString().trim();
        if(answer == null || answer.isEmpty()){
            showMessage("Please Write Answer");
            return false;
        }
        return !isSubmitting;
    }

    public void setupRetryViews() {
        retryLayout = (LinearLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrymessage_layout);
        retryProgressLayout = (RelativeLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retryprogress_layout);
        retryMessage = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrymessage);
        retryButton = (Button) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrybutton);
        // Stays hidden until showError shows it with a message.
        retryLayout.setVisibility(View.INVISIBLE);
    }

    public void hideLoading() {
        // Clears all three loading indicators (swipe spinner, retry message, retry spinner) once
        // the question has arrived.
        swipeRefreshLayout.setRefreshing(false);
        retryLayout.setVisibility(View.INVISIBLE);
        retryProgressLayout.setVisibility(View.INVISIBLE);
    }

    public void redirectToLogin(){
        // Posted on the main looper. After 310 ms it opens the login screen and finishes this one,
        // so back does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent loginIntent = new Intent(ViewQuestionActivity.this, LoginMainActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }, 310L);
    }

    @Override
    public void showError(String message, final int errorCode) {

        // For 502 the session is refreshed and the method returns, so no retry layout is shown.
        if(errorCode == 502){
            UoloLogger.info(TAG, "Not authorized");
            AppNoteUtils.refreshSession();
            return;
        }

        UoloLogger.info(TAG, "");
        retryLayout.setVisibility(View.VISIBLE);
        retryProgressLayout.setVisibility(View.INVISIBLE);
        retryMessage.setText(message);
        swipeRefreshLayout.setRefreshing(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLayout.setVisibility(View.INVISIBLE);
                retryProgressLayout.setVisibility(View.VISIBLE);
                // The retry spinner is shown first. Codes 401 and 404 reload the discussion by id,
                // while 400 and unlisted codes request nothing.
                switch (errorCode) {
                    case 400:
                        break;
                    case 401:
                        presenter.loadDiscussion(discussionId);
                        break;
                    case 404:
                        presenter.loadDiscussion(discussionId);
                        break;
                    case 502:
                        UoloLogger.info(TAG, "Not authorized");
                        AppNoteUtils.refreshSession();
                        break;
                }
            }
        });
    }

    public void readDiscussionId() {
        discussionId = getIntent().getStringExtra("discussionid");

        UoloLogger.info(TAG, "Discussion ID :" + discussionId);
    }

    public void bindQuestion() {
        // Debug logs of the counts as received from the presenter.
        Log.e("question_readCount", String.valueOf(question.getReadCount()));
        Log.e("question_replyCount", String.valueOf(question.getRepliesCount()));

        // These views are looked up on every bind rather than in bindViews, so each refresh finds
        // them again.
        avatar = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_dp);
        dateTime = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_datetime);
        questionText = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_text);
        userName = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_username);
        communityName = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_community);
        statusIcon =  (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_status);
        statusLayout = (RelativeLayout)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_status_layout);
        followText = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_follow_text);
        pendingLabel = followText;
        followButtonLayout = (RelativeLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_follow_button_layout);
        viewCountText = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_view_count);
        composerInfo = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_questionitem_composer_info);
        userActionLayout = (RelativeLayout)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_viewquestion_useractionlayout);
        userActionLayout.setVisibility(View.INVISIBLE);

        Composer composer = question.getComposer();
        // The avatar uses the CDN path if set, else the plain path, else a letter tile drawn from
        // the full name, each cropped to a circle. An empty string is treated like null.
        if (composer.getProfilePicCdnPath() != null && (!composer.getProfilePicCdnPath().equals(""))) {
            Picasso.get().load(composer.getProfilePicCdnPath()).transform(new CircleTransform()).into(avatar);
        } else if (composer.getProfilePicPath() != null && (!composer.getProfilePicPath().equals(""))) {
            Picasso.get().load(composer.getProfilePicPath()).transform(new CircleTransform()).into(avatar);
        } else {
            Bitmap letterTile = letterTileProvider.createTileBitmap(composer.getFullName(), composer.getFullName(), CommunityUtils.getCommunityTileSize(getBaseContext()),
                    CommunityUtils.getCommunityTileSize(getBaseContext()), true);
            Bitmap letter = new CircleTransform().transform(letterTile);
            avatar.setImageBitmap(letter);
        }

        userName.setText(composer.getFullName());
        communityName.setText(question.getFirstCommunity().name);
        questionText.setText(question.getQuestionText());
        dateTime.setText(CommunityUtils.formatRelativeTime(question.getCaptureTime()));

        // Once the reply count reaches the limit (for example 10 replies with a limit of 10), the
        // write button is disabled and swapped for its disabled twin, and the follow button is
        // hidden. Below the limit, the follow label mirrors isNotifyEnabled.
        if (question.getRepliesCount() >= question.getReplyLimit()) {
            writeAnswerButton.setClickable(false);
            writeAnswerButton.setVisibility(View.GONE);
            writeAnswerDisabled.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);

        }
        else {
            if (question.isNotifyEnabled()) {
                showFollowing();
            }
            else {
                showFollow();
            }

            writeAnswerButton.setClickable(true);
            writeAnswerButton.setVisibility(View.VISIBLE);
            writeAnswerDisabled.setVisibility(View.GONE);
        }


        //Read Count
        if(question.getViewsOn() == 1) {
            // Reached only when viewsOn is 1. A read count of 0 or 1 gets "View", and anything
            // higher gets "Views" (3 gives "3 Views"), with the number formatted by
            // CommunityUtils.
            viewCountView.setVisibility(View.VISIBLE);
            pointView.setVisibility(View.VISIBLE);

            String question_readCount = CommunityUtils.formatCount(question.getReadCount());
            viewCountView.setText(question_readCount + " View" + (question.getReadCount() > 1 ? "s" : ""));

        }
        else {
            viewCountView.setVisibility(View.GONE);
            pointView.setVisibility(View.GONE);
        }
        //Attachments
        setupAttachments();
        addAttachments(question);

        // Only the author sees a status. Status 0 (pending) and 2 (rejected) show the status
        // layout and hide the quick answer box, follow button and view count, and any other status
        // hides the status views. Java still matches case 2 even though default is written before
        // it.
        if(question.isMine()){
            int status = question.getStatus();

            switch (status) {
                case 0: //Pending Status
                    userActionLayout.setVisibility(View.VISIBLE);
                    rejectedMessage.setText("This question is pending approval.");
                    statusIcon.setVisibility(View.GONE);
                    statusLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMessageDialog(question.getRejectionMessage());
                        }
                    });
                    quickAnswerLayout.setVisibility(View.GONE);
                    followButtonLayout.setVisibility(View.INVISIBLE);
                    viewCountView.setVisibility(View.GONE);
                    pointView.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Status views are cleared explicitly because a refresh rebinds the same
                    // views, which may still show a previous pending or rejected state.
                    userActionLayout.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.GONE);
                    statusIcon.setImageDrawable(null);
                    rejectedMessage.setText("");
                    break;
                case 2: //Rejected Status
                    userActionLayout.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), com.drarobex.dave.baba.vidyalaya.R.drawable.ic_app_illustration_warning));
                    statusLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMessageDialog(question.getRejectionMessage());
                        }
                    });
                    followButtonLayout.setVisibility(View.INVISIBLE);
                    viewCountViewHide();
                    rejectedMessage.setText("This question was rejected.");
                    quickAnswerLayout.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.VISIBLE);
                    break;
            }




        }
        else{
            // Questions by other users never show the status strip.
            statusLayout.setVisibility(View.GONE);
        }

        // The local notify flag flips right after presenter.subscribe is called, so the label
        // changes without waiting for the server. The same call is made for both follow and
        // unfollow.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.subscribe(question.getQuestionId());
                question.setNotifyEnabled(!question.isNotifyEnabled());
                if(question.isNotifyEnabled()){
                    showFollowing();
                }
                else{
                    showFollow();
                }
            }
        });
    }

    /**
     * Hides the view count and its separator dot together, as the else branch of the read-count
     * block does.
     */
    private void viewCountViewHide() {
        viewCountView.setVisibility(View.GONE);
        pointView.setVisibility(View.GONE);
    }


    public void showFollowing(){
        followButton.setVisibility(View.VISIBLE);
        followButton.setText("Following Question");
    }

    public void showFollow(){
        followButton.setVisibility(View.VISIBLE);
        followButton.setText("Follow Question");
    }

    public void setupAttachments(){
        attachmentRecycler = (RecyclerView)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.knit_question_item_attachmentrecycler);

        // A new adapter is built on each bind, so attachments from an earlier load do not carry
        // over.
        attachmentAdapter = new AttachmentViewAdapter(this);
        LinearLayoutManager attachmentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);
        attachmentRecycler.setAdapter(attachmentAdapter);
        attachmentRecycler.setNestedScrollingEnabled(false);

        // With no recycled views of type 0 and an item cache of 0, attachment rows that scroll out
        // are dropped rather than reused. Nested scrolling is off, so the outer NestedScrollView
        // does the scrolling.
        attachmentRecycler.getRecycledViewPool().setMaxRecycledViews(0,0);
        attachmentRecycler.setItemViewCacheSize(0);
    }

    public void addAttachments(Question question){
        UoloLogger.info(TAG, "Adding Attachments");
        attachmentAdapter.setItems(question.getAttachments());
    }

    public void setupAnswers() {
        answerRecycler = (RecyclerView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_answer_recycler);
        // The adapter is seeded with replies already held by the question, and its selected index
        // is set to the reply count.
        answerAdapter = new AnswerAdapter(this, this);
        answerAdapter.addAnswers(question.getReplies());
        answerAdapter.setSelectedIndex(question.getRepliesCount());
        answerRecycler.setLayoutManager(new LinearLayoutManager(this));
        answerRecycler.setAdapter(answerAdapter);
        answerRecycler.setNestedScrollingEnabled(false);
        // Recycling of type-0 rows is switched off, as in the attachment list. The
        // FadeInDownAnimator then gets 700 ms for add, remove, move and change.
        answerRecycler.getRecycledViewPool().setMaxRecycledViews(0,0);

        answerRecycler.setItemAnimator(new FadeInDownAnimator());
        answerRecycler.getItemAnimator().setAddDuration(700);
        answerRecycler.getItemAnimator().setRemoveDuration(700);
        answerRecycler.getItemAnimator().setMoveDuration(700);
        answerRecycler.getItemAnimator().setChangeDuration(700);
    }

    public void loadQuestion() {

        // During a swipe refresh, the swipe layout's own spinner already shows, so the retry
        // spinner is added only for other loads.
        if(!swipeRefreshLayout.isRefreshing()){
            retryProgressLayout.setVisibility(View.VISIBLE);
        }
        presenter.loadDiscussion(discussionId);

    }

    public void setProgressVisibility(int visibility) {
        progressLayout.setVisibility(visibility);
    }

    @Override
    public void showLoadError(String message, final int errorCode) {

        // As in showError, 502 only refreshes the session and returns.
        if(errorCode == 502){
            UoloLogger.info(TAG, "Not authorized");
            AppNoteUtils.refreshSession();
            return;
        }

        // Clearing the flag lets the scroll listener ask for the page again. The snackbar stays
        // until its retry action is tapped.
        isLoadingMore = false;
        setProgressVisibility(View.INVISIBLE);
        // Kept in the field so that dismissSnackbar and the retry click can close it.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setProgressVisibility(View.VISIBLE);
                snackbar.dismiss();
                switch (errorCode) {
                    case 400:
                        break;
                    case 401:
                        // For 401 and 404, retry asks the presenter for the next replies of the
                        // current question; 400 and unlisted codes only show the progress layout.
                        presenter.loadReplies(question);
                        break;
                    case 404:
                        presenter.loadReplies(question);
                        break;
                    case 502:
                        UoloLogger.info(TAG, "Not authorized");
                        AppNoteUtils.refreshSession();
                        break;
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void showReplyError(String message, final int errorCode) {
        // Restores the send icon and the submit flag at once, so the user can resend by hand even
        // without pressing retry.
        isSubmitting = false;
        sendButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), com.drarobex.dave.baba.vidyalaya.R.drawable.ic_send));
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSubmitting = false;
                switch (errorCode) {
                    case 400:
                        break;
                    case 401:
                        submitQuickAnswer();
                        break;
                    case 404:
                        submitQuickAnswer();
                        break;
                    case 502:

                        UoloLogger.info(TAG, "Not authorized");

                        // If refreshSession reports failure, the user is sent to login after a
                        // short delay.
                        if(!AppNoteUtils.refreshSession()) {
                            redirectToLogin();
                        }

                        break;
                    // Unlike the load errors, 503 also resubmits the quick answer.
                    case 503:
                        submitQuickAnswer();
                        break;
                }
                // The snackbar is dismissed after whichever branch ran.
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }


    @Override
    public void addAnswer(Answer reply) {
        isSubmitting = false;
        sendButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), com.drarobex.dave.baba.vidyalaya.R.drawable.ic_send));
        // The view scrolls back to the top, the empty-state text is hidden and the answer-text
        // layout's background is set transparent before the new reply goes into the adapter.
        scrollView.scrollTo(0, 0);
        emptyView.setVisibility(View.INVISIBLE);
        RelativeLayout answer =(RelativeLayout)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_viewquestion_answertextlayout);
        answer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), com.drarobex.dave.baba.vidyalaya.R.color.bpTransparent));
        answerAdapter.addAnswer(reply);
        // Clearing the box also means a later back press closes the screen without the discard
        // dialog.
        quickAnswerBox.setText("");
    }

    public void showMessage(String msg) {
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed, so unsent text still triggers the discard
        // dialog.
        onBackPressed();
        UoloLogger.info(TAG, "Back Button Clicked");
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 100 from the reply screen is passed up with setResult(100) and this screen
        // finishes too. Any other result reruns onStart, which reloads unless shouldRefresh was
        // cleared.
        if(resultCode == 100) {
            setResult(100);
            finish();
        }
        else {
            onStart();
        }
    }

    public void restartActivity() {
        // Finishing first and then starting the same intent replaces this instance with a fresh
        // one built from the current intent.
        finish();
        startActivity(getIntent());
    }

    public void setupScrollListener() {

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // diff is the bottom of the last child minus the bottom of the viewport. For a
                // bottom of 2000, height 800 and scrollY 1200, diff is 0 and the next page loads;
                // at scrollY 1100, diff is 100 and nothing happens.
                View view = v.getChildAt(v.getChildCount() - 1);
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                if (diff <= 0 && !isLoadingMore) {
                    isLoadingMore = true;
                    setProgressVisibility(View.VISIBLE);
                    dismissSnackbar();
                    presenter.loadReplies(question);
                }
            }
        });
        // The listener is attached first and then the view is reset to the top, so each newly
        // shown question starts at its beginning.
        scrollView.scrollTo(0, 0);
    }


    @Override
    public void showQuestion(Question question) {
        // The field must be set before bindQuestion and setupAnswers read it. setupAnswers must
        // also run before loadReplies, because showAnswers adds into answerAdapter.
        this.question = question;
        scrollView.setVisibility(View.VISIBLE);
        quickAnswerLayout.setVisibility(View.VISIBLE);
        hideLoading();
        bindQuestion();
        setupAnswers();
        setupScrollListener();
        presenter.loadReplies(question);
    }

    @Override
    public void upvoteAnswer(Answer answer) {
        // Upvotes are forwarded to the presenter by answer id; the adapter calls this through the
        // view interface.
        presenter.upvote(answer.getAnswerId());
    }

    @Override
    public void showAnswers(List<Answer> answers) {
        // Each page is added both to the adapter and to the question's reply list. The empty
        // message appears only if the adapter still holds no items after the add, for example when
        // the first page is empty.
        isLoadingMore = false;
        setProgressVisibility(View.INVISIBLE);
        answerAdapter.addAnswers(answers);
        question.addReplies(answers);
        emptyView.setVisibility(View.INVISIBLE);
        if (answerAdapter.getItemCount() == 0) {
            emptyView.setText("You will see answers here. There are no answers as of now.");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showEmptyState() {
        // Leaving isLoadingMore set stops the scroll listener from asking for more pages, until
        // showAnswers or showLoadError clears it.
        isLoadingMore = true;
        setProgressVisibility(View.GONE);
    }


    public void closeActivity() {

        UoloLogger.info(TAG, "Close activity has called");
        finish();
    }

    public void showMessageDialog(String message){

        // A one-button dialog used for the status message. A failure to show it is logged and
        // reported to Crashlytics instead of being thrown.
        MaterialDialog modal = new MaterialDialog.Builder(this)
                .title("Message")
                .content(message)
                .positiveText("Close")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                    }
                })
                .build();

        try{
            modal.show();
        } catch (Exception e) {

            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
        }
    }

    public void showDiscardDialog() {

        // Discard closes the screen, and the unsent quick answer is dropped with it; Keep Editing
        // only dismisses the dialog.
        MaterialDialog modal = new MaterialDialog.Builder(this)
                .title("Discard")
                .content("Are you sure you want to discard the Answer?")
                .positiveText("Discard")
                .negativeText("Keep Editing")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        closeActivity();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                })
                .build();
        try{
            modal.show();
        } catch (Exception e) {

            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
        }
    }

    @Override
    public void onBackPressed() {
        UoloLogger.info(TAG, "Device Back Clicked ");
        hideKeyboard();
        // The text is trimmed, so whitespace alone counts as empty and closes the screen directly.
        if((getQuickAnswerText() != null) && !getQuickAnswerText().isEmpty()) {

            showDiscardDialog();
        }
        else{
            closeActivity();
        }
    }

    public String getQuickAnswerText(){
        return quickAnswerBox.getText().toString().trim();
    }

    public void registerEventBus(){

        // onStart can run many times without an onStop in between (refresh, activity result,
        // events), so the bus is set once and registration is checked to avoid registering twice.
        if(eventBus == null) {
            UoloLogger.info(TAG, "intiating eventbus");
            eventBus = EventBus.getDefault();
        }

        if(!eventBus.isRegistered(this)) {
            UoloLogger.info(TAG, "registering eventbus");
            eventBus.register(ViewQuestionActivity.this);
        }
    }

    public void unregisterEventBus() {

        // Unregisters only when a bus was obtained, so an onStop before any registration does not
        // touch the bus.
        if(eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Called by the default EventBus through its onEvent naming convention. The work is moved to
     * the UI thread because onStart and finish touch views. Code 2 reruns onStart, code 0 sets
     * result 100 and finishes, and other codes only log.
     */
    public void onEvent(final CommunityEvent event) {
        try{

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    UoloLogger.info(TAG, "CommunityEvent is posted");
                    if (event.getCode() == 2) {
                        UoloLogger.info(TAG, "CommunityEvent Refresh event");
                        onStart();
                    } else if (event.getCode() == 0) {
                        ViewQuestionActivity.this.setResult(100);
                        ViewQuestionActivity.this.finish();
                    }
                }
            });

        }catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }
    }

    public void dismissSnackbar(){

        try{
            // The snackbar exists only after a load or reply error, so it is null until then.
            if(snackbar != null)
                snackbar.dismiss();
        }catch (Exception e){
            UoloLogger.info(TAG, e.toString());
        }
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
