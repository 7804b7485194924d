/*
 * Shows a single note as the passive view of a presenter. onCreate builds
 * NoteDetailsPresenterImpl, inflates the layout, binds the widgets into fields and hands the
 * intent extras to presenter.loadNote. The presenter then calls back through the NoteDetailsView
 * methods: it picks which type-specific layout is visible, fills in text, checklists, tags, RSVP
 * counts and PDF or audio widgets, and uses the getters to drive some raw widgets itself.
 * Schedule, RSVP, image and forward taps go back to the presenter, while link taps, calendar
 * inserts, previews and forwards start other activities from here. A read-users bottom sheet can
 * sit over the screen, and back dismisses it before the activity closes.
 */
package com.drarobex.notes.ui.notedetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.noteobject.TagsAdapter;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;
import com.drarobex.notes.ui.notedetail.readuserdetails.NoteReadUsersRecyclerAdapter;
import com.drarobex.notes.ui.share.SharedContentReceiverActivity;
import com.drarobex.notes.utils.TrackLinkUtils;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CheckListItemTV;
import com.drarobex.notes.views.CustomLinearLayoutManager;
import com.drarobex.notes.views.RSVPResponseButton;

import java.util.ArrayList;
import java.util.List;

public class NoteDetailsActivity extends BaseActivity implements NoteDetailsView {

    private static final String TAG = "NoteDetailsActivity";

    /**
     * Stored by onCreateOptionsMenu so the forward item can be hidden; it stays null until the
     * options menu has been created.
     */
    private MenuItem forwardMenuItem;
    /**
     * Progress bar in the stats area that the presenter drives for audio playback. bindViews tints
     * it and getAudioSeekBar hands it out.
     */
    private ProgressBar statsMediaSeekbar;

    private Typeface regularTypeface, titleTypeface, bodyTypeface;
    /**
     * Created first in onCreate. Schedule, RSVP, image and forward actions and the menu's forward
     * check all go through it, and onDestroy releases it.
     */
    private NoteDetailsPresenter presenter;
    /**
     * Each showReadUsers call reassigns this to the list inside its newly inflated sheet view.
     */
    private RecyclerView readUsersRecyclerView;
    /**
     * The intent extras exactly as received, passed on to presenter.loadNote.
     */
    private Bundle extras;
    /**
     * Hosts the read-users sheet. onBackPressed, showReadUsers and updateBottomSheetSubtitle all
     * check whether a sheet is showing.
     */
    private BottomSheetLayout bottomSheetLayout;

    private Toolbar toolbar;

    private TextView titleTextView;

    private TextView composerChannelTextView;

    private TextView messageTextView;

    private LinearLayout checklistViewContainer;

    private ImageView noteImageView;

    private RelativeLayout videoContainer;

    private ImageView noteVideoView;

    private ImageView playButton;

    private ProgressBar videoLoadingSpinner;

    private TextView mediaInfoView;

    private LinearLayout rsvpNoteLayout;

    private LinearLayout rsvpScheduleImageLayout;

    private TextView rsvpScheduleImageTextView;

    private TextView rsvpDateTextView;

    private TextView rsvpDateTimeTextView;

    private RSVPResponseButton rsvpResponseButton;

    private LinearLayout tagLayout;

    private GridView tagsGridView;

    /**
     * showNoteTypeLayout hides this unless the expanded stats flag is set, and no method in this
     * class makes it visible again.
     */
    private RelativeLayout statsView;

    private LinearLayout noteDetailsLayout;

    /**
     * Subtitle view in the activity layout itself; the subtitle inside the read-users sheet is a
     * separate view reached through the sheet.
     */
    private TextView bottomSheetSubtitle;

    private TextView bottomSheetTitle;

    private LinearLayout rsvpResponseLayout;

    private TextView positiveResponseText;

    private TextView negativeResponseText;

    private TextView neutralResponseText;

    private TextView positiveResponseCount;

    private TextView neutralResponseCount;

    private TextView negativeResponseCount;

    private ImageView statsMediaController;

    private TextView statsMediaInfo;

    private TextView sendingFailedMessageView;

    private RelativeLayout audioNoteLayout;

    private RelativeLayout pdfNoteLayout;

    private ImageView previewImageView;

    private ImageView pdfDownloadImageView;

    private FrameLayout progressBarFrameLayout;

    private TextView pdfTextView;

    private TextView pdfFileNameTextView;

    private TextView pdfFileNameField;

    private TextView pdfSizeNameTextView;

    private TextView pdfSizeField;

    private View pdfLoadingSpinner;

    private RelativeLayout previewImageViewLayout;

    private LinearLayout pdfTextLayout;

    private ImageView statsIcon;


    /**
     * The order of steps matters. The presenter exists before any view callback or click can reach
     * it, the layout is inflated before setupToolbar and bindViews look up views, and binding
     * finishes before loadNote lets the presenter call setters that use those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UoloLogger.error(TAG, "onCreate");
        // Create the presenter
        presenter = new NoteDetailsPresenterImpl(this, this);


        regularTypeface = TypefaceUtils.getTypeface(this, 1);
        titleTypeface = TypefaceUtils.getTypeface(this, 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 6);
        UoloLogger.info("PDF TEST", "NoteDetailsActivity:  inside oncreate");

        // Set content view
        this.setContentView(R.layout.activity_note_details_layout);

        //setting the toolbar as support actionbar
        setupToolbar();

        //binding views
        bindViews();

        //get the note extras
        extras = getIntent().getExtras();

        //load the note
        presenter.loadNote(extras);
    }


    /**
     * Reads the note type from the presenter created in onCreate, so it depends on that presenter.
     * The forward item's visibility is decided only when the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_note_details_activity, menu);
        forwardMenuItem = menu.findItem(R.id.action_forward);
        // these note types can't be forwarded
        if (presenter.getNoteType() == 3
                || presenter.getNoteType() == 8
                || presenter.getNoteType() == 9
                || presenter.isForwardRestricted()) {
            forwardMenuItem.setVisible(false);
        }
        // Returning true lets the system display the inflated menu.
        return true;
    }

    /**
     * Settings is consumed with no action. Home goes through onBackPressed, so an open bottom
     * sheet is closed instead of leaving the screen. Forward notifies the presenter and then still
     * falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == com.veldeto.smartparent.R.id.action_settings) {
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_forward) {
            presenter.onForwardClick();
        }

        return super.onOptionsItemSelected(item);
    }

    // Presenter Listeners

    @Override
    protected void onDestroy() {
        // Releases the presenter created in onCreate once the activity is being torn down.
        super.onDestroy();

        // Release the presenter
        presenter.releasePresenter();
    }

    //Implementing View's method

    @Override
    public void hideProgress() {
        // For this screen, hideProgress ends the activity, so a presenter call to it closes the
        // note details.
        finish();
    }

    // ------------------------
    // App bar related methods
    // ------------------------


    private void setupToolbar() {

        UoloLogger.info("PDF TEST", "NoteDetailsActivity  setupToolbar");
        // Requires the content view to be set already; otherwise findViewById returns null and the
        // title lookup below fails.
        toolbar = findViewById(com.veldeto.smartparent.R.id.toolbar);

        TextView toolbarTextview = toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        toolbarTextview.setText("Note Details");
        // The toolbar's own title is cleared so that only the custom title TextView shows the
        // "Note Details" text.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        // getSupportActionBar returns non-null only after setSupportActionBar above. The up arrow
        // then arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
    }


    // ------------------------------
    // Initializing View methods
    // ------------------------------

    private void bindViews() {
        // Looks up each widget once from the inflated layout. Every NoteDetailsView setter and
        // getter below relies on these fields being bound.
        titleTextView = findViewById(R.id.note_title_textview);
        composerChannelTextView = findViewById(R.id.note_composer_channel_textview);
        messageTextView = findViewById(R.id.note_message_textview);
        checklistViewContainer = findViewById(R.id.checklist_view_container);
        noteImageView = findViewById(R.id.note_imageview);
        videoContainer = findViewById(R.id.videoContainer);
        noteVideoView = findViewById(R.id.note_videoview);
        playButton = findViewById(R.id.play_button);

        // The outer try catches any Exception or Error from this whole block, including a failure
        // of setBackground itself. It logs the problem to Crashlytics and lets binding continue
        // with the remaining views.
        try {
            Resources res = getResources();
            Drawable myDrawable = null;
            // If the XML drawable fails to inflate, the inner catch logs it and myDrawable stays
            // null, so setBackground(null) leaves the play button with no background.
            try {
                myDrawable = Drawable.createFromXml(res, res.getXml(R.xml.circle_grey));
            } catch (Exception e) {
                Log.e("NoteDetailsActivity", "Exception loading drawable");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            playButton.setBackground(myDrawable);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        } catch (Error e) {
            UoloLogger.errorWithThrowable("NoteDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        videoLoadingSpinner = findViewById(R.id.loading_spinner_for_video);
        mediaInfoView = findViewById(R.id.mediaInfo);
        rsvpNoteLayout = findViewById(R.id.rsvp_note_layout);
        rsvpScheduleImageLayout = findViewById(R.id.rsvp_schedule_image_layout);
        rsvpScheduleImageTextView = findViewById(R.id.rsvp_schedule_image_textview);
        rsvpDateTextView = findViewById(R.id.rsvp_date_textview);
        rsvpDateTimeTextView = findViewById(R.id.rsvp_date_time_textview);
        rsvpResponseButton = findViewById(R.id.rsvp_response_button);
        tagLayout = findViewById(R.id.tag_layout);
        tagsGridView = findViewById(R.id.tags_gridview);
        statsView = findViewById(R.id.stats_view);
        noteDetailsLayout = findViewById(R.id.note_details_layout);
        bottomSheetSubtitle = findViewById(R.id.bottomSheetSubtitle);
        bottomSheetTitle = findViewById(R.id.bottomSheettitle);
        rsvpResponseLayout = findViewById(R.id.rsvp_response_layout);
        positiveResponseText = findViewById(R.id.positive_response_textview);
        negativeResponseText = findViewById(R.id.negative_response_textview);
        neutralResponseText = findViewById(R.id.neutral_response_textview);
        positiveResponseCount = findViewById(R.id.positive_response_count_textview);
        neutralResponseCount = findViewById(R.id.neutral_response_count_textview);
        negativeResponseCount = findViewById(R.id.negative_response_count_textview);
        statsMediaController = findViewById(R.id.stats_mediaController);
        statsMediaInfo = findViewById(R.id.stats_mediaInfo);
        sendingFailedMessageView = findViewById(R.id.sending_failed_message_view);
        // The stats media text is made visible here for every note type.
        statsMediaInfo.setVisibility(View.VISIBLE);
        audioNoteLayout = findViewById(R.id.audioNoteLayout);
        pdfNoteLayout = findViewById(R.id.pdfNoteLayout);
        previewImageView = findViewById(com.veldeto.smartparent.R.id.preview_imageview);
        pdfDownloadImageView = findViewById(R.id.pdf_download_imageview);
        progressBarFrameLayout = findViewById(R.id.progressBar_frame_layout);
        pdfTextView = findViewById(R.id.pdf_textView);
        pdfFileNameTextView = findViewById(R.id.textView_pdf_file_name);
        pdfFileNameField = findViewById(R.id.textView_pdf_file_name_field);
        pdfSizeNameTextView = findViewById(R.id.textView_pdf_size_name);
        pdfSizeField = findViewById(R.id.textView_pdf_size_field);
        pdfLoadingSpinner = findViewById(R.id.loading_spinner_for_pdf);
        previewImageViewLayout = findViewById(R.id.preview_imageview_layout);
        pdfTextLayout = findViewById(R.id.pdf_text_layout);
        statsIcon = findViewById(R.id.stats_icon);
        bottomSheetLayout = findViewById(R.id.bottomsheet);

        // Both the indeterminate and the progress drawables are tinted, so the bar is soft blue
        // whether it spins or shows progress. SRC_IN keeps each drawable's shape and replaces its
        // colour.
        statsMediaSeekbar = findViewById(R.id.stats_mediaSeekbar);
        statsMediaSeekbar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.soft_blue), PorterDuff.Mode.SRC_IN);
        statsMediaSeekbar.getProgressDrawable()
                .setColorFilter(getResources().getColor(R.color.soft_blue), PorterDuff.Mode.SRC_IN);

        // The ripple background and setElevation need API 21. On older versions the layout keeps
        // its XML background and elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rsvpScheduleImageLayout.setBackgroundResource(R.drawable.ripple_bg);
            rsvpScheduleImageLayout.setElevation(0);
        }

        // Taps on the schedule area and on the RSVP button are passed straight to the presenter
        // with no handling here.
        rsvpScheduleImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onScheduleClick();
            }
        });

        rsvpResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRsvpResponseClick();
            }
        });

    }

    /**
     * Hides every type-specific layout first, so afterwards at most one of them is visible. For
     * example, type 7 or 10 ends with only pdfNoteLayout showing, while a type not listed in the
     * switch, such as 5, ends with none of them.
     */
    @Override
    public void showNoteTypeLayout(int noteType, boolean isStatsExpandedlayoutFlag) {
        checklistViewContainer.setVisibility(View.GONE);
        noteImageView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        rsvpNoteLayout.setVisibility(View.GONE);
        rsvpResponseLayout.setVisibility(View.GONE);
        audioNoteLayout.setVisibility(View.GONE);
        pdfNoteLayout.setVisibility(View.GONE);
        // The stats view is only ever hidden here. With the flag set, it keeps whatever visibility
        // it already had.
        if (!isStatsExpandedlayoutFlag)
            statsView.setVisibility(View.GONE);

        // show only the layout that belongs to the note type
        switch (noteType) {
            // Only this branch wires the image to presenter.onImageClick. Type 9 reuses the same
            // view with a fixed icon and sets no click listener here.
            case 3:
                noteImageView.setVisibility(View.VISIBLE);
                noteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onImageClick();
                    }
                });
                break;
            case 8:
                videoContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Checklist items take the place of the plain message, so the message view is
                // hidden too.
                checklistViewContainer.setVisibility(View.VISIBLE);
                messageTextView.setVisibility(View.GONE);
                break;
            case 9: {
                noteImageView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = noteImageView.getLayoutParams();
                // Layout params are in pixels, so the survey icon is 250 by 250 pixels on every
                // screen density.
                params.width = 250;
                params.height = 250;
                noteImageView.setLayoutParams(params);
                noteImageView.setImageResource(R.drawable.ic_survey_new);
                break;
            }
            case 4: {
                rsvpNoteLayout.setVisibility(View.VISIBLE);
                // The RSVP response counts appear only in the expanded stats layout.
                if (isStatsExpandedlayoutFlag) {
                    rsvpResponseLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 6:
                audioNoteLayout.setVisibility(View.VISIBLE);
                break;
            case 7:
            case 10:
                pdfNoteLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void setRsvpResponseState(int color) {
        // The int is passed unchanged to RSVPResponseButton.setState.
        rsvpResponseButton.setState(color);
    }

    @Override
    public void setNoteTitleText(String string) {
        titleTextView.setText(string);
    }

    @Override
    public void setSubtitle(String sub) {
        // Null or empty text hides the message. linkifyText still runs afterwards on whatever the
        // view holds, and link taps are routed to openLink.
        if (sub == null || sub.isEmpty()) {
            messageTextView.setVisibility(View.GONE);

        } else {
            messageTextView.setText(sub);
        }
        TrackLinkUtils.linkifyText(messageTextView, NoteDetailsActivity.this::openLink);
    }

    private void openLink(String url) {
        UoloLogger.info(TAG, "Link :: " + url);
        // Links containing click=1 are reported through the web socket client as an AppServerEvent
        // with code 1 before opening. Every link then opens in a Custom Tab.
        if (url.contains("click=1")) {
            UoloWebSocketClient.getInstance(getApplication())
                    .onAppServerEvent(new AppServerEvent(1, url));
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    public void setSpannedText(Spanned sub) {
        // Unlike setSubtitle, only null hides the view here; an empty Spanned is still set as the
        // text. Link taps go to openLinkInBrowser, which does the same click=1 reporting and
        // Custom Tab launch as openLink.
        if (sub != null) {
            messageTextView.setText(sub);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        TrackLinkUtils.linkifyText(messageTextView, NoteDetailsActivity.this::openLinkInBrowser);
    }

    private void openLinkInBrowser(String url) {
        UoloLogger.info(TAG, "Link :: " + url);
        if (url.contains("click=1")) {
            UoloWebSocketClient.getInstance(getApplication())
                    .onAppServerEvent(new AppServerEvent(1, url));
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    public void setHeaderText(CharSequence title) {
        composerChannelTextView.setText(title);
    }

    @Override
    public void showTagList(ArrayList<String> attachments) {
        // A null or empty list hides the whole tag section. Otherwise a new TagsAdapter replaces
        // any adapter set before.
        if (attachments != null && !attachments.isEmpty()) {
            TagsAdapter adapter = new TagsAdapter(getApplicationContext(), R.layout.tags_item_layout, attachments);
            tagsGridView.setAdapter(adapter);
        } else {
            tagLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCheckList(List<CheckListItemTV> checkListItems) {
        // Old rows are removed first so that repeated calls do not stack duplicates. Each
        // CheckListItemTV must not already have a parent, because addView throws
        // IllegalStateException for a view attached elsewhere. An empty or null list hides the
        // container.
        if (checklistViewContainer.getChildCount() != 0)
            checklistViewContainer.removeAllViews();
        if (checkListItems != null && !checkListItems.isEmpty()) {
            for (CheckListItemTV checkListItem : checkListItems) {
                checklistViewContainer.addView(checkListItem);
            }
        } else {
            checklistViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * This getter and the ones that follow hand raw widgets to the presenter so that it can drive
     * them directly.
     */
    @Override
    public ImageView getNoteImageView() {
        return noteImageView;
    }

    @Override
    public ImageView getThumbnailView() {
        return noteVideoView;
    }

    @Override
    public ImageView getPlayButton() {
        return playButton;
    }

    @Override
    public ProgressBar getLoadingBar() {
        return videoLoadingSpinner;
    }

    @Override
    public TextView getMediaInfoView() {
        return mediaInfoView;
    }

    @Override
    public void setRsvpDate(String s) {
        // setRsvpDate writes the RSVP date; setRsvpDateTime writes the RSVP date-time.
        rsvpDateTextView.setText(s);

    }

    @Override
    public void setRsvpDateTime(String s) {
        rsvpDateTimeTextView.setText(s);
    }

    @Override
    public void setStatsSheetSubtitle(CharSequence subTiltle) {
        bottomSheetSubtitle.setText(subTiltle);
    }

    @Override
    public void setStatsSheetTitle(CharSequence title) {
        bottomSheetTitle.setText(title);

    }

    /**
     * setPositiveCountText, setNegativeCountText and setNeutralCountText fill the positive, negative and neutral response
     * counts, in that order.
     */
    @Override
    public void setPositiveCountText(CharSequence text) {
        positiveResponseCount.setText(text);
    }

    @Override
    public void setNegativeCountText(CharSequence text) {
        negativeResponseCount.setText(text);
    }

    @Override
    public void setNeutralCountText(CharSequence text) {
        neutralResponseCount.setText(text);
    }

    /**
     * The bundle supplies the event fields as extras for an ACTION_INSERT on the calendar Events
     * URI. resolveActivityInfo checks that some app can handle the intent before starting it. Both
     * the no-handler case and any exception show the same snackbar.
     */
    @Override
    public void openCalendarEvent(Bundle bundle) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtras(bundle);
            boolean isActivityFound = intent.resolveActivityInfo(getPackageManager(), 0) != null;
            if (isActivityFound)
                startActivity(intent);
            else
                showSnackbarMessage("Unable to find Calendar app on your phone");


        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showSnackbarMessage("Unable to find Calendar app on your phone");
        }
    }

    @Override
    public void openImagePreview(Bundle extras) {
        // The caller's bundle becomes PreviewActivity's extras.
        Intent i = new Intent(this, PreviewActivity.class);
        i.putExtras(extras);
        startActivity(i);
    }

    @Override
    public void showSnackbarMessage(String s) {
        // From API 26 the material Snackbar is anchored on videoContainer; on older versions the
        // SnackBar library builder is bound to this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(videoContainer, s, Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(this).withMessage(s).show();
        }
    }

    @Override
    public void forwardNote(Bundle bundle, int noteType) {
        // Re-shares the note through SharedContentReceiverActivity as an ACTION_SEND. Type 3 is
        // sent as image/jpeg and every other type as text/plain.
        Intent shareIntent = new Intent(this, SharedContentReceiverActivity.class);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtras(bundle);
        if (noteType == 3) {
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        startActivity(shareIntent);
    }

    @Override
    public void onBackPressed() {
        // An open bottom sheet takes the back press first, and only when none is showing does the
        // activity go back. If the superclass throws IllegalStateException,
        // supportFinishAfterTransition finishes the activity instead and the error is logged.
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        } else try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            super.supportFinishAfterTransition();
            UoloLogger.errorWithException("NoteDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    @Override
    public void setClickListener(View.OnClickListener bottomSheetClickListener) {
        // Every call records a "View Stats" screen hit, whether or not the user ever taps. The
        // presenter's listener then receives taps anywhere on the details layout.
        NoteUtils.sendScreenHit("View Stats");
        noteDetailsLayout.setOnClickListener(bottomSheetClickListener);
    }

    @Override
    public void setStatsIconVisibility(int visibilityCode) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        statsIcon.setVisibility(visibilityCode);
    }

    @Override
    public void setIconRes(int icon) {
        statsMediaController.setImageResource(icon);
    }

    /**
     * The argument is applied as a View visibility constant to the media controller icon.
     */
    @Override
    public void setAudioControlVisibility(int maxValue) {
        statsMediaController.setVisibility(maxValue);
    }

    @Override
    public void setAudioInfoText(CharSequence text) {
        statsMediaInfo.setText(text);
    }

    @Override
    public void setAudioControlClickListener(View.OnClickListener clickListener) {
        // The presenter owns the play and pause handling; this only attaches its listener to the
        // controller icon.
        statsMediaController.setOnClickListener(clickListener);
    }

    @Override
    public ProgressBar getAudioSeekBar() {
        return statsMediaSeekbar;
    }

    @Override
    public TextView getAudioInfoView() {
        return statsMediaInfo;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // Sets the PDF preview image; getCoverImage returns this same view.
        previewImageView.setImageDrawable(drawable);
    }

    @Override
    public void setPdfDownloadIconVisibility(int visibility) {
        pdfDownloadImageView.setVisibility(visibility);

    }

    @Override
    public void setPdfProgressFrameVisibility(int visibility) {
        progressBarFrameLayout.setVisibility(visibility);
    }

    @Override
    public void setPdfSpinnerVisibility(int visibility) {
        pdfLoadingSpinner.setVisibility(visibility);
    }

    @Override
    public void setPdfTextLayoutVisibility(int visibility) {
        pdfTextLayout.setVisibility(visibility);
    }

    @Override
    public ImageView getCoverImage() {
        return previewImageView;
    }

    @Override
    public ImageView getPdfDownloadIcon() {
        return pdfDownloadImageView;
    }

    @Override
    public View getPdfLoadingSpinner() {
        return pdfLoadingSpinner;
    }

    /**
     * Returns the PDF progress frame, the same view that setPdfProgressFrameVisibility toggles.
     */
    @Override
    public FrameLayout getContainer() {
        return progressBarFrameLayout;
    }

    /**
     * The label and value views for the PDF name and size are exposed separately so that the
     * presenter can set each one.
     */
    @Override
    public TextView getPdfFileNameLabel() {
        return pdfFileNameTextView;
    }

    @Override
    public TextView getPdfFileNameView() {
        return pdfFileNameField;
    }

    @Override
    public TextView getPdfSizeView() {
        return pdfSizeField;
    }

    @Override
    public TextView getPdfSizeLabel() {
        return pdfSizeNameTextView;
    }

    @Override
    public TextView getPdfTextView() {
        return pdfTextView;
    }


    /**
     * Builds a new sheet view on every call. The layout is inflated with no parent because the
     * BottomSheetLayout attaches it later, which is why the InflateParams warning is suppressed.
     * The list gets a vertical CustomLinearLayoutManager and the given adapter.
     */
    @Override
    public void showReadUsers(CharSequence title, CharSequence subTitle, NoteReadUsersRecyclerAdapter noteReadUsersRecyclerAdapter) {
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.note_read_users_bottom_sheet_layout, null, false);
        readUsersRecyclerView = view.findViewById(R.id.note_read_users_bottomSheet);
        TextView titleTV = view.findViewById(R.id.bottomSheettitle);
        TextView subTitleTV = view.findViewById(R.id.bottomSheetSubtitle);
        titleTV.setText(title);
        subTitleTV.setText(subTitle);
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        readUsersRecyclerView.setLayoutManager(linearLayoutManager);
        readUsersRecyclerView.setAdapter(noteReadUsersRecyclerAdapter);
        readUsersRecyclerView.refreshDrawableState();
        // If a sheet is already showing, the new view is built but not displayed, so the visible
        // sheet keeps its old title and list.
        if (!bottomSheetLayout.isSheetShowing())
            bottomSheetLayout.showWithSheetView(view);
    }

    /**
     * Edits the subtitle inside the sheet view currently showing, which is the layout inflated by
     * showReadUsers, not the activity's bottomSheetSubtitle field. A null layout, null or empty
     * text, or a hidden sheet is logged and ignored.
     */
    @Override
    public void updateBottomSheetSubtitle(CharSequence message) {
        if (bottomSheetLayout == null) {
            UoloLogger.error(TAG, "Bottom sheet null");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            UoloLogger.error(TAG, "SubTitle can't be updated with empty text");
            return;
        }
        if (bottomSheetLayout.isSheetShowing()) {
            View view = bottomSheetLayout.getSheetView();
            TextView subTitleTV = view.findViewById(R.id.bottomSheetSubtitle);
            subTitleTV.setText(message);
            bottomSheetLayout.refreshDrawableState();
            bottomSheetLayout.refreshDrawableState();
        } else {
            UoloLogger.error(TAG, "Bottom sheet is not peeked");
        }
    }

    @Override
    public void setSendingFailedMessage(String text) {
        // TextUtils.isEmpty treats null as empty, so a null text also hides the failure notice.
        if (TextUtils.isEmpty(text)) {
            sendingFailedMessageView.setVisibility(View.GONE);
        } else {
            sendingFailedMessageView.setText(text);
        }
    }
}
