/*
 * Displays one group's notes and the controls to add, schedule, delete and search them, acting as
 * the view that a ChannelPresenterImpl drives. onCreate reads the launch extras and builds the
 * presenter before inflating the layout, because layout setup already asks the presenter for click
 * listeners and feature flags; the presenter then restores its state and pushes content back
 * through setAdapter, setScheduledNotesCount and the banner, dialog and tooltip methods. The
 * floating menu's expand and collapse callbacks reveal or hide the note-type options, which launch
 * create screens for result, and onActivityResult routes what comes back into the presenter. When
 * the scheduled_notes extra is true, the input row, floating menu and selection toolbar are never
 * set up, so methods that touch those views must not run in that mode.
 */
package com.drarobex.notes.ui.channel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.inhouse.supertooltips.Tooltip;
import com.drarobex.notes.inhouse.supertooltips.TooltipLayout;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateCheckListViewGroupActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.createnote.CreateRSVPNoteActivity;
import com.drarobex.notes.ui.createnote.CreateVoiceNoteActivity;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;
import com.drarobex.notes.ui.notedetail.NoteDetailsActivity;
import com.drarobex.notes.ui.notelist.AssignmentUserModel;
import com.drarobex.notes.ui.quiz.QuizActivity;
import com.drarobex.notes.ui.notessearch.NotesSearchByDateActivity;
import com.drarobex.notes.ui.schedulednotes.ScheduledNotesActivity;
import com.drarobex.notes.ui.tagfilter.TagFilterActivity;
import com.drarobex.notes.utils.DatePickerUtils;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.ScrollAnimatorHelper;
import com.drarobex.notes.utils.SpaceItemDecoration;
import com.drarobex.notes.utils.TooltipUtils;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.vidcomprnupload.ui.CreateVideoNoteActivity;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Implements AfterDatePicked so the DatePickerUtils dialog opened from the calendar button can
 * hand the chosen schedule time back through onDateTimePicked.
 */
public class ChannelActivity extends BaseActivity implements ChannelView, DatePickerUtils.AfterDatePicked {


    private static final String TAG = "ChannelActivity";
    /**
     * Request code shared by every create-note screen and the voice note button. openVoiceNote passes
     * the literal 1 as well, so all of their results go through the same RESULT_OK branch in
     * onActivityResult.
     */
    private static final int RC_IMAGE = 1;
    /**
     * Intent extra key read in onCreate; when its value is true the screen runs in scheduled mode
     * and skips initInputViews' setup and initDummyToolbar.
     */
    private static final String SCHEDULED_NOTES = "scheduled_notes";
    /**
     * Id passed to singleUse for the create-note showcase; the showcase library shows a showcase
     * at most once per id, so a different id would show it again to users who have already
     * dismissed it.
     */
    private static final String SHOWCASE_MAIN_SCREEN = "137";

    private RelativeLayout root;

    private Toolbar toolbar;
    private TextView channelNameText;
    private TextView subtitleText;
    private CircularImageView displayPicture;
    private TextView dummyText;
    private TextView scheduledNotesCountText;
    private TextView serverErrorText;
    private TextView exitedGroupText;
    private TextView greenMessageText;
    private LinearLayout snackbarContainer;
    private LinearLayout scheduledNotesCountLayout;
    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;
    private Typeface tertiaryTypeface;

    private EditText quickNoteEditText;
    private ImageView sendQuickNoteButton;
    private ImageView sendVoiceNoteButton;
    private FloatingActionsMenu actionsMenu;
    private ScrollAnimatorHelper scrollAnimator;

    FrameLayout noteDetailsContainer, voiceNoteContainer;
    private View hiddenView;
    View menuContainer;
    private RecyclerView recyclerList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Action bar height in pixels, filled by loadToolbarHeight from initToolbar; initLayout reads
     * it afterwards to place the pull-to-refresh spinner.
     */
    private int toolbarHeight;
    private TooltipLayout tooltipLayout;
    /**
     * Created in onCreate on the main thread, so showEmpty and finishWithError run their delayed
     * work on the main thread.
     */
    private Handler handler;
    private Tooltip groupDetailsTooltip;

    private ImageView closeAttachmentButton;
    private Tooltip inputTooltip;
    private Tooltip attachmentTooltip;
    private Tooltip voiceTooltip;
    private MaterialShowcaseView createNoteShowcase;
    private View dummyFabView;
    private ChannelPresenter presenter;
    private RelativeLayout dummyToolbar;
    private ImageView dummyBackButton;
    private ImageView deleteButton, deleteAllButton;
    private ImageView copyButton;
    private TextView dummyToolbarText;
    private View dividerView;
    /**
     * Last count passed to setScheduledNotesCount. The menu listener uses it to hide the scheduled banner
     * while the menu is open and bring it back on collapse.
     */
    long scheduledNotes = 0;
    /**
     * Copied from the SCHEDULED_NOTES extra in onCreate, before initLayout reads it to decide
     * which views to set up.
     */
    boolean showScheduledNotes = false;
    private CircularProgressBar characterProgress;
    private ImageView calendarButton;
    LinearLayout createTextNoteLayout;
    LinearLayout createImageNoteLayout, createEventNoteLayout,
            createChecklistNoteLayout, createPdfNoteLayout, createVideoNoteLayout, createAudioNoteLayout;

    LinearLayout dictationLayout;
    ConstraintLayout createDictationLayout;

    TextView simpleNoteTextView;
    TextView audioTextView;
    TextView pdfTextView;
    TextView imageTextView;
    TextView eventTextView;
    TextView checkListTextView;

    /**
     * Every user passed in by the launching screen; setAdapter filters it down to the channel's
     * subscribers and openAssignmentFlow searches it.
     */
    ArrayList<AssignmentUserModel> allUsers;
    /**
     * Rebuilt on each setAdapter call as the entries of allUsers whose user id is in the channel's
     * subscriber list, then handed to the adapter.
     */
    ArrayList<AssignmentUserModel> subscribedUsers;

    private ImageView addAttachmentButton;
    boolean menuCollapsed = true;
    private FrameLayout inputLayout;
    private TextView textCountText;
    private boolean pendingFlag = false;
    private boolean fabCollapsed = true;
    /**
     * Set when a child screen returns result 93; onBackPressed then returns 93 to this screen's
     * caller instead of a plain finish.
     */
    private boolean groupExited = false;
    /**
     * Read once from the launch intent; showNoteInput shows the dictation row only when it is
     * true.
     */
    private boolean createAssignmentEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any presenter callback, since showEmpty and finishWithError post to it
        // without a null check.
        handler = new Handler();
        createAssignmentEnabled = getIntent().getBooleanExtra("Create assignment layout enabled", false);
        allUsers = new ArrayList<>();
        // Replaces the list created above with the extra; when the extra is missing this is null,
        // which setAdapter tolerates by leaving subscribedUsers empty.
        allUsers = getIntent().getParcelableArrayListExtra("ALL_uSers_LIST_DATA");

        tertiaryTypeface = TypefaceUtils.getTypeface(this, 1);
        primaryTypeface = TypefaceUtils.getTypeface(this, 5);
        secondaryTypeface = TypefaceUtils.getTypeface(this, 3);

        // getExtras() must be non-null here, so the launching intent has to carry at least one
        // extra or onCreate throws.
        showScheduledNotes = getIntent().getExtras().getBoolean(SCHEDULED_NOTES, false);
        UoloLogger.info(TAG, "showScheduledNotes " + showScheduledNotes);
        // The presenter has to exist before initLayout, because initToolbar and initLayout call
        // presenter.getOnClickListener, isPdfAttachmentEnabled, isVideosEnabled and
        // getOnRefreshListener.
        presenter = new ChannelPresenterImpl(ChannelActivity.this, this);

        initLayout(com.drarobex.dave.baba.vidyalaya.R.layout.activity_note_channel_layout);
        exitedGroupText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.you_have_exited_the_group);
        greenMessageText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.green_msg);

        // Runs last, with the full extras bundle, once every view field that presenter callbacks
        // write to has been found.
        presenter.restoreState(getIntent().getExtras());
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {

        // Looks the channel up in the local repository by the presenter's current channel id; its
        // subscriber list decides which users the adapter receives.
        Channel channelById = new ChannelRepository(this).getChannelById(presenter.getChannelId());
        subscribedUsers = new ArrayList<>();
        // If the channel, allUsers or the subscriber list is null, subscribedUsers stays empty and
        // the adapter gets an empty user list.
        if (channelById != null && allUsers != null && channelById.subscribers != null) {
            for (AssignmentUserModel userModel : allUsers) {
                // Keeps allUsers' order: with allUsers A, B, C and subscribers holding the ids of
                // C and A, the result is A then C.
                if (channelById.subscribers.contains(userModel.getUserId()))
                    subscribedUsers.add(userModel);
            }
        }
        // The presenter must pass a NoteObjectRecycleAdapter; any other adapter type throws
        // ClassCastException here.
        NoteObjectRecycleAdapter adapter1 = (NoteObjectRecycleAdapter) adapter;
        // initLayout is the only shown code that sets the list to GONE, so this block runs on the
        // first call only; addItemDecoration adds cumulatively, and repeating it would widen the
        // spacing on each call.
        if (recyclerList.getVisibility() == View.GONE) {
            recyclerList.setVisibility(View.VISIBLE);
            Resources resources = getResources();
            int dimensionInDp = resources.getDimensionPixelSize(com.veldeto.smartparent.R.dimen.separator_height);
            recyclerList.addItemDecoration(new SpaceItemDecoration(dimensionInDp));
            UoloLogger.info(TAG, "itemdecoration added");
            recyclerList.setItemAnimator(new FadeInDownAnimator());
            // All four item animations (add, remove, move, change) last 700 ms.
            recyclerList.getItemAnimator().setAddDuration(700);
            recyclerList.getItemAnimator().setRemoveDuration(700);
            recyclerList.getItemAnimator().setMoveDuration(700);
            recyclerList.getItemAnimator().setChangeDuration(700);
        }


        recyclerList.setAdapter(adapter1);
        // The user list is given after setAdapter, so the adapter holds it once rows bind after
        // the next layout pass.
        adapter1.setAllUsers(subscribedUsers);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the screen calls the presenter's stop.
        presenter.stop();
        UoloLogger.info(TAG, "pause called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.pause();
            // The presenter's pause runs at once and refresh runs 200 ms later through a
            // main-thread Handler; requestChannelUpdate below does not wait for that delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.refresh();
                }
            }, 200);
        }
        // Runs on every resume, even when the presenter is null.
        requestChannelUpdate();
        UoloLogger.info(TAG, "resume");
    }

    private void requestChannelUpdate() {
        // Sends a request event of type 6 with an empty payload through the app-wide socket
        // client; the application context must be the App class for this cast.
        UoloWebSocketClient.getInstance(((App) getApplicationContext()))
                .onWebSocketRequest(new WebSocketRequestEvent(6, ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UoloLogger.info(TAG, "onDestroy Called");
        presenter.loadNextPage();
    }

    @Override
    public void hideNoteInput() {

        // scrollAnimator must be non-null: it is created only by initFloatingMenu, which is
        // skipped in scheduled mode, and this method clears it, so a second call throws
        // NullPointerException.
        scrollAnimator.hide(false);
        // With the helper gone, showNoNetwork and hideNoNetwork become no-ops through their null
        // checks.
        scrollAnimator = null;
        inputLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
        // Drops the bottom margin that kept the list above the input row, letting the list run to
        // the bottom of the screen.
        params.bottomMargin = 0;
        swipeRefreshLayout.setLayoutParams(params);
        dictationLayout.setVisibility(View.GONE);
    }

    @Override
    public void showNoteInput() {
        inputLayout.setVisibility(View.VISIBLE);
        // The dictation row is tied to the createAssignmentEnabled launch flag; without it the row
        // stays hidden even when the input row is shown.
        if (createAssignmentEnabled) {
            dictationLayout.setVisibility(View.VISIBLE);
        } else {
            dictationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getChannelName() {
        // Returns the quick-note box's current text, or an empty string in scheduled mode, where
        // the box is never looked up.
        return quickNoteEditText != null ? quickNoteEditText.getText().toString() : "";
    }


    @Override
    public void setQuickNoteText(CharSequence title) {
        // Throws in scheduled mode, where quickNoteEditText stays null.
        quickNoteEditText.setText(title);
    }

    @Override
    public void setSubtitle(CharSequence content) {
        // Writes to the toolbar's channel name view.
        channelNameText.setText(content);
    }

    @Override
    public void setEmptyText(CharSequence content) {
        // Writes to the toolbar's subtitle view.
        subtitleText.setText(content);
    }

    /**
     * The group's notes searched by text between two dates (NotesSearchByDateActivity).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is the item id matched in onOptionsItemSelected; the 1 is its order within
        // the menu.
        menu.add(Menu.NONE, Menu.FIRST, 1, "Search Notes");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumed without doing anything.
        if (id == com.veldeto.smartparent.R.id.action_settings) {
            return true;
        }

        if (id == Menu.FIRST) {
            Intent intent = new Intent(this, NotesSearchByDateActivity.class);
            intent.putExtra("channel_id", presenter.getChannelId());
            // Passes the title text currently shown in the toolbar, not a value read from the
            // presenter.
            intent.putExtra("channel_name", channelNameText.getText().toString());
            intent.putExtra("user_id", presenter.getUserId());
            startActivity(intent);
            return true;
        }

        if (id == android.R.id.home) {
            // The toolbar's up arrow takes the same path as the hardware back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The keyboard and audio are stopped on every back press, even when the press only closes
        // the voice note container.
        hideKeyboard();
        presenter.stopAudio();

        // An exited group takes precedence: the voice note container is not checked, and the
        // caller receives result 93 with the original intent.
        if (groupExited) {
            setResult(93, getIntent());
            finish();
        } else if (voiceNoteContainer.getVisibility() == View.VISIBLE) {
            // Closing the container consumes this press; the screen stays open until the next one.
            voiceNoteContainer.setVisibility(View.GONE);
        } else {
            finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UoloLogger.info(TAG, "onActivityResult");
        if (presenter != null) {
            // Runs for every returned result, before any request or result code is checked.
            presenter.onResume();
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1 is used by every create-note option, the voice button and
                // openVoiceNote, so all their successful results land here.
                if (requestCode == RC_IMAGE) {
                    // Expects a non-null data intent; note_uid is checked first, so when both
                    // extras are present note_ids is ignored.
                    if (data.hasExtra("note_uid")) {
                        String username = data.getStringExtra("note_uid");
                        presenter.setTitle(username);
                    } else if (data.hasExtra("note_ids")) {
                        ArrayList<String> selectedTags = data.getStringArrayListExtra("note_ids");
                        presenter.setSelectedTags(selectedTags);
                    }
                }
            } else if (resultCode == 21) {
                // Result 21 from any child screen is passed on to this screen's caller with the
                // original intent, and this screen closes.
                UoloLogger.info(TAG, "setting result for group delete");
                setResult(21, getIntent());
                finish();
            } else if (resultCode == 93) {
                // Result 93 does not close the screen; groupExited makes the next back press
                // return 93 to the caller.
                presenter.onPause();
                groupExited = true;
            }
            // 11 is the request code openGroupDetails uses. This runs for any result code from that
            // screen, including a cancel, and redraws the header with a picture changed there.
            if (requestCode == 11) {
                UoloLogger.info(TAG, "check for create note help");
                presenter.onPause();
                presenter.onDestroy();
            }
        }
    }

    @Override
    public void addScrollListener(RecyclerViewScrollListener onScrollListener) {
        recyclerList.addOnScrollListener(onScrollListener);
    }

    @Override
    public void scrollListTo(int id) {
        // The argument is used as an adapter position.
        recyclerList.scrollToPosition(id);
    }

    @Override
    public void hideBanners() {
        // Needs the toolbar for the distance; with a 168 px toolbar each banner moves to
        // translationY -168.
        if (toolbar != null) {
            if (serverErrorText != null) {
                // A ViewPropertyAnimator starts on its own without start(). Moving each banner up
                // by the toolbar height tucks it behind the toolbar. showBanners moves it back to
                // 0.
                serverErrorText.animate()
                        .translationY(-toolbar.getHeight())
                        .setInterpolator(new AccelerateInterpolator(2));
            }
            if (scheduledNotesCountLayout != null) {
                scheduledNotesCountLayout.animate()
                        .translationY(-toolbar.getHeight())
                        .setInterpolator(new AccelerateInterpolator(2));
            }
        }
    }

    @Override
    public void showBanners() {
        Toolbar toolbar = this.toolbar;
        // Needs no toolbar, since the target offset is 0; onMenuExpanded also calls this so the
        // banners are back in place while the menu is open.
        if (serverErrorText != null) {
            serverErrorText.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();
        }
        if (scheduledNotesCountLayout != null) {
            scheduledNotesCountLayout.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();
        }
    }

    @Override
    public void showNoNetwork() {
        // No-op after hideNoteInput and in scheduled mode, when scrollAnimator is null.
        if (scrollAnimator != null) {
            scrollAnimator.show(true);
        }
    }

    @Override
    public void hideNoNetwork() {
        if (scrollAnimator != null) {
            scrollAnimator.hide(true);
        }
    }

    @Override
    public void openGroupDetails(Bundle bundle) {
        Intent gDetailIntent = new Intent(this, GroupChannelDetailActivity.class);
        gDetailIntent.putExtras(bundle);
        gDetailIntent.putExtra("channel_id", presenter.getChannelId());
        gDetailIntent.putExtra("user_id", presenter.getUserId());
        // Request code 11 is what onActivityResult checks to run the presenter's onPause and
        // onDestroy after this screen returns.
        startActivityForResult(gDetailIntent, 11);
    }

    @Override
    public void openMediaGallery(String channelId, String selfId) {
        Intent intent = new Intent(this, MediaGalleryActivity.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("user_id", selfId);
        startActivity(intent);

    }

    @Override
    public void openImagePreview(Bundle bundle) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void showDialog(MaterialDialog layout) {
        // Any exception from show is logged and reported to Crashlytics, then swallowed, so the
        // dialog simply does not appear.
        try {
            layout.show();
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "exception in dialog box", e);
            Crashlytics.logException(new
                    Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "Exception in dialog box").toString()));
        }
    }

    @Override
    public void showEmpty() {
        // Null before initLayout has run.
        if (swipeRefreshLayout == null)
            return;
        // Only a running refresh spinner is affected; it is stopped 1000 ms later on the
        // activity's handler, and when no refresh is running nothing happens.
        if (swipeRefreshLayout.isRefreshing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);

        }
    }

    @Override
    public void openQuiz(String noteUId, int quizMode) {
        Intent intent = new Intent(this, QuizActivity.class);
        intent.putExtra("noteid", noteUId);
        intent.putExtra("quizmode", quizMode);
        startActivity(intent);
    }

    @Override
    public void showResult(final boolean show, final int color, final String text) {
        // Posts to the UI thread, so presenters may call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    exitedGroupText.setTextColor(color);
                    exitedGroupText.setText(text);
                    exitedGroupText.setVisibility(View.VISIBLE);
                    String code = getString(com.drarobex.dave.baba.vidyalaya.R.string.no_msg_group);
                    // The green message appears for any text other than the no_msg_group string;
                    // with that exact string only the exited-group text is shown.
                    if (text.compareTo(code) != 0) {
                        greenMessageText.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Hiding clears both views together.
                    exitedGroupText.setVisibility(View.GONE);
                    greenMessageText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void openTagFilter(Bundle bundle) {
        Intent intent = new Intent(this, TagFilterActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void showToast(String msg) {
        // On Android 8.0 (API 26) and later a material Snackbar is shown in snackbarContainer;
        // older versions use the other SnackBar library in INFO style; no Toast is used despite
        // the name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, msg, Snackbar.LENGTH_LONG).show();
        } else {
            new SnackBar.Builder(this, snackbarContainer)
                    .withMessage(msg)
                    .withStyle(SnackBar.Style.INFO)
                    .show();
        }
    }

    @Override
    public void addToCalendar(Bundle bundle) {
        try {
            Intent calIntent = new Intent(Intent.ACTION_INSERT);
            // Opens the system insert-event screen for the calendar provider, with the bundle's
            // keys as the event's prefilled fields.
            calIntent.setData(CalendarContract.Events.CONTENT_URI);
            calIntent.putExtras(bundle);
            // resolveActivityInfo returns null when no installed app handles the intent;
            // startActivity is skipped then, because it would throw.
            boolean resolved = calIntent.resolveActivityInfo(getPackageManager(),
                    0) != null;

            if (resolved) {
                startActivity(calIntent);
            } else {
                showToast("Unable to find Calendar app on your phone");
            }
        } catch (Exception e) {
            // Any exception is logged, reported to Crashlytics and answered with the same toast as
            // the no-app case.
            UoloLogger.wtf(TAG, "Exception" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showToast("Unable to find Calendar app on your phone");
        }

    }

    @Override
    public void openNoteDetails(Bundle bundle) {
        Intent intent = new Intent(this, NoteDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void setServerErrorVisible(boolean show) {
        // Only moves between GONE and VISIBLE; if the banner is INVISIBLE, neither branch changes
        // it.
        if (show && serverErrorText.getVisibility() == View.GONE) {
            serverErrorText.setVisibility(View.VISIBLE);
        } else if (!show && serverErrorText.getVisibility() == View.VISIBLE) {
            serverErrorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setScheduledNotesCount(long count) {
        // Stored first so the floating menu's listener can decide whether to bring the banner back
        // after a collapse.
        this.scheduledNotes = count;
        UoloLogger.info(TAG, "Scheduled Notes " + this.scheduledNotes);
        // 1 gives "1 Scheduled Note", 3 gives "3 Scheduled Notes"; 0 or a negative count still
        // sets the text, but the branch below hides it.
        scheduledNotesCountText.setText(count + " Scheduled Note" + ((count > 1) ? "s" : ""));
        // Zero or negative hides the banner and its spacer; a positive count shows them only if
        // the banner is GONE, so a banner hidden another way keeps its state.
        if (count <= 0) {
            dummyText.setVisibility(View.GONE);
            scheduledNotesCountLayout.setVisibility(View.GONE);
        } else if (scheduledNotesCountLayout.getVisibility() == View.GONE) {
            // The count text starts GONE in initLayout, so it is shown explicitly along with its
            // layout.
            scheduledNotesCountText.setVisibility(View.VISIBLE);
            dummyText.setVisibility(View.VISIBLE);
            scheduledNotesCountLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finishWithError() {
        // The toast is shown at once and finish is posted 1000 ms later on the activity's handler.
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    public void finishWithReloadResult() {
        // Returns result 99 to the caller with the original intent.
        setResult(99, getIntent());
        finish();
    }

    @Override
    public ImageView getHeaderImage() {
        return displayPicture;
    }

    @Override
    public void showGroupDetailsTooltip(boolean hasActiveGroups, CharSequence text) {
        // Built once and reused: later calls keep the first call's text and hasActiveGroups.
        if (groupDetailsTooltip == null) {
            groupDetailsTooltip = TooltipUtils.createTooltip(this, toolbar, Gravity.BOTTOM, "Group Details", text, hasActiveGroups);
        }

        // Skips adding the tooltip again while it is already on screen.
        if (!groupDetailsTooltip.isShowing()) {
            tooltipLayout.addTooltip(groupDetailsTooltip);
        }
    }

    @Override
    public void dismissGroupDetailsTooltip() {
        // Dismissed without animation.
        if (groupDetailsTooltip != null && groupDetailsTooltip.isShowing()) {
            groupDetailsTooltip.dismiss(false);
        }
    }

    @Override
    public void showCreateNoteShowcase(boolean hasActiveGroups, CharSequence text) {
        // A new showcase is built on each call and anchored to the add-attachment button;
        // singleUse with SHOWCASE_MAIN_SCREEN lets the library show it at most once, and
        // dismissing it clears the presenter's selection.
        createNoteShowcase = new MaterialShowcaseView.Builder(this)
                .setDismissText("GOT IT")
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        presenter.clearSelection();
                    }
                })
                .setTarget(addAttachmentButton)
                .setTitleText("Create Note")
                .setContentText(text)
                .setDelay(500)
                .singleUse(SHOWCASE_MAIN_SCREEN)
                .setMaskColour(Color.parseColor("#99000000"))
                .show();

    }

    /**
     * Takes the create-note hint from showCreateNoteShowcase off the screen, and keeps it from appearing if its
     * delay has not yet run out.
     */
    @Override
    public void dismissHint() {
        if (createNoteShowcase != null) {
            createNoteShowcase.setVisibility(View.GONE);
            // instanceof is also false when the showcase has no parent, so an unattached showcase
            // is only hidden.
            if (createNoteShowcase.getParent() instanceof ViewGroup) {
                ((ViewGroup) createNoteShowcase.getParent()).removeView(createNoteShowcase);
            }
        }
    }

    @Override
    public void dismissInputTooltip() {
        if (inputTooltip != null && inputTooltip.isShowing()) {
            inputTooltip.dismiss();
        }
    }

    @Override
    public void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token; with nothing focused
        // nothing is hidden and only a log line is written.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            UoloLogger.wtf(TAG, "focusedview is null");
        }
    }

    @Override
    public void openVoiceNote(Bundle bundle) {
        Intent intent = new Intent(this, CreateVoiceNoteActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    public void hideVoiceNoteContainer() {
        voiceNoteContainer.setVisibility(View.GONE);
    }

    @Override
    public void showDeleteDialog(CharSequence title, CharSequence message) {
        // The dialog cannot be cancelled by back or outside taps, so one of the two buttons must
        // be pressed; each dismisses it before calling the presenter.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(title.toString());
        dialog.setDescription(message.toString());
        dialog.setCancelable(false);
        dialog.setPositiveButton("Delete", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Deletion is handed to the presenter after the dialog is dismissed.
                presenter.deleteSelectedNotes();
            }
        });
        dialog.setNegativeButton("No, Keep", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Choosing to keep the notes also clears the current selection.
                presenter.clearSelection();
            }
        });
        dialog.show();
    }

    @Override
    public void showDeleteAllDialog(CharSequence title, CharSequence message) {
        // Same flow as showDeleteDialog, but the positive button asks the presenter to delete all
        // notes.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(title.toString());
        dialog.setDescription(message.toString());
        dialog.setCancelable(false);
        dialog.setPositiveButton("Delete All", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                presenter.deleteAllNotes();
            }
        });
        dialog.setNegativeButton("No, Keep", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                presenter.clearSelection();
            }
        });
        dialog.show();
    }

    @Override
    public void setVisible(boolean value) {
        // Shows or hides the selection toolbar; dummyToolbar is null in scheduled mode, where
        // initDummyToolbar is skipped, so this throws there.
        if (value) {
            dummyToolbar.setVisibility(View.VISIBLE);
        } else {
            dummyToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(CharSequence text) {
        // Sets the selection toolbar's title, which is null in scheduled mode.
        dummyToolbarText.setText(text);
    }

    @Override
    public void dismissAttachmentTooltip() {
        if (attachmentTooltip != null && attachmentTooltip.isShowing()) {
            attachmentTooltip.dismiss();
        }
    }

    @Override
    public void showStatusDialog(boolean isFavourite, CharSequence inactive, CharSequence fav) {
        // Returns early, with a log line, when the list has no child views, when the presenter
        // reports no items, when no holder is laid out at position getItemCount(), or when that
        // holder has no upvoteView; with 5 items it asks for the holder at position 5.
        if (recyclerList.getChildCount() == 0) {
            UoloLogger.wtf(TAG, "getChildCount is Zero");
            return;
        }
        if (presenter.getItemCount() < 1) {
            return;
        }
        NoteObjectRecycleAdapter.BaseNoteHolder holder = (NoteObjectRecycleAdapter.BaseNoteHolder) recyclerList.findViewHolderForLayoutPosition(presenter.getItemCount());
        if (holder == null) {
            UoloLogger.wtf(TAG, "Holder in NULL");
            return;
        }

        if (holder.upvoteView == null) {
            UoloLogger.wtf(TAG, "upvoteView in NULL");
            return;
        }
    }

    @Override
    public void dismissVoiceTooltip() {
        if (voiceTooltip != null && voiceTooltip.isShowing()) {
            voiceTooltip.dismiss();
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // The copy button is also found only in initDummyToolbar, so this too needs the screen
        // outside scheduled mode.
        if (value) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }
    }


    public void zoomIn(View v) {
        // A view animation only changes how the view is drawn; its visibility is set separately by
        // the callers.
        v.startAnimation(AnimationUtils.loadAnimation(this, com.drarobex.dave.baba.vidyalaya.R.anim.zoom_in));
    }

    public void zoomOut(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, com.drarobex.dave.baba.vidyalaya.R.anim.zoom_out));
    }

    public void showAttachmentOptions() {
        // All seven options are animated, including ones that end up GONE below, which draw
        // nothing.
        zoomIn(createTextNoteLayout);
        zoomIn(createImageNoteLayout);
        zoomIn(createVideoNoteLayout);
        zoomIn(createEventNoteLayout);
        zoomIn(createChecklistNoteLayout);
        zoomIn(createPdfNoteLayout);
        zoomIn(createAudioNoteLayout);


        // Text, image and event options are always made visible on expand.
        createTextNoteLayout.setVisibility(View.VISIBLE);
        createImageNoteLayout.setVisibility(View.VISIBLE);
        createEventNoteLayout.setVisibility(View.VISIBLE);


        UoloLogger.info(TAG, "is video enabled :: " + presenter.isVideosEnabled());
        // Video is offered only when presenter.isRefreshing() is true. Audio is offered only when
        // it is false and canOpenFile() is true. The PDF option is offered only when isListIdle()
        // is true. initLayout and hideAttachmentOptions use the same conditions, so all three must
        // change together.
        if (!presenter.isVideosEnabled()) {
            // With videos disabled the video option is removed from layout and the audio option
            // appears only when isVoiceChatEnabled is true; with videos enabled the audio option
            // keeps its previous visibility, INVISIBLE from initLayout.
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info(TAG, "is audio enabled :: " + presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.VISIBLE);
            }
        } else {
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }

        // When PDF is disabled the option is left as initLayout set it, which is GONE.
        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.VISIBLE);
        }
        // The checklist option has no flag and is always shown.
        createChecklistNoteLayout.setVisibility(View.VISIBLE);
    }

    public void hideAttachmentOptions() {
        // Animates all seven options out, then sets visibilities that mirror
        // showAttachmentOptions.
        zoomOut(createTextNoteLayout);
        zoomOut(createImageNoteLayout);
        zoomOut(createVideoNoteLayout);
        zoomOut(createAudioNoteLayout);
        zoomOut(createEventNoteLayout);
        zoomOut(createChecklistNoteLayout);
        zoomOut(createPdfNoteLayout);

        // INVISIBLE rather than GONE keeps each option's space in the layout, so the next reveal
        // does not shift the menu.
        createTextNoteLayout.setVisibility(View.INVISIBLE);
        createImageNoteLayout.setVisibility(View.INVISIBLE);

        UoloLogger.info(TAG, "is video enabled :: " + presenter.isVideosEnabled());
        // Uses the same flags as showAttachmentOptions; if a flag changes while the menu is open,
        // hide and show may act on different options.
        if (!presenter.isVideosEnabled()) {
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info(TAG, "is audio enabled :: " + presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // When videos are enabled, the video option stays VISIBLE here; the collapse path
            // makes the container around it INVISIBLE.
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }
        createEventNoteLayout.setVisibility(View.INVISIBLE);
        createChecklistNoteLayout.setVisibility(View.INVISIBLE);

        // A disabled PDF option is already GONE and is left alone.
        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.INVISIBLE);
        }

    }

    private void initLayout(int layoutId) {
        // Order matters: initToolbar loads toolbarHeight before the swipe offsets below use it,
        // and initInputViews creates actionsMenu and inputLayout before the option click listeners
        // can run.
        setContentView(layoutId);

        initToolbar();
        // The selection toolbar is set up only outside scheduled mode.
        if (!showScheduledNotes) {
            initDummyToolbar();
        }

        initInputViews();
        root = (RelativeLayout) findViewById(com.drarobex.notes.commons.R.id.root);
        simpleNoteTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.simple_note_text_view);
        audioTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.audio_text_view);

        pdfTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.pdf_text_view);
        // The attachment option's label comes from NotetypeUtils instead of the layout's text.
        pdfTextView.setText(NotetypeUtils.getAttachmentLabel());

        imageTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.image_text_view);
        eventTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.event_text_view);
        checkListTextView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.check_list_text_view);
        closeAttachmentButton = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_close_attachment_view);

        createDictationLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_dictation_layout);
        dictationLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.ll_dictation_layout);
        // Starts hidden; showNoteInput decides whether it appears.
        dictationLayout.setVisibility(View.GONE);

        createTextNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_text_note_layout);
        // Every option starts INVISIBLE and is shown only when the floating menu expands.
        createTextNoteLayout.setVisibility(View.INVISIBLE);

        createImageNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_image_note_layout);
        createImageNoteLayout.setVisibility(View.INVISIBLE);

        createChecklistNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_checklist_note_layout);
        createChecklistNoteLayout.setVisibility(View.INVISIBLE);

        createEventNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_event_note_layout);
        createEventNoteLayout.setVisibility(View.INVISIBLE);

        createVideoNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_video_note_layout);
        createVideoNoteLayout.setVisibility(View.INVISIBLE);

        createAudioNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_audio_note_layout);
        createAudioNoteLayout.setVisibility(View.INVISIBLE);

        createPdfNoteLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.create_pdf_note_layout);
        createPdfNoteLayout.setVisibility(View.INVISIBLE);

        // A disabled PDF option is removed from layout for the whole life of the screen.
        if (!presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.GONE);
        }

        addAttachmentButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_add_attachment);

        UoloLogger.info(TAG, "is video enabled :: " + presenter.isVideosEnabled());
        // The same video and audio decision is repeated in showAttachmentOptions and
        // hideAttachmentOptions.
        if (!presenter.isVideosEnabled()) {
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info(TAG, "is audio enabled :: " + presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.VISIBLE);
            }
        }

        // Each note-type option passes the user and channel ids, starts its screen with request
        // code RC_IMAGE and collapses the menu; onActivityResult handles all of their results the
        // same way.
        createTextNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                // Tells the create screen whether the input row is currently visible.
                intent.putExtra("userInputEnabled", inputLayout.getVisibility() == View.VISIBLE);
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });
        ChannelActivity activity = this;
        // The dictation entry starts the Flutter assignment screen instead of a create screen, so
        // it returns no result here.
        createDictationLayout.setOnClickListener(view -> activity.openAssignmentFlow(view));

        createImageNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateImageNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("userInputEnabled", inputLayout.getVisibility() == View.VISIBLE);
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });

        // The checklist and event options pass no userInputEnabled flag.
        createChecklistNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateCheckListViewGroupActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });

        createEventNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateRSVPNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });

        createVideoNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check for upload count
                SharedPreferences preferences = getSharedPreferences("app_pref", MODE_PRIVATE);
                // The stored count defaults to 0; values 0 and 1 open the video screen, while 2 or
                // more shows the toast and leaves the menu open.
                int i = preferences.getInt("UploadCnt", 0);
                if (i < 2) {
                    UoloLogger.info(TAG, "upload count :: " + i);
                    Intent intent = new Intent(ChannelActivity.this, CreateVideoNoteActivity.class);
                    intent.putExtra("user_id", presenter.getUserId());
                    intent.putExtra("userInputEnabled", inputLayout.getVisibility() == View.VISIBLE);
                    intent.putExtra("channel_id", presenter.getChannelId());
                    startActivityForResult(intent, RC_IMAGE);
                    actionsMenu.collapse();
                } else {
                    showToast("You can upload max 1 videos at a time");
                    return;
                }

            }
        });

        createPdfNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateAttachmentActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("userInputEnabled", inputLayout.getVisibility() == View.VISIBLE);
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });

        createAudioNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateVoiceNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("userInputEnabled", inputLayout.getVisibility() == View.VISIBLE);
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, RC_IMAGE);
                actionsMenu.collapse();
            }
        });


        snackbarContainer = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);

        serverErrorText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.server_error_textview);
        // Starts hidden; setServerErrorVisible shows it on request.
        serverErrorText.setVisibility(View.GONE);

        scheduledNotesCountLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.scheduled_notes_count_layout);

        dummyText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.dummy_tv);
        dummyText.setVisibility(View.GONE);

        scheduledNotesCountText = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.scheduled_notes_count);
        // Starts hidden; setScheduledNotesCount shows it with its layout when the count is
        // positive.
        scheduledNotesCountText.setVisibility(View.GONE);

        if (scheduledNotesCountText != null) {
            // Tapping the scheduled banner opens ScheduledNotesActivity for this channel and user.
            scheduledNotesCountLayout.setOnClickListener(view -> activity.openScheduledNotes(view));
        }
        swipeRefreshLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.swipeRefreshLayout);
        // If actionBarSize resolves to 168 px, the spinner appears at 178 px and travels to 336
        // px, so it shows below the toolbar instead of behind it.
        swipeRefreshLayout.setProgressViewOffset(false, toolbarHeight + 10,
                toolbarHeight * 2);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(com.drarobex.dave.baba.vidyalaya.R.color.warm_purple));
        // Both spinner colors are white, over the warm_purple background set above.
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(com.drarobex.notes.commons.R.color.white),
                getResources().getColor(com.drarobex.notes.commons.R.color.white));

        menuContainer = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.menu_container);

        if (menuContainer != null) {
            // INVISIBLE keeps the container measured, so the reveal in initFloatingMenu can read
            // non-zero width and height from it; a GONE view measures as zero.
            menuContainer.setVisibility(View.INVISIBLE);
        }
        noteDetailsContainer = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.note_details_fragment_container);
        // Both containers start hidden; onBackPressed closes voiceNoteContainer before it closes
        // the screen.
        noteDetailsContainer.setVisibility(View.GONE);
        voiceNoteContainer = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.voice_note_container);
        voiceNoteContainer.setVisibility(View.GONE);
        // Pull-to-refresh is handled entirely by the presenter's listener.
        swipeRefreshLayout.setOnRefreshListener(presenter.getOnRefreshListener());
        recyclerList = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.recycler_list);
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        recyclerList.setLayoutManager(linearLayoutManager);
        UoloLogger.info(TAG, "layout manager added");
        // The list stays hidden until the first setAdapter call makes it visible and adds its
        // decoration.
        recyclerList.setVisibility(View.GONE);


        tooltipLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tooltip_layout);

        dummyFabView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.dummy_fab_view);

        // Toggling fires the menu's expand or collapse callback registered in initFloatingMenu,
        // which shows or hides the options.
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionsMenu.toggle();
            }
        });


    }

    private void openAssignmentFlow(View view) {
        // The menu is collapsed even when no user matches and nothing is opened; allUsers must be
        // non-null here, or the loop throws.
        actionsMenu.collapse();
        // opens the assignment screen for the first user of type "7" or "3"
        for (AssignmentUserModel assignmentUserModel : allUsers) {
            if (assignmentUserModel.getUserType().equals("7") || assignmentUserModel.getUserType().equals("3")) {
                // A new engine is built on every tap and put in the cache under "teacher_data".
                // The one stored before is removed from the cache and destroyed first.
                FlutterEngine previousEngine = FlutterEngineCache.getInstance().get("teacher_data");
                if (previousEngine != null) {
                    FlutterEngineCache.getInstance().remove("teacher_data");
                    previousEngine.destroy();
                }
                // A fresh engine starts the default Dart entrypoint; keeping it in the cache lets
                // FlutterActivity attach to it by the same key.
                FlutterEngine flutterEngine = new FlutterEngine(this);

                flutterEngine.getDartExecutor()
                        .executeDartEntrypoint(
                                DartExecutor.DartEntrypoint.createDefault()
                        );

                // Sets the initial route the Flutter side is asked to open.
                flutterEngine.getNavigationChannel().setInitialRoute("/loading");
                FlutterEngineCache.getInstance().put("teacher_data", flutterEngine);
                // The handler captures the matched user, so each new engine answers with the user
                // found on that tap.
                new MethodChannel(FlutterEngineCache.getInstance().get("teacher_data").getDartExecutor().getBinaryMessenger(),
                        "com.drarobex.note/assignment")
                        .setMethodCallHandler(((call, result) -> handleAssignmentCall(assignmentUserModel, call, result)));
                // The FlutterActivity intent refers to the engine by cache key, so the put above
                // must happen first.
                FlutterActivity.CachedEngineIntentBuilder cachedEngineIntentBuilder = FlutterActivity.withCachedEngine("teacher_data");
                Intent build = cachedEngineIntentBuilder.build(this);
                startActivity(build);
                // Only the first matching user opens the screen.
                break;
            }
        }
    }

    private static void handleAssignmentCall(AssignmentUserModel assignmentUserModel, MethodCall call, MethodChannel.Result result) {
        UoloLogger.debug("METHOD CHANNEL", call.method);
        // Only getTeacherUserId is answered; any other method name gets no reply on result.
        if (call.method.equals("getTeacherUserId")) {
            // The reply joins the user id to itself with a hash, e.g. "u42" gives "u42#u42".
            result.success(assignmentUserModel.getUserId() + "#" + assignmentUserModel.getUserId());
        }
    }

    private void openScheduledNotes(View view) {
        // Passes the presenter's current channel and user ids as extras.
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", presenter.getChannelId());
        bundle.putString("user_id", presenter.getUserId());
        Intent intent = new Intent(this, ScheduledNotesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadToolbarHeight() {
        final int[] ATTRS = new int[]{com.karumi.dexter.R.attr.actionBarSize};
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = obtainStyledAttributes(typedValue.data, ATTRS);
        // Reads the theme's actionBarSize in pixels; 120 is used when the attribute does not
        // resolve.
        toolbarHeight = typedArray.getDimensionPixelSize(0, 120);
        Log.e("RECYCLE BITMAP", "7");
        // The TypedArray is released after its last read; it cannot be read after recycle.
        typedArray.recycle();

    }

    private void initInputViews() {
        inputLayout = (FrameLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.input_layout);
        // In scheduled mode only the input row is hidden; the quick-note views, floating menu and
        // scrollAnimator are never looked up, so they stay null.
        if (showScheduledNotes) {
            inputLayout.setVisibility(View.GONE);
        } else {
            quickNoteEditText = (EditText) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.quicknote_edittext);

            characterProgress = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.circular_progress_view);
            textCountText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tv_text_count);
            dividerView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.divider_view);
            sendQuickNoteButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.action_send_quick_note);

            sendVoiceNoteButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.action_send_voice_note);

            calendarButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_calender);

            // initFloatingMenu needs inputLayout, found above, to build scrollAnimator.
            initFloatingMenu();
            quickNoteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    int length = s.toString().length();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text shows only the voice button; any text swaps in the send button,
                    // the counter, the progress ring, the calendar and the divider.
                    if (s.toString().isEmpty()) {
                        sendVoiceNoteButton.setVisibility(View.VISIBLE);
                        sendQuickNoteButton.setVisibility(View.INVISIBLE);
                        characterProgress.setVisibility(View.INVISIBLE);
                        calendarButton.setVisibility(View.INVISIBLE);
                        textCountText.setVisibility(View.INVISIBLE);
                        dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        // GONE removes the voice button's space, while the empty-text branch uses
                        // INVISIBLE for the send side, so its space is kept.
                        sendVoiceNoteButton.setVisibility(View.GONE);
                        sendQuickNoteButton.setVisibility(View.VISIBLE);
                        characterProgress.setVisibility(View.VISIBLE);
                        calendarButton.setVisibility(View.VISIBLE);
                        dividerView.setVisibility(View.VISIBLE);
                        // Typing collapses the floating menu so the options do not cover the
                        // input.
                        actionsMenu.collapse();

                        int length = s.toString().length();
                        // The ring fills against 160 characters: 40 characters show a quarter ring
                        // and "40" in the counter, and 160 fill it.
                        characterProgress.setProgressMax(160.0F);
                        characterProgress.setProgress(length);
                        textCountText.setVisibility(View.VISIBLE);
                        textCountText.setText(String.valueOf(length));

                        UoloLogger.debug("EditText Count", "------------------ " +
                                s.toString().length() + "-------------");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s.toString().trim()))
                        UoloLogger.wtf(TAG, "not empty field...");
                }
            });
            sendQuickNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send button passes the trimmed text with a null date; onDateTimePicked
                    // passes the same text with the chosen date.
                    presenter.filterByDate(quickNoteEditText.getText().toString().trim(), null);
                }
            });

            calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen time comes back through onDateTimePicked, which checks it before
                    // using it.
                    new DatePickerUtils(ChannelActivity.this, ChannelActivity.this, "Schedule").show();
                }
            });

            sendVoiceNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses request code RC_IMAGE, so the voice screen's result takes the same path
                    // as the menu options.
                    Intent intent = new Intent(ChannelActivity.this, CreateVoiceNoteActivity.class);
                    intent.putExtra("user_id", presenter.getUserId());
                    intent.putExtra("channel_id", presenter.getChannelId());
                    startActivityForResult(intent, RC_IMAGE);
                }
            });
        }
    }

    private void initFloatingMenu() {
        actionsMenu = (FloatingActionsMenu) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.multiple_actions);

        // The helper wraps the input row; showNoNetwork and hideNoNetwork animate it through this
        // reference until hideNoteInput clears it.
        scrollAnimator = new ScrollAnimatorHelper(inputLayout);

        hiddenView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.hidden_view);

        // The expand and collapse callbacks own the options' visibility; toggling the menu from
        // the add button, typing or an option click all end here.
        actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                UoloLogger.info(TAG, "Scheduled Notes onMenuExpanded" + (scheduledNotes > 0));
                hiddenView.setVisibility(View.VISIBLE);
                closeAttachmentButton.setVisibility(View.VISIBLE);
                fabCollapsed = false;
                showBanners();

                // The scheduled banner is hidden while the menu is open and restored in
                // onMenuCollapsed when the stored count is positive.
                if (scheduledNotes > 0) {
                    scheduledNotesCountLayout.setVisibility(View.GONE);
                }
                // The reveal circle is centred at x = left + right and y = top; with the container
                // at left 0 and right 1080 the centre x is 1080.
                int cx = menuContainer.getLeft() + menuContainer.getRight();
                int cy = (menuContainer.getTop());
                // The radius is the larger side, e.g. 1080 for a 1080 by 600 container.
                int finalRadius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());

                // Before Android 5.0 the support library's reveal is used with a 300 ms duration;
                // from 5.0 on, the platform reveal with its default duration.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    SupportAnimator animator =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, finalRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    showAttachmentOptions();
                    menuContainer.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    Animator anim =
                            android.view.ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, finalRadius);
                    // The options are made visible before the reveal starts, so they appear as the
                    // circle grows.
                    showAttachmentOptions();
                    menuContainer.setVisibility(View.VISIBLE);
                    anim.start();
                    // Only this branch marks the menu as open.
                    menuCollapsed = false;
                }
            }

            @Override
            public void onMenuCollapsed() {
                UoloLogger.info(TAG, "Scheduled Notes onMenuCollapsed" + scheduledNotes);
                // Uses the count stored by setScheduledNotesCount.
                if (scheduledNotes > 0) {
                    scheduledNotesCountLayout.setVisibility(View.VISIBLE);
                }
                fabCollapsed = true;
                int cx = menuContainer.getLeft() + menuContainer.getRight();
                int cy = menuContainer.getTop();
                // The same centre and radius as on expand, so the collapse mirrors the reveal.
                int initialRadius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    SupportAnimator animator =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, initialRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    // The support collapse plays the expand reveal in reverse; reverse may return
                    // null, which the else branch below handles by hiding at once.
                    SupportAnimator animator_reverse = animator.reverse();
                    if (animator_reverse != null) {
                        animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {

                            }

                            @Override
                            public void onAnimationEnd() {
                                // Options are hidden only when the shrinking circle ends, so they
                                // stay visible during the animation.
                                hideAttachmentOptions();
                                menuContainer.setVisibility(View.INVISIBLE);
                                hiddenView.setVisibility(View.GONE);
                                closeAttachmentButton.setVisibility(View.GONE);
                                menuCollapsed = true;
                            }

                            @Override
                            public void onAnimationCancel() {

                            }

                            @Override
                            public void onAnimationRepeat() {

                            }
                        });
                        animator_reverse.start();
                    } else {
                        // Without a reverse animator, the same hide steps run immediately.
                        hideAttachmentOptions();
                        menuContainer.setVisibility(View.INVISIBLE);
                        hiddenView.setVisibility(View.GONE);
                        closeAttachmentButton.setVisibility(View.GONE);
                        menuCollapsed = true;

                    }
                } else {
                    // From Android 5.0 the circle shrinks from the full radius to 0 and the
                    // container turns INVISIBLE in the end listener.
                    Animator anim =
                            android.view.ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, initialRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuContainer.setVisibility(View.INVISIBLE);
                            hiddenView.setVisibility(View.GONE);
                            closeAttachmentButton.setVisibility(View.GONE);
                            menuCollapsed = true;

                        }
                    });
                    // In this branch the options start zooming out together with the shrinking
                    // circle.
                    hideAttachmentOptions();
                    anim.start();


                }
                // These run as soon as the collapse starts in either branch, so the overlay and
                // close button vanish before the animation ends; the end listeners set them again.
                hiddenView.setVisibility(View.GONE);
                closeAttachmentButton.setVisibility(View.GONE);
            }
        });

        hiddenView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the overlay collapses the menu and hides the container at once instead
                // of waiting for the collapse animation.
                actionsMenu.collapse();
                menuCollapsed = true;
                menuContainer.setVisibility(View.INVISIBLE);
            }
        });

    }

    private void initToolbar() {
        // The height has to be loaded before initLayout sets the swipe spinner offsets from it.
        loadToolbarHeight();
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        displayPicture = (CircularImageView) toolbar.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_imageview);
        channelNameText = (TextView) toolbar.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_name_textview);
        subtitleText = (TextView) toolbar.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.toolbar_subtitle_textview);
        ConstraintLayout compatTextLayout = toolbar.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.title_layout);
        // Taps on the title area and on the picture both go to the presenter's listener.
        compatTextLayout.setOnClickListener(presenter.getOnClickListener());
        displayPicture.setOnClickListener(presenter.getOnClickListener());

        // The empty title keeps the default title text out of the toolbar's custom views.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled through android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Anchored to the subtitle view found just above.
        showGroupDetailsShowcase(subtitleText);
    }

    private void showGroupDetailsShowcase(View view) {
        // Shown after a 500 ms delay, at most once for id "136", with a semi-transparent black
        // mask.
        new MaterialShowcaseView.Builder(this)
                .setDismissText("GOT IT")
                .setTitleText("Group Details")
                .setTarget(view)
                .setContentText("Here you can see detailed information about group." +
                        " You can view and manage subscriptions.")
                .setDelay(500)
                .singleUse("136")
                .setMaskColour(Color.parseColor("#99000000"))
                .show();
    }

    private void initDummyToolbar() {
        dummyToolbar = (RelativeLayout) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.dummy_toolbar);
        // The empty listener makes the bar clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        dummyToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        dummyBackButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.dummy_back_button);

        dummyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's back arrow clears the selection; how the bar is hidden is left to the
                // presenter through setVisible.
                presenter.clearSelection();
            }
        });
        copyButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.copy_button);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button calls the presenter's reload.
                presenter.reload();
            }
        });
        deleteButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.delete_button);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter decides whether to ask through showDeleteDialog.
                presenter.confirmDeleteSelected();
            }
        });
        deleteAllButton = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.delete_button_all);

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete-all button calls the presenter's cleanupDeletedNotes.
                presenter.cleanupDeletedNotes();
            }
        });
        dummyToolbarText = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.dummy_toolbar_textview);
        // Starts hidden; setVisible shows it.
        dummyToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onDateTimePicked(Calendar date) {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // The gap is measured from the moment of the callback: 30 s ahead is 30,000 ms and is
        // refused as under one minute; 90 days is 7,776,000,000 ms and is accepted, while 91 days
        // (7,862,400,000 ms) is refused.
        long timeGap = date.getTimeInMillis() - currentTimeInMillis;
        UoloLogger.info(TAG, "gap " + timeGap + " 7776000000");
        if (timeGap < 0) {
            showToast("Your can't schedule in the past.");
        } else if (timeGap < 60000) {
            showToast("Please select the time to be greater than one minute from now.");
        } else if (timeGap > 7776000000L) {
            showToast("Your schedule time is more than 90 days.");
        } else {
            // Only a time from one minute to 90 days ahead reaches the presenter, together with
            // the trimmed quick-note text.
            presenter.filterByDate(quickNoteEditText.getText().toString().trim(), date);
        }
    }

    @Override
    public Activity getHostActivity() {
        // Gives the presenter this activity for calls that need an Activity rather than the view
        // interface.
        return ChannelActivity.this;
    }

    /**
     * Called once at start with the screen's name: recorded as a screen hit.
     */
    @Override
    public void showError(String screenName) {
        NoteUtils.sendScreenHit(screenName);
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }


}
