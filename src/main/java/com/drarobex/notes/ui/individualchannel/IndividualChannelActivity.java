/*
 * Screen for one channel's notes, built as a passive view that forwards user actions and lifecycle
 * events to an IndividualChannelPresenter and carries out the view calls the presenter makes back.
 * onCreate binds the toolbar, the selection toolbar, the list, the quick-note input and the
 * floating create menu, and only then builds the presenter. Every create screen (text, image,
 * checklist, event, voice, attachment, video) is started with request code 1 and the channel's
 * user_id and channel_id. Its result flows back through onActivityResult into the presenter, which
 * inserts the new notes. The floating menu's expand and collapse callbacks drive a circular reveal
 * of menuContainer and zoom animations on each create option, and the two menu flags track the
 * menu's state.
 */
package com.drarobex.notes.ui.individualchannel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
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
import androidx.recyclerview.widget.SimpleItemAnimator;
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
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.IndividualNoteObjectRecyclerAdapter;
import com.drarobex.notes.ui.channel.RecyclerViewScrollListener;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateCheckListViewGroupActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.createnote.CreateRSVPNoteActivity;
import com.drarobex.notes.ui.createnote.CreateVoiceNoteActivity;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;
import com.drarobex.notes.ui.quiz.QuizActivity;
import com.drarobex.notes.ui.tagfilter.TagFilterActivity;
import com.drarobex.notes.ui.userprofile.UserProfileActivity;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.SpaceItemDecoration;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.vidcomprnupload.ui.CreateVideoNoteActivity;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class IndividualChannelActivity extends BaseActivity implements IndividualChannelView {
    /**
     * Created at the end of onCreate, after all views are bound, so listeners that call it must
     * not fire before then; the scroll and resume paths check it for null.
     */
    private IndividualChannelPresenter presenter;

    private Toolbar toolbar;
    private TextView channelNameTextView;
    private TextView toolbarSubtitleTextView;
    private CircularImageView displayPictureImageView;

    /**
     * Contextual toolbar shown while notes are selected; its visibility decides whether back
     * clears the selection or leaves the screen.
     */
    private RelativeLayout dummyToolbar;
    private ImageView deleteButton;
    private ImageView deleteAllButton;

    private ImageView dummyBackButton;
    private ImageView copyButton;
    private TextView dummyToolbarTextView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView composerTextView;
    private RecyclerView recyclerView;
    private View snackbarContainer;

    /**
     * Main-thread handler used to delay ending the pull-to-refresh spinner.
     */
    private Handler uiHandler;
    private Typeface typefaceRegular;
    private Typeface typefaceBold;
    private CircularProgressBar textCountProgressBar;
    private TextView textCountTextView;
    private View dividerView;
    private ImageView calendarButton;

    private FrameLayout inputLayout;
    private EditText quickNoteEditText;
    private ImageView addAttachmentButton;
    private ImageView sendQuickNoteButton;
    private ImageView sendVoiceNoteButton;
    private ImageView closeAttachmentButton;

    private FloatingActionsMenu floatingActionsMenu;
    private View hiddenView;
    private View menuContainer;

    LinearLayout createTextNoteLayout;

    LinearLayout createImageNoteLayout;
    LinearLayout createEventNoteLayout;
    LinearLayout createChecklistNoteLayout;
    LinearLayout createAudioNoteLayout;

    LinearLayout createVideoNoteLayout;
    LinearLayout createPdfNoteLayout;

    TextView simpleNoteTextView;
    TextView imageTextView;
    TextView eventTextView;
    TextView checkListTextView;
    TextView audioTextView;

    TextView pdfTextView;

    /**
     * Set true when the create menu finishes hiding or the backdrop is tapped. It is set false
     * only in the Lollipop-and-later expand branch.
     */
    boolean  noteMenuHidden = true;

    /**
     * Tracks the floating menu's last expand or collapse callback; it starts true because the menu
     * starts closed.
     */
    private boolean menuCollapsed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the presenter is built, since snackbarContainer is assigned
        // in bindNoteViews and handed to the presenter's constructor. The two typeface indexes are
        // passed as they stand to TypefaceUtils.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_channel_layout);
        typefaceRegular = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        typefaceBold = TypefaceUtils.getTypeface(getApplicationContext(), 5);
        uiHandler = new Handler();
        bindToolbar();
        bindDummyToolbar();
        bindNoteViews();
        presenter = new IndividualChannelPresenterImpl(this, this, snackbarContainer);
        // Intent extras may be null when the screen is started without any; the presenter receives
        // them unchanged.
        presenter.onCreate(getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed through onBackPressed so it follows the same selection
        // rule as the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden and the adapter refreshed on every back press, whether or not the
        // screen then closes.
        hideKeyboard();
        presenter.refreshAdapter();
        // While notes are selected, back only clears the selection, which in turn lets the
        // presenter hide the selection toolbar; the activity is finished only when the selection
        // toolbar is not visible.
        if (dummyToolbar.getVisibility() == View.VISIBLE) {
            presenter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The presenter is null only if onCreate did not reach its last lines.
        if (presenter != null) {
            presenter.onResume();
            // Any selection is dropped on every resume, including a return from a create screen.
            presenter.clearSelection();
            // The reload is posted 200 ms later on a new main-thread handler, so resume and layout
            // finish before the list is refilled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.reloadNotes();
                }
            }, 200);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * Returns the activity itself rather than the application context.
     */
    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public void setTitleText(CharSequence text) {
        channelNameTextView.setText(text);
    }

    @Override
    public void setSubtitleText(CharSequence text) {
        toolbarSubtitleTextView.setText(text);
    }

    @Override
    public ImageView getAvatarView() {
        return displayPictureImageView;
    }

    @Override
    public void setMessagesAdapter(RecyclerView.Adapter adapter) {
        // Each call adds another SpaceItemDecoration, so calling this twice doubles the gap
        // between items.
        int spacingInPixels = getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.separator_height);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));
        recyclerView.setAdapter(adapter);
        // The cast means any adapter other than IndividualNoteObjectRecyclerAdapter throws
        // ClassCastException here.
        IndividualNoteObjectRecyclerAdapter noteObjectRecyclerAdapter = (IndividualNoteObjectRecyclerAdapter) adapter;
        noteObjectRecyclerAdapter.setItemAnimatorDisableListener(new IndividualNoteObjectRecyclerAdapter.ItemAnimatorDisableListener() {
            // The adapter can ask for change animations to be turned off. The flag it passes is
            // ignored, and nothing happens unless the current animator is a SimpleItemAnimator,
            // which FadeInDownAnimator is expected to be.
            @Override
            public void onItemAnimatorDisable(boolean exception) {
                RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                }
            }
        });
    }

    /**
     * Shows a short toast and closes the screen, with no result code set here.
     */
    @Override
    public void finishWithError() {
        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void showDialog(MaterialDialog dialog) {
        dialog.show();
    }

    /**
     * Does nothing with any dialog. It only ends the pull-to-refresh spinner, and does so 1000 ms
     * later so a fast load does not make the spinner flash.
     */
    @Override
    public void dismissDialog() {
        if (swipeRefreshLayout == null) {
            return;
        }
        if (swipeRefreshLayout.isRefreshing()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    }

    @Override
    public void showMessage(CharSequence text) {
        // On Android O and later a material Snackbar anchored to snackbarContainer is used; older
        // versions use the SnackBar library's builder on this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, text.toString(), Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(this).withMessage(text.toString()).show();
        }
    }

    @Override
    public String getInputText() {
        return quickNoteEditText.getText().toString();
    }

    /**
     * Returns result code 99 with the original intent to the caller, then closes.
     */
    @Override
    public void showChannelList() {
        setResult(99,getIntent());
        finish();
    }

    @Override
    public void setResultCode(int resultCode) {
        // Sets the result without finishing, so the caller receives it whenever this screen later
        // closes.
        UoloLogger.info("IndieChannelActivity","setting result: "+resultCode);
        setResult(resultCode,getIntent());
    }

    /**
     * Opens PreviewActivity with the given bundle as extras.
     */
    @Override
    public void loadChannelArguments(Bundle args) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Opens UserProfileActivity with the given bundle as extras.
     */
    @Override
    public void saveInstanceArguments(Bundle args) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Shows a non-cancelable confirmation for deleting the selected notes. Delete calls
     * deleteSelectedNotes, and the negative button drops the selection; title and subtitle become
     * the dialog's title and description.
     */
    @Override
    public void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(title.toString());
        dialog.setDescription(subtitle.toString());
        dialog.setCancelable(false);

        dialog.setPositiveButton("Delete", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                presenter.deleteSelectedNotes();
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

    /**
     * Same confirmation pattern as the single delete, but the positive button calls
     * deleteAllNotes. Declining clears the selection so the selection toolbar closes.
     */
    @Override
    public void showTitledMessage(CharSequence title, CharSequence subtitle) {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(title.toString());
        dialog.setDescription(subtitle.toString());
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

    /**
     * GONE rather than INVISIBLE, so the selection toolbar takes no space when hidden.
     */
    @Override
    public void setSelectionToolbarVisible(boolean visible) {
        if (visible) {
            dummyToolbar.setVisibility(View.VISIBLE);
        } else {
            dummyToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelectionToolbarText(CharSequence text) {
        dummyToolbarTextView.setText(text);
    }

    /**
     * Only shows or hides the copy button in the selection toolbar.
     */
    @Override
    public void setSwipeEnabled(boolean enabled) {
        if (enabled) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UoloLogger.info("IndieChannelActivity","onActivityResult");
        if (presenter != null) {
            // The presenter's reload flag is reset for every returning result, even a cancelled
            // one, before any notes are inserted.
            presenter.resetReloadFlag();
            if (resultCode == RESULT_OK) {
                // Request code 1 is the one used by every create screen launched from this
                // activity.
                if (requestCode == 1) {
                    // A create screen returns either one id under note_uid or a list under
                    // note_ids; note_uid is checked first, and a result with neither inserts
                    // nothing.
                    if (data.hasExtra("note_uid")) {
                        String noteId = data.getStringExtra("note_uid");
                        presenter.insertNoteById(noteId);
                        recyclerView.invalidate();
                    } else {
                        if (data.hasExtra("note_ids")) {
                            ArrayList<String> arrayList = data.getStringArrayListExtra("note_ids");
                            presenter.insertNotesByIds(arrayList);
                            recyclerView.invalidate();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void hideKeyboard() {
        // Only the focused view's window token can close the soft keyboard; when nothing has
        // focus, the keyboard is left as is.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Replaces the quick-note field's content rather than its hint, which also fires the text
     * watcher below.
     */
    @Override
    public void setHintText(CharSequence text) {
        quickNoteEditText.setText(text);
    }

    /**
     * Only shows or hides the quick-note input bar.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            // When the input bar is removed, the list's bottom margin is set to 0 so it fills the
            // freed space. This assumes the refresh layout sits in a RelativeLayout, and showing
            // the bar again does not restore the margin.
            inputLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
            layoutParams.bottomMargin = 0;
            swipeRefreshLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only shows or hides composerTextView; setErrorText sets that same view's text.
     */
    @Override
    public void setButtonEnabled(boolean enabled) {
        if (enabled) {
            composerTextView.setVisibility(View.VISIBLE);
        } else {
            composerTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setErrorText(CharSequence text) {
        composerTextView.setText(text);
    }

    @Override
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void showError(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(this)
                    .withMessage(message)
                    .show();
        }
    }

    /**
     * Opens the voice note screen for result with request code 1, so its saved note comes back
     * through onActivityResult.
     */
    @Override
    public void restoreInstanceState(Bundle instanceState) {
        Intent intent = new Intent(this, CreateVoiceNoteActivity.class)
                .putExtras(instanceState);
        startActivityForResult(intent,1);
    }

    /**
     * Opens TagFilterActivity with the given bundle as extras.
     */
    @Override
    public void onDataLoaded(Bundle args) {
        Intent intent = new Intent(this, TagFilterActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void updateFromBundle(Bundle bundle) {
        try {
            // Opens a calendar insert screen with the bundle as event extras. If no app can handle
            // it, the message below is shown, as it is when an exception is thrown.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtras(bundle);
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);
            } else {
                showError("Unable to find Calendar app on your phone");
            }
        } catch (Exception e) {
            // Besides the local log, a new exception built from the string that
            // NoteUtils.logExceptionOnCrashlytics returns is reported to Crashlytics.
            UoloLogger.error("IndieChannelActivity", "" + e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showError("Unable to find Calendar app on your phone");
        }
    }

    /**
     * Opens QuizActivity for one note, passing the note id and mode under noteid and quizmode.
     */
    @Override
    public void showMessageWithDuration(String noteId, int mode) {
        Intent intent = new Intent(this, QuizActivity.class);
        intent.putExtra("noteid",noteId);
        intent.putExtra("quizmode",mode);
        startActivity(intent);
    }

    /**
     * Plays the zoom_in animation; the cast means only a LinearLayout may be passed.
     */
    public void zoomIn(View view)
    {
        LinearLayout textView = (LinearLayout)view;
        Animation animZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        textView.startAnimation(animZoomIn);
    }

    public  void  zoomOut(View view)
    {
        // Same cast rule as zoomIn; a view of any other type throws ClassCastException.
        LinearLayout textView = (LinearLayout)view;
        Animation animZoomOut =  AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        textView.startAnimation(animZoomOut);
    }

    /**
     * Called on each menu expand; it animates the options in, works out which are visible, and
     * reattaches click listeners, each replacing the last.
     */
    public void showCreateOptions()
    {
        // Every option, including ones that stay hidden, is given the zoom-in animation before its
        // visibility is decided.
        zoomIn(createTextNoteLayout);
        zoomIn(createImageNoteLayout);
        zoomIn(createAudioNoteLayout);
        zoomIn(createVideoNoteLayout);
        zoomIn(createEventNoteLayout);
        zoomIn(createChecklistNoteLayout);
        zoomIn(createPdfNoteLayout);

        createTextNoteLayout.setVisibility(View.VISIBLE);
        createImageNoteLayout.setVisibility(View.VISIBLE);
        createEventNoteLayout.setVisibility(View.VISIBLE);

        // With videos off, the video option is removed and audio is shown only if voice chat is
        // on; otherwise audio keeps its state, GONE from binding. With videos on, audio's
        // visibility is left unchanged.
        if (!presenter.isVideosEnabled()) {
            createVideoNoteLayout.setVisibility(View.GONE);
            UoloLogger.info("IndieChannelActivity","is audio enabled :: "+presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.VISIBLE);
            }
        }else {
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }

        // The attachment option starts GONE and becomes visible only when the presenter enables
        // attachments.
        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.VISIBLE);
        }
        createChecklistNoteLayout.setVisibility(View.VISIBLE);


        // Each create option starts its screen for result with code 1 and the same user_id and
        // channel_id extras, then collapses the floating menu, which runs the hide animation.
        createTextNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UoloLogger.info("IndieChannelActivity", "click on attachmentNoteView");
                Intent intent = new Intent(IndividualChannelActivity.this, CreateNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createImageNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UoloLogger.info("IndieChannelActivity", "click on attachmentImageView");
                Intent intent = new Intent(IndividualChannelActivity.this, CreateImageNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createChecklistNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndividualChannelActivity.this, CreateCheckListViewGroupActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createEventNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndividualChannelActivity.this, CreateRSVPNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createAudioNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndividualChannelActivity.this, CreateVoiceNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createPdfNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndividualChannelActivity.this, CreateAttachmentActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });

        createVideoNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current upload count comes from the app_pref preferences under UploadCnt,
                // defaulting to 0. At 0 or 1 the video screen opens; at 2 or more it shows the
                // limit message and opens nothing.
                int node = getSharedPreferences("app_pref",MODE_PRIVATE).getInt("UploadCnt",0);

                if (node >= 2) {
                    showError("You can upload max 2 videos at a time");
                    return;
                }
                UoloLogger.info("IndieChannelActivity","upload count :: "+node);

                Intent intent = new Intent(IndividualChannelActivity.this, CreateVideoNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
                floatingActionsMenu.collapse();
            }
        });
    }

    /**
     * Mirrors showCreateOptions for the collapse path. It uses INVISIBLE so the options keep their
     * layout space, but leaves audio and attachment untouched when their features are off so they
     * stay GONE.
     */
    public void  hideCreateOptions()
    {
        // The video option gets no zoom-out and, when videos are enabled, is kept VISIBLE here; it
        // disappears only with menuContainer.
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
            UoloLogger.info("IndieChannelActivity","is audio enabled :: "+presenter.isVoiceChatEnabled());
            if (presenter.isVoiceChatEnabled()) {
                createAudioNoteLayout.setVisibility(View.INVISIBLE);
            }
        }else {
            createVideoNoteLayout.setVisibility(View.VISIBLE);
        }

        createEventNoteLayout.setVisibility(View.INVISIBLE);
        createChecklistNoteLayout.setVisibility(View.INVISIBLE);

        if (presenter.isPdfAttachmentEnabled()) {
            createPdfNoteLayout.setVisibility(View.INVISIBLE);
        }
    }


    private void bindToolbar() {
        // The toolbar comes from a layout id in the com.veldeto.smartparent resources, while its
        // child views use this app's ids.
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        displayPictureImageView = (CircularImageView) toolbar.findViewById(R.id.display_picture_imageview);
        channelNameTextView = (TextView) toolbar.findViewById(R.id.channel_name_textview);
        toolbarSubtitleTextView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle_textview);

        // An empty title keeps the action bar from drawing its own text over the custom name and
        // subtitle views.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Avatar, subtitle and channel name all route to the same presenter profile action.
        displayPictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onProfileClicked();
            }
        });

        toolbarSubtitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onProfileClicked();
            }
        });

        channelNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onProfileClicked();
            }
        });
    }

    private void bindDummyToolbar() {
        dummyToolbar = (RelativeLayout) findViewById(R.id.dummy_toolbar);
        // The empty listener makes the selection toolbar clickable, so taps on it are consumed and
        // do not reach the normal toolbar beneath.
        dummyToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //no-op
            }
        });

        dummyBackButton = (ImageView) findViewById(R.id.dummy_back_button);
        dummyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearSelection();
            }
        });

        copyButton = (ImageView) findViewById(R.id.copy_button);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.copySelectedMessage();
            }
        });

        deleteButton = (ImageView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmDeleteSelected();
            }
        });

        deleteAllButton = (ImageView) findViewById(R.id.delete_button_all);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmDeleteAll();
            }
        });

        dummyToolbarTextView = (TextView) findViewById(R.id.dummy_toolbar_textview);

        // Starts hidden; setSelectionToolbarVisible shows it once the presenter reports a
        // selection.
        dummyToolbar.setVisibility(View.GONE);
    }

    /**
     * Binds the list, pull-to-refresh, create options and attachment toggle. It also runs
     * bindInputViews and then bindFloatingMenu, so closeAttachmentButton, bound earlier here,
     * exists before any menu callback uses it.
     */
    private void  bindNoteViews()
    {
        int actionBarSize;
        // Reads the theme's actionBarSize, falling back to 120 px if it cannot be resolved; the
        // TypedArray is recycled right after.
        final int[] attrs = new int[] { com.karumi.dexter.R.attr.actionBarSize  };
        final TypedValue value = new TypedValue();

        TypedArray ta = obtainStyledAttributes(value.data, attrs);
        actionBarSize = ta.getDimensionPixelSize(0, 120);
        Log.e("RECYCLE BITMAP", "19");
        ta.recycle();

        menuContainer = findViewById(R.id.menu_container);
        // The create menu and its options start hidden; audio and attachment start GONE, the rest
        // INVISIBLE.
        menuContainer.setVisibility(View.INVISIBLE);
        simpleNoteTextView = (TextView) findViewById(R.id.simple_note_text_view);
        audioTextView = (TextView) findViewById(R.id.audio_text_view);
        pdfTextView = (TextView) findViewById(R.id.pdf_text_view);
        pdfTextView.setText(NotetypeUtils.getAttachmentLabel());
        imageTextView = (TextView) findViewById(R.id.image_text_view);
        eventTextView = (TextView) findViewById(R.id.event_text_view);
        checkListTextView = (TextView) findViewById(R.id.check_list_text_view);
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

        addAttachmentButton = (ImageView) findViewById(R.id.iv_add_attachement);
        closeAttachmentButton = (ImageView) findViewById(R.id.iv_close_attachment_view);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The spinner appears below the toolbar: with a 168 px action bar it starts at 178 px and
        // comes to rest at 336 px.
        swipeRefreshLayout.setProgressViewOffset(false, actionBarSize + 10, actionBarSize * 2);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.warm_purple));
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.drarobex.notes.commons.R.color.white), getResources().getColor(com.drarobex.notes.commons.R.color.white));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.onRefresh();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);

        // The scroll listener is a field initialised before onCreate runs, so it already exists
        // when it is added here.
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // Adds, removes, moves and changes all animate over 700 ms with a fade-in-from-above
        // effect.
        recyclerView.setItemAnimator(new FadeInDownAnimator());
        recyclerView.getItemAnimator().setAddDuration(700);
        recyclerView.getItemAnimator().setRemoveDuration(700);
        recyclerView.getItemAnimator().setMoveDuration(700);
        recyclerView.getItemAnimator().setChangeDuration(700);

        composerTextView = (TextView) findViewById(R.id.composer_textview);
        snackbarContainer = findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        bindInputViews();
        bindFloatingMenu();

        // The attachment button toggles the floating menu; expand and collapse then run through
        // the menu listener.
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionsMenu.toggle();
            }
        });
    }


    /**
     * Asks the presenter for more notes when the list reports it needs them; the null check covers
     * scroll events before the presenter exists. Show and hide events are ignored.
     */
    RecyclerViewScrollListener scrollListener = new RecyclerViewScrollListener() {
        @Override
        public void onLoadMore() {
            UoloLogger.info("IndieChannelActivity", "onLoadMore");
            if (presenter != null) {
                presenter.loadMoreNotes();
            }
        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }
    };

    private void bindInputViews() {
        inputLayout = (FrameLayout) findViewById(R.id.input_layout);
        quickNoteEditText = (EditText) findViewById(R.id.quicknote_edittext);
        textCountProgressBar = (CircularProgressBar) findViewById(R.id.circular_progress_view);
        textCountTextView = (TextView) findViewById(R.id.tv_text_count);
        dividerView = findViewById(R.id.divider_view);
        calendarButton = (ImageView) findViewById(R.id.iv_calender);

        sendQuickNoteButton = (ImageView) findViewById(R.id.action_send_quick_note);
        sendVoiceNoteButton = (ImageView) findViewById(R.id.action_send_voice_note);

        // The menu is bound here so the text watcher can collapse it; bindNoteViews binds it again
        // after this returns.
        bindFloatingMenu();

        quickNoteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Empty input swaps the send button for the voice button and hides the counter. Any
            // text shows the counter and collapses the create menu.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    textCountProgressBar.setVisibility(View.INVISIBLE);
                    textCountTextView.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.INVISIBLE);
                    sendQuickNoteButton.setVisibility(View.INVISIBLE);
                    sendVoiceNoteButton.setVisibility(View.VISIBLE);
                }else {
                    textCountProgressBar.setVisibility(View.VISIBLE);
                    textCountTextView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    sendQuickNoteButton.setVisibility(View.VISIBLE);
                    sendVoiceNoteButton.setVisibility(View.GONE);
                    floatingActionsMenu.collapse();
                    // The counter shows the typed length against a fixed maximum of 160: with 42
                    // characters the ring is filled 42 of 160 and the label reads 42. Nothing here
                    // stops input beyond 160.
                    int inputCount = s.toString().length();
                    int maxLength = 160;
                    textCountProgressBar.setProgressMax(maxLength);
                    textCountProgressBar.setProgress(inputCount);

                    textCountTextView.setVisibility(View.VISIBLE);
                    String remaining = String.valueOf(inputCount);
                    textCountTextView.setText(remaining);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Logs only when the text holds more than whitespace; it changes no view.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    UoloLogger.error("IndieChannelActivity","not empty field...");
                }
            }
        });

        sendQuickNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending reads the field through getInputText, so the presenter decides what to
                // do with empty or long input.
                presenter.onSendClicked();
            }
        });

        // Shown only while the field is empty. It opens the voice note screen with request code 1
        // but, unlike the menu options, does not collapse the menu.
        sendVoiceNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndividualChannelActivity.this, CreateVoiceNoteActivity.class);
                intent.putExtra("user_id", presenter.getUserId());
                intent.putExtra("channel_id", presenter.getChannelId());
                startActivityForResult(intent, 1);
            }
        });

    }

    /**
     * Wires the floating menu's expand and collapse callbacks to a circular reveal of
     * menuContainer. hiddenView acts as a backdrop that is shown while the menu is open and closes
     * it when tapped.
     */
    private void bindFloatingMenu() {
        floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        hiddenView = findViewById(R.id.hidden_view);
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded()
            {
                // The backdrop and close button appear at once, before any animation runs.
                hiddenView.setVisibility(View.VISIBLE);
                closeAttachmentButton.setVisibility(View.VISIBLE);
                menuCollapsed = false;

                // The reveal centre's x is the sum of the container's left and right edges and its
                // y is the top edge. With left 0, right 720 and a 720 by 400 container, the centre
                // is (720, 0) in the view's own coordinates, and the radius is max(720, 400) =
                // 720.
                int cx = menuContainer.getLeft() + menuContainer.getRight();
                int cy = menuContainer.getTop();

                int dx = menuContainer.getWidth();

                int dy = menuContainer.getHeight();
                int finalRadius = Math.max(dx, dy);

                // Before Lollipop the io.codetail support animator is used, with an
                // accelerate-decelerate curve over 300 ms.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    SupportAnimator animator =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, finalRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.reverse();

                    // Options are laid out and made visible before the container is shown, so the
                    // reveal draws them already in place.
                    showCreateOptions();

                    menuContainer.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                     // From Lollipop the platform reveal grows from radius 0 to the full radius
                     // with default timing.
                     Animator anim  =
                            android.view.ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, finalRadius);

                    showCreateOptions();
                    menuContainer.setVisibility(View.VISIBLE);
                    anim.start();
                    noteMenuHidden = false;

                }
            }

            @Override
            public void onMenuCollapsed()
            {

                menuCollapsed = true;
                int cx = menuContainer.getLeft()+menuContainer.getRight();
                int cy = menuContainer.getTop();
                // Collapse uses the same centre and radius as expand, so the shrink retraces the
                // reveal.
                int initialRadius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // Before Lollipop a growing reveal is built and its reverse is played. If
                    // reverse returns null, everything is hidden at once without animation.
                    SupportAnimator animator =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, initialRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    SupportAnimator reverseAnimator = animator.reverse();
                    if (reverseAnimator != null) {
                        reverseAnimator.addListener(new SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd() {
                                // The options, container, backdrop and close button are hidden
                                // only after the reverse reveal ends, so the shrink stays visible
                                // while it runs.
                                hideCreateOptions();
                                menuContainer.setVisibility(View.INVISIBLE);
                                hiddenView.setVisibility(View.GONE);
                                closeAttachmentButton.setVisibility(View.GONE);
                                noteMenuHidden = true;

                            }

                            @Override
                            public void onAnimationStart() {

                            }

                            @Override
                            public void onAnimationCancel() {

                            }

                            @Override
                            public void onAnimationRepeat() {

                            }
                        });
                        reverseAnimator.start();
                    } else
                    {
                        hideCreateOptions();
                        menuContainer.setVisibility(View.INVISIBLE);
                        hiddenView.setVisibility(View.GONE);
                        closeAttachmentButton.setVisibility(View.GONE);
                        noteMenuHidden = true;
                    }
                } else {
                    // From Lollipop the reveal shrinks from the full radius to 0, and the
                    // container is made invisible only when it ends. Otherwise the shrink would be
                    // cut off.
                    Animator anim =

                            android.view.ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, initialRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuContainer.setVisibility(View.INVISIBLE);
                            hiddenView.setVisibility(View.GONE);
                            closeAttachmentButton.setVisibility(View.GONE);
                            noteMenuHidden = true;

                        }
                    });

                    // The options start their zoom-out alongside the shrinking reveal rather than
                    // after it.
                    hideCreateOptions();
                    anim.start();
                }
                // Whatever the branch, backdrop and close button are hidden at once on collapse,
                // ahead of the animation's end listener, which hides them again.
                hiddenView.setVisibility(View.GONE);
                closeAttachmentButton.setVisibility(View.GONE);

            }
        });

        // Tapping the backdrop collapses the menu and hides the container at once, without waiting
        // for the collapse animation.
        hiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapse();
                noteMenuHidden = true;

                menuContainer.setVisibility(View.INVISIBLE);

            }
        });
    }

}
