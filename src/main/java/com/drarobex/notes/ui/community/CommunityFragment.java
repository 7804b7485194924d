/*
 * Shows a paged feed of community questions, either the general feed or only the user's own
 * questions (the "mydiscussion" source), with swipe refresh, retry views and a per-question
 * subscribe overlay. onCreateView builds the view once and runs an init chain that looks up views,
 * creates a CommunityHomePresenterImpl bound to this fragment and starts the first loads. The
 * CommunityHomeView callbacks (replaceQuestions, appendQuestions, showEndOfList, showError,
 * showRetry) update the list and the loading views. Three flags shared across these methods gate
 * paging and refreshes: isLoading, isUpdating and canRefresh. Navigation goes through the host
 * activity, which must implement CommunityNoteListCommunicationView, and EventBus events arrive
 * only between onResume and onPause.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.QuestionAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.inhouse.supertooltips.TooltipLayout;
import com.drarobex.notes.ui.community.badge.BadgeDetailActivity;
import com.drarobex.notes.ui.notelist.grouplist.GroupListEvent;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CommunityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, QuestionAdapter.ClickListener, CommunityHomeView {

    private final String TAG = "CommunityFragment";
    private Activity activity;
    private Snackbar snackbar;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private Typeface mediumTypeface;
    private int layoutId = com.drarobex.dave.baba.vidyalaya.R.layout.community_home_layout;
    private ImageView whatQuestionImage;
    private TextView whatQuestionText;
    private TextView whatQuestionUsername;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionsMenu askQuestionMenu;
    private TooltipLayout tooltipLayout;
    /**
     * True while a page request is in flight or after the end of the list, so the scroll listener
     * sends no further loadMore; appendQuestions clears it.
     */
    private boolean isLoading = false;
    private TextView noMessageText, retryMessageText;
    private LinearLayout actionLayout, retryMessageLayout;
    private RelativeLayout retryProgressLayout, whatQuestionLayout, progressLayout,leaderboardLayout,knitProfileLayout,knitHelpLayout, moreRootLayout, closeLayout, subscribeLayout;
    private TextView closeText, subscribeText, leaderboardTitle, knitProfileTitle, knitHelpTitle;
    private Button retryButton;
    private RecyclerView questionRecycler;
    private NestedScrollView scrollView;
    private View rootView;
    private QuestionAdapter questionAdapter;
    private CommunityHomePresenter presenter;
    private LinearLayoutManager layoutManager;
    protected EventBus eventBus;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LetterTileProvider letterTileProvider;
    /**
     * Together these gate the load chain in onCreateView and in the swipe handler, which runs only
     * when isUpdating is false and canRefresh is true; showLoading sets isUpdating, setRefreshing
     * clears it, and setLoading writes canRefresh.
     */
    private boolean canRefresh = true, isUpdating = false;

    /**
     * Set from the "source" argument in onCreateView. The value "mydiscussion", matched
     * case-insensitively, picks the own-questions screen hit and empty-state text, and the value
     * is also passed to the presenter.
     */
    private String source = "";

    /**
     * Builds the general-feed variant with an empty "source" argument.
     */
    public static CommunityFragment newInstance(CommunityNoteListCommunicationView mCommunityNoteListCommunicationView) {
        UoloLogger.info("CommunityFragment", "CommunityFragment Instance");
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putString("source", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the own-questions variant by storing "mydiscussion" as the "source" argument, which
     * onCreateView reads.
     */
    public static CommunityFragment newMyDiscussionInstance(CommunityNoteListCommunicationView mCommunityNoteListCommunicationView) {
        UoloLogger.info("CommunityFragment", "CommunityFragment Instance");
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putString("source", "mydiscussion");
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls
        if (rootView == null) {
            rootView = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.community_home_layout, container, false);
            try {
                // getArguments() is null if the fragment was created without one of the factory
                // methods; the resulting exception is caught below, and only the bare inflated
                // view is returned.
                source = getArguments().getString("source");
                if(source.equalsIgnoreCase("mydiscussion"))
                {
                    NoteUtils.sendScreenHit("My Questions");
                }
                else
                {
                    NoteUtils.sendScreenHit("Knit");
                }
                questionRecycler = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_question_recycler);
                questionRecycler.setHasFixedSize(false);
                // No off-screen view cache and no drawing cache; with the zero-size recycled pool
                // set in showQuestions, rows of view type 0 are not kept for reuse.
                questionRecycler.setItemViewCacheSize(0);
                questionRecycler.setDrawingCacheEnabled(false);
                questionRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                swipeRefreshLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_swiperefersh_layout);
                // getViewContext returns the activity directly, so these colors resolve before
                // initActivityContext has set the context field.
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getViewContext().getResources().getColor(com.drarobex.dave.baba.vidyalaya.R.color.warm_purple));
                swipeRefreshLayout.setColorSchemeColors(getViewContext().getResources().getColor(com.drarobex.notes.commons.R.color.white), getViewContext().getResources().getColor(com.drarobex.notes.commons.R.color.white));
                // A swipe reruns the whole init chain used on the first build, then empties the
                // current list so that the reload starts from a blank feed.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.e(TAG, "onStart");
                        // While a load is still marked as updating, or canRefresh is off, the
                        // swipe does nothing except turn canRefresh back on, so the next swipe
                        // goes through.
                        if (!isUpdating && canRefresh) {
                            notifyActivityRefresh();
                            postUnreadCountUpdate();
                            initActivityContext();
                            initTypefaces();
                            initQuestionViews();
                            onDataBound();
                            initRetryViews();
                            initSubscribeViews();
                            initPlaceholder();
                            reloadQuestions();
                            showLoading();
                            initScrollListeners();
                            initActionViews();
                            // The list is cleared after showLoading has already sent its requests,
                            // so results that arrive later are added to the emptied list.
                            if (questions != null) {
                                questions.clear();
                                if (questionAdapter != null) {
                                    questionAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            canRefresh = true;
                        }
                    }
                });
                Log.e(TAG, "onStart");
                // The order matters: initActivityContext must come before initTypefaces and
                // initQuestionViews, which read the context field; initQuestionViews creates the
                // presenter that reloadQuestions and showLoading use; initRetryViews must come
                // before showLoading, which touches retryProgressLayout; and initSubscribeViews
                // must come before initScrollListeners, whose touch listener reads moreRootLayout.
                if (!isUpdating && canRefresh) {
                    // Asks the host to dismiss through its onDismiss, and resets the stored unread
                    // count, before anything is loaded.
                    notifyActivityRefresh();
                    postUnreadCountUpdate();
                    initActivityContext();
                    initTypefaces();
                    initQuestionViews();
                    onDataBound();
                    initRetryViews();
                    initSubscribeViews();
                    initPlaceholder();
                    reloadQuestions();
                    showLoading();
                    initScrollListeners();
                    initActionViews();
                } else {
                    canRefresh = true;
                }
            } catch (Exception exception){
                exception.printStackTrace();
            }
            return rootView;
        } else {
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupDefaults() {
    }

    /**
     * Returns the field set by initActivityContext, not the Fragment's own context, so it is null
     * until the init chain has run.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Base context of the host activity; used by the typeface and community lookups, the letter
     * tiles, the presenter and startActivity in onItemClick.
     */
    private Context context;

    public void onDataBound() {

    }

    /**
     * Records a swipe-refresh analytics hit; any exception is logged and sent to Crashlytics
     * instead of being thrown.
     */
    @Override
    public void onRefresh() {
        try {
            NoteUtils.sendEventHit("Knit","Knit","Swipe Refresh","Knit Refresh", context);
        }catch (Exception e)
        {
            UoloLogger.info("CommunityFragment",e.toString());
            Crashlytics.logException(e);
        }
        UoloLogger.info(TAG, "Manually Refreshing");
        Log.e(TAG, "onRefresh");
    }

    /**
     * Backing list for the adapter. The first batch passed to showQuestions replaces this
     * instance, and later batches are appended to it.
     */
    List<Question> questions = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes canRefresh, which decides whether the next swipe, or the first build, runs the load
     * chain.
     */
    @Override
    public void setLoading(boolean loading) {
        this.canRefresh = loading;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void showUser(UserObject userObject) {

    }

    /**
     * Returns the activity itself, which is null while the fragment is detached.
     */
    @Override
    public Context getViewContext() {
        return getActivity();
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, unlike
     * getViewContext.
     */
    @Override
    public Activity getHostActivity() {
        return requireActivity();
    }

    /**
     * Must run before any method that reads context; getActivity() must be non-null here or the
     * call throws.
     */
    public void initActivityContext() {
        context = getActivity().getBaseContext();
        activity = getActivity();
    }

    /**
     * Reads context, so initActivityContext must have run first; these typefaces are applied in
     * initActionViews, initSubscribeViews and showEmptyState.
     */
    public void initTypefaces() {
        regularTypeface = TypefaceUtils.getTypeface(context, 1);
        boldTypeface = TypefaceUtils.getTypeface(context, 5);
        mediumTypeface = TypefaceUtils.getTypeface(context, 3);
    }

    public void initPlaceholder() {

    }

    /**
     * Styles the leaderboard and profile entries and sends their clicks to the host activity,
     * which must implement CommunityNoteListCommunicationView or the cast throws
     * ClassCastException.
     */
    public void initActionViews() {
        actionLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_home_action_layout);
        leaderboardLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.leaderboard_layout);
        leaderboardTitle = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.leaderboard_layout_title);
        knitProfileLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.knit_profile_layout);
        knitProfileTitle = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.knit_profile_layout_title);
        knitHelpLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.knit_help_layout);
        knitHelpTitle = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.knit_help_layout_title);

        leaderboardTitle.setTypeface(boldTypeface);
        knitProfileTitle.setTypeface(boldTypeface);
        knitHelpTitle.setTypeface(boldTypeface);

        leaderboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((CommunityNoteListCommunicationView) getActivity()).openLeaderboard();

            }
        });

        knitProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((CommunityNoteListCommunicationView) getActivity()).openKnitProfile();

            }
        });


        // The whole action row is hidden right after it is wired, and replaceQuestions hides it
        // again on each first page.
        actionLayout.setVisibility(View.GONE);

    }

    /**
     * Looks up the feed views, wires the ask-question button and creates a new presenter bound to
     * this fragment and the current source; each swipe refresh repeats this, so the presenter is
     * replaced.
     */
    public void initQuestionViews(){
        coordinatorLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_coordinator_layout);
        scrollView = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_nestedscrollview);
        whatQuestionLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.whatquestion_layout);
        whatQuestionUsername = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.whatquestion_username);
        whatQuestionImage = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.whatquestion_dp);
        whatQuestionText = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.whatquestion_text);
        askQuestionMenu = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_askquestion_fab);
        // The floating menu acts as a single button: expanding it runs the checks below, and it is
        // collapsed at the end, so each tap starts from the collapsed state.
        askQuestionMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                UoloLogger.info(TAG, "Start Ask Question Activity");

                List<Community> communities = CommunityUtils.getCommunities(context);
                // The network check comes first, so offline users see the connection message even
                // when they have no communities; the host opens the ask screen only when both
                // checks pass.
                if(!NetworkUtils.isNetworkAvailable(context, true)){
                        showSnackbar("Please check your internet connection");
                    } else if(communities == null || communities.isEmpty()) {
                    showSnackbar("You are not part of any communities");
                    } else {
                        openAskQuestion();

                }

                askQuestionMenu.collapse();
            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        progressLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.progress_layout);
        noMessageText = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_nomsg_view);

        letterTileProvider = new LetterTileProvider(context, CommunityUtils.getTileFontSize(context));

        // INVISIBLE keeps the paging progress view's space in the layout, unlike the GONE that
        // showEndOfList uses.
        setProgressVisibility(View.INVISIBLE);

        tooltipLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tooltip_layout);
        presenter = new CommunityHomePresenterImpl(context, this, source);
        setupDefaults();
    }

    /**
     * The retry message starts hidden; showError shows it and hideLoadingState hides it again.
     */
    public void initRetryViews() {
        retryMessageLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrymessage_layout);
        retryProgressLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retryprogress_layout);
        retryMessageText = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrymessage);
        retryButton = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_retrybutton);
        retryMessageLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the swipe spinner and hides both retry views; appendQuestions, replaceQuestions and
     * showEndOfList call it when results or the end of the list arrive.
     */
    public void hideLoadingState() {
        swipeRefreshLayout.setRefreshing(false);
        retryMessageLayout.setVisibility(View.INVISIBLE);
        retryProgressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the per-question overlay that showQuestion opens; both of its buttons close it.
     */
    public void initSubscribeViews() {
        moreRootLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_more_root_layout);
        closeLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_close_layout);
        subscribeLayout = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_subscribe_layout);
        closeText = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_close);
        subscribeText = rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_subscribe);

        closeText.setTypeface(regularTypeface);
        subscribeText.setTypeface(boldTypeface);

        moreRootLayout.setVisibility(View.INVISIBLE);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRootLayout.setVisibility(View.INVISIBLE);
            }
        });

        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the subscription locally and refreshes the row before telling the
                // presenter, so the label changes without waiting for the server. selectedQuestion
                // must have been set by showQuestion first, or this throws NullPointerException.
                moreRootLayout.setVisibility(View.INVISIBLE);
                selectedQuestion.setNotifyEnabled(!selectedQuestion.isNotifyEnabled());
                questionAdapter.updateQuestion(selectedQuestion);
                presenter.toggleSubscription(selectedQuestion.getQuestionId());
            }

        });
    }

    /**
     * Forwards the string unchanged to the presenter, whose method takes a question id.
     */
    @Override
    public void toggleSubscription(String message) {
        presenter.toggleSubscription(message);
    }

    private Question selectedQuestion;

    /**
     * Keeps the question for the subscribe button and labels the button from the current state, so
     * a subscribed question shows "Unsubscribe".
     */
    @Override
    public void showQuestion(Question question) {
        selectedQuestion = question;
        moreRootLayout.setVisibility(View.VISIBLE);
        subscribeText.setText(question.isNotifyEnabled() ? "Unsubscribe" : "Subscribe");
    }

    /**
     * The first call adopts the given list as the backing list and builds the adapter, the layout
     * manager and the click listener. Each later call appends to the existing list and refreshes
     * the whole adapter. For example, a first page of 10 followed by a page of 10 leaves 20 rows.
     */
    public void showQuestions(List<Question> items) {

        if (questionAdapter == null) {
            this.questions = items;
            questionAdapter = new QuestionAdapter(this, questions);
            layoutManager = new LinearLayoutManager(context);
            questionRecycler.setLayoutManager(layoutManager);
            questionRecycler.setAdapter(questionAdapter);
            // With nested scrolling off, the outer NestedScrollView does all the scrolling, and
            // that is the view the paging listener watches.
            questionRecycler.setNestedScrollingEnabled(false);
            // A maximum of zero for view type 0 keeps no recycled rows in the pool.
            questionRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
            questionAdapter.setClickListener(this);
        } else {
            questions.addAll(items);
            questionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started through the base context,
     * not through an Activity.
     */
    @Override
    public void onItemClick() {
        Intent in = new Intent(getActivity(), BadgeDetailActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    /**
     * Code 502 refreshes the session and shows nothing. Any other code shows the message with a
     * retry button, which hides the message, shows the retry progress and reruns showLoading. For
     * example, a 404 shows the text, and tapping retry sends all four presenter loads again.
     */
    @Override
    public void showError(String error, final int errorCode) {
        if (errorCode == 502) {
            UoloLogger.info(TAG, "Not authorized");
            AppNoteUtils.refreshSession();
        } else {
            retryMessageLayout.setVisibility(View.VISIBLE);
            retryProgressLayout.setVisibility(View.INVISIBLE);
            retryMessageText.setText(error);
            swipeRefreshLayout.setRefreshing(false);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryMessageLayout.setVisibility(View.INVISIBLE);
                    retryProgressLayout.setVisibility(View.VISIBLE);
                    switch (errorCode) {
                        case 502:
                            UoloLogger.info(TAG, "Not authorized");
                            AppNoteUtils.refreshSession();
                            break;
                        case 401:
                            showLoading();
                            break;
                        case 404:
                            showLoading();
                            break;
                        default:
                            showLoading();
                            break;
                    }

                }
            });
        }

    }

    /**
     * Reads the stored community unread count through the application instance, so it does not
     * depend on the fragment being attached.
     */
    public String getUnreadCount() {
        return NoteUtils.getCommunityUnreadCount(App.getInstance());

    }


    /**
     * Resets the stored unread count to "0" and posts a GroupListEvent on the default bus; runs in
     * each load chain and after every appended page.
     */
    public void postUnreadCountUpdate() {
        UoloLogger.info(TAG, "Posting Update unread count");
        NoteUtils.setCommunityUnreadCount(App.getInstance(), "0");
        EventBus.getDefault().post(new GroupListEvent(6, ""));

    }


    /**
     * Controls the paging progress view: INVISIBLE while idle, VISIBLE during loadMore, GONE at
     * the end of the list.
     */
    public void setProgressVisibility(int visibility) {
        progressLayout.setVisibility(visibility);
    }

    /**
     * Used for paging errors. Code 502 refreshes the session. Any other code gets an indefinite
     * snackbar whose RETRY calls loadMore for 401 or 404 and, for other codes, only dismisses the
     * snackbar. The snackbar is kept in the shared field so that dismissSnackbar can close it.
     */
    @Override
    public void showRetry(String error, final int errorCode) {
        if (errorCode == 502) {
            UoloLogger.info(TAG, "Not authorized");
            AppNoteUtils.refreshSession();
        } else {
            snackbar = Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (errorCode) {
                                case 502:
                                    UoloLogger.info(TAG, "Not authorized");
                                    AppNoteUtils.refreshSession();
                                    break;
                                case 401:
                                    presenter.loadMore();
                                    break;
                                case 404:
                                    presenter.loadMore();
                                    break;
                            }
                            snackbar.dismiss();
                        }

                    });
            snackbar.show();
        }
    }

    /**
     * Replaces the shared snackbar field, so a later dismissSnackbar closes this snackbar and not
     * an earlier retry bar.
     */
    public void showSnackbar(String message) {
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Needs the presenter created in initQuestionViews.
     */
    public void reloadQuestions() {
        presenter.reloadPending();
    }

    /**
     * Sets both flags, so paging and repeat refreshes stay blocked until results clear them. The
     * retry progress appears only when the swipe spinner is not already running, so at most one
     * indicator shows. Four independent loads are then sent.
     */
    public void showLoading() {
        isLoading = true;
        isUpdating = true;
        if (!swipeRefreshLayout.isRefreshing()) {
            retryProgressLayout.setVisibility(View.VISIBLE);
        }
        presenter.loadQuestions();
        presenter.loadCommunities();
        presenter.loadLeaderboard();
        presenter.loadProfileStats();
    }

    public void initScrollListeners() {

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {
                // Load the next page once the bottom of the content is reached
                if ((nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1).getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()) <= 0) && !isLoading) {
                    // Example: a last-child bottom of 2000, a view height of 800 and a scrollY of
                    // 1200 give 2000 - 2000 = 0, which triggers a load; a scrollY of 1100 gives
                    // 100, which does not. Setting isLoading first keeps the burst of scroll
                    // events from sending duplicate requests.
                    isLoading = true;
                    dismissSnackbar();
                    setProgressVisibility(View.VISIBLE);
                    presenter.loadMore();
                }
            }
        });
        // Returning true consumes touches while the subscribe overlay is open, so the feed cannot
        // scroll behind it.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return moreRootLayout.getVisibility() == View.VISIBLE;
            }
        });

    }

    /**
     * Leaves isLoading true, so the scroll listener asks for no more pages until appendQuestions
     * clears the flag.
     */
    @Override
    public void showEndOfList() {
        isLoading = true;
        hideLoadingState();
        setProgressVisibility(View.GONE);
    }

    /**
     * Unblocks paging and hides the progress views before adding the page, then resets the unread
     * count.
     */
    @Override
    public void appendQuestions(List<Question> questions) {
        UoloLogger.info(TAG, "Size :" + questions.size());
        setProgressVisibility(View.INVISIBLE);
        hideLoadingState();
        isLoading = false;
        showQuestions(questions);
        postUnreadCountUpdate();
        onDataBound();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Handles the first page. An empty result shows the empty state and clears isUpdating, so a
     * swipe can reload. A non-empty result shows the page, keeps isLoading set and asks for the
     * next page at once through loadMore.
     */
    @Override
    public void replaceQuestions(List<Question> questions) {
        UoloLogger.info(TAG, "Intial Size :" + questions.size());
        hideLoadingState();
        actionLayout.setVisibility(View.GONE);
        if (questions.size() == 0) {
            showEmptyState();
            setRefreshing(false);
        } else {
            setProgressVisibility(View.VISIBLE);
            dismissSnackbar();
            noMessageText.setVisibility(View.INVISIBLE);
            ((RelativeLayout) rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_no_message_layout)).setBackgroundColor(ContextCompat.getColor(context, com.drarobex.dave.baba.vidyalaya.R.color.bpTransparent));
            isLoading = true;
            showQuestions(questions);
            presenter.loadMore();
        }


    }

    /**
     * Message priority: no communities first, then the own-questions source, then the general-feed
     * text. replaceQuestions turns the white background back to transparent when questions arrive.
     */
    public void showEmptyState() {
        List<Community> communities = CommunityUtils.getCommunities(context);
        if (communities == null || communities.isEmpty()) {
            noMessageText.setText("You are not part of any communities");
        } else if(source.equalsIgnoreCase("mydiscussion")){
            noMessageText.setText("Questions asked by you will appear here.\nAsk you first question now.");
        } else {
            noMessageText.setText("You will see questions from your classes here.\nThere are no questions as of now.");
        }
        noMessageText.setTypeface(regularTypeface);
        noMessageText.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.community_no_message_layout)).setBackgroundColor(ContextCompat.getColor(context, com.drarobex.dave.baba.vidyalaya.R.color.android_white));

    }

    /**
     * This and the navigation methods below require a host activity that implements
     * CommunityNoteListCommunicationView.
     */
    @Override
    public void openQuestion(Question question) {
        ((CommunityNoteListCommunicationView)getActivity()).openReply(question);
    }

    public void openAskQuestion() {
        ((CommunityNoteListCommunicationView)getActivity()).openAskQuestion();
    }

    @Override
    public void openQuestionDetails(Question question) {
        ((CommunityNoteListCommunicationView) getActivity()).openQuestionViewer(question);
    }

    @Override
    public void showNotice(String categoryName) {
        ((CommunityNoteListCommunicationView)getActivity()).showMessageDialog(categoryName);
    }

    /**
     * Calls the host's onDismiss; used at the start of the load chain and for CommunityEvent code
     * 1.
     */
    public void notifyActivityRefresh() {
        ((CommunityNoteListCommunicationView) getActivity()).onDismiss();
    }

    /**
     * Any exception, such as scrollView not yet having been looked up, is only logged.
     */
    public void scrollToTop() {
        UoloLogger.info(TAG, "Scroll to start");
        try {
            scrollView.scrollTo(0, 0);
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }
    }

    /**
     * Clears the list and reruns the reload and the four loads without looking up views again, so
     * the views from an earlier init chain must already exist; the onStart call only invokes the
     * superclass.
     */
    public void restartFragment(){
        onStart();
        if (questions != null) {
            questions.clear();
            if (questionAdapter != null) {
                questionAdapter.notifyDataSetChanged();
            }
        }
        reloadQuestions();
        showLoading();
    }


    /**
     * Registering here and unregistering in onPause limits event delivery to the resumed state.
     */
    @Override
    public void onResume() {
        super.onResume();
        UoloLogger.info(TAG, "Register eventBus");
        registerEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        UoloLogger.info(TAG, "Unregistering eventBus");
        unregisterEventBus();

    }

    @Override
    public void setRefreshing(boolean updating) {
        isUpdating = updating;
    }

    /**
     * Registers only once per resumed period; the default bus instance is cached in eventBus.
     */
    public void registerEventBus() {
        if (eventBus == null) {
            UoloLogger.info(TAG, "intiating eventbus");
            eventBus = EventBus.getDefault();
        }
        if (!eventBus.isRegistered(this)) {
            UoloLogger.info(TAG, "registering eventbus");
            eventBus.register(this);

        }
    }

    public void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Code 2 restarts the feed on the UI thread, since events may be posted from another thread.
     * Code 1 clears notifications through the host, and other codes are ignored. Exceptions, such
     * as from a null activity, are only logged.
     */
    public void onEvent(CommunityEvent event) {
        try {
            UoloLogger.info(TAG, "CommunityEvent is posted");
            if(event.getCode() == 2){
                UoloLogger.info(TAG, "CommunityEvent Refresh event");

                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                restartFragment();
                            }
                        });

            } else if (event.getCode() == 1) {
                UoloLogger.info(TAG, "Clearing Notifications");
                notifyActivityRefresh();
            }
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }
    }


    /**
     * Does nothing while no snackbar has been created; any failure is logged.
     */
    public void dismissSnackbar() {
        try {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }
    }

    /**
     * Uses the host activity, and skips the hit if the hint arrives before the fragment is attached.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        Activity hostActivity = getActivity();
        if (isFragmentVisible_ && hostActivity != null) {
            String viewName = "KNIT";
            FirebaseAnalytics.getInstance(hostActivity).setCurrentScreen(hostActivity, viewName, getClass().getSimpleName());
        }
    }

}
