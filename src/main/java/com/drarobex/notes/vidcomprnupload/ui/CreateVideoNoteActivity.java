/*
 * Lets the user compose a note with one attached video and send it, schedule it or save it as a
 * draft. initPresenter wires the activity to videoNotePresenter: clicks in the views built by
 * initViews call into the presenter, and the presenter calls back through the CreateVideoNoteView
 * methods. Picking a video needs storage permission, then the chooser result comes back to
 * onActivityResult under request code 2. There the file's size in whole megabytes and its type are
 * checked before its URI string goes to the presenter. A plus menu reveals and hides the
 * attachment card with a circular animation, and the draft is saved on every pause.
 */
package com.drarobex.notes.vidcomprnupload.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.ViewAnimationUtils;
import com.drarobex.notes.views.revealanim.SupportAnimator;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Screen for composing a note with one attached video. The video is picked via the system chooser,
 * checked for size and duration, then passed to videoNotePresenter as a URI string.
 */
public class CreateVideoNoteActivity extends CreateNoteActivity implements CreateVideoNoteView {

    private ImageView previewVideoView;

    private ImageButton removeButton;
    private FloatingActionsMenu fabImagePickerMenu;
    private CardView attachmentPickerCard;
    private ImageView addVideoButton;

    private RelativeLayout previewLayout;
    private Menu optionsMenu;

    private SupportAnimator revealAnimator;

    private EditText groupEditText;

    protected CreateVideoNotePresenter videoNotePresenter;
    private ImageView playButton;
    private TextView durationWarningText;
    private View captionView;
    protected int layoutId = R.layout.activity_create_video_note;

    /**
     * Static, so they belong to the class and not to one screen; onDestroy dismisses whichever
     * dialog is stored here if it is still showing.
     */
    public static ProgressDialog progressDialog;
    public static ProgressDialog loadingDialog;
    /**
     * Euclidean length of the vector (x, y). It is used as the final reveal radius so the circle
     * covers the whole card, e.g. a card 300 by 400 pixels gives a radius of 500.
     */
    public static float distance(float x, float y) {
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected int getLayoutResId() {
        return layoutId;
    }

    @Override
    protected void initPresenter(Bundle bundle) {
        // videoNotePresenter is also registered via setPresenter, so the base class and this class share
        // one presenter.
        videoNotePresenter = new CreateVideoNotePresenterImpl(this, this);
        videoNotePresenter.initialize(bundle);
        setPresenter(videoNotePresenter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (menu == null) {
            return false;
        }
        // Clearing first keeps the items from being added twice when the menu is built again.
        menu.clear();
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_create_video_note_options, menu);
        // The save and schedule items are kept so that their title and visibility can be changed
        // here and later.
        saveMenuItem = menu.findItem(R.id.action_save);
        scheduleMenuItem = menu.findItem(R.id.action_schedule);

        String save = saveMenuItem.getTitle().toString();
        if (save != null) {
            SpannableString spanString = new SpannableString(save);
            // Colours the whole save title, from index 0 to its length, with a fixed colour.
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(spanString);
        }
        // If videoNotePresenter is not yet set, the schedule item stays visible.
        if (videoNotePresenter != null) {
            if (videoNotePresenter.isScheduleLocked()) {
                scheduleMenuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            showShareDialog();
        } else if (id == R.id.action_schedule) {
            showDatePicker();
        } else if (id == android.R.id.home) {
            // Up navigation leaves at once only when both the caption and the presenter's draft
            // are empty; otherwise the presenter shows its discard dialog and the item counts as
            // not handled.
            if (messageEditText.getText().length() <= 0 && videoNotePresenter.isDraftEmpty()) {
                finish();
            } else {
                videoNotePresenter.showDiscardDialog();
                return false;
            }
        }
        return true;
    }

    private  void showShareDialog()
    {
        // Sending happens only after the user confirms in this dialog; Cancel just closes it and
        // keeps the draft.
        final CustomDialog shareDialog=new CustomDialog(this);
        shareDialog.setTitleText("Share Note");
        shareDialog.setDescription("Please click on 'Send' to share note.");
        shareDialog.setPositiveButton("Send", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                videoNotePresenter.sendNote();
            }
        });
        shareDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();

            }
        });
        shareDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is saved on every pause, so leaving the screen in any way keeps the current
        // input.
        saveDraft();
    }

    @Override
    public void saveDraft() {
        super.saveDraft();
    }

    @Override
    public void onBackPressed() {
        if (messageEditText.getText().length() <= 0 && videoNotePresenter.isDraftEmpty()) {
            // The plus menu is collapsed before the screen closes, and the null check covers the
            // case where the views were never found.
            if (fabImagePickerMenu != null)
            {
                fabImagePickerMenu.collapse();
            }
            super.onBackPressed();
        } else {
            videoNotePresenter.showDiscardDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is unregistered and released before the static dialogs are dismissed and
        // before the base class tears down.
        if (videoNotePresenter != null) {
            videoNotePresenter.unregisterEventBus();
            videoNotePresenter.releaseRepositories();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        UoloLogger.error("CreateVideoNoteActivity", "onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UoloLogger.info("CreateVideoNoteActivity", "onSaveInstanceState");
        // Called after super, so the presenter adds its own state to the same bundle that the base
        // class filled.
        videoNotePresenter.saveState(outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UoloLogger.info("CreateVideoNoteActivity", "onRestoreInstanceState");
        if (savedInstanceState != null) {
            if (videoNotePresenter != null) {
                // A missing presenter or bundle is only logged, so no state is restored in that
                // case.
                videoNotePresenter.restoreState(savedInstanceState);
            } else {
                UoloLogger.error("CreateVideoNoteActivity", "presenter is null");
            }
        } else {
            UoloLogger.error("CreateVideoNoteActivity", "bundle is null");
        }
    }

    @Override
    protected void initViews() {
        initScheduleViews();
        messageLayout = (ConstraintLayout) findViewById(R.id.messageLayout);

        groupEditText = (EditText) findViewById(R.id.title_edittext);
        groupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard to open each time the title field gains focus.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        messageEditText = (EditText) findViewById(R.id.message_edittext);
        previewLayout = (RelativeLayout) findViewById(R.id.preview_layout);
        previewVideoView = (ImageView) findViewById(R.id.preview_videoview);
        playButton = (ImageView) findViewById(R.id.play_button);
        // Picasso loads the play icon into the button over the preview.
        Picasso.get().load(R.drawable.play_icon_hike).into(playButton);
        removeButton = (ImageButton) findViewById(R.id.image_remove_button);
        captionView = findViewById(R.id.view_caption);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoNotePresenter.clearAttachment();
            }
        });

        // This view is the parent for the storage permission snackbar that openVideoPicker shows.
        snackbarContainer = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);

        tagScrollView.setVisibility(View.GONE);
        durationWarningText = findViewById(R.id.video_duration_warning_msg);
        // The text shows the limit as a number of megabytes, the same value that onActivityResult
        // and isValidVideo compare against.
        durationWarningText.setText("Supports upto " + NoteUtils.getVideoMaxDuration(App.getInstance()) + " MB");
        // Must come after the preview views, the caption field, the caption divider and the
        // warning text have been found, since setPreviewVisible touches all four.
        setPreviewVisible(false);

        editGroupNameIcon = (ImageView) findViewById(R.id.iv_edit_group_name);
        editGroupNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoNotePresenter.openGroupPicker();
            }
        });
        attachmentPickerCard = (CardView) findViewById(R.id.attacment_picker_card);
        fabImagePickerMenu = (FloatingActionsMenu) findViewById(R.id.fab_imagepicker_menu);
        // The card stays invisible until the plus menu expands and the reveal animation starts.
        attachmentPickerCard.setVisibility(View.INVISIBLE);
        fabImagePickerMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Reveal the picker card from its bottom-right corner
                Rect rect = new Rect();
                attachmentPickerCard.getHitRect(rect);
                // Anchored at the card's bottom-right corner, from radius 0 to the card's diagonal
                // (see distance).
                revealAnimator = ViewAnimationUtils.createReveal(attachmentPickerCard, rect.right, rect.bottom, 0, distance(rect.height(), rect.width()));
                revealAnimator.setDuration(200);
                revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                if (animatorListener != null) {
                    revealAnimator.addListener(animatorListener);
                }
                attachmentPickerCard.setVisibility(View.VISIBLE);
                revealAnimator.start();
            }

            @Override
            public void onMenuCollapsed() {
                // Reverses only after an expand has created an animator; reverse returns a new
                // animator, which replaces the old one so the next collapse reverses the latest
                // animation.
                if (revealAnimator != null && animatorListener != null) {
                    revealAnimator.cancel();
                    revealAnimator = revealAnimator.reverse();
                    // A failure to restart the animation is logged and reported to Crashlytics
                    // instead of being thrown.
                    try {
                        revealAnimator.addListener(animatorListener);
                        revealAnimator.start();
                    }catch (Exception ex)
                    {
                        UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", ex);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
                    }
                }
            }
        });
        addVideoButton = (ImageView) findViewById(R.id.iv_add_video);
        addVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoNotePresenter.pickVideo();
            }
        });
    }

    /**
     * Created as a field initializer, so it already exists when the menu first expands;
     * onAnimationEnd runs after both the reveal and its reverse.
     */
    SupportAnimator.AnimatorListener animatorListener = new SupportAnimator.AnimatorListener() {

        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationEnd() {
            // If isExpanded() is true, both the menu and the card are shown. Otherwise the card goes back
            // to INVISIBLE.
            if (fabImagePickerMenu.isExpanded()) {
                fabImagePickerMenu.setVisibility(View.VISIBLE);
                attachmentPickerCard.setVisibility(View.VISIBLE);
            } else {
                attachmentPickerCard.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }
    };

    @Override
    public void showScheduleResult(int resultCode, int successValue, String schedule_ids) {
        // The result carries the scheduled ids under "channel_ids" and the success value under
        // "success" to the caller.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("channel_ids", schedule_ids);
        returnIntent.putExtra("success", successValue);
        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    public void showThumbnail(final String videoPath, final String caption) {
        // Without a path the preview stays hidden and the caption is not filled in.
        if (videoPath == null)
            return;
        // The work is posted to the UI thread because the image view, caption field and play
        // button are changed here, and so the method can be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is read from the file path at the small mini size.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                previewVideoView.setImageBitmap(thumb);
                messageEditText.setText(caption);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The file is shared through FileProvider with the authority
                            // packageName + ".provider", and its MIME type is guessed from the
                            // file name's extension; the flag lets the player read the URI.
                            intent.setDataAndType(FileProvider.getUriForFile(CreateVideoNoteActivity.this, getPackageName() + ".provider", new File(videoPath)), URLConnection.guessContentTypeFromName(videoPath));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", ex);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
                            // When no app can play the video, a dialog offers to download a
                            // player.
                            getMultipleUris();
                        } catch (Exception e) {
                            UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                            Toast.makeText(getBaseContext(), "Not able to play the video.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Shown only after the thumbnail, caption and play handler have been set.
                setPreviewVisible(true);
            }
        });
    }

    private void openVideoPlayerStore() {
        // First tries the app store's own URI scheme; if no app handles it, the web address of the
        // same store page is opened instead.
        final Uri uri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", anfe);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),anfe,null).toString()));
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
            } catch (ActivityNotFoundException e) {
                UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", anfe);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),anfe,null).toString()));
            }
        } catch(Exception ex){
            // Any other failure is logged and reported, and the user sees a toast.
            UoloLogger.info("CreateVideoNoteActivity", "some thing went wrong " + ex.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
            Toast.makeText(appContext, "can't play video.", Toast.LENGTH_LONG).show();
        }
    }

    public void getMultipleUris() {
        // The positive button opens the store page for a player, and the negative button only
        // closes the dialog.
        MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .title("Video Player")
                .content("No video player found.")
                .typeface(boldTypeface, regularTypeface)
                .positiveText("Download Now")
                .negativeText("Later")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        openVideoPlayerStore();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                })
                .build();

        // If the dialog cannot be shown, the error is logged and reported instead of being thrown.
        try {
            progressDialog.show();
        }catch (Exception ex)
        {
            UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", ex);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
        }
    }

    @Override
    public void openVideoPicker() {
        // Dexter requests storage permission before the chooser opens, and the chooser opens only
        // after the permission is granted.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent chooseVideoIntent = new Intent();
                        chooseVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
                        chooseVideoIntent.setType("video/*");
                        chooseVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        chooseVideoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        // Request code 2 sends the chosen video to the branch in onActivityResult
                        // that checks and attaches it; the chooser is limited to one openable
                        // video.
                        startActivityForResult(Intent.createChooser(chooseVideoIntent, "Select Videos"), 2);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial an indefinite snackbar offers a Settings action that opens
                        // this app's details page under request code 1000.
                        Snackbar snackbar = Snackbar.make(snackbarContainer, R.string.storage_permission,
                                Snackbar.LENGTH_INDEFINITE).setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 1000);
                            }
                        });
                        snackbar.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing any rationale, so the system
                        // prompt appears straight away.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        UoloLogger.debug("CreateVideoNoteActivity", "onActivityResult");
        UoloLogger.debug("CreateVideoNoteActivity", "resultCode: " + String.valueOf(resultCode));
        UoloLogger.debug("CreateVideoNoteActivity", "requestCode: " + String.valueOf(requestCode));
        // Only a successful pick with request code 2 is handled here. Every result is still passed
        // to super and to videoNotePresenter below.
        if (resultCode == RESULT_OK && requestCode == 2) {
            if ((intent.getData() != null) && (!intent.getData().equals("null"))) {
                Uri uri = intent.getData();
                // The content URI is turned into a file path, which is used only for the size and
                // type checks; the presenter receives the URI string.
                String videoPath = AllFileUtils.getPath(CreateVideoNoteActivity.this, uri);
                File file = new File(videoPath);
                long length = file.length();
                // size in MB
                length=length/1048576L;
                // Under the limit the file goes on to the type and metadata checks; over it the
                // user only gets the size message and nothing is attached.
                if(length<=NoteUtils.getVideoMaxDuration(appContext))
                {
                    UoloLogger.debug("CreateVideoNoteActivity", "File URI" + uri);
                    UoloLogger.debug("CreateVideoNoteActivity", "File Path" + videoPath);
                    if (videoPath != null) {
                        if (!isValidVideo(videoPath)) {
                            // This return also skips the super and presenter onActivityResult
                            // calls at the end of the method for this result.
                            showVideoRemoved();
                            return;
                        } else {
                            // The URI string, not the resolved path, is passed to the presenter as
                            // the attachment.
                            videoNotePresenter.attachImagePath(uri.toString());
                        }

                    } else {
                        Toast.makeText(appContext, "Something went wrong.Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
                else if(length>NoteUtils.getVideoMaxDuration(appContext))
                {
                    showMessage(("You can upload only " + NoteUtils.getVideoMaxDuration(App.getInstance()) + " MB video"));
                }


            } else {
                // Shown when the pick succeeded but carried no data URI.
                Toast.makeText(appContext, "File Doesn't exist", Toast.LENGTH_SHORT).show();

            }
        }
        // Every result, including request code 1000 from the settings page, also reaches the base
        // class and the presenter.
        super.onActivityResult(requestCode, resultCode, intent);
        videoNotePresenter.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void startUploadService() {
        UoloLogger.info("CreateVideoNoteActivity", "starting video uploader service");
        Intent intentService = new Intent(this, MediaUploaderService.class);
        // Starts the uploader service with an intent that carries no extras.
        startService(intentService);
    }

    @Override
    public void clearVideo() {
        // Only hides the preview; the old thumbnail bitmap stays in the image view until
        // showThumbnail sets a new one.
        setPreviewVisible(false);
    }

    @Override
    public void showVideoRemoved() {
    }

    @Override
    public Uri getIntentUri() {
        // The stream URI of the launching intent, e.g. a video shared into the app; it is null
        // when the intent has no such extra.
        return getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public String getIntentAction() {
        return getIntent().getAction();
    }

    /**
     * The preview views switch between VISIBLE and INVISIBLE, so they keep their space in the
     * layout, while the warning text uses GONE and takes up no space when the preview shows.
     */
    private void setPreviewVisible(boolean value) {
        if (value) {
            durationWarningText.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.VISIBLE);
            captionView.setVisibility(View.VISIBLE);
        } else {
            durationWarningText.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.INVISIBLE);
            messageEditText.setVisibility(View.INVISIBLE);
            captionView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finishWithNoteIds(int resultCode, int successValue, ArrayList<String> noteIds) {
        Intent returnIntent = new Intent();
        // The result carries the created note ids under "note_ids" and the success value under
        // "success".
        returnIntent.putStringArrayListExtra("note_ids", noteIds);
        returnIntent.putExtra("success", successValue);
        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    public EditText getGroupEditText() {
        return groupEditText;
    }

    /**
     * Returns true only when the file can be opened by MediaMetadataRetriever, has a numeric
     * duration and passes the type and size rules below. Each rejection except a bad duration also
     * shows a toast.
     */
    boolean isValidVideo(String videoPath) {
        UoloLogger.debug("CreateVideoNoteActivity", "File Path" + videoPath);
        if (videoPath != null) {
            long length = 0;
            try {
                File file = new File(videoPath);
                // The length is in bytes, even though the log line below labels it KB.
                length = file.length();
                UoloLogger.debug("File Path : ", file.getPath() + ", File size : " + length + " KB");
            } catch (Exception ex) {
                UoloLogger.debug("File not found : ", "" + ex.getMessage());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
                return false;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A source that cannot be opened is treated as corrupted; the retriever is
                // released before returning.
                retriever.setDataSource(videoPath);
            } catch (Exception ex) {
                UoloLogger.errorWithException("CreateVideoNoteActivity", "exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),ex,null).toString()));
                Toast.makeText(appContext, "File is corrupted", Toast.LENGTH_SHORT).show();
                releaseRetriever(retriever);
                return false;
            }
            String time;
            try {
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                releaseRetriever(retriever);
            }
            long duration;
            try {
                // A missing duration (null) or one that is not a number both throw
                // NumberFormatException here, so either one rejects the file. The parsed duration
                // is only logged, never compared with a limit.
                duration = Long.parseLong(time);
            } catch (NumberFormatException ex) {
                UoloLogger.error("CreateVideoNoteActivity", ex.toString());
                return false;
            }
            UoloLogger.info("CreateVideoNoteActivityFile Duration", "" + time);
            // The type comes from the path parsed as a Uri; a null type becomes the string "null",
            // which matches neither this branch nor the next one.
            if (("" + NoteUtils.getMimeType(Uri.parse(videoPath))).equals("mp4") && length > 0) {
                UoloLogger.info("CreateVideoNoteActivity", " Actual Duration :: " + TimeUnit.MILLISECONDS.toSeconds(duration) + ", Max Size :: " + NoteUtils.getVideoMaxDuration(App.getInstance()) + " MB");
                // The limit is in megabytes, as on the screen, in its messages and in the size
                // check of onActivityResult.
                if (length / 1048576L <= NoteUtils.getVideoMaxDuration(App.getInstance())) {
                    return true;
                } else {
                    Toast.makeText(appContext, "You can upload only " + NoteUtils.getVideoMaxDuration(App.getInstance()) + " MB video", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else if (("" + NoteUtils.getMimeType(Uri.parse(videoPath))).equals("")) {
                Toast.makeText(appContext, "You can upload only mp4 files", Toast.LENGTH_SHORT).show();
                return false;
            } else if (length == 0) {
                UoloLogger.info("CreateVideoNoteActivity", "length is zero " + length);
                Toast.makeText(appContext, "File doesn't exist", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Any other non-empty type with a non-zero length is accepted without a size check
            // here.
            return true;
        } else {
            Toast.makeText(appContext, "File doesn't exist", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void releaseRetriever(MediaMetadataRetriever retriever) {
        // Exceptions from release are logged and not thrown, so this can be called safely inside
        // catch and finally blocks.
        try {
            retriever.release();
        } catch (Exception ex) {
            UoloLogger.error("CreateVideoNoteActivity", ex.toString());
        }
    }

    @Override
    public int getMode() {
        return 8;
    }


}
