/*
 * Runs a group-channel screen made of a toolbar that summarizes the members, a note list fed by a
 * presenter, a quick-note composer with a 160-character counter, and a floating menu that opens
 * note-creation screens. The activity is the passive view: onCreate builds every view first, then
 * creates the presenter, which pushes data back through the GroupChannelView callbacks such as
 * setName, setAdapter, setSelectionMode and showMessage. Lifecycle calls are forwarded to the
 * presenter: the event bus is registered from onStart to onStop, resume and pause are passed on,
 * and repositories are closed in onDestroy. Creation screens start with request code 1, and their
 * results either add a note or finish this screen with channel ids for the caller.
 */
package com.drarobex.notes.ui.groupChannel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.channel.RecyclerViewScrollListener;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateCheckListViewGroupActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.createnote.CreateRSVPNoteActivity;
import com.drarobex.notes.ui.createnote.CreateVoiceNoteActivity;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.vidcomprnupload.ui.CreateVideoNoteActivity;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.ArrayList;

import io.codetail.animation.ViewAnimationUtils;

/**
 * Implements GroupChannelView so the presenter can drive the UI; the fields hold view references
 * looked up once during onCreate.
 */
public class GroupChannelActivity extends BaseActivity implements GroupChannelView {

    /**
     * Composer container; setInputVisible(false) hides it and removes the list's bottom margin.
     */
    private FrameLayout inputLayout;
    private EditText quickNoteEditText;
    /**
     * Fixed "160" label; the live length appears in textCountView and charProgressBar.
     */
    private TextView charCountView;
    private CircularProgressBar charProgressBar;
    private TextView textCountView;
    private View dividerView;
    private ImageView sendQuickNoteButton;
    private ImageView sendVoiceNoteButton;
    /**
     * Expanding or collapsing this menu fires the listener in initFabMenu, which reveals or hides
     * menuContainer.
     */
    private FloatingActionsMenu actionsMenu;
    /**
     * Shown while the menu is expanded; a tap on it collapses the menu.
     */
    private View hiddenView;

    /**
     * Overlays the normal toolbar during selection mode; onBackPressed uses its visibility to
     * choose between clearing the selection and leaving the screen.
     */
    private RelativeLayout dummyToolbar;
    private ImageView dummyBackButton;
    private ImageView deleteButton;
    private TextView dummyToolbarTextView;

    private Toolbar toolbar;
    private CircularImageView displayPictureView;
    private TextView channelNameView;
    private TextView subtitleView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private GroupChannelPresenter presenter;
    private View snackbarContainer;

    private Typeface typefaceRegular;
    private Typeface typefaceMedium;

    /**
     * Created in onCreate and used by hideLoading to delay stopping the refresh spinner.
     */
    private Handler handler;
    private View menuContainer;
    /**
     * Set by the menu listeners to track the menu state.
     */
    private boolean isFabCollapsed = true;
    private TextView composerTextView;
    boolean isMenuCollapsed = true;
    /**
     * Intent extras; setupToolbar reads "usersList" from them and presenter.initialize receives
     * the whole bundle.
     */
    Bundle extras;
    TextView totalUsersCountView;
    /**
     * Number of space-separated ids in the "usersList" extra; a duplicated id is counted again.
     */
    int userCount;
    LinearLayout createTextNoteLayout;
    LinearLayout createImageNoteLayout;
    LinearLayout createEventNoteLayout;
    LinearLayout createVideoNoteLayout;

    LinearLayout createChecklistNoteLayout;
    LinearLayout createAudioNoteLayout;
    LinearLayout createPdfNoteLayout;
    TextView simpleNoteTextView;
    TextView imageTextView, eventTextView;
    TextView checkListTextView;
    TextView audioTextView;
    TextView pdfTextView;
    private ImageView addAttachmentButton;
    /**
     * Copy of the "allContacts" extra, read after the presenter is initialized.
     */
    String allContacts;


    /**
     * The order of these steps matters: extras must be set before setupToolbar reads it,
     * totalUsersCountView must be found before setupToolbar writes to it, and initViews must run
     * before the presenter is built because snackbarContainer is assigned there and passed to the
     * presenter constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_channel);
        extras = getIntent().getExtras();
        totalUsersCountView = (TextView) findViewById(R.id.total_users_count);
        // These two typefaces are used later for the delete confirmation dialog.
        typefaceRegular = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        typefaceMedium = TypefaceUtils.getTypeface(getApplicationContext(), 5);
        // A Handler built without a Looper binds to the current thread; onCreate runs on the main
        // thread, so the runnables posted by hideLoading run on the UI thread.
        handler = new Handler();
        setupToolbar();
        setupDummyToolbar();
        initViews();
        presenter = new GroupChannelPresenterImpl(this, snackbarContainer);
        // Runs after all views exist, so presenter callbacks such as setName or setAdapter find
        // non-null views.
        presenter.initialize(extras);
        allContacts = extras.getString("allContacts");
        UoloLogger.info("ppp -1 ", extras.getString("allContacts"));

    }

    /**
     * Sends the toolbar's up arrow through onBackPressed, so it first clears an active selection
     * in the same way as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While notes are selected, the first back press only clears the selection and a second press
     * leaves; before leaving, focusInput hides the soft keyboard.
     */
    @Override
    public void onBackPressed() {
        if (dummyToolbar.getVisibility() == View.VISIBLE) {
            presenter.clearSelection();
        } else {
            focusInput();
            super.onBackPressed();
        }
    }

    /**
     * Registered here and unregistered in onStop, so presenter events are received only while the
     * screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        presenter.registerEventBus();
        focusInput();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.unregisterEventBus();
    }

    /**
     * Resumes the presenter and drops any selection, then schedules reloadNotes 200 ms later on
     * the main thread. The null check covers a resume that happens without a presenter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.resume();
            presenter.clearSelection();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.reloadNotes();
                }
            }, 200);
        }
    }

    /**
     * Paired with presenter.resume in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        presenter.pause();

    }

    /**
     * Closes the presenter's repositories; the presenter should not load data after this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.closeRepositories();
    }

    /**
     * Builds the subtitle from the "usersList" extra, which holds space-separated user ids. Each
     * id is looked up, but only the first two first names are joined. Example: ids "a b c d" whose
     * users have first names X and Y give "X,Y," trimmed to "X,Y" and the subtitle "X,Y... 2
     * more". A single id gives just "X".
     */
    private void setupToolbar() {

        String userIds = this.extras.getString("usersList", null);
        String userStringArray[] = userIds.split(" ");
        UserRepository userRepository = new UserRepository(getContext());
        this.userCount = userStringArray.length;
        String firstTwoNames = "";
        for (int i = 0; i < userStringArray.length; i++) {
            User user = userRepository.getUserById(userStringArray[i]);
            // Only the first two users contribute names; each name is followed by a comma that is
            // removed after the loop.
            if (i < 2) {
                firstTwoNames = firstTwoNames + user.fname + ",";
            }
        }
        // Removes the trailing comma that the loop appends after the last name it adds.
        firstTwoNames = firstTwoNames.substring(0, firstTwoNames.length() - 1);
        toolbar = (Toolbar) findViewById(R.id.toolbar_group);
        displayPictureView = (CircularImageView) toolbar.findViewById(R.id.display_picture_imageview_group);
        channelNameView = (TextView) toolbar.findViewById(R.id.channel_name_textview_group);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle_textview_group);
        // Beyond two members, the remainder is shown as a count: 5 members give "… 3 more".
        if (this.userCount > 2) {
            subtitleView.setText(firstTwoNames + "... " + String.valueOf(this.userCount - 2) + " more");
        } else {
            subtitleView.setText(firstTwoNames);

        }

        toolbar.setTitle("");
        // Both branches write the plain member count.
        if (this.userCount == 1) {
            totalUsersCountView.setText("" + this.userCount);

        } else {
            totalUsersCountView.setText("" + this.userCount);
        }

        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called; it then delivers home-button taps to onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void setupDummyToolbar() {
        dummyToolbar = (RelativeLayout) findViewById(R.id.dummy_toolbar_group);
        // An empty click listener makes the bar clickable, so taps on it are consumed instead of
        // reaching the views beneath it.
        dummyToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dummyBackButton = (ImageView) findViewById(R.id.dummy_back_button_group);
        dummyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearSelection();
            }
        });

        deleteButton = (ImageView) findViewById(R.id.delete_button_group);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the presenter to confirm deletion; showConfirmDialog is the view hook whose
                // buttons either delete or clear the selection.
                presenter.confirmDelete();
            }
        });

        dummyToolbarTextView = (TextView) findViewById(R.id.dummy_toolbar_textview_group);

        // Starts hidden; setSelectionMode shows or hides it.
        dummyToolbar.setVisibility(View.GONE);
    }

    private void initViews() {
        //Get toolbar height
        int[] textSizeAttr = new int[]{com.karumi.dexter.R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedValue typedValue = new TypedValue();
        // Passing typedValue.data, which is 0 in a fresh TypedValue, resolves actionBarSize from
        // the activity theme itself; the value falls back to 120 px when the attribute is missing.
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(indexOfAttrTextSize, 120);
        Log.e("RECYCLE BITMAP", "17");
        // A TypedArray must be recycled after use so the framework can reuse it.
        a.recycle();
        menuContainer = findViewById(R.id.menu_container);
        // INVISIBLE rather than GONE keeps the container laid out, so the width and height used
        // for the reveal radius are real sizes.
        menuContainer.setVisibility(View.INVISIBLE);

        simpleNoteTextView = (TextView) findViewById(R.id.simple_note_text_view);
        audioTextView = (TextView) findViewById(R.id.audio_text_view);
        pdfTextView = (TextView) findViewById(R.id.pdf_text_view);
        // The attachment item's label comes from NotetypeUtils instead of the layout.
        pdfTextView.setText(NotetypeUtils.getAttachmentLabel());
        imageTextView = (TextView) findViewById(R.id.image_text_view);
        eventTextView = (TextView) findViewById(R.id.event_text_view);
        checkListTextView = (TextView) findViewById(R.id.check_list_text_view);


        // Every creation item starts hidden. Audio and PDF start GONE because the show and hide
        // methods change them only when the matching presenter flag is on.
        createTextNoteLayout = (LinearLayout) findViewById(R.id.create_text_note_layout);
        createTextNoteLayout.setVisibility(View.INVISIBLE);
        createImageNoteLayout = (LinearLayout) findViewById(R.id.create_image_note_layout);
        createImageNoteLayout.setVisibility(View.INVISIBLE);
        createChecklistNoteLayout = (LinearLayout) findViewById(R.id.create_checklist_note_layout);
        createChecklistNoteLayout.setVisibility(View.INVISIBLE);
        createEventNoteLayout = (LinearLayout) findViewById(R.id.create_event_note_layout);
        createEventNoteLayout.setVisibility(View.INVISIBLE);
        createAudioNoteLayout = (LinearLayout) findViewById(R.id.create_audio_note_layout);
        createAudioNoteLayout.setVisibility(View.GONE);
        createVideoNoteLayout = (LinearLayout) findViewById(R.id.create_video_note_layout);
        createVideoNoteLayout.setVisibility(View.INVISIBLE);
        createPdfNoteLayout = (LinearLayout) findViewById(R.id.create_pdf_note_layout);
        createPdfNoteLayout.setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_group);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(com.drarobex.notes.commons.R.color.green_primary));
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.drarobex.notes.commons.R.color.white), getResources().getColor(com.veldeto.smartparent.R.color.color_accent));
        // Pull-to-refresh asks the presenter to refresh; the spinner is stopped later through
        // hideLoading.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UoloLogger.info("onReferesh ", "Reached Here");
                presenter.refreshNotes();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_list_group);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        // scrollListener is a field initializer, so it already exists when onCreate reaches this
        // line.
        recyclerView.addOnScrollListener(scrollListener);
        // A null item animator turns off RecyclerView's add, remove and change animations, so list
        // updates appear at once.
        recyclerView.setItemAnimator(null);
        composerTextView = (TextView) findViewById(R.id.composer_textview_group);
        // Needed both by the presenter constructor and by showMessage on newer API levels.
        snackbarContainer = findViewById(R.id.snackbar_container_group);


        addAttachmentButton = (ImageView) findViewById(R.id.iv_add_attachment);

        initComposer();
        // actionsMenu must be assigned before the attachment button listener below can toggle it.
        initFabMenu();

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the menu fires onMenuExpanded or onMenuCollapsed in initFabMenu.
                actionsMenu.toggle();
            }
        });


    }

    private void initComposer() {
        inputLayout = (FrameLayout) findViewById(R.id.input_layout_group);
        quickNoteEditText = (EditText) findViewById(R.id.quicknote_edittext_group);
        charCountView = (TextView) findViewById(R.id.quicknote_edittext_charview_group);
        charProgressBar = (CircularProgressBar) findViewById(R.id.circular_progress_view);
        textCountView = (TextView) findViewById(R.id.tv_text_count);
        dividerView = findViewById(R.id.divider_view);
        // Static label that matches the progress maximum set in the text watcher.
        charCountView.setText("160");
        sendQuickNoteButton = (ImageView) findViewById(R.id.action_send_quick_note_group);
        sendVoiceNoteButton = (ImageView) findViewById(R.id.action_send_voice_note);

        // Runs before the watcher is attached, because the watcher collapses actionsMenu on every
        // non-empty change.
        initFabMenu();


        quickNoteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input shows the voice button and hides the send button and the counters;
                // any text swaps them.
                if (s.toString().isEmpty()) {
                    charProgressBar.setVisibility(View.INVISIBLE);
                    textCountView.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.INVISIBLE);
                    sendVoiceNoteButton.setVisibility(View.VISIBLE);
                    sendQuickNoteButton.setVisibility(View.INVISIBLE);

                } else {
                    charProgressBar.setVisibility(View.VISIBLE);
                    textCountView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    sendVoiceNoteButton.setVisibility(View.GONE);
                    sendQuickNoteButton.setVisibility(View.VISIBLE);
                    // Closes the creation menu as soon as the user types.
                    actionsMenu.collapse();
                    // Counts UTF-16 chars, so a character outside the basic plane counts as 2.
                    // Example: "hello" sets progress 5 of 160 and the label "5". Nothing here
                    // stops the count from going past 160.
                    int myCount = s.toString().length();

                    charProgressBar.setProgressMax(160);
                    charProgressBar.setProgress(myCount);
                    textCountView.setVisibility(View.VISIBLE);
                    textCountView.setText(String.valueOf(myCount));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only logs when the text contains more than whitespace.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    UoloLogger.error("IndieChannelActivity", "not empty field...");
                }

            }
        });


        // Sends the typed note through the presenter, then hides the keyboard.
        sendQuickNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendMessage();
                focusInput();
            }
        });

        // Calls the same presenter method as the send button; this button is visible only while
        // the input is empty, as set by the watcher above.
        sendVoiceNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendMessage();
            }
        });

    }

    @Override
    public void startVoiceChat(Bundle bundle) {
        Intent audioNoteIntent = new Intent(this, CreateVoiceNoteActivity.class)
                .putExtras(bundle);
        // Uses request code 1, so the result goes through the same branch of onActivityResult as
        // the other creation screens.
        startActivityForResult(audioNoteIntent, 1);
    }

    private void initFabMenu() {

        // Looks up the menu and the overlay and sets their listeners.
        actionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions_group);
        hiddenView = findViewById(R.id.hidden_view_group);
        actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

            @Override
            public void onMenuExpanded() {

                hiddenView.setVisibility(View.VISIBLE);
                isFabCollapsed = false;
                // Reveal center is x = left + right and y = top of the container. Example: left 0,
                // right 1080, top 600, height 800 gives center (1080, 600) and a final radius of
                // max(1080, 800) = 1080.
                int x = menuContainer.getLeft() + menuContainer.getRight();
                int y = menuContainer.getTop();
                int initialRadius = 0;
                int finalRadius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());
                // Below API 21 the io.codetail support animator is used with 300 ms and
                // ease-in-out. From API 21 the framework reveal runs with its default duration,
                // and only that branch sets isMenuCollapsed to false.
                if (Build.VERSION.SDK_INT < 21) {
                    io.codetail.animation.SupportAnimator animator = ViewAnimationUtils.createCircularReveal(menuContainer, x, y, initialRadius, finalRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.reverse();
                    // Items and the container are made visible before start, so the growing circle
                    // has content to reveal.
                    showCreateMenuItems();
                    menuContainer.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    Animator anim = android.view.ViewAnimationUtils.createCircularReveal(menuContainer, x, y, initialRadius, finalRadius);
                    showCreateMenuItems();
                    menuContainer.setVisibility(View.VISIBLE);
                    anim.start();

                    isMenuCollapsed = false;
                }


            }

            @Override
            public void onMenuCollapsed() {

                isFabCollapsed = true;
                int x = menuContainer.getLeft() + menuContainer.getRight();
                int y = menuContainer.getTop();
                // The radii are swapped compared with expanding: the circle shrinks from full size
                // to 0.
                int initialRadius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());
                int finalRadius = 0;
                if (Build.VERSION.SDK_INT < 21) {
                    // built as an opening reveal, then reversed below
                    io.codetail.animation.SupportAnimator animator = ViewAnimationUtils.createCircularReveal(menuContainer, x, y, finalRadius, initialRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);

                    io.codetail.animation.SupportAnimator animator_reverse = animator.reverse();
                    if (animator_reverse != null) {
                        animator_reverse.addListener(new io.codetail.animation.SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {

                            }

                            @Override
                            public void onAnimationEnd() {
                                hideCreateMenuItems();
                                menuContainer.setVisibility(View.INVISIBLE);
                                hiddenView.setVisibility(View.GONE);
                                isMenuCollapsed = true;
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
                        hideCreateMenuItems();
                        menuContainer.setVisibility(View.INVISIBLE);
                        hiddenView.setVisibility(View.GONE);
                        isMenuCollapsed = true;
                    }

                } else {

                    // Items start zooming out while the circle shrinks; the container becomes
                    // INVISIBLE only at the end, so the shrinking reveal stays visible while it
                    // runs.
                    Animator anim = android.view.ViewAnimationUtils.createCircularReveal(menuContainer, x, y, initialRadius, finalRadius);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            menuContainer.setVisibility(View.INVISIBLE);
                            hiddenView.setVisibility(View.GONE);
                            isMenuCollapsed = true;

                        }
                    });
                    hideCreateMenuItems();
                    anim.start();
                }
                // The overlay is removed right away on every path, whether or not an animation is
                // still running.
                hiddenView.setVisibility(View.GONE);

            }
        });

        // Tapping outside the menu collapses it and hides the container at once, without waiting
        // for an animation.
        hiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                isMenuCollapsed = true;
                menuContainer.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Starts zoom-out animations on six items and then sets visibility. The video item depends
     * only on the video flag: GONE when off, VISIBLE when on, even here. Audio becomes INVISIBLE
     * only when video is off and voice chat is on, and PDF only when attachments are enabled;
     * otherwise they keep their earlier state.
     */
    public void hideCreateMenuItems() {
        zoomOut(createTextNoteLayout);
        zoomOut(createImageNoteLayout);
        zoomOut(createAudioNoteLayout);
        zoomOut(createEventNoteLayout);
        zoomOut(createChecklistNoteLayout);
        zoomOut(createPdfNoteLayout);
        createTextNoteLayout.setVisibility(View.INVISIBLE);
        createImageNoteLayout.setVisibility(View.INVISIBLE);
        if (!presenter.isVideosEnabled()) {
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info("IndieChannelActivity", "is audio enabled :: " + presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.INVISIBLE);
            }

        } else {
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }
        createEventNoteLayout.setVisibility(View.INVISIBLE);
        createChecklistNoteLayout.setVisibility(View.INVISIBLE);
        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors hideCreateMenuItems with zoom-in and VISIBLE, using the same flag rules for video,
     * audio and PDF. It also sets every item's click listener again on each expansion, replacing
     * the earlier ones.
     */
    public void showCreateMenuItems() {

        zoomIn(createTextNoteLayout);
        zoomIn(createImageNoteLayout);
        zoomIn(createAudioNoteLayout);
        zoomIn(createEventNoteLayout);
        zoomIn(createChecklistNoteLayout);
        zoomIn(createPdfNoteLayout);
        createTextNoteLayout.setVisibility(View.VISIBLE);
        createImageNoteLayout.setVisibility(View.VISIBLE);
        createEventNoteLayout.setVisibility(View.VISIBLE);
        if (!presenter.isVideosEnabled()) {
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info("IndieChannelActivity", "is audio enabled :: " + presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.VISIBLE);
            }

        } else {
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }
        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.VISIBLE);
        }
        createChecklistNoteLayout.setVisibility(View.VISIBLE);


        // Each creation item opens its screen with the presenter's arguments and request code 1,
        // then collapses the menu.
        createTextNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createNoteIntent = new Intent(GroupChannelActivity.this, CreateNoteActivity.class);
                createNoteIntent.putExtras(presenter.createArguments());
                startActivityForResult(createNoteIntent, 1);
                actionsMenu.collapse();
            }
        });

        createImageNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imageNoteIntent = new Intent(GroupChannelActivity.this, CreateImageNoteActivity.class)
                        .putExtras(presenter.createArguments());
                startActivityForResult(imageNoteIntent, 1);
                actionsMenu.collapse();
            }
        });

        createChecklistNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fully qualified name is the same class as the imported
                // CreateCheckListViewGroupActivity.
                Intent imageNoteIntent = new Intent(GroupChannelActivity.this, com.drarobex.notes.ui.createnote.CreateCheckListViewGroupActivity.class)
                        .putExtras(presenter.createArguments());
                startActivityForResult(imageNoteIntent, 1);
                actionsMenu.collapse();

            }
        });

        createEventNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rsvpNoteIntent = new Intent(GroupChannelActivity.this, CreateRSVPNoteActivity.class)
                        .putExtras(presenter.createArguments());
                startActivityForResult(rsvpNoteIntent, 1);
                actionsMenu.collapse();
            }
        });

        createAudioNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent audioNoteIntent = new Intent(GroupChannelActivity.this, CreateVoiceNoteActivity.class)
                        .putExtras(presenter.createArguments());
                startActivityForResult(audioNoteIntent, 1);
                actionsMenu.collapse();
            }
        });

        createPdfNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pdfIntent = new Intent(GroupChannelActivity.this, CreateAttachmentActivity.class)
                        .putExtras(presenter.createArguments());
                startActivityForResult(pdfIntent, 1);
                actionsMenu.collapse();
            }
        });

        createVideoNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 is Context.MODE_PRIVATE. The "UploadCnt" counter gates video uploads: 1
                // opens the video screen, while 2 or more shows a message and leaves the menu
                // expanded.
                SharedPreferences sp = getSharedPreferences("app_pref", 0);
                int uploadCnt = sp.getInt("UploadCnt", 0);
                if (uploadCnt >= 2) {
                    showMessage("You can upload max 2 videos at a time");
                } else {
                    UoloLogger.info("IndieChannelActivity", "upload count :: " + uploadCnt);
                    Intent videoIntent = new Intent(GroupChannelActivity.this, CreateVideoNoteActivity.class)
                            .putExtras(presenter.createArguments());
                    startActivityForResult(videoIntent, 1);
                    actionsMenu.collapse();
                }
            }
        });

    }

    /**
     * The cast requires a LinearLayout; every caller in this class passes one, and any other view
     * type would throw ClassCastException.
     */
    public void zoomIn(View v) {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        final LinearLayout layout = (LinearLayout) v;
        layout.startAnimation(myAnim);
    }

    /**
     * Same cast rule as zoomIn, using the zoom_out animation.
     */
    public void zoomOut(View v) {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        final LinearLayout layout = (LinearLayout) v;
        layout.startAnimation(myAnim);
    }

    /**
     * Presenter hook that sets the channel title in the toolbar.
     */
    @Override
    public void setName(CharSequence text) {
        channelNameView.setText(text);
    }

    /**
     * Lets the presenter load the channel picture into the toolbar's circular view.
     */
    @Override
    public ImageView getAvatarView() {
        return displayPictureView;
    }

    /**
     * The presenter owns the adapter; this activity only attaches it to the list.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Ends the screen after a toast without setting a result, so the caller receives the default
     * result.
     */
    @Override
    public void close() {
        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The null check covers calls made before initViews. When the spinner is running, it stops one
     * second later; otherwise nothing happens.
     */
    @Override
    public void hideLoading() {
        if (swipeRefreshLayout == null) {
            return;
        }

        if (swipeRefreshLayout.isRefreshing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    }

    /**
     * On API 26 and above, a material Snackbar anchors to snackbarContainer; older versions use
     * the SnackBar library builder on the activity. The message must be non-null because toString
     * is called on it.
     */
    @Override
    public void showMessage(CharSequence message) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, message.toString(), Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(this)
                    .withMessage(message.toString())
                    .show();
        }
    }

    /**
     * Gives the presenter the current composer text.
     */
    @Override
    public String getInputText() {
        return quickNoteEditText.getText().toString();
    }

    @Override
    public void showLoadError() {
        // Finishes with result code 99 and hands back the intent that started this screen.
        setResult(99, getIntent());
        finish();
    }

    @Override
    public void showConfirmDialog(CharSequence title, CharSequence message) {
        // Not cancelable, so the user must pick a button: "Delete" removes the selected notes and
        // "No, Keep" clears the selection.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText("Delete")
                .negativeText("No, Keep")
                .typeface(typefaceRegular, typefaceMedium)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        presenter.deleteSelectedNotes();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        presenter.clearSelection();
                    }
                }).show();
    }

    /**
     * Shows the selection toolbar while notes are selected; onBackPressed reads the same
     * visibility.
     */
    @Override
    public void setSelectionMode(boolean selectionMode) {
        if (selectionMode) {
            dummyToolbar.setVisibility(View.VISIBLE);
        } else {
            dummyToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Both getters return this activity, which lets the presenter start screens and resolve
     * resources.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }


    /**
     * The hide and show callbacks do nothing, and onLoadMore only logs, so scrolling triggers no
     * paging from here.
     */
    RecyclerViewScrollListener scrollListener = new RecyclerViewScrollListener(){

        @Override
        public void onHide() {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onLoadMore() {
            UoloLogger.info("IndieChannelActivity", "onLoadMore");
        }
    };

    /**
     * Any exception here is caught, logged and reported to Crashlytics, and the screen stays open.
     * This includes a null data intent, which fails at getExtras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            UoloLogger.info("IndieChannelActivity", "FFFF " + resultCode);
            UoloLogger.info("IndieChannelActivity", "onActivityResult " + resultCode);

            // A creation screen can return "channel_ids" to signal that notes were sent to
            // channels.
            String userIds = data.getExtras().getString("channel_ids", null);
            if (presenter != null) {
                // Clears the presenter's resume flag before handling the result.
                presenter.clearResumeFlag();
                // Either result code 200 or any "channel_ids" extra passes the data up with code
                // 200 and closes this screen. Example: RESULT_OK (-1) with channel_ids "x y" is
                // forwarded as 200.
                if (resultCode == 200 || userIds != null) {
                    setResult(200, data);
                    UoloLogger.info("IndieChannelActivity", "FFFF userIds not null");
                    finish();
                } else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                    String noteId = "";
                    ArrayList<String> noteIds = null;


                    if (data.hasExtra("note_uid")) {
                        noteId = data.getStringExtra("note_uid");
                        presenter.addNoteById(noteId);
                        onBackPressed();
                    } else if(data.hasExtra("note_ids")) {
                        noteIds = data.getStringArrayListExtra("note_ids");

                        onBackPressed();
                    }

                }


            }
        } catch (Exception e) {
            UoloLogger.errorWithException("IndieChannelActivity", "exception", e);

            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

        }


    }

    /**
     * Hides the soft keyboard of the focused view, using that view's window token; it does nothing
     * when no view has focus.
     */
    @Override
    public void focusInput() {
        InputMethodManager imm = (InputMethodManager) GroupChannelActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = GroupChannelActivity.this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Presenter hook that replaces the composer text; the watcher reacts to it like typed input.
     */
    @Override
    public void setInputText(CharSequence text) {
        quickNoteEditText.setText(text);
    }

    @Override
    public void setInputVisible(boolean show) {
        // Showing restores only the input. Hiding also sets the list's bottom margin to 0, which
        // requires swipeRefreshLayout to sit in a RelativeLayout.
        if (show) {
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            //hide input box
            inputLayout.setVisibility(View.GONE);

            //fix bottom layout margin
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
            rp.bottomMargin = 0;
            swipeRefreshLayout.setLayoutParams(rp);
        }
    }

    /**
     * Shows or hides the "sending as" line above the composer.
     */
    @Override
    public void setSendAsVisible(boolean show) {
        if (show) {
            composerTextView.setVisibility(View.VISIBLE);
        } else {
            composerTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSendingAs(CharSequence text) {
        composerTextView.setText(text);
    }

    /**
     * Jumps to the position without smooth scrolling.
     */
    @Override
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Returns the sent channel ids and the sent count to the caller with the presenter's result
     * code, then closes this screen.
     */
    @Override
    public void onMessagesSent(int resultCode, int sentCount, String myUserIds) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("channel_ids", myUserIds);
        returnIntent.putExtra("success", sentCount);
        setResult(resultCode, returnIntent);
        finish();
    }
}
