/*
 * Feeds a RecyclerView with a list of note objects: position 0 is a header row and each later
 * position shows one note, so a note's list index is always its adapter position minus one.
 * getItemViewType maps each note's reminder id to a view type, and createNoteHolder inflates the
 * matching layout and holder. bindNoteHolder then fills the shared chat-bubble parts, then the
 * type-specific parts, and wires taps to permission checks, downloads, players, link openers,
 * Flutter screens and the NotesRecyclerViewCallback set by the owner. Download and playback
 * results come back as EventBus events: the onEvent methods find the note by id, update or replace
 * it in notes, and refresh its row, mostly through the Handler made in initialize. Each instance
 * registers with EventBus in initialize, so the owner must end it with release, which closes the
 * repository, empties the list and unregisters.
 */
package com.drarobex.notes.noteobject;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.facebook.device.yearclass.YearClass;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.communication.MediaDownloaderEvent;
import com.drarobex.notes.services.AudioPlayerService;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.MediaDownloaderService;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.channel.ChannelView;
import com.drarobex.notes.ui.notelist.AssignmentUserModel;
import com.drarobex.notes.ui.videoplayer.VideoPlayerActivity;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesCallback;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.TrackLinkUtils;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.vidcomprnupload.ui.VideoDownloadResponseObject;
import com.drarobex.notes.vidcomprnupload.ui.VideoNoteObject;
import com.drarobex.notes.views.CheckListItemTV;
import com.drarobex.notes.views.QuestionView;
import com.drarobex.notes.views.RSVPResponseButton;
import com.drarobex.notes.views.UpvoteView;

import de.greenrobot.event.EventBus;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Extends the raw RecyclerView.Adapter type, so onBindViewHolder receives a plain
 * RecyclerView.ViewHolder and casts it to the inner ViewHolder. That cast holds because
 * createNoteHolder returns only subclasses of the inner ViewHolder, each of which carries
 * contentView for the row-level click wiring.
 */
public class NoteObjectRecycleAdapter extends RecyclerView.Adapter {

    /**
     * View type ids. Apart from TYPE_HEADER, each equals the reminder id it serves, so
     * getItemViewType can return the matching constant unchanged. TYPE_HEADER is -1 and is
     * returned only for position 0, because a note whose reminder id matches no constant falls to
     * TYPE_OTHER.
     */
    private final static int TYPE_SIMPLE = 1;
    private final static int TYPE_CHECKLIST = 2;
    private final static int TYPE_IMAGE = 3;
    private final static int TYPE_HEADER = -1;
    private final static int TYPE_RSVP = 4;
    private final static int TYPE_EVENT = 5;
    private final static int TYPE_AUDIO = 6;
    private final static int TYPE_PDF = 7;
    private final static int TYPE_VIDEO = 8;
    private final static int TYPE_QUIZ = 9;
    private final static int TYPE_OTHER = 11;
    private final static int TYPE_ONLINE = 13;
    private final static int TYPE_ASSIGNMENT = 12;
    /**
     * Reminder id 10 has no layout of its own. createNoteHolder gives it the PDF layout and
     * PDFNoteHolder, and bindNoteHolder handles it in the same case as TYPE_PDF.
     */
    private final static int REM_TYPE_EVENT = 10;
    /**
     * Created in initialize with new Handler(), which binds to the looper of the thread that built
     * the adapter. The onEvent handlers and the image load callbacks post list changes and
     * notifyItemChanged through it, and the download clicks use it to post a MediaDownloaderEvent
     * after a delay.
     */
    Handler handler;
    /**
     * The "app_pref" preferences, opened in initialize. On each bind the row reads
     * "logged_in_user" from them to decide whether the note belongs to the current user.
     */
    SharedPreferences prefs;
    /**
     * The default EventBus. It delivers the onEvent callbacks below once initialize has registered
     * this adapter, and it carries the MediaDownloaderEvent posts made by the audio and file
     * download clicks.
     */
    EventBus eventBus;

    /**
     * Optional listener, null until setAnimatorDisableListener is called.
     * onEvent(AudioPlayerObject) tells it false after a player event of type 3 and true after a
     * type 4 event.
     */
    ItemAnimatorDisableListener animatorDisableListener;
    /**
     * Both values are derived from DisplayUtils.getMaxWidth in initialize: smallImageSize is a
     * sixth of it and largeImageSize a third. With a max width of 1080 px they are 180 and 360.
     * largeImageSize serves as the minimum decode size when an image note is loaded from local
     * storage.
     */
    int smallImageSize;
    int largeImageSize;

    /**
     * The constructors store the caller's list itself, not a copy, so set and clear calls made
     * here are seen by the owner and the owner's changes show up here. Because of the header row,
     * list index i is adapter position i + 1 in every lookup.
     */
    public ArrayList<NoteObjectInterface> notes;

    private boolean readOnly = false;
    private Context context;
    Activity activity;

    /**
     * Layout inflated for the header row at position 0. The three-argument constructor fixes it to
     * the search header layout, while the full constructor takes it from the caller.
     */
    private int headerLayoutRes;

    private ChannelView channelView;
    /**
     * Receives selection, open, file and quiz actions from the rows. Many click paths check it for
     * null, but the quiz buttons, the simple-note body tap and the video play failure path call it
     * directly, so it must be set through setCallback before those rows can be tapped.
     */
    private NotesRecyclerViewCallback callback;

    private float density;
    private Typeface regularTypeface;
    private Typeface mediumTypeface;
    private Typeface eventTypeface;
    private Drawable syncDrawable;
    private Drawable placeholderDrawable;
    private LetterTileProvider letterTileProvider;
    /**
     * Read from dimension resources in initialize and halved there on devices whose YearClass is
     * below 2011.
     */
    private int imageNoteWidth, imageNoteHeight;
    /**
     * Initial values that initialize replaces with dimension resources. tileSize is the edge
     * length of the square letter tile drawn when a sender has no usable picture, and tileFontSize
     * is the text size handed to LetterTileProvider.
     */
    private int tileSize = 48, tileFontSize = 48;
    /**
     * Opened in initialize and closed in release. It persists share status changes, downloaded
     * image paths and notes updated by syncPendingNotes.
     */
    private NoteRepository noteRepository;
    /**
     * Captured in onAttachedToRecyclerView and used as the Snackbar anchor in openNoteDetails, the
     * image permission denial and the download error handlers. It stays null until the adapter is
     * attached.
     */
    private RecyclerView recyclerView;
    /**
     * Latest query from setSearchText. Each bound row passes it to its TagsAdapter as the selected
     * tag.
     */
    private String searchText;
    /**
     * Set from outside through setAllUsers. The assignment and online-class buttons read it
     * without a null check: a list with one account leads to a direct open, and any other size
     * leads to a picker dialog.
     */
    private ArrayList<AssignmentUserModel> allUsers;
    /**
     * Read once at construction from the "UserDetails" preferences with a default of false. It
     * gates openAssignmentInFlutter, so a change to the preference takes effect only in a new
     * adapter.
     */
    private boolean dictationAllowed;
    private boolean assignmentAllowed;
    /**
     * Fit-center option shared by the Glide bitmap loads for avatars, black-screen thumbnails,
     * audio icons and remote image notes.
     */
    private RequestOptions requestOptions = new RequestOptions().fitCenter();

    /**
     * Built in initialize and handed to every TagsAdapter created during bind, so tag taps reach
     * the owner's callback.
     */
    private TagCallback tagCallback;
    int selectedPosition = -1;
    AudioNoteHolder currentAudioHolder = null;
    boolean enabled = false;
    /**
     * A single flag for the whole adapter rather than one per row. Binding a video row copies that
     * note's keepAfterSend into it, and starting a video download sets it to true.
     */
    boolean downloadInProgress = false;
    /**
     * Set once in initialize, to true when the first note in the list has a created date. When
     * set, every row uses the schedule layout, and video and audio playback is refused for notes
     * whose version is below 2.
     */
    boolean hasScheduledNotes = false;

    /**
     * Holds the views shared by the chat-bubble layouts. The bind code null-checks mainLayout,
     * leftView, rightView, socialIconsLayout and selfUpvoteContainer in places, but the
     * constructor uses scheduleErrorText and draftIcon without checks, so every layout built on
     * this holder must contain those two ids.
     */
    public class BaseNoteHolder extends ViewHolder {

        public UpvoteView upvoteView;
        public QuestionView questionView;
        public LinearLayout scheduleLayout, selfUpvoteContainer;
        public TextView titleText, composerText, timeText, scheduleTimeText, scheduleErrorText;
        public ImageView displayPicture;
        public GridView tagsGrid;
        public RelativeLayout uploadFailedLayout;
        public ImageView draftIcon;
        public ConstraintLayout rootLayout;
        public TextView selfUpvoteText, selfQuestionText;
        private LinearLayout mainLayout, socialIconsLayout;
        private ConstraintLayout messageView;
        private View leftView, rightView;
        /**
         * Glide target of the avatar load. It is kept so that the next bind of this recycled
         * holder can clear the old request before starting a new one.
         */
        private GlideImageCallBack pictureTarget;


        /**
         * Non-static inner class: it reads the adapter's context for the error color, so holders
         * can be built only after a constructor has assigned context, which happens before any
         * layout pass.
         */
        public BaseNoteHolder(View itemView) {
            super(itemView);
            scheduleLayout = (LinearLayout) itemView.findViewById(R.id.schedule_layout);
            uploadFailedLayout = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            socialIconsLayout = (LinearLayout) itemView.findViewById(R.id.social_icons);
            rootLayout = (ConstraintLayout) itemView.findViewById(R.id.rootview);
            titleText = (TextView) itemView.findViewById(R.id.note_title_textview);
            composerText = (TextView) itemView.findViewById(R.id.note_composer_textview);
            timeText = (TextView) itemView.findViewById(R.id.time_textview);
            displayPicture = (ImageView) itemView.findViewById(R.id.display_picture_imageview);
            tagsGrid = (GridView) itemView.findViewById(R.id.tags_gridview);
            draftIcon = (ImageView) itemView.findViewById(R.id.draft_imageview);
            scheduleTimeText = (TextView) itemView.findViewById(R.id.schedule_time);
            scheduleErrorText = (TextView) itemView.findViewById(R.id.schedule_time_error_message);
            // The schedule error line is colored red once at creation. Binds only change its text
            // and visibility.
            scheduleErrorText.setTextColor(context.getResources().getColor(com.drarobex.notes.commons.R.color.red_primary));
            // Default draft icon. The bind later either keeps this hourglass or swaps in the
            // warning illustration, depending on showErrorIcon and priority.
            draftIcon.setImageResource(R.drawable.ic_timer_sand_grey600_18dp);

            upvoteView = (UpvoteView) itemView.findViewById(R.id.upvote_view);
            questionView = (QuestionView) itemView.findViewById(R.id.question_view);

            leftView = itemView.findViewById(R.id.left_view);
            rightView = itemView.findViewById(R.id.right_view);

            messageView = (ConstraintLayout) itemView.findViewById(R.id.msg_view);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.ll_main_view);
            selfUpvoteContainer = (LinearLayout) itemView.findViewById(R.id.ll_self_note_upvote_question_view);
            selfUpvoteText = (TextView) itemView.findViewById(R.id.tv_self_upvote);
            selfQuestionText = (TextView) itemView.findViewById(R.id.tv_self_question);
        }
    }

    /**
     * Row for TYPE_EVENT notes. It is not a BaseNoteHolder, which is why bindNoteHolder returns
     * right after setting its text instead of reaching the BaseNoteHolder cast.
     */
    public class EventNoteHolder extends ViewHolder {

        public TextView messageText;

        public EventNoteHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_view);
            // eventTypeface is loaded in initialize, which both constructors run before any holder
            // exists.
            messageText.setTypeface(eventTypeface);
        }
    }

    /**
     * Holder for adapter position 0. bindNoteHolder only clears its click listener and binds
     * nothing else.
     */
    public class HeaderHolder extends ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Common base of every holder here. contentView is the whole row view and receives the
     * row-level click and long-click listeners in bindNoteHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View contentView;

        public ViewHolder(View itemView) {
            super(itemView);
            // contentView is the same view as itemView. It is kept under this name for the bind
            // code.
            this.contentView = itemView;
        }
    }

    /**
     * Text note row. facebookShareLayout, facebookImage and rotateIcon show the share state that
     * bind picks from the note's color value on the user's own notes.
     */
    public class SimpleNoteHolder extends BaseNoteHolder {

        public TextView labelText, bodyText;
        /**
         * Looks up the same id as the inherited uploadFailedLayout. The simple-note branch hides
         * the view through this field on every bind.
         */
        public RelativeLayout uploadFailedLayout10;
        public ImageView facebookImage, rotateIcon;
        public RelativeLayout facebookShareLayout;

        public SimpleNoteHolder(View itemView) {
            super(itemView);
            uploadFailedLayout10 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            rotateIcon = (ImageView) itemView.findViewById(R.id.rotate_circle);
            facebookImage = (ImageView) itemView.findViewById(R.id.facebook_image);
            facebookShareLayout = (RelativeLayout) itemView.findViewById(R.id.facebook_share_view);
        }
    }

    /**
     * Checklist row. On each bind its container is emptied and refilled with the note's
     * CheckListItemTV views.
     */
    public class CheckListHolder extends BaseNoteHolder {

        public RelativeLayout uploadFailedLayout4;
        public TextView labelText;
        public LinearLayout checklistContainer;

        public CheckListHolder(View itemView) {
            super(itemView);
            uploadFailedLayout4 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            checklistContainer = (LinearLayout) itemView.findViewById(R.id.view_container);
        }
    }

    /**
     * Image note row. imageTarget remembers the GlideImageCallBack of the last remote image load
     * so the next bind or tap can clear or replace it.
     */
    public class ImageNoteHolder extends BaseNoteHolder {

        public RelativeLayout uploadFailedLayout5;
        public TextView labelText, bodyText;
        public ImageView imageView, rotateIcon, facebookImage;
        public RelativeLayout facebookShareLayout;
        /**
         * Null until a remote image load starts for this holder. It is cleared at the start of
         * each image bind.
         */
        private GlideImageCallBack imageTarget;

        public ImageNoteHolder(View itemView) {
            super(itemView);
            uploadFailedLayout5 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            imageView = (ImageView) itemView.findViewById(R.id.note_imageview);
            rotateIcon = (ImageView) itemView.findViewById(R.id.rotate_circle);
            facebookImage = (ImageView) itemView.findViewById(R.id.facebook_image);
            facebookShareLayout = (RelativeLayout) itemView.findViewById(R.id.facebook_share_view);
        }
    }

    /**
     * Quiz or survey row with start, view and replay buttons. Bind decides which buttons show and
     * what they send from the quiz status and type.
     */
    public class QuizNoteHolder extends BaseNoteHolder {

        public RelativeLayout uploadFailedLayout8;
        public TextView labelText, bodyText;
        public Button startQuizButton, viewQuizButton, replayQuizButton;
        public LinearLayout quizCompletedLayout;
        public ImageView surveyIcon, rotateIcon, facebookImage;
        public RelativeLayout facebookShareLayout;

        public QuizNoteHolder(View itemView) {
            super(itemView);
            uploadFailedLayout8 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            rotateIcon = (ImageView) itemView.findViewById(R.id.rotate_circle);
            facebookImage = (ImageView) itemView.findViewById(R.id.facebook_image);
            facebookShareLayout = (RelativeLayout) itemView.findViewById(R.id.facebook_share_view);
            startQuizButton = (Button) itemView.findViewById(R.id.start_quiz);
            viewQuizButton = (Button) itemView.findViewById(R.id.view_quiz);
            replayQuizButton = (Button) itemView.findViewById(R.id.replay_quiz);
            quizCompletedLayout = (LinearLayout) itemView.findViewById(R.id.quiz_completed);
            surveyIcon = (ImageView) itemView.findViewById(R.id.quiz_survey_icon);
        }
    }

    /**
     * RSVP row. Its response button and schedule image text delegate to the owner's callback, and
     * its body shows the optional description.
     */
    public class RSVPNoteHolder extends BaseNoteHolder {

        public RSVPResponseButton rsvpButton;
        public TextView bodyText, dateText, dateTimeText, labelText;
        private LinearLayout selfUpvoteLayout;
        private TextView scheduleImageText;
        public View detailsLayout;
        public RelativeLayout uploadFailedLayout9;

        public RSVPNoteHolder(View itemView) {
            super(itemView);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            detailsLayout = itemView.findViewById(R.id.rsvp_details_layout);
            selfUpvoteLayout = (LinearLayout) itemView.findViewById(R.id.ll_self_note_upvote_question_view);
            dateText = (TextView) itemView.findViewById(R.id.date_textview);
            dateTimeText = (TextView) itemView.findViewById(R.id.date_time_textview);
            uploadFailedLayout9 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            rsvpButton = (RSVPResponseButton) itemView.findViewById(R.id.response_button);
            scheduleImageText = (TextView) itemView.findViewById(R.id.rsvp_schedule_image_textview);
        }
    }

    /**
     * Fallback row for notes whose reminder id matches no view type. It shows only the content
     * text.
     */
    public class OtherNoteHolder extends BaseNoteHolder {

        public TextView bodyText;

        public OtherNoteHolder(View itemView) {
            super(itemView);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
        }
    }

    /**
     * Video note row. mediaControl serves as both the download and the play button, loadingSpinner
     * shows download progress, and mediaInfo shows either the duration or the expected size.
     */
    public class VideoNoteHolder extends BaseNoteHolder {

        public ImageView videoThumbnail, mediaControl;
        public ProgressBar loadingSpinner;
        public TextView bodyText, mediaInfo, labelText;
        public RelativeLayout videoFrame, uploadFailedLayout11;
        public boolean inProgress = false;

        public VideoNoteHolder(View itemView) {
            super(itemView);
            uploadFailedLayout11 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            videoFrame = (RelativeLayout) itemView.findViewById(R.id.video_frame);
            videoThumbnail = (ImageView) itemView.findViewById(R.id.note_videoview);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            loadingSpinner = (ProgressBar) itemView.findViewById(R.id.loading_spinner_for_video);
            mediaControl = (ImageView) itemView.findViewById(R.id.mediaController);
            // The round background is built from an XML resource. If that fails, the inner catch
            // leaves the button without a background instead of failing holder creation, and the
            // outer catches also trap Errors thrown while setting it.
            try {
                Resources resources = context.getResources();
                Drawable mDrawable;
                try {
                    mDrawable = Drawable.createFromXml(resources, resources.getXml(R.xml.circle_grey));
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteObjectRecyleAdapter", "exception in websocket connect", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    mDrawable = null;
                }
                mediaControl.setBackground(mDrawable);
            } catch (Exception e) {
                UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            } catch (Error e) {
                UoloLogger.errorWithThrowable("NoteObjectRecyleAdapter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            // Starts as the download icon. The bind replaces it with the play icon once the local
            // file is found and accepted.
            mediaControl.setImageResource(R.drawable.ic_download_audio);
            mediaInfo = (TextView) itemView.findViewById(R.id.mediaInfo);
        }
    }

    /**
     * Audio note row. progressBar is indeterminate while a download started from the row runs, and
     * it shows the playback position after a player event has put the note in the downloaded
     * state.
     */
    public class AudioNoteHolder extends BaseNoteHolder {

        public ImageView mediaControl;
        public TextView mediaInfo, labelText;
        public RelativeLayout uploadFailedLayout3;
        ProgressBar progressBar;

        public AudioNoteHolder(View itemView) {
            super(itemView);
            uploadFailedLayout3 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            progressBar = (ProgressBar) itemView.findViewById(R.id.mediaSeekBar);
            mediaControl = (ImageView) itemView.findViewById(R.id.mediaController);
            mediaInfo = (TextView) itemView.findViewById(R.id.mediaInfo);
            // Both the indeterminate and the progress drawables get the same semi-transparent blue
            // tint. A max of 0 keeps the bar empty until a bind sets it to a known duration.
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(com.drarobex.notes.commons.R.color.blue_semi_transparent), PorterDuff.Mode.SRC_IN);
            progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(com.drarobex.notes.commons.R.color.blue_semi_transparent), PorterDuff.Mode.SRC_IN);
            progressBar.setMax(0);
        }
    }

    /**
     * Row for file notes of TYPE_PDF and REM_TYPE_EVENT. The bind switches these views into one of
     * six states, depending on whether a local path is set, whether that file exists, the
     * attachment count, and whether a remote path is present.
     */
    public class PDFNoteHolder extends BaseNoteHolder {
        public TextView bodyText, labelText, pdfText, fileNameText, fileNameFieldText, fileSizeNameText, fileSizeFieldText;
        public View loadingSpinner;
        public RelativeLayout uploadFailedLayout7;
        public LinearLayout pdfDownloadLayout, pdfTextLayout;
        public ImageView pdfNoteIcon, pdfDownloadIcon;
        public FrameLayout progressFrame;
        public ConstraintLayout pdfBackground;

        public PDFNoteHolder(View itemView) {
            super(itemView);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            loadingSpinner = itemView.findViewById(R.id.loading_spinner_for_pdf);
            uploadFailedLayout7 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            pdfDownloadLayout = (LinearLayout) itemView.findViewById(R.id.pdf_download_layout);
            pdfTextLayout = (LinearLayout) itemView.findViewById(R.id.pdf_textview_layout);
            pdfText = (TextView) itemView.findViewById(R.id.pdf_textView);
            pdfDownloadIcon = (ImageView) itemView.findViewById(R.id.pdf_download_imageview);
            pdfNoteIcon = (ImageView) itemView.findViewById(R.id.pdf_note_imageview);
            pdfBackground = (ConstraintLayout) itemView.findViewById(R.id.pdf_bg);
            fileNameText = (TextView) itemView.findViewById(R.id.textView_pdf_file_name);
            fileNameFieldText = (TextView) itemView.findViewById(R.id.textView_pdf_file_name_field);
            fileSizeNameText = (TextView) itemView.findViewById(R.id.textView_pdf_size_name);
            fileSizeFieldText = (TextView) itemView.findViewById(R.id.textView_pdf_size_field);
            progressFrame = (FrameLayout) itemView.findViewById(R.id.progressBar_frame_layout);
        }
    }

    /**
     * Assignment row. Its button reads "View" or "Open" and hands the parsed content to
     * openAssignmentInFlutter.
     */
    public class AssignmentNoteHolder extends BaseNoteHolder {

        public Button responseButton;
        public TextView bodyText, dateText, dateTimeText, labelText;
        private LinearLayout selfUpvoteLayout;
        private TextView scheduleImageText;
        public View responseContainer;
        public RelativeLayout uploadFailedLayout2;

        public AssignmentNoteHolder(View itemView) {
            super(itemView);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            responseContainer = itemView.findViewById(R.id.rsvp_details_layout);
            responseButton = (Button) itemView.findViewById(R.id.response_button);
            selfUpvoteLayout = (LinearLayout) itemView.findViewById(R.id.ll_self_note_upvote_question_view);
            dateText = (TextView) itemView.findViewById(R.id.date_textview);
            dateTimeText = (TextView) itemView.findViewById(R.id.date_time_textview);
            uploadFailedLayout2 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            scheduleImageText = (TextView) itemView.findViewById(R.id.rsvp_schedule_image_textview);
        }
    }

    /**
     * Online-class row. Its button reads "Join Now" and hands the join link taken from the content
     * to joinOnlineClass.
     */
    public class OnlineClassNoteHolder extends BaseNoteHolder {

        public Button responseButton;
        public TextView bodyText, dateText, dateTimeText, labelText;
        private LinearLayout selfUpvoteLayout;
        private TextView scheduleImageText;
        public View responseContainer;
        public RelativeLayout uploadFailedLayout6;

        public OnlineClassNoteHolder(View itemView) {
            super(itemView);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            responseContainer = itemView.findViewById(R.id.rsvp_details_layout);
            responseButton = (Button) itemView.findViewById(R.id.response_button);
            selfUpvoteLayout = (LinearLayout) itemView.findViewById(R.id.ll_self_note_upvote_question_view);
            dateText = (TextView) itemView.findViewById(R.id.date_textview);
            dateTimeText = (TextView) itemView.findViewById(R.id.date_time_textview);
            uploadFailedLayout6 = (RelativeLayout) itemView.findViewById(R.id.upload_failed_message_layout);
            labelText = (TextView) itemView.findViewById(R.id.textview);
            scheduleImageText = (TextView) itemView.findViewById(R.id.rsvp_schedule_image_textview);
        }
    }

    /**
     * Delegates to bindNoteHolder. The cast holds because createNoteHolder builds only subclasses
     * of the inner ViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        bindNoteHolder((ViewHolder) h, i);
    }

    /**
     * Delegates to createNoteHolder with the view type that getItemViewType gave for this
     * position.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNoteHolder(parent, viewType);
    }

    /**
     * Full constructor, for owners that supply their own header layout and channel view.
     * dictation_allowed is read here, so it stays fixed for the adapter's life. initialize must
     * run last because it reads the notes and context assigned above.
     */
    public NoteObjectRecycleAdapter(ArrayList<NoteObjectInterface> notes, int headerLayoutRes, Context context, ChannelView channelView, Activity activity, boolean readOnly) {
        this.notes = notes;
        this.headerLayoutRes = headerLayoutRes;
        this.context = context;
        this.activity = activity;
        this.channelView = channelView;
        this.readOnly = readOnly;
        // The "UserDetails" preference gates opening assignments. assignmentAllowed is set to true
        // and gates joining online classes.
        dictationAllowed = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getBoolean("dictation_allowed", false);
        assignmentAllowed = true;
        initialize();
    }

    /**
     * Shorter constructor for search results. It uses the search header layout and leaves
     * channelView null and readOnly false.
     */
    public NoteObjectRecycleAdapter(ArrayList<NoteObjectInterface> notes, Activity activity, Context context) {
        this.notes = notes;
        this.context = context;
        this.activity = activity;
        this.dictationAllowed = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getBoolean("dictation_allowed", false);
        this.assignmentAllowed = true;
        // Fixed header for this constructor. The other one takes it as a parameter.
        this.headerLayoutRes = R.layout.recycler_search_header_layout;
        initialize();
    }

    /**
     * Only stores the list. The assignment and online-class taps read it later, so it must be set
     * before the first such tap.
     */
    public void setAllUsers(ArrayList<AssignmentUserModel> allUsers) {
        this.allUsers = allUsers;
        Log.d("NoteObjectRecyleAdapter", "setAllUsersList: " + allUsers);
    }

    /**
     * Position 0 is the header. Every other position reads notes[position − 1], and each known
     * reminder id maps to the constant of the same value: a note with reminder id 7 gets TYPE_PDF.
     * Any other id, 11 included, falls to TYPE_OTHER.
     */
    @Override
    public int getItemViewType(int position) {

        if (isHeaderPosition(position))
            return TYPE_HEADER;
        // Adapter position 1 reads notes.get(0). The header offset is applied here and again in
        // bindNoteHolder.
        NoteObjectInterface noi = notes.get(position - 1);
        UoloLogger.info("NoteObjectRecyleAdapter", "note type - abcd " + noi.getReminderId());
        if (noi.getReminderId() == TYPE_SIMPLE) {
            return TYPE_SIMPLE;
        } else if (noi.getReminderId() == TYPE_CHECKLIST) {
            return TYPE_CHECKLIST;
        } else if (noi.getReminderId() == TYPE_IMAGE) {
            return TYPE_IMAGE;
        } else if (noi.getReminderId() == TYPE_RSVP) {
            return TYPE_RSVP;
        } else if (noi.getReminderId() == TYPE_EVENT) {
            return TYPE_EVENT;
        } else if (noi.getReminderId() == TYPE_AUDIO) {
            return TYPE_AUDIO;
        } else if (noi.getReminderId() == TYPE_PDF) {
            return TYPE_PDF;
        } else if (noi.getReminderId() == REM_TYPE_EVENT) {
            return REM_TYPE_EVENT;
        } else if (noi.getReminderId() == TYPE_VIDEO) {
            return TYPE_VIDEO;
        } else if (noi.getReminderId() == TYPE_QUIZ) {
            return TYPE_QUIZ;
        } else if (noi.getReminderId() == TYPE_ASSIGNMENT) {
            return TYPE_ASSIGNMENT;
        } else if (noi.getReminderId() == TYPE_ONLINE) {
            return TYPE_ONLINE;
        } else {
            return TYPE_OTHER;
        }
    }

    /**
     * Inflates with the parent's context and attachToRoot false, because RecyclerView attaches
     * item views itself. Each layout is paired with its holder class, whose findViewById lookups
     * run once here so that binds can reuse them.
     */
    public ViewHolder createNoteHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == TYPE_SIMPLE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_note_object_recycler_layout, parent, false);
            return new SimpleNoteHolder(itemView);
        } else if (viewType == TYPE_CHECKLIST) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checklist_note_object_recycler_layout, parent, false);
            return new CheckListHolder(itemView);
        } else if (viewType == TYPE_IMAGE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_note_object_recycler_layout, parent, false);
            return new ImageNoteHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(headerLayoutRes, parent, false);
            return new HeaderHolder(itemView);
        } else if (viewType == TYPE_RSVP) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rsvp_note_object_layout, parent, false);
            return new RSVPNoteHolder(itemView);
        } else if (viewType == TYPE_EVENT) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_note_object_layout, parent, false);
            return new EventNoteHolder(itemView);
        } else if (viewType == TYPE_AUDIO) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_note_recycler_layout, parent, false);
            return new AudioNoteHolder(itemView);
        } else if (viewType == TYPE_PDF) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_note_recycler_layout, parent, false);
            return new PDFNoteHolder(itemView);
        } else if (viewType == REM_TYPE_EVENT) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_note_recycler_layout, parent, false);
            return new PDFNoteHolder(itemView);
        } else if (viewType == TYPE_VIDEO) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_note_object_recycler_layout, parent, false);
            return new VideoNoteHolder(itemView);
        } else if (viewType == TYPE_QUIZ) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_recyclerview_layout, parent, false);
            return new QuizNoteHolder(itemView);
        } else if (viewType == TYPE_ASSIGNMENT) {
            UoloLogger.info("NoteObjectRecyleAdapter", "Type Assignment");
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_note_object_recycler_layout, parent, false);
            return new AssignmentNoteHolder(itemView);
        } else if (viewType == TYPE_ONLINE) {
            UoloLogger.info("NoteObjectRecyleAdapter", "Type Online classes");
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_classes_note_object_recycler_layout, parent, false);
            return new OnlineClassNoteHolder(itemView);
        } else {
            UoloLogger.info("NoteObjectRecyleAdapter", "Unsupported note type");
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_note_recycler_layout, parent, false);
            return new OtherNoteHolder(itemView);
        }
    }

    /**
     * Keeps the RecyclerView for Snackbar anchors. Until this runs, recyclerView is null.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Binds in three passes: first the shared bubble state (side, colors, avatar, time, votes,
     * draft or warning icon, schedule layout), then a switch on the holder's view type for the
     * type-specific views and listeners, then a final index check on the note. Holders are
     * recycled, so most views are set to both their shown and hidden states across the branches,
     * and listeners are replaced rather than added.
     */
    public void bindNoteHolder(ViewHolder h, int i) {

        // The header has no note to bind, so only its row click listener is cleared.
        if (isHeaderPosition(i)) {
            h.contentView.setOnClickListener(null);
            return;
        }
        // Skips past the header: adapter position 3 binds notes.get(2).
        final int noteIndex = i - 1;
        final NoteObjectInterface note = notes.get(noteIndex);

        // Event rows use EventNoteHolder, which is not a BaseNoteHolder. Returning here keeps the
        // cast below from running on them, and event rows get no click listeners.
        if (note.getReminderId() == TYPE_EVENT) {
            ((EventNoteHolder) h).messageText.setText(note.getContent());
            return;
        }
        // A row tap opens details through openNoteDetails, which adds a write-storage permission
        // check for video, PDF, image and audio notes.
        h.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNoteDetails(note);
            }
        });
        // A long press toggles the note's selection in the owner and returns true, which consumes
        // the long click so the tap listener does not also fire.
        h.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.toggleNoteSelection(note);
                }
                return true;
            }
        });
        BaseNoteHolder baseNoteHolder = (BaseNoteHolder) h;

        // Id of the logged-in user, or "" when it is absent. A note counts as the user's own when
        // its owner name equals this id, and the checks below all use that test.
        final String loggedInUserId = prefs.getString("logged_in_user", "");
        final boolean isOwnMessage = note.getOwnerName().equals(loggedInUserId);

        // Reset on every bind, because a recycled holder may still carry another row's background.
        if (baseNoteHolder.mainLayout != null) {
            baseNoteHolder.mainLayout.setBackgroundColor(Color.WHITE);
        }

        if (isOwnMessage) {

            // Own notes get the right-hand bubble with horizontal weight 0.8, hidden share icons
            // and the read-only self counters in place of the interactive views. The counters read
            // "| " + value + " ", so a sync status of 2 shows "| 2 ". The whole block is skipped
            // when the layout lacks a side view or the share icons.
            if (baseNoteHolder.rightView != null && baseNoteHolder.leftView != null && baseNoteHolder.socialIconsLayout != null) {
                baseNoteHolder.rightView.setVisibility(View.GONE);
                baseNoteHolder.leftView.setVisibility(View.VISIBLE);
                baseNoteHolder.socialIconsLayout.setVisibility(View.GONE);
                baseNoteHolder.messageView.setBackgroundResource(R.drawable.chat_bubble_right);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baseNoteHolder.messageView.getLayoutParams();
                params.horizontalWeight = 0.8f;
                baseNoteHolder.messageView.setLayoutParams(params);
                baseNoteHolder.messageView.setPadding(AppNoteUtils.dpToPx(context, 8), AppNoteUtils.dpToPx(context, 10), AppNoteUtils.dpToPx(context, 20), AppNoteUtils.dpToPx(context, 5));

                baseNoteHolder.selfUpvoteContainer.setVisibility(View.VISIBLE);
                baseNoteHolder.selfQuestionText.setText("| " + String.valueOf(note.getSyncStatus()) + " ");
                baseNoteHolder.selfUpvoteText.setText("| " + String.valueOf(note.getCharCount()) + " ");
            }
        } else {
            // Notes from other users get the left-hand bubble with weight 0.9 and the wider
            // padding on the left, and their share icons show while the self counters stay hidden.
            if (baseNoteHolder.rightView != null && baseNoteHolder.leftView != null) {
                baseNoteHolder.rightView.setVisibility(View.VISIBLE);
                baseNoteHolder.leftView.setVisibility(View.GONE);

                if (baseNoteHolder.socialIconsLayout != null) {
                    baseNoteHolder.socialIconsLayout.setVisibility(View.VISIBLE);
                }

                baseNoteHolder.messageView.setBackgroundResource(R.drawable.chat_bubble_left);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baseNoteHolder.messageView.getLayoutParams();
                params.horizontalWeight = 0.9f;
                baseNoteHolder.messageView.setLayoutParams(params);
                baseNoteHolder.messageView.setPadding(AppNoteUtils.dpToPx(context, 20), AppNoteUtils.dpToPx(context, 10), AppNoteUtils.dpToPx(context, 10), AppNoteUtils.dpToPx(context, 5));

                if (baseNoteHolder.selfUpvoteContainer != null) {
                    baseNoteHolder.selfUpvoteContainer.setVisibility(View.GONE);
                }
            }
        }

        // The vote and question views accept taps only on the user's own notes, but their values
        // are set for every row below.
        baseNoteHolder.upvoteView.setUpVoteViewClickable(isOwnMessage);
        baseNoteHolder.questionView.setQuestionViewClickable(isOwnMessage);

        // Favorite rows get a translucent grey row background and all others get white, which also
        // clears the grey from recycled holders.
        if (note.isFavorite()) {
            UoloLogger.info("NoteObjectRecyleAdapter", "selected " + note.getContent());
            baseNoteHolder.contentView.setBackgroundColor(Color.parseColor("#50979797"));
        } else {
            UoloLogger.info("NoteObjectRecyleAdapter", "un selected " + note.getContent());
            baseNoteHolder.contentView.setBackgroundColor(Color.WHITE);
        }

        // The composer line shows the note's title in a color that LetterTileProvider derives from
        // the title string.
        baseNoteHolder.composerText.setText(note.getTitle());
        baseNoteHolder.composerText.setAllCaps(false);
        baseNoteHolder.composerText.setTextColor(letterTileProvider.getChatTileColor(note.getTitle()));

        // Tags show only when the note has at least one tag and no created date. Each bind builds
        // a new TagsAdapter that carries the tag callback and the current search text.
        ArrayList<String> tags = note.getTags();
        if (tags != null && !tags.isEmpty() && note.getCreatedDate() == null) {
            TagsAdapter tagsAdapter = new TagsAdapter(context, R.layout.tags_item_layout, tags);
            tagsAdapter.setCallback(tagCallback);
            tagsAdapter.setSelectedTag(searchText);
            baseNoteHolder.tagsGrid.setAdapter(tagsAdapter);
            baseNoteHolder.tagsGrid.setVisibility(View.VISIBLE);
        } else {
            baseNoteHolder.tagsGrid.setVisibility(View.GONE);
        }

        if (note.getSubtitle() != null && !note.getSubtitle().isEmpty()) {
            baseNoteHolder.titleText.setVisibility(View.VISIBLE);
            baseNoteHolder.titleText.setText(note.getSubtitle());
        } else {
            baseNoteHolder.titleText.setVisibility(View.GONE);
        }

        // The avatar view is hidden on every row. The letter tile is still built when the note has
        // no thumbnail and cached on the note with setThumbnail, so later binds of the same note
        // skip building it.
        Bitmap bitmap = note.getThumbnail();
        baseNoteHolder.displayPicture.setVisibility(View.GONE);
        if (bitmap == null) {
            bitmap = letterTileProvider.createTileBitmap(note.getTitle(), note.getTitle(), tileSize, tileSize, true);
            note.setThumbnail(bitmap);
        }

        // Cancels any avatar load still pending on this recycled holder, so a late result cannot
        // land in a row that now shows another note.
        if (baseNoteHolder.pictureTarget != null) {
            Glide.with(context).clear(baseNoteHolder.pictureTarget);
            baseNoteHolder.pictureTarget = null;
        }
        // A user with a profile picture URL gets a Glide load into GlideImageCallBack, which shows
        // a letter tile of the user's full name while loading and on failure. Otherwise the cached
        // tile bitmap is shown directly.
        UserObject user = note.getUser();
        if (user != null && !TextUtils.isEmpty(user.getProfilePicUrl())) {
            baseNoteHolder.pictureTarget = new GlideImageCallBack(baseNoteHolder.displayPicture, user);
            Glide.with(context).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .apply(requestOptions)
                    .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                    .placeholder(R.drawable.ic_placeholder_new)
                    .load(user.getProfilePicUrl())
                    .into(baseNoteHolder.pictureTarget);
        } else {
            UoloLogger.error("NoteObjectRecyleAdapter", "user is null");
            baseNoteHolder.displayPicture.setImageBitmap(bitmap);
        }

        // The time label uses the created date and falls back to the modified date when the
        // created date is null.
        Date date = note.getCreatedDate();
        if (date == null) {
            date = note.getModifiedDate();
        }

        String dateString = NoteUtils.getChatDisplayableTime(date);

        baseNoteHolder.timeText.setText(dateString);

        // Attachment count 0 shows the draft icon and hides both vote and question views. Any
        // other count does the reverse. Later blocks may override the draft icon again.
        if (note.getAttachmentCount() == 0) {
            baseNoteHolder.draftIcon.setVisibility(View.VISIBLE);
            baseNoteHolder.upvoteView.setVisibility(View.GONE);
            baseNoteHolder.questionView.setVisibility(View.GONE);
        } else {
            baseNoteHolder.draftIcon.setVisibility(View.GONE);
            baseNoteHolder.upvoteView.setVisibility(View.VISIBLE);
            baseNoteHolder.questionView.setVisibility(View.VISIBLE);
        }

        // The vote view is filled straight from the note: it shows as voted when getLineCount is
        // 1, takes its count from getCharCount, and uses getFolderName as its note id.
        baseNoteHolder.upvoteView.setVoted(note.getLineCount() == 1);
        UoloLogger.info("NoteObjectRecyleAdapter", "number of votes " + note.getCharCount() + " " + note.getSubtitle());
        baseNoteHolder.upvoteView.setVotes(note.getCharCount());
        baseNoteHolder.upvoteView.setNoteId(note.getFolderName());

        // Handles votes locally. flag true adds one and sets priority 1, and flag false removes
        // one and sets priority 0. The new count is stored with setVersion and shown at once, so 4
        // votes become 5 on a vote. Voting on another user's note also sets index 0 and refreshes
        // the question view, and every change ends with setPinned(true).
        baseNoteHolder.upvoteView.setClickCallback(new UpvoteView.ClickCallback() {
            @Override
            public void onVoteChanged(Object clicked, boolean flag, int votes) {

                if (flag) {
                    votes++;
                    note.setPriority(1);
                    if (!isOwnMessage) {
                        note.setIndex(0);
                        baseNoteHolder.questionView.setQuestioned(note.isPinned());
                    }
                } else {
                    votes--;
                    note.setPriority(0);
                }

                note.setVersion(votes);
                baseNoteHolder.upvoteView.setVotes(votes);
                note.setPinned(true);

            }

            @Override
            public void showMessage(String data) {
                if (callback != null) {
                    callback.openFile(data);
                }
            }
        });

        // The question count is shown from getSyncStatus.
        baseNoteHolder.questionView.setQuestionedCount(note.getSyncStatus());

        // Own notes show as questioned when that count is above 0. Other users' notes use their
        // pinned flag instead.
        if (isOwnMessage) {
            baseNoteHolder.questionView.setQuestioned(note.getSyncStatus() > 0);
        } else {
            baseNoteHolder.questionView.setQuestioned(note.isPinned());
        }
        // Asking a question on another user's note that has your vote withdraws the vote: 5 votes
        // become 4 and priority drops to 0. The index then becomes 1 when flag is true and 0
        // otherwise, the view reads isPinned, and pinned is set to true.
        baseNoteHolder.questionView.setClickCallback(new QuestionView.OnClickCallback() {
            @Override
            public void onQuestionChanged(boolean flag, int currentIndex) {
                if (flag && note.getLineCount() == 1 && !isOwnMessage) {
                    int votes = note.getCharCount();
                    votes--;
                    note.setVersion(votes);
                    baseNoteHolder.upvoteView.setVotes(votes);
                    note.setPriority(0);
                    baseNoteHolder.upvoteView.setVoted(note.getLineCount() == 1);
                }

                if (flag) {
                    note.setIndex(1);
                } else {
                    note.setIndex(0);
                }

                baseNoteHolder.questionView.setQuestioned(note.isPinned());
                note.setPinned(true);

            }

            @Override
            public void showMessage(String data) {
                if (callback != null) {
                    callback.openFile(data);
                }
            }
        });


        // For a note with a created date, showErrorIcon is true unless its version is 2.
        boolean showErrorIcon = true;
        if (note.getCreatedDate() != null) {
            if (note.getVersion() == 2) {
                showErrorIcon = false;
            } else {
                showErrorIcon = true;
            }
        }

        // For a note without a created date, the attachment count decides instead: 0 gives true
        // and anything else gives false.
        if (note.getCreatedDate() == null) {
            if (note.getAttachmentCount() == 0) {
                showErrorIcon = true;
            } else {
                showErrorIcon = false;
            }
        }

        UoloLogger.info("NoteObjectRecyleAdapter", "showErrorIcon " + showErrorIcon + " " + note.getPriority());
        // The warning illustration replaces the draft icon only when showErrorIcon holds and
        // priority is above 3. An undated note with 0 attachments and priority 4 gets it, scaled
        // by Glide to 56 × 56 px, and all other notes get the hourglass back.
        if (showErrorIcon && note.getPriority() > 3) {
            UoloLogger.info("NoteObjectRecyleAdapter", "set red icon");
            Glide.with(context)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .override(56, 56).load(Integer.valueOf(R.drawable.ic_app_illustration_warning))
                    .into(baseNoteHolder.draftIcon);
        } else {
            UoloLogger.info("NoteObjectRecyleAdapter", "set dunble icon");
            baseNoteHolder.draftIcon.setImageResource(R.drawable.ic_timer_sand_grey600_18dp);
        }


        // For dated notes the draft icon is shown unless the version is 2, which overrides the
        // attachment-based visibility set above.
        if (note.getCreatedDate() != null) {
            if (note.getVersion() != 2) {
                baseNoteHolder.draftIcon.setVisibility(View.VISIBLE);
            } else {
                baseNoteHolder.draftIcon.setVisibility(View.GONE);
            }
        }

        // Schedule mode shows the created date as relative time plus any error message, and hides
        // the share icons, counters, vote, question and upload-failed views. It also drops the
        // bubble background and gives the root layout the full row width with the side spacers
        // collapsed.
        if (hasScheduledNotes) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(note.getCreatedDate());
            String dateStr = DateUtils.formatRelativeDateTime(calendar);
            baseNoteHolder.scheduleTimeText.setText(dateStr);
            // The error line appears only when the note's errormessage is non-empty, so a recycled
            // holder does not keep an old message.
            String errorMsg = note.getNote().errormessage;

            if (!TextUtils.isEmpty(errorMsg)) {
                baseNoteHolder.scheduleErrorText.setVisibility(View.VISIBLE);
                baseNoteHolder.scheduleErrorText.setText(errorMsg);
            } else {
                baseNoteHolder.scheduleErrorText.setVisibility(View.GONE);
            }

            if (baseNoteHolder.socialIconsLayout != null) {
                baseNoteHolder.socialIconsLayout.setVisibility(View.GONE);
            }
            baseNoteHolder.selfUpvoteContainer.setVisibility(View.GONE);
            if (baseNoteHolder.upvoteView != null) {
                baseNoteHolder.upvoteView.setVisibility(View.GONE);
            }
            if (baseNoteHolder.questionView != null) {
                baseNoteHolder.questionView.setVisibility(View.GONE);
            }
            if (baseNoteHolder.uploadFailedLayout != null) {
                baseNoteHolder.uploadFailedLayout.setVisibility(View.GONE);
            }
            if (baseNoteHolder.scheduleLayout != null) {
                baseNoteHolder.scheduleLayout.setVisibility(View.VISIBLE);
            }
            baseNoteHolder.messageView.setBackgroundColor(Color.parseColor("#00000000"));
            // Width 0 with weight 1.0 makes the root layout fill the row. The side views get
            // weight 0 and wrap content, and are then hidden.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            LinearLayout.LayoutParams layoutParamsView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
            baseNoteHolder.rootLayout.setLayoutParams(layoutParams);
            baseNoteHolder.rightView.setLayoutParams(layoutParamsView);
            baseNoteHolder.leftView.setLayoutParams(layoutParamsView);
            baseNoteHolder.composerText.setVisibility(View.GONE);
            baseNoteHolder.rightView.setVisibility(View.GONE);
            baseNoteHolder.leftView.setVisibility(View.GONE);

        } else {
            // Outside schedule mode the schedule strip is hidden. This branch runs for every row,
            // because hasScheduledNotes is the same for all of them.
            baseNoteHolder.scheduleLayout.setVisibility(View.GONE);
        }

        // The switch keys on the holder's view type, which getItemViewType derived from this same
        // note's reminder id, so each cast below matches the note object's class.
        switch (h.getItemViewType()) {

            // The whole video branch sits in try/catch, so an exception in one video row is logged
            // and reported instead of aborting the bind.
            case TYPE_VIDEO:
                try {
                    UoloLogger.info("NoteObjectRecyleAdapter", "Title test" + note.getSubtitle());
                    VideoNoteHolder holder = (VideoNoteHolder) h;
                    VideoNoteObject noteObject = (VideoNoteObject) note;

                    String videoContent = note.getContent();
                    if (videoContent != null && !videoContent.isEmpty()) {
                        holder.bodyText.setVisibility(View.VISIBLE);
                        holder.bodyText.setText(videoContent);
                    } else {
                        holder.bodyText.setVisibility(View.GONE);
                    }
                    UoloLogger.info("NoteObjectRecyleAdapter", "isInProgress :: " + noteObject.keepAfterSend);

                    // A note with no local path cannot be played, so it is marked not shared. That
                    // sends it into the download branch below.
                    if (TextUtils.isEmpty(noteObject.getLocalMediaPath())) {
                        UoloLogger.error("NoteObjectRecyleAdapter", "file path empty.. noteId :" + noteObject.getFolderName());
                        noteObject.setShared(false);
                    }

                    DecimalFormat df = new DecimalFormat("#.0");
                    // The shared adapter flag takes the keepAfterSend value of whichever video row
                    // was bound last.
                    downloadInProgress = noteObject.keepAfterSend;
                    holder.uploadFailedLayout11.setVisibility(View.GONE);
                    // Same warning-icon rule as the base row: attachment count 0 and priority
                    // above 3 load the warning illustration, and anything else gets the hourglass.
                    if (noteObject.getAttachmentCount() == 0 && noteObject.getPriority() > 3) {
                        Glide.with(context)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .override(56, 56).load(Integer.valueOf(R.drawable.ic_app_illustration_warning))
                                .into(holder.draftIcon);
                    } else {
                        holder.draftIcon.setImageResource(R.drawable.ic_timer_sand_grey600_18dp);
                    }

                    // Expected media size. The shared branch compares it with the file length
                    // counted in units of 1024 bytes.
                    long fileSize = noteObject.getMediaSize();
                    // isShared says a local copy is expected. The next lines check it against the
                    // actual file before offering playback.
                    if (noteObject.isShared()) {
                        File mediaFile = new File(noteObject.getLocalMediaPath());

                        UoloLogger.info("NoteObjectRecyleAdapterFile path groups", "" + noteObject.getLocalMediaPath());

                        holder.mediaControl.setVisibility(View.VISIBLE);
                        // diff compares the file length divided by 1024 with the expected size. A
                        // 1,900,000-byte file counts as 1855, so against an expected 2000 the diff
                        // is 145, below the 200 allowed, and the file is accepted. An expected
                        // size of 0 skips the comparison, so only the file's existence matters.
                        long diff = Math.abs((mediaFile.length() / 1024) - noteObject.getMediaSize());

                        UoloLogger.info("NoteObjectRecyleAdapter", "difference " + mediaFile.length() / 1024 + " " + noteObject.getMediaSize());
                        UoloLogger.info("NoteObjectRecyleAdapter", "difference STATE " + noteObject.getAttachmentCount());
                        // Treat the local file as complete when its size is within 10% of the expected size
                        if (mediaFile.exists() && (diff > (noteObject.getMediaSize() * 0.10) == false || noteObject.getMediaSize() == 0)) {
                            noteObject.setShared(true);
                            holder.mediaControl.setImageResource(R.drawable.ic_video_play_btn);

                            // Duration in milliseconds from getMediaDuration, or 0 when the file
                            // cannot be opened.
                            int duration = getMediaDuration(mediaFile);

                            int seconds = duration / 1000;
                            // Formatting in UTC keeps the local zone offset from shifting the
                            // minutes. Durations of an hour or more add hours, so 3,725,000 ms
                            // (1 h 2 min 5 s) displays as "1:02:05".
                            TimeZone tz = TimeZone.getTimeZone("UTC");
                            // Durations under an hour use the mm:ss pattern, so 125,000 ms prints
                            // as "02:05" and 0 ms as "00:00".
                            SimpleDateFormat dateFormatter;
                            dateFormatter = new SimpleDateFormat("mm:ss");
                            dateFormatter.setTimeZone(tz);
                            String time = seconds >= 3600
                                    ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
                                    : dateFormatter.format(new Date(duration));
                            Log.d("NoteObjectRecyleAdapter", "onBindViewHolder: **********" + time);

                            holder.mediaInfo.setVisibility(View.VISIBLE);
                            holder.loadingSpinner.setVisibility(View.GONE);
                            holder.mediaInfo.setText(time);

                            // Glide loads a frame of the local video file as the thumbnail, and a
                            // black-screen image replaces it if that fails.
                            Glide.with(context)
                                    .load(mediaFile)
                                    .error(R.drawable.black_screen)
                                    .into(holder.videoThumbnail);
                        } else {
                            // The file is missing or its size is too far off, so the row is reset
                            // to the download state with a black thumbnail and the expected size
                            // as text.
                            UoloLogger.error("NoteObjectRecyleAdapter", "file missing.. noteid :" + noteObject.getFolderName());
                            noteObject.setShared(false);
                            holder.mediaInfo.setVisibility(View.VISIBLE);
                            holder.mediaControl.setImageResource(R.drawable.ic_download_video);
                            Glide.with(context).asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .apply(requestOptions)
                                    .load(Integer.valueOf(R.drawable.black_screen))
                                    .into(holder.videoThumbnail);
                            holder.loadingSpinner.setVisibility(View.GONE);
                            holder.mediaInfo.setVisibility(View.INVISIBLE);
                            // Sizes of 1024 and up print in MB with one decimal, so 1536 gives
                            // "1.5 MB". Smaller sizes print as whole KB, such as "512 KB".
                            if (fileSize >= 1024) {
                                double size = fileSize / 1024.0;
                                holder.mediaInfo.setText(String.valueOf(fileSize == 0 ? df.format(size) + " MB" : df.format(size) + " MB"));
                            } else {
                                holder.mediaInfo.setText(String.valueOf(fileSize == 0 ? fileSize + " KB" : fileSize + " KB"));
                            }
                        }
                    } else {
                        // Not shared: the row shows the download icon, a black thumbnail and the
                        // expected size.
                        UoloLogger.error("NoteObjectRecyleAdapter", "file missing.. noteid :" + noteObject.getFolderName());
                        noteObject.setShared(false);
                        holder.mediaInfo.setVisibility(View.VISIBLE);
                        holder.mediaControl.setImageResource(R.drawable.ic_download_video);
                        Glide.with(context).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .apply(requestOptions)
                                .load(Integer.valueOf(R.drawable.black_screen))
                                .into(holder.videoThumbnail);
                        if (fileSize >= 1024) {
                            double size = fileSize / 1024.0;
                            holder.mediaInfo.setText(String.valueOf(fileSize == 0 ? df.format(size) + " MB" : df.format(size) + " MB"));
                        } else {
                            holder.mediaInfo.setText(String.format("%d KB", fileSize));
                        }
                    }

                    // keepAfterSend marks a running download. The spinner, set to the note's
                    // progress, takes the control button's place until a download event rebuilds
                    // the note.
                    if (noteObject.keepAfterSend) {
                        holder.loadingSpinner.setVisibility(View.VISIBLE);
                        holder.loadingSpinner.setProgress(noteObject.progress);
                        holder.mediaControl.setVisibility(View.INVISIBLE);
                    } else {
                        holder.loadingSpinner.setVisibility(View.GONE);
                        holder.mediaControl.setVisibility(View.VISIBLE);
                    }
                    // Undelivered notes, with attachment count 0, show the play icon whatever the
                    // file state.
                    if (noteObject.getAttachmentCount() == 0) {
                        holder.mediaControl.setImageResource(R.drawable.ic_video_play_btn);
                    }
                    // Each tap first asks Dexter for write-storage permission and acts only once
                    // it is granted. Nothing happens when activity is null.
                    holder.mediaControl.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            if (activity != null) {
                                Dexter.withActivity(activity)
                                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .withListener(new PermissionListener() {
                                            @Override
                                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                                // Not shared: the download checks run in order and
                                                // stop with a message at the first failure for
                                                // network, undelivered note, scheduled note or free
                                                // space.
                                                if (!noteObject.isShared()) {

                                                    if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                                                        }
                                                        return;
                                                    }
                                                    if (noteObject.getMediaPath() == null) {
                                                        UoloLogger.info("NoteObjectRecyleAdapter", "file size 0KB can't download");
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Unable to proceed. file corrupted.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. file corrupted.").show();
                                                        }

                                                    } else if (noteObject.getMediaPath().isEmpty()) {
                                                        UoloLogger.info("NoteObjectRecyleAdapter", "file size 0KB can't download");
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Unable to proceed. file corrupted.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. file corrupted.").show();
                                                        }
                                                    }

                                                    if (noteObject.getAttachmentCount() == 0) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Can't play while sending..", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Can't play while sending..").show();
                                                        }
                                                        return;
                                                    }

                                                    // Notes still scheduled, with version below 2,
                                                    // cannot be downloaded or played while the adapter
                                                    // is in schedule mode.
                                                    if (hasScheduledNotes && noteObject.getVersion() < 2) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Can't play while scheduling..", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Can't play while scheduling..").show();
                                                        }
                                                        return;
                                                    }

                                                    // Needs the expected size plus 3 × 1024 of headroom,
                                                    // as reported by FileUtils.getFreeSpaceMb. An
                                                    // expected 5000 requires 8072.
                                                    long requiredSpaceMb = noteObject.getMediaSize() + 3 * 1024;
                                                    if (FileUtils.getFreeSpaceMb() < requiredSpaceMb) {
                                                        UoloLogger.error("NoteObjectRecyleAdapter", "Free Space : " + FileUtils.getFreeSpaceMb() + "KB\tFile size : " + noteObject.getMediaSize() + "KB");
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Insufficient storage available.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Insufficient storage available.").show();
                                                        }
                                                        return;
                                                    }

                                                    // Switches the row to the spinner and marks the note
                                                    // before enqueueing, so a rebind in the meantime
                                                    // keeps showing the download state.
                                                    holder.mediaControl.setVisibility(View.INVISIBLE);
                                                    holder.loadingSpinner.setVisibility(View.VISIBLE);
                                                    noteObject.keepAfterSend = true;
                                                    downloadInProgress = true;
                                                    holder.loadingSpinner.animate();
                                                    // FileDownloadService is asked to download only when
                                                    // the repository has no active download for this
                                                    // note id, so repeated taps do not enqueue
                                                    // duplicates.
                                                    FileTransferRepository fileTransferRepository = new FileTransferRepository(context);
                                                    boolean isDownloading = fileTransferRepository.hasActiveDownload(noteObject.getNote().id);
                                                    if (!isDownloading) {
                                                        FileDownloadService.enqueueDownload(context, noteObject.getNote());
                                                    }

                                                } else {
                                                    // Shared: after the same undelivered and scheduled
                                                    // checks, the video plays in VideoPlayerActivity.
                                                    if (noteObject.getAttachmentCount() == 0) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Can't play while sending..", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Can't play while sending..").show();
                                                        }
                                                        return;
                                                    }

                                                    if (hasScheduledNotes && noteObject.getVersion() < 2) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(holder.mediaControl, "Can't play while scheduling..", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Can't play while scheduling..").show();
                                                        }
                                                        return;
                                                    }

                                                    // The local path goes in the STREAMING_URL_KEY
                                                    // extra. A missing activity shows the
                                                    // player-not-found dialog, and any other failure
                                                    // shows a message through callback.openFile.
                                                    try {
                                                        Intent intent = new Intent(activity, VideoPlayerActivity.class);
                                                        intent.putExtra("STREAMING_URL_KEY", noteObject.getLocalMediaPath());
                                                        activity.startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        showVideoPlayerNotFoundDialog();
                                                        UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                                                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                                    } catch (Exception e) {
                                                        callback.openFile("Not able to play the video.");
                                                        UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                                                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                                    }
                                                }

                                            }

                                            // Permission denied: an indefinite Snackbar whose
                                            // Settings action opens this app's details screen with
                                            // request code 1000.
                                            @Override
                                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                                Snackbar snackbar = Snackbar.make(holder.contentView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                                snackbar.setAction("Settings", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                        intent.setData(uri);
                                                        activity.startActivityForResult(intent, 1000);
                                                    }
                                                });
                                                snackbar.show();
                                            }

                                            // Continues the request without showing a rationale,
                                            // so the system prompt appears again.
                                            @Override
                                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                token.continuePermissionRequest();
                                            }
                                        })
                                        .check();
                            }
                        }
                    });
                    // A body tap opens details through openVideoDetails. Link spans found in the
                    // body go to openLinkFromVideo.
                    holder.bodyText.setOnClickListener(view -> openVideoDetails(note, view));

                    TrackLinkUtils.linkifyText(holder.bodyText, link -> openLinkFromVideo(link));
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }

                break;

            // The audio row's state comes from three AudioNoteObject flags. isVisible is cleared
            // below when the local file is absent and is set by audio download response 1.
            // isPlaying is set by the download tap. isDownloaded is set by player event 3 and
            // cleared by event 4.
            case TYPE_AUDIO: {
                AudioNoteHolder audioNoteHolder = (AudioNoteHolder) h;
                AudioNoteObject noteObject = (AudioNoteObject) note;
                audioNoteHolder.uploadFailedLayout3.setVisibility(View.GONE);
                long audioFileSize = noteObject.getMmsize();

                // Starting icon: play for undelivered notes and download otherwise. The branches
                // below may replace it.
                Glide.with(context).asBitmap().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .apply(requestOptions)
                        .load(Integer.valueOf(noteObject.getAttachmentCount() == 0 ? R.drawable.ic_play_audio : R.drawable.ic_download_audio)).into(audioNoteHolder.mediaControl);
                // With an empty local path the note is marked not visible and the size shows, such
                // as "240 KB", or nothing when the size is 0.
                if (TextUtils.isEmpty(noteObject.getMmpathLocal())) {
                    UoloLogger.error("NoteObjectRecyleAdapter", "file path empty.. noteId :" + noteObject.getFolderName());
                    noteObject.setVisible(false);
                    audioNoteHolder.mediaInfo.setText(String.valueOf(audioFileSize == 0 ? "" : audioFileSize + " KB"));
                }
                int duration = 0;
                // When the file is present, its duration is shown through
                // NoteUtils.getDisplayableTime. When it is missing, the row is reset to the
                // download state with the size text.
                if (noteObject.isVisible()) {
                    File audioFile = new File(noteObject.getMmpathLocal());
                    if (audioFile.exists()) {
                        audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_play_audio);
                        duration = getMediaDuration(audioFile);

                        int seconds = duration / 1000;
                        audioNoteHolder.mediaInfo.setVisibility(View.VISIBLE);
                        audioNoteHolder.mediaInfo.setText(NoteUtils.getDisplayableTime(seconds, false));
                    } else {
                        UoloLogger.error("NoteObjectRecyleAdapter", "file missing.. noteid :" + noteObject.getFolderName());
                        noteObject.setVisible(false);
                        audioNoteHolder.mediaControl.setVisibility(View.VISIBLE);
                        audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_download_audio);
                        audioNoteHolder.mediaInfo.setText(String.valueOf(audioFileSize == 0 ? "" : audioFileSize + " KB"));
                    }
                } else {
                    UoloLogger.error("NoteObjectRecyleAdapter", "file missing.. noteid :" + noteObject.getFolderName());
                    noteObject.setVisible(false);
                    audioNoteHolder.mediaInfo.setVisibility(View.VISIBLE);
                    audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_download_audio);
                    audioNoteHolder.mediaInfo.setText(String.valueOf(audioFileSize == 0 ? "" : audioFileSize + " KB"));
                }

                // The bar is indeterminate while isPlaying is set, which the download tap below
                // sets.
                audioNoteHolder.progressBar.setIndeterminate(noteObject.isPlaying());

                // Four display states, first match wins. Downloaded and not playing shows the
                // pause icon, a bar whose max is the duration and the saved position. A visible
                // file otherwise shows play and its duration. A running download hides the button
                // under an indeterminate bar. Anything else shows the download icon.
                if (noteObject.isDownloaded() && !noteObject.isPlaying()) {
                    audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_pause_audio);
                    audioNoteHolder.progressBar.setMax(duration);
                    int seconds = noteObject.getProgress() / 1000;
                    audioNoteHolder.mediaControl.setVisibility(View.VISIBLE);
                    audioNoteHolder.mediaInfo.setText(NoteUtils.getDisplayableTime(seconds, false));
                    audioNoteHolder.progressBar.setProgress(noteObject.getProgress());
                } else if (noteObject.isVisible() && !noteObject.isDownloaded()) {
                    audioNoteHolder.progressBar.setMax(0);
                    audioNoteHolder.mediaControl.setVisibility(View.VISIBLE);
                    audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_play_audio);
                    int seconds = duration / 1000;
                    audioNoteHolder.mediaInfo.setText(NoteUtils.getDisplayableTime(seconds, false));
                } else if (noteObject.isPlaying()) {
                    audioNoteHolder.progressBar.setIndeterminate(true);
                    audioNoteHolder.mediaControl.setVisibility(View.INVISIBLE);
                } else {
                    audioNoteHolder.progressBar.setMax(0);
                    audioNoteHolder.mediaControl.setVisibility(View.VISIBLE);
                    audioNoteHolder.mediaControl.setImageResource(R.drawable.ic_download_audio);
                }

                // Each tap needs write-storage permission first, as for video. Nothing happens
                // when activity is null.
                audioNoteHolder.mediaControl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        if (activity != null) {
                            Dexter.withActivity(activity)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // No usable local file: after the network and space
                                            // checks the row is marked as downloading, and the
                                            // work goes to MediaDownloaderService.
                                            if (!noteObject.isVisible()) {

                                                if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(audioNoteHolder.mediaControl, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                                                    }
                                                    return;
                                                }

                                                // Same headroom rule as for video: the size plus
                                                // 3072 against getFreeSpaceMb.
                                                long requiredSpaceMb = noteObject.getMmsize() + 3 * 1024;
                                                if (FileUtils.getFreeSpaceMb() < requiredSpaceMb) {
                                                    UoloLogger.error("NoteObjectRecyleAdapter", "Free Space : " + FileUtils.getFreeSpaceMb() + "KB\tFile size : " + noteObject.getMmsize() + "KB");

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(audioNoteHolder.mediaControl, "Insufficient storage available.", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Insufficient storage available.").show();

                                                    }
                                                    return;
                                                }

                                                noteObject.setPlaying(true);
                                                audioNoteHolder.progressBar.setIndeterminate(true);
                                                audioNoteHolder.mediaControl.setVisibility(View.VISIBLE);
                                                Glide.with(context).asBitmap().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                        .apply(requestOptions).load(Integer.valueOf(R.drawable.downloading_icon)).into(audioNoteHolder.mediaControl);
                                                audioNoteHolder.mediaInfo.setText("Downloading...");

                                                // The service is started first. The
                                                // MediaDownloaderEvent, carrying the raw note and
                                                // this holder, is posted 2000 ms later through
                                                // handler.
                                                context.startService(new Intent(context, MediaDownloaderService.class));
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UoloLogger.error("NoteObjectRecyleAdapter", "Posting event to downloader audio note");
                                                        eventBus.post(new MediaDownloaderEvent(noteObject.getRawNote(), MediaDownloaderEvent.downloadType, audioNoteHolder));
                                                    }
                                                }, 2000);

                                            } else {
                                                // File present: undelivered and still-scheduled
                                                // notes are refused, and any other tap toggles
                                                // playback.
                                                if (noteObject.getAttachmentCount() == 0) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(audioNoteHolder.mediaControl, "Can't play while sending..", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Can't play while sending..").show();
                                                    }
                                                    return;
                                                }

                                                if (hasScheduledNotes && noteObject.getVersion() < 2) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(audioNoteHolder.mediaControl, "Can't play while scheduling..", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Can't play while scheduling..").show();
                                                    }
                                                    return;
                                                }

                                                // Not in the downloaded state: any running player is
                                                // stopped, then AudioPlayerService starts with this
                                                // note's id and path. The bundle's "tag" is the same
                                                // string onEvent(AudioPlayerObject) requires before
                                                // it accepts an event.
                                                if (!noteObject.isDownloaded()) {
                                                    context.stopService(new Intent(context, AudioPlayerService.class));
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("tag", "NoteObjectRecyleAdapter");
                                                    bundle.putString("note_id", noteObject.getFolderName());
                                                    bundle.putString("audiofilepath", noteObject.getMmpathLocal());

                                                    Intent intent = new Intent(context, AudioPlayerService.class);
                                                    intent.putExtras(bundle);
                                                    context.startService(intent);
                                                } else {
                                                    // In the downloaded state a tap only stops the
                                                    // player service.
                                                    UoloLogger.error("NoteObjectRecyleAdapter", "Stop Service");
                                                    context.stopService(new Intent(context, AudioPlayerService.class));
                                                }
                                            }

                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Snackbar snackbar = Snackbar.make(audioNoteHolder.contentView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction("Settings", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                    intent.setData(uri);
                                                    activity.startActivityForResult(intent, 1000);
                                                }
                                            });
                                            snackbar.show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    })
                                    .check();
                        }
                    }
                });


                break;
            }

            // Serves both TYPE_PDF and REM_TYPE_EVENT. The icon and type label come from the aux
            // text through NotetypeUtils, the shown name from the extra text, and the size from
            // getMmSize.
            case TYPE_PDF:
            case REM_TYPE_EVENT: {
                UoloLogger.info("NoteObjectRecyleAdapter", "Note Type :: " + note.getReminderId());
                PDFNoteHolder pdfNoteHolder = (PDFNoteHolder) h;
                PDFNoteObject pdfNoteObject = (PDFNoteObject) note;

                pdfNoteHolder.uploadFailedLayout7.setVisibility(View.GONE);

                if (pdfNoteObject.getContent() != null && !pdfNoteObject.getContent().isEmpty()) {
                    pdfNoteHolder.bodyText.setText(pdfNoteObject.getContent());
                    pdfNoteHolder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    pdfNoteHolder.bodyText.setVisibility(View.GONE);
                }
                pdfNoteHolder.pdfNoteIcon.setImageDrawable(NotetypeUtils.getFileIcon(App.getInstance(), pdfNoteObject.getAuxText()));
                pdfNoteHolder.pdfText.setText(NotetypeUtils.getFileTypeLabel(pdfNoteObject.getAuxText()));

                // All four margins are 10 dp converted to pixels, so at density 2.0 each is 20 px.
                int leftDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                int rightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                int topDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                int bottomDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

                // This is the icon's own params object, so the setMargins calls in the branches
                // below change the icon's margins directly.
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) pdfNoteHolder.pdfNoteIcon.getLayoutParams();
                pdfNoteHolder.pdfNoteIcon.setLayoutParams(marginLayoutParams);
                String noteName = pdfNoteObject.getExtraText();
                DecimalFormat df = new DecimalFormat("#.0");
                pdfNoteHolder.fileNameFieldText.setText(noteName);
                UoloLogger.info("NoteObjectRecyleAdapter", pdfNoteObject.getSubtitle() + " Pdf Size " + pdfNoteObject.getMmSize());
                long fileSize = pdfNoteObject.getMmSize();
                // Size label: below 1024 the raw value prints as KB, such as "700 KB". From 1024
                // on it prints as MB with one decimal, so 2048 gives "2.0 MB".
                double tmp = pdfNoteObject.getMmSize() / 1024.0;
                if (tmp < 1) {
                    pdfNoteHolder.fileSizeFieldText.setText(fileSize + " KB");
                } else {
                    pdfNoteHolder.fileSizeFieldText.setText(df.format(tmp) + " MB");
                }
                // A local path is recorded. The four branches below combine whether that file
                // exists with whether the note is delivered.
                if (pdfNoteObject.getMmPathLocal() != null && !pdfNoteObject.getMmPathLocal().isEmpty()) {
                    File file = new File(pdfNoteObject.getMmPathLocal());
                    // Local file missing on an undelivered note: the type label reads "404" and
                    // there is no tap action.
                    if (!file.exists() && note.getAttachmentCount() == 0) {
                        pdfNoteHolder.fileNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileSizeFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfNoteIcon.setVisibility(View.VISIBLE);
                        marginLayoutParams.setMargins(leftDp, topDp, rightDp, bottomDp);
                        pdfNoteHolder.pdfDownloadIcon.setVisibility(View.GONE);
                        pdfNoteHolder.loadingSpinner.setVisibility(View.GONE);
                        pdfNoteHolder.pdfText.setText("404");
                        pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.progressFrame.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfNoteIcon.setOnClickListener(null);
                    } else if (!file.exists() && note.getAttachmentCount() != 0) {
                        pdfNoteHolder.fileNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileSizeFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfNoteIcon.setVisibility(View.VISIBLE);
                        marginLayoutParams.setMargins(leftDp, topDp, rightDp, bottomDp);
                        pdfNoteHolder.loadingSpinner.setVisibility(View.GONE);
                        pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfDownloadIcon.setVisibility(View.VISIBLE);
                        pdfNoteHolder.progressFrame.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfNoteIcon.setOnClickListener(null);
                        pdfNoteHolder.pdfDownloadIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    Dexter.withActivity(activity)
                                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .withListener(new PermissionListener() {
                                                @Override
                                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                                    if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(pdfNoteHolder.pdfDownloadIcon, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                                                        }
                                                        return;
                                                    }
                                                    // Here the free space only has to reach the file
                                                    // size itself, with no added headroom.
                                                    if (FileUtils.getFreeSpaceMb() < fileSize) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            Snackbar.make(pdfNoteHolder.pdfDownloadIcon, "Insufficient storage available.", Snackbar.LENGTH_SHORT).show();
                                                        } else {
                                                            new SnackBar.Builder((Activity) context).withMessage("Insufficient storage available.").show();
                                                        }
                                                        return;
                                                    }

                                                    pdfNoteHolder.pdfDownloadIcon.setVisibility(View.GONE);
                                                    pdfNoteHolder.loadingSpinner.setVisibility(View.VISIBLE);
                                                    pdfNoteHolder.loadingSpinner.animate();
                                                    // Same hand-off as for audio, with the note's model
                                                    // and this holder in the event and a 1000 ms delay.
                                                    context.startService(new Intent(context, MediaDownloaderService.class));
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            UoloLogger.error("NoteObjectRecyleAdapter", "Posting event to downloader audio note");
                                                            eventBus.post(new MediaDownloaderEvent(pdfNoteObject.getModel(), MediaDownloaderEvent.downloadType, pdfNoteHolder));
                                                        }
                                                    }, 1000);
                                                }

                                                @Override
                                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                                    Snackbar snackbar = Snackbar.make(((PDFNoteHolder) h).pdfDownloadLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                            intent.setData(uri);
                                                            activity.startActivityForResult(intent, 1000);
                                                        }
                                                    });
                                                    snackbar.show();
                                                }

                                                @Override
                                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                    token.continuePermissionRequest();
                                                }
                                            })
                                            .check();
                                }
                            }
                        });
                    } else if (file.exists() && note.getAttachmentCount() == 0) {
                        // Local file present on an undelivered note: the side margins drop to 0,
                        // and tapping the background opens the file.
                        pdfNoteHolder.fileNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileSizeFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfNoteIcon.setVisibility(View.VISIBLE);
                        marginLayoutParams.setMargins(0, topDp, 0, bottomDp);
                        pdfNoteHolder.pdfDownloadIcon.setVisibility(View.GONE);
                        pdfNoteHolder.loadingSpinner.setVisibility(View.GONE);
                        pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                        pdfNoteHolder.progressFrame.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setText(noteName);
                        pdfNoteHolder.pdfBackground.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    Dexter.withActivity(activity)
                                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .withListener(new PermissionListener() {
                                                @Override
                                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                                    File file1 = new File(file.getPath());
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file1);
                                                    intent.setDataAndType(uri, NotetypeUtils.getFileMimeType(pdfNoteObject.getAuxText()));
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

                                                    // Matching viewers are listed first. An empty list
                                                    // shows the viewer-not-found dialog instead of
                                                    // starting the intent, and a failed start is only
                                                    // logged.
                                                    if (list.size() > 0) {
                                                        try {
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                                                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                                        }
                                                    } else {
                                                        showViewerNotFoundDialog(pdfNoteObject.getAuxText());
                                                    }

                                                }

                                                @Override
                                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                                    Snackbar snackbar = Snackbar.make(((PDFNoteHolder) h).pdfDownloadLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                            intent.setData(uri);
                                                            activity.startActivityForResult(intent, 1000);
                                                        }
                                                    });
                                                    snackbar.show();
                                                }

                                                @Override
                                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                    token.continuePermissionRequest();
                                                }
                                            })
                                            .check();
                                }
                            }
                        });
                    } else if (file.exists() && note.getAttachmentCount() != 0) {
                        // Delivered note with the file present: the same open action as the
                        // undelivered case.
                        pdfNoteHolder.fileNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setVisibility(View.VISIBLE);
                        pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                        pdfNoteHolder.fileSizeFieldText.setVisibility(View.VISIBLE);
                        marginLayoutParams.setMargins(0, topDp, 0, bottomDp);
                        pdfNoteHolder.pdfDownloadIcon.setVisibility(View.GONE);
                        pdfNoteHolder.pdfNoteIcon.setVisibility(View.VISIBLE);
                        pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                        pdfNoteHolder.loadingSpinner.setVisibility(View.GONE);
                        pdfNoteHolder.progressFrame.setVisibility(View.GONE);
                        pdfNoteHolder.fileNameFieldText.setText(noteName);
                        pdfNoteHolder.pdfBackground.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    Dexter.withActivity(activity)
                                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .withListener(new PermissionListener() {
                                                @Override
                                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                                    File file1 = new File(file.getPath());
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file1);
                                                    intent.setDataAndType(uri, NotetypeUtils.getFileMimeType(pdfNoteObject.getAuxText()));
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

                                                    if (list.size() > 0) {
                                                        try {
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                                                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                                        }
                                                    } else {
                                                        showViewerNotFoundDialog(pdfNoteObject.getAuxText());
                                                    }

                                                }

                                                @Override
                                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                                    Snackbar snackbar = Snackbar.make(((PDFNoteHolder) h).pdfDownloadLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                            intent.setData(uri);
                                                            activity.startActivityForResult(intent, 1000);
                                                        }
                                                    });
                                                    snackbar.show();
                                                }

                                                @Override
                                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                    token.continuePermissionRequest();
                                                }
                                            })
                                            .check();
                                }
                            }
                        });
                    }
                } else if ((pdfNoteObject.getMmPath() != null && !pdfNoteObject.getMmPath().isEmpty())) {
                    // No local path but a remote one: the download state, as in the missing-file
                    // case.
                    pdfNoteHolder.fileNameText.setVisibility(View.GONE);
                    pdfNoteHolder.fileNameFieldText.setVisibility(View.VISIBLE);
                    pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                    pdfNoteHolder.fileSizeFieldText.setVisibility(View.VISIBLE);
                    pdfNoteHolder.pdfNoteIcon.setVisibility(View.VISIBLE);
                    marginLayoutParams.setMargins(leftDp, topDp, rightDp, bottomDp);
                    pdfNoteHolder.pdfDownloadIcon.setVisibility(View.VISIBLE);
                    pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                    pdfNoteHolder.loadingSpinner.setVisibility(View.GONE);
                    pdfNoteHolder.progressFrame.setVisibility(View.VISIBLE);
                    pdfNoteHolder.pdfNoteIcon.setOnClickListener(null);
                    pdfNoteHolder.pdfDownloadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                Dexter.withActivity(activity)
                                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .withListener(new PermissionListener() {
                                            @Override
                                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                                if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(pdfNoteHolder.pdfDownloadIcon, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                                                    }
                                                    return;
                                                }
                                                if (FileUtils.getFreeSpaceMb() < fileSize) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Snackbar.make(pdfNoteHolder.pdfDownloadIcon, "Insufficient storage available.", Snackbar.LENGTH_SHORT).show();
                                                    } else {
                                                        new SnackBar.Builder((Activity) context).withMessage("Insufficient storage available.").show();

                                                    }
                                                    return;
                                                }

                                                pdfNoteHolder.pdfDownloadIcon.setVisibility(View.GONE);
                                                pdfNoteHolder.loadingSpinner.setVisibility(View.VISIBLE);
                                                pdfNoteHolder.loadingSpinner.animate();
                                                context.startService(new Intent(context, MediaDownloaderService.class));
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UoloLogger.error("NoteObjectRecyleAdapter", "Posting event to downloader audio note");
                                                        eventBus.post(new MediaDownloaderEvent(pdfNoteObject.getModel(), MediaDownloaderEvent.downloadType, pdfNoteHolder));
                                                    }
                                                }, 1000);
                                            }

                                            @Override
                                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                                Snackbar snackbar = Snackbar.make(((PDFNoteHolder) h).pdfDownloadLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                                snackbar.setAction("Settings", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                        intent.setData(uri);
                                                        activity.startActivityForResult(intent, 1000);
                                                    }
                                                });
                                                snackbar.show();
                                            }

                                            @Override
                                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                token.continuePermissionRequest();
                                            }
                                        })
                                        .check();
                            }
                        }
                    });
                } else {
                    // Neither path is set: no icon and no size, only the fixed "pdf url is null"
                    // label.
                    pdfNoteHolder.fileNameFieldText.setVisibility(View.GONE);
                    pdfNoteHolder.fileSizeNameText.setVisibility(View.GONE);
                    pdfNoteHolder.fileSizeFieldText.setVisibility(View.GONE);
                    pdfNoteHolder.fileNameText.setText("pdf url is null");
                    pdfNoteHolder.pdfTextLayout.setVisibility(View.VISIBLE);
                    pdfNoteHolder.fileNameText.setVisibility(View.VISIBLE);
                    pdfNoteHolder.pdfNoteIcon.setVisibility(View.GONE);
                    pdfNoteHolder.progressFrame.setVisibility(View.GONE);
                }

                // A body tap opens details, and links in the body go to openLinkFromPdf.
                pdfNoteHolder.bodyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNoteDetails(note);
                    }
                });

                TrackLinkUtils.linkifyText(pdfNoteHolder.bodyText, link -> openLinkFromPdf(link));

                break;
            }

            // The body shows the description only when it has non-blank text.
            case TYPE_RSVP: {
                RSVPNoteHolder rSVPNoteHolder = (RSVPNoteHolder) h;

                RSVPNoteObject rsvpNoteObject = (RSVPNoteObject) note;
                rSVPNoteHolder.uploadFailedLayout9.setVisibility(View.GONE);
                UoloLogger.info("NoteObjectRecyleAdapter", "state: " + String.valueOf(rsvpNoteObject.getRsvpStatus()));
                // A missing description (it is optional) hides the body text.
                if (rsvpNoteObject.getDescription() != null && !rsvpNoteObject.getDescription().trim().equals("")) {
                    rSVPNoteHolder.bodyText.setVisibility(View.VISIBLE);
                    rSVPNoteHolder.bodyText.setText(rsvpNoteObject.getDescription());
                } else {
                    rSVPNoteHolder.bodyText.setVisibility(View.GONE);
                }
                // The date lines come from getStartDisplay and getDateRangeText, and the button
                // state from getRsvpStatus.
                rSVPNoteHolder.dateText.setText(rsvpNoteObject.getStartDisplay());
                rSVPNoteHolder.dateTimeText.setText(rsvpNoteObject.getDateRangeText());


                rSVPNoteHolder.rsvpButton.setState(rsvpNoteObject.getRsvpStatus());

                // The response button and the schedule image both hand off to the owner through
                // callback. The image passes the note's folder name.
                rSVPNoteHolder.rsvpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.isRsvpNoteSelected(rsvpNoteObject);
                        }
                    }
                });

                rSVPNoteHolder.scheduleImageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.canOpenFile(rsvpNoteObject.getFolderName());
                        }
                    }
                });

                rSVPNoteHolder.bodyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNoteDetails(note);
                    }
                });

                // Links in the RSVP body go through openLinkFromAudio.
                TrackLinkUtils.linkifyText(rSVPNoteHolder.bodyText, link -> openLinkFromAudio(link));

                break;
            }

            // Unknown types show their raw content with links made tappable.
            case TYPE_OTHER: {
                OtherNoteHolder otherNoteHolder = (OtherNoteHolder) h;

                otherNoteHolder.bodyText.setVisibility(View.VISIBLE);
                otherNoteHolder.bodyText.setText(note.getContent());
                // Draft icon, votes, title and tags are hidden for these rows, overriding the
                // shared pass above.
                baseNoteHolder.draftIcon.setVisibility(View.GONE);
                baseNoteHolder.upvoteView.setVisibility(View.GONE);
                baseNoteHolder.titleText.setVisibility(View.GONE);
                baseNoteHolder.tagsGrid.setVisibility(View.GONE);

                TrackLinkUtils.linkifyText(otherNoteHolder.bodyText, link -> openLinkFromOther(link));

                break;
            }

            // The body shows parts[0], and the button passes the whole parts array to
            // openAssignmentInFlutter.
            case TYPE_ASSIGNMENT: {
                AssignmentNoteHolder assignmentNoteHolder = (AssignmentNoteHolder) h;

                AssignmentNoteObject assignmentNoteObject = (AssignmentNoteObject) note;
                // Content is expected as "<body>#<id>": "Essay#123" gives parts {"Essay", "123"}.
                // split() drops trailing empty strings, so "Essay#" or "Essay" give a one-element
                // array, which the response button answers with "cannot open".
                String[] parts = note.getContent().split(Pattern.quote("#"));
                // The openAssignmentDetails listener set further down replaces this one. Both lead
                // to openNoteDetails.
                assignmentNoteHolder.bodyText.setOnClickListener(view -> openAssignmentTitle(note, view));

                // The button reads "View" on the user's own notes and "Open" on others, and the
                // same handler runs either way.
                if (isOwnMessage) {
                    assignmentNoteHolder.responseButton.setText("View");
                } else {
                    assignmentNoteHolder.responseButton.setText("Open");
                }
                assignmentNoteHolder.bodyText.setText(parts[0]);
                assignmentNoteHolder.uploadFailedLayout2.setVisibility(View.GONE);

                if (assignmentNoteObject.getSubtitle() != null) {
                    assignmentNoteHolder.titleText.setText(assignmentNoteObject.getSubtitle());
                }
                assignmentNoteHolder.titleText.setText(assignmentNoteObject.getSubtitle());
                // Same warning-icon rule as the base row, although the draft icon is hidden a few
                // lines later.
                if (assignmentNoteObject.getAttachmentCount() == 0 && assignmentNoteObject.getPriority() > 3) {
                    Glide.with(context)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .override(56, 56).load(Integer.valueOf(R.drawable.ic_app_illustration_warning))
                            .into(assignmentNoteHolder.draftIcon);
                } else {
                    assignmentNoteHolder.draftIcon.setImageResource(R.drawable.ic_timer_sand_grey600_18dp);
                }

                // This is the body listener that stays set for assignment rows.
                assignmentNoteHolder.bodyText.setOnClickListener(view -> openAssignmentDetails(note, view));

                assignmentNoteHolder.bodyText.setVisibility(View.VISIBLE);
                // Assignment rows hide the draft icon, title and tags and show the vote view
                // whatever the attachment count.
                baseNoteHolder.draftIcon.setVisibility(View.GONE);
                baseNoteHolder.upvoteView.setVisibility(View.VISIBLE);
                baseNoteHolder.titleText.setVisibility(View.GONE);
                baseNoteHolder.tagsGrid.setVisibility(View.GONE);

                assignmentNoteHolder.responseButton.setOnClickListener(view -> openAssignmentInFlutter(note, parts, view));
                break;
            }

            // The content is split into the title shown and the join link passed to the button, as
            // the comments above describe.
            case TYPE_ONLINE: {
                OnlineClassNoteHolder onlineNoteHolder = (OnlineClassNoteHolder) h;

                OnlineClassNoteObject onlineNoteObject = (OnlineClassNoteObject) note;
                String title = note.getContent();

                // The join link follows the last "##" in the note content
                int joinNowIndex = title.lastIndexOf("##");
                // With content "Maths##room42", joinNowIndex is 5, title is "Maths" and joinNow is
                // "room42". Content with no "##" is all title, with an empty link.
                String joinNow = joinNowIndex < 0 ? "" : note.getContent().substring(joinNowIndex + 2);
                title = joinNowIndex < 0 ? title : title.substring(0, joinNowIndex);

                Log.d("NoteObjectRecyleAdapter", "onlinebind: " + title + ": " + joinNow);


                onlineNoteHolder.bodyText.setOnClickListener(view -> openOnlineClassTitle(note, view));

                // Both branches set "Join Now", so own and other notes look the same.
                if (isOwnMessage) {
                    onlineNoteHolder.responseButton.setText("Join Now");
                } else {
                    onlineNoteHolder.responseButton.setText("Join Now");
                }
                onlineNoteHolder.bodyText.setText(title);
                onlineNoteHolder.uploadFailedLayout6.setVisibility(View.GONE);

                // The title text is filled but then hidden further down, like the assignment rows.
                if (onlineNoteObject.getSubtitle() != null) {
                    onlineNoteHolder.titleText.setText(onlineNoteObject.getSubtitle());
                }
                onlineNoteHolder.titleText.setText(onlineNoteObject.getSubtitle());
                if (onlineNoteObject.getAttachmentCount() == 0 && onlineNoteObject.getPriority() > 3) {
                    Glide.with(context)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .override(56, 56).load(Integer.valueOf(R.drawable.ic_app_illustration_warning))
                            .into(onlineNoteHolder.draftIcon);
                } else {
                    onlineNoteHolder.draftIcon.setImageResource(R.drawable.ic_timer_sand_grey600_18dp);
                }

                onlineNoteHolder.bodyText.setOnClickListener(view -> openOnlineClassDetails(note, view));

                onlineNoteHolder.bodyText.setVisibility(View.VISIBLE);
                baseNoteHolder.draftIcon.setVisibility(View.GONE);
                baseNoteHolder.upvoteView.setVisibility(View.VISIBLE);
                baseNoteHolder.titleText.setVisibility(View.GONE);
                baseNoteHolder.tagsGrid.setVisibility(View.GONE);

                // On tap, the join link from the content goes to joinOnlineClass, which adds the
                // chosen user's id.
                onlineNoteHolder.responseButton.setOnClickListener(view -> joinOnlineClass(joinNow, note, view));
                break;
            }

            // The raw message is parsed into a Quiz only to read its version. The status, type and
            // title shown come from quizNoteObject.getQuiz().
            case TYPE_QUIZ: {

                UoloLogger.info("NoteObjectRecyleAdapter", "in message");
                QuizNoteHolder quizNoteHolder = (QuizNoteHolder) h;
                QuizNoteObject quizNoteObject = (QuizNoteObject) note;
                quizNoteHolder.replayQuizButton.setVisibility(View.VISIBLE);
                quizNoteHolder.facebookShareLayout.setVisibility(View.GONE);

                Quiz message;
                try {
                    // A malformed message leaves message null, which falls through to the
                    // unsupported-version text at the end of this case.
                    message = new Gson().fromJson(note.getNote().message, Quiz.class);
                } catch (Exception e) {
                    UoloLogger.error("NoteObjectRecyleAdapter", e.toString());
                    message = null;
                }


                UoloLogger.info("NoteObjectRecyleAdapter", "from adapte message data " + note.getNote().message);
                UoloLogger.info("NoteObjectRecyleAdapter", "from adapter message - is message null " + (message == null));

                // This Quiz object drives every visibility and label choice below.
                Quiz quiz = quizNoteObject.getQuiz();

                quizNoteHolder.quizCompletedLayout.setVisibility(View.VISIBLE);
                quizNoteHolder.surveyIcon.setImageResource(R.drawable.ic_survey_new);
                quizNoteHolder.surveyIcon.setVisibility(View.VISIBLE);
                quizNoteHolder.startQuizButton.setVisibility(View.VISIBLE);
                UoloLogger.info("NoteObjectRecyleAdapter", " message " + 2302);


                quizNoteHolder.bodyText.setVisibility(View.GONE);

                // Quiz versions up to 1 are handled. A newer version, or a message that failed to
                // parse, gets the unsupported-version text instead.
                if (message != null && 1 >= message.getQuizversion()) {

                    UoloLogger.info("NoteObjectRecyleAdapter", "message status ::" + quiz.getQuizstatus());
                    quizNoteHolder.uploadFailedLayout8.setVisibility(View.GONE);

                    // Codes passed to onNoteItemChanged: start sends 0, view 3 and replay 2. The
                    // resume branches below rebind the replay button to send 1.
                    quizNoteHolder.startQuizButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onNoteItemChanged(note.getFolderName(), 0);
                        }
                    });

                    quizNoteHolder.viewQuizButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onNoteItemChanged(note.getFolderName(), 3);
                        }
                    });

                    quizNoteHolder.replayQuizButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onNoteItemChanged(note.getFolderName(), 2);
                        }
                    });
                    quizNoteHolder.facebookShareLayout.setVisibility(View.GONE);
                    quizNoteHolder.titleText.setText(quiz.getTitle());
                    quizNoteHolder.titleText.setVisibility(View.VISIBLE);
                    // Status rules: received shows only Take; below completed shows Resume with
                    // the view button hidden; completed or later shows Replay and View.
                    if (quiz.getQuizstatus() == Quiz.QUIZ_RECEIVED) {
                        quizNoteHolder.quizCompletedLayout.setVisibility(View.GONE);
                        quizNoteHolder.startQuizButton.setVisibility(View.VISIBLE);

                    } else if (quiz.getQuizstatus() < Quiz.QUIZ_COMPLETED) {
                        quizNoteHolder.replayQuizButton.setText("RESUME");
                        quizNoteHolder.replayQuizButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onNoteItemChanged(note.getFolderName(), 1);
                            }
                        });
                        quizNoteHolder.viewQuizButton.setVisibility(View.GONE);
                        quizNoteHolder.quizCompletedLayout.setVisibility(View.VISIBLE);
                        quizNoteHolder.startQuizButton.setVisibility(View.GONE);
                    } else {
                        quizNoteHolder.replayQuizButton.setText("REPLAY");
                        quizNoteHolder.replayQuizButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onNoteItemChanged(note.getFolderName(), 2);
                            }
                        });
                        quizNoteHolder.viewQuizButton.setVisibility(View.VISIBLE);
                        quizNoteHolder.quizCompletedLayout.setVisibility(View.VISIBLE);
                        quizNoteHolder.startQuizButton.setVisibility(View.GONE);
                    }

                    // For surveys the author matters. An unfinished survey by someone else shows
                    // only Resume, which sends code 1. A finished one, or the user's own, shows
                    // only View.
                    if (quiz.quiztype == Quiz.TYPE_SURVEY) {
                        UoloLogger.info("NoteObjectRecyleAdapter", "abcd " + note.getAuthor() + " " + loggedInUserId + " " + (note.getAuthor().compareTo(loggedInUserId) != 0));
                        if (quiz.getQuizstatus() < Quiz.QUIZ_COMPLETED && note.getAuthor().compareTo(loggedInUserId) != 0) {
                            quizNoteHolder.viewQuizButton.setText("Resume");
                            quizNoteHolder.viewQuizButton.setVisibility(View.GONE);
                            quizNoteHolder.replayQuizButton.setVisibility(View.VISIBLE);
                            quizNoteHolder.replayQuizButton.setText("Resume");
                            quizNoteHolder.replayQuizButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callback.onNoteItemChanged(note.getFolderName(), 1);
                                }
                            });
                        } else {
                            UoloLogger.info("NoteObjectRecyleAdapter", "abcd VIEW SURVEY");
                            quizNoteHolder.viewQuizButton.setText("View");
                            quizNoteHolder.viewQuizButton.setVisibility(View.VISIBLE);
                            quizNoteHolder.replayQuizButton.setVisibility(View.GONE);
                            quizNoteHolder.quizCompletedLayout.setVisibility(View.VISIBLE);
                            quizNoteHolder.startQuizButton.setVisibility(View.GONE);
                        }
                    } else {
                        quizNoteHolder.viewQuizButton.setText("View");
                    }

                    // The start button's label depends only on the quiz type.
                    if (quiz.quiztype == Quiz.TYPE_SURVEY) {
                        quizNoteHolder.startQuizButton.setText("Take Survey");
                    } else {
                        quizNoteHolder.startQuizButton.setText("Take Quiz");
                    }

                    TrackLinkUtils.linkifyText(quizNoteHolder.bodyText, link -> openAttachmentLink(link));
                    // The break inside the supported branch skips the unsupported fallback that
                    // follows.
                    break;
                }
                // Unsupported quiz: all actions are hidden and the title carries the update
                // notice.
                quizNoteHolder.quizCompletedLayout.setVisibility(View.GONE);
                quizNoteHolder.surveyIcon.setVisibility(View.GONE);
                quizNoteHolder.startQuizButton.setVisibility(View.GONE);
                quizNoteHolder.titleText.setVisibility(View.VISIBLE);
                quizNoteHolder.uploadFailedLayout8.setVisibility(View.GONE);
                quizNoteHolder.titleText.setText("This Survey is not supported in this version of the app. Please update the app to latest version.");
                break;
            }

            // A tap on the body goes straight to callback.isNoteSelected, without the permission
            // check that openNoteDetails applies to media types.
            case TYPE_SIMPLE: {
                SimpleNoteHolder simpleNoteHolder = (SimpleNoteHolder) h;
                SimpleNoteObject simpleNoteObject = (SimpleNoteObject) note;
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                UoloLogger.info("NoteObjectRecyleAdapter", "Facebook status : Index " + noteIndex + " : " + simpleNoteObject.getColor());
                simpleNoteHolder.uploadFailedLayout10.setVisibility(View.GONE);
                simpleNoteHolder.bodyText.setVisibility(View.VISIBLE);

                // An HTML variant in hmessage wins over the plain content when it is non-empty.
                if (TextUtils.isEmpty(note.getNote().hmessage)) {
                    simpleNoteHolder.bodyText.setText(note.getContent());
                } else {
                    simpleNoteHolder.bodyText.setText(Html.fromHtml(note.getNote().hmessage));
                }

                simpleNoteHolder.bodyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.isNoteSelected(note);
                    }
                });

                TrackLinkUtils.linkifyText(simpleNoteHolder.bodyText, link -> openLinkInTabs(link));

                // Share status is shown only on the user's own notes. Other users' rows always
                // hide the share view.
                if (note.getOwnerName().compareTo(loggedInUserId) == 0) {
                    UoloLogger.info("Facebook1 ", note.getColor() + " " + note.getContent() + (((timeInMillis - note.getRemindDate().getTime()) / (60 * 1000)) >= 5) + " " + note);
                    // Minutes since the remind date use integer division. Six minutes gives 360000
                    // / 60000 = 6, which with color 1 moves the note to share status 3, in memory
                    // and in the repository, and shows the red icon. 299 seconds gives 4, so the
                    // rotating icon stays.
                    if (((timeInMillis - note.getRemindDate().getTime()) / (60 * 1000)) >= 5 && note.getColor() == 1) {
                        simpleNoteObject.setFbShareStatus(3);
                        noteRepository.updateFbShareStatus(note.getFolderName(), 3);
                        simpleNoteHolder.rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_red)).into(simpleNoteHolder.facebookImage);
                        simpleNoteHolder.facebookShareLayout.setVisibility(View.VISIBLE);
                    } else if (note.getColor() == 2) {
                        simpleNoteHolder.rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_circle_blue)).into(simpleNoteHolder.facebookImage);
                        simpleNoteHolder.facebookShareLayout.setVisibility(View.VISIBLE);
                    } else if (note.getColor() == 3) {
                        simpleNoteHolder.rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_red)).into(simpleNoteHolder.facebookImage);
                        simpleNoteHolder.facebookShareLayout.setVisibility(View.VISIBLE);
                    } else if (note.getColor() == 1) {
                        simpleNoteHolder.rotateIcon.setVisibility(View.VISIBLE);
                        Glide.with(context).asGif().load(Integer.valueOf(R.drawable.facebook_rotate)).into(simpleNoteHolder.rotateIcon);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_grey)).into(simpleNoteHolder.facebookImage);
                        simpleNoteHolder.facebookShareLayout.setVisibility(View.VISIBLE);
                    } else {
                        simpleNoteHolder.facebookShareLayout.setVisibility(View.GONE);
                    }
                } else {
                    simpleNoteHolder.facebookShareLayout.setVisibility(View.GONE);
                }
                break;
            }

            // The checklist items are view objects kept on the note, so the same views move
            // between holders as rows recycle.
            case TYPE_CHECKLIST: {
                CheckListNoteObject checkListNoteObject = (CheckListNoteObject) note;

                ((CheckListHolder) h).uploadFailedLayout4.setVisibility(View.GONE);

                ((CheckListHolder) h).checklistContainer.removeAllViews();
                // Each item is detached from its earlier parent before it is added, because a View
                // that already has a parent cannot be added again. The detach casts that parent to
                // LinearLayout.
                for (CheckListItemTV cli : checkListNoteObject.getItems()) {
                    if (cli.getParent() != null) {
                        ((LinearLayout) cli.getParent()).removeView(cli);
                    }
                    ((CheckListHolder) h).checklistContainer.addView(cli);
                }
                break;
            }

            // The last load target is cleared first, as for avatars, so a stale remote load cannot
            // fill this recycled row.
            case TYPE_IMAGE: {

                ImageNoteObject imageNoteObject = (ImageNoteObject) note;
                if (((ImageNoteHolder) h).imageTarget != null) {
                    Glide.with(context).clear(((ImageNoteHolder) h).imageTarget);
                    ((ImageNoteHolder) h).imageTarget = null;
                }

                ((ImageNoteHolder) h).bodyText.setClickable(false);
                ((ImageNoteHolder) h).bodyText.setFocusable(false);

                ((ImageNoteHolder) h).uploadFailedLayout5.setVisibility(View.GONE);
                // The body's visibility depends on the content being non-empty. Its text is then
                // overwritten right below.
                String content = note.getContent();
                if (content != null && !content.isEmpty()) {
                    ((ImageNoteHolder) h).bodyText.setVisibility(View.VISIBLE);
                    ((ImageNoteHolder) h).bodyText.setText(content);
                } else {
                    ((ImageNoteHolder) h).bodyText.setVisibility(View.GONE);
                }

                // The final text is hmessage as HTML when present and the plain content otherwise.
                if (TextUtils.isEmpty(note.getNote().hmessage)) {
                    ((ImageNoteHolder) h).bodyText.setText(note.getContent());
                } else {
                    ((ImageNoteHolder) h).bodyText.setText(Html.fromHtml(note.getNote().hmessage));
                }


                //----------------------------------------------Facebook Type---------------------------
                long timeInMilli = Calendar.getInstance().getTimeInMillis();
                // Same share-status rules and five-minute check as for simple notes, applied to
                // the image note.
                if (note.getOwnerName().compareTo(loggedInUserId) == 0) {
                    UoloLogger.info("Facebook1 ", note.getColor() + " " + note.getContent() + (((timeInMilli - note.getRemindDate().getTime()) / (60 * 1000)) >= 5) + " " + note);
                    if (((timeInMilli - note.getRemindDate().getTime()) / (60 * 1000)) >= 5 && note.getColor() == 1) {
                        imageNoteObject.setFbShareStatus(3);
                        noteRepository.updateFbShareStatus(note.getFolderName(), 3);
                        ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.VISIBLE);
                        ((ImageNoteHolder) h).rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_red)).into(((ImageNoteHolder) h).facebookImage);
                    } else if (note.getColor() == 2) {
                        ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.VISIBLE);
                        ((ImageNoteHolder) h).rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_circle_blue)).into(((ImageNoteHolder) h).facebookImage);
                    } else if (note.getColor() == 3) {
                        ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.VISIBLE);
                        ((ImageNoteHolder) h).rotateIcon.setVisibility(View.GONE);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_red)).into(((ImageNoteHolder) h).facebookImage);
                    } else if (note.getColor() == 1) {
                        ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.VISIBLE);
                        ((ImageNoteHolder) h).rotateIcon.setVisibility(View.VISIBLE);
                        Glide.with(context).asGif().load(Integer.valueOf(R.drawable.facebook_rotate)).into(((ImageNoteHolder) h).rotateIcon);
                        Glide.with(context).load(Integer.valueOf(R.drawable.facebook_grey)).into(((ImageNoteHolder) h).facebookImage);
                    } else {
                        ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.GONE);
                    }
                } else {
                    ((ImageNoteHolder) h).facebookShareLayout.setVisibility(View.GONE);
                }


                // Image source, first match wins. The uploading flag shows the placeholder. A
                // missing local path leads to a remote load, from the CDN path first and otherwise
                // mmpath. A local file that exists is decoded from disk. A local path whose file
                // is gone sets uploading and shows the placeholder.
                if (imageNoteObject.isUploading()) {
                    ((ImageNoteHolder) h).imageView.setImageDrawable(placeholderDrawable);
                } else {
                    if (TextUtils.isEmpty(imageNoteObject.getMmpathLocal())) {
                        UoloLogger.info("NoteObjectRecyleAdapter", "Preparing to download image");
                        GlideImageCallBack imageCallback;

                        try {
                            // Low space (below 3 × 1024) does not fail the bind. It sets
                            // uploading, so this and later binds show the placeholder and a tap
                            // retries the download.
                            if (FileUtils.getFreeSpaceMb() < (3 * 1024)) {
                                imageNoteObject.setUploading(true);
                            } else {
                                // GlideImageCallBack saves the downloaded bitmap to disk and
                                // records the path on the note once the load is ready.
                                imageCallback = new GlideImageCallBack(((ImageNoteHolder) h).imageView, imageNoteObject);
                                ((ImageNoteHolder) h).imageTarget = imageCallback;
                                String pathToImage;
                                if (!TextUtils.isEmpty(imageNoteObject.getMmpathCdn())) {
                                    pathToImage = imageNoteObject.getMmpathCdn();
                                } else {
                                    pathToImage = imageNoteObject.getMmpath();
                                }
                                if (!TextUtils.isEmpty(pathToImage)) {
                                    Glide.with(context)
                                            .asBitmap()
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .apply(requestOptions)
                                            .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                                            .placeholder(R.drawable.ic_placeholder_new)
                                            .load(pathToImage)
                                            .into(imageCallback);
                                } else {
                                    ((ImageNoteHolder) h).imageView.setImageResource(com.drarobex.notes.commons.R.drawable.ic_error_new);
                                }
                            }
                        } catch (Exception e) {
                            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        } catch (OutOfMemoryError e) {
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                            imageCallback = new GlideImageCallBack(((ImageNoteHolder) h).imageView, imageNoteObject);
                            ((ImageNoteHolder) h).imageTarget = imageCallback;
                            String pathToImage;
                            if (!TextUtils.isEmpty(imageNoteObject.getMmpathCdn())) {
                                pathToImage = imageNoteObject.getMmpathCdn();
                            } else {
                                pathToImage = imageNoteObject.getMmpath();
                            }
                            if (!TextUtils.isEmpty(pathToImage)) {
                                Glide.with(context)
                                        .asBitmap()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .apply(requestOptions)
                                        .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                                        .placeholder(R.drawable.ic_placeholder_new)
                                        .load(pathToImage)
                                        .into(imageCallback);
                            } else {
                                ((ImageNoteHolder) h).imageView.setImageResource(com.drarobex.notes.commons.R.drawable.ic_error_new);
                            }
                        }
                    } else {
                        UoloLogger.info("NoteObjectRecyleAdapter", "Loading image from SD :" + imageNoteObject.getMmpathLocal());
                        File file = new File(imageNoteObject.getMmpathLocal());
                        if (file.exists()) {
                            int imageWidth, imageHeight;
                            // The decode size is a third of the stored dimensions. With
                            // largeImageSize 360, a 900 × 600 image gives 300 × 200, which is then
                            // raised to 360 × 360. A 3000 × 1500 image keeps 1000 × 500.
                            imageWidth = imageNoteObject.getWidth() / 3;
                            imageHeight = imageNoteObject.getHeight() / 3;

                            UoloLogger.info("NoteObjectRecyleAdapter", "Loading Resolution W & H: " + imageNoteObject.getBitmapResolution());
                            UoloLogger.info("NoteObjectRecyleAdapter", "Loading Resolution : " + imageWidth + "," + imageHeight);

                            // Applies when both dimensions are zero or both fall below
                            // largeImageSize. A single large dimension keeps the computed pair.
                            if ((imageWidth == 0 && imageHeight == 0) || (imageWidth < largeImageSize && imageHeight < largeImageSize)) {
                                UoloLogger.info("NoteObjectRecyleAdapter", "bitmap W | H : zero ");
                                imageWidth = largeImageSize;
                                imageHeight = largeImageSize;
                            }
                            Glide.with(context)
                                    .load(file)
                                    .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                                    .override(imageWidth, imageHeight)
                                    .into(((ImageNoteHolder) h).imageView);
                        } else {
                            // The local file has vanished, so the note falls back to the uploading
                            // state. Its tap then downloads again from mmpath.
                            imageNoteObject.setUploading(true);
                            ((ImageNoteHolder) h).imageView.setImageDrawable(placeholderDrawable);
                        }
                    }
                }

                ((ImageNoteHolder) h).imageView.setOnClickListener(new View.OnClickListener() {
                    // The image tap needs write-storage permission. An uploading note retries the
                    // remote load from mmpath if space and network allow. A note with a local path
                    // is reported to the owner through toggleFileSelection. Nothing happens
                    // without a callback.
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            Dexter.withActivity(activity)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            if (callback != null) {
                                                UoloLogger.info("NoteObjectRecyleAdapter", "onDownload click");
                                                UoloLogger.info("NoteObjectRecyleAdapter", "onDownloadError: " + String.valueOf(imageNoteObject.isUploading()) + imageNoteObject.getFolderName());
                                                if (imageNoteObject.isUploading()) {


                                                    if (FileUtils.getFreeSpaceMb() < (3 * 1024)) {
                                                        imageNoteObject.setUploading(true);
                                                        callback.openFile("Insufficient Storage space");
                                                        return;
                                                    }

                                                    if (!NetworkUtils.isNetworkAvailable(context, false)) {
                                                        callback.openFile("Unable to proceed, Please check your intenet connection.");
                                                        return;
                                                    }

                                                    UoloLogger.info("NoteObjectRecyleAdapter", "Downloading Image " + imageNoteObject.getMmpath());
                                                    GlideImageCallBack imageCallback = new GlideImageCallBack(((ImageNoteHolder) h).imageView, imageNoteObject);
                                                    ((ImageNoteHolder) h).imageTarget = imageCallback;
                                                    Glide.with(context)
                                                            .asBitmap()
                                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                            .apply(requestOptions)
                                                            .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                                                            .placeholder(R.drawable.ic_placeholder_new)
                                                            .load(imageNoteObject.getMmpath())
                                                            .into(imageCallback);
                                                    return;
                                                } else {
                                                    if (imageNoteObject.getMmpathLocal() != null && !imageNoteObject.getMmpathLocal().isEmpty()) {
                                                        UoloLogger.info("NoteObjectRecyleAdapter", "Localpath is not null");
                                                        callback.toggleFileSelection(imageNoteObject.getFolderName());
                                                    }
                                                }
                                            }

                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Snackbar snackbar = Snackbar.make(recyclerView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction("Settings", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                    intent.setData(uri);
                                                    activity.startActivityForResult(intent, 1000);
                                                }
                                            });
                                            snackbar.show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    })
                                    .check();
                        }
                    }
                });

                ((ImageNoteHolder) h).bodyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNoteDetails(note);
                    }
                });

                // Links in the image caption go to openLinkFromImage. A caption tap opens details.
                TrackLinkUtils.linkifyText(((ImageNoteHolder) h).bodyText, link -> openLinkFromImage(link));

                break;
            }

            default:
                baseNoteHolder.draftIcon.setVisibility(View.GONE);
                baseNoteHolder.upvoteView.setVisibility(View.GONE);
                baseNoteHolder.titleText.setVisibility(View.GONE);
                break;
        }

        // Index 2 is turned into the synced state while binding: sync status 1, pinned, and a
        // created date of now. These changes stay in the in-memory note, with no repository write
        // or notify here.
        if (note.getIndex() == 2) {
            note.setSyncStatus(1);
            note.setPinned(true);
            note.setCreatedDate(new Date());
        }
    }

    /**
     * Links containing "click=1" are first reported through the websocket client as AppServerEvent
     * type 1. The link then opens in a custom tab when some app that handles it also offers the
     * custom tabs service, and otherwise through a plain VIEW intent.
     */
    private void openAttachmentLink(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }

        // A link no installed app can open ends in a toast instead of an exception.
        try {
            if (canOpenInCustomTab(context, Uri.parse(link))) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // launchUrl needs an Activity, so context must be one when this path runs.
                customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Toast.makeText(context, "None of the installed app can open the attachment.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same reporting and custom-tab choice as openAttachmentLink, for simple-note bodies. No
     * ActivityNotFoundException is caught in this method.
     */
    private void openLinkInTabs(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Same link flow as openLinkInTabs, used for image-note captions.
     */
    private void openLinkFromImage(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Video body taps go to openNoteDetails, which refuses details while the video is downloading.
     */
    private void openVideoDetails(NoteObjectInterface note, View view) {
        openNoteDetails(note);
    }

    /**
     * Same link flow as openLinkInTabs, used for video-note bodies.
     */
    private void openLinkFromVideo(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Same link flow as openLinkInTabs, used for RSVP bodies.
     */
    private void openLinkFromAudio(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Same link flow as openLinkInTabs, used for file-note bodies.
     */
    private void openLinkFromPdf(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * The view argument is unused. The tap opens details like any other row.
     */
    private void openAssignmentTitle(NoteObjectInterface note, View view) {

        openNoteDetails(note);
    }

    private void openAssignmentDetails(NoteObjectInterface note, View view) {

        openNoteDetails(note);
    }

    private void openOnlineClassTitle(NoteObjectInterface note, View view) {

        openNoteDetails(note);
    }

    /**
     * s is the content split on "#", so s[1] is the assignment id. The existing rule on the first
     * line decides between opening and a toast.
     */
    private void openAssignmentInFlutter(NoteObjectInterface note, String[] s, View view) {

        // Opening an assignment requires dictation_allowed in the "UserDetails" preferences and an
        // assignment id after the "#". Otherwise only a toast is shown.
        if (dictationAllowed && s.length > 1) {
            // With one account, the role id routes the tap: "7" or "3" to the teacher screen, "8"
            // to the student screen, and any other to a toast. With any other number of accounts,
            // showAssignmentUsersDialog lets the user choose.
            if (allUsers.size() == 1) {
                if (allUsers.get(0).getRoleId().equalsIgnoreCase("7") || allUsers.get(0).getRoleId().equalsIgnoreCase("3")) {//teachers
                    // A new engine runs the default Dart entrypoint at route "/loading". The Dart
                    // side then asks for its ids over the method channel registered below.
                    FlutterEngine flutterEngine = new FlutterEngine(context);
                    flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                    flutterEngine.getNavigationChannel().setInitialRoute("/loading");
                    // A new engine is started for each open and stored under a fixed key. Any
                    // engine cached earlier under that key is destroyed first.
                    destroyCachedEngine("view_teacher_data");
                    FlutterEngineCache.getInstance().put("view_teacher_data", flutterEngine);

                    // The channel is built on the engine fetched back from the cache under the
                    // same key, which is the one just stored.
                    MethodChannel channel = new MethodChannel(FlutterEngineCache.getInstance()
                            .get("view_teacher_data").getDartExecutor().getBinaryMessenger(), "com.drarobex.note/view_teacher_assignment");

                    channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                        @Override
                        public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                            UoloLogger.debug("METHOD CHANNEL", methodCall.method);
                            if (methodCall.method.equals("getAssignmentIdWithTeacherId")) {
                                // The teacher reply is userId#location#assignmentId. User "u1",
                                // location "c9" and content "Essay#123" give "u1#c9#123". Other
                                // method names get no reply.
                                result.success(allUsers.get(0).getUserId() + "#" + note.getLocation() + "#" + s[1]);
                            }
                        }
                    });
                    // withCachedEngine opens the engine stored above under "view_teacher_data"
                    // instead of starting another.
                    context.startActivity(FlutterActivity.withCachedEngine("view_teacher_data").build(context));
                } else if (allUsers.get(0).getRoleId().equalsIgnoreCase("8")) {//students
                    FlutterEngine flutterEngine = new FlutterEngine(context);
                    flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                    flutterEngine.getNavigationChannel().setInitialRoute("/loading");
                    destroyCachedEngine("view_assignment");
                    FlutterEngineCache.getInstance().put("view_assignment", flutterEngine);

                    MethodChannel channel = new MethodChannel(FlutterEngineCache.getInstance()
                            .get("view_assignment").getDartExecutor().getBinaryMessenger(), "com.drarobex.note/view_assignment");

                    channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                        @Override
                        public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                            UoloLogger.debug("METHOD CHANNEL", methodCall.method);
                            if (methodCall.method.equals("getAssignmentIdWithStudentId")) {
                                // The student reply puts the assignment id first, so the same
                                // inputs give "123#c9#u1".
                                result.success(s[1] + "#" + note.getLocation() + "#" + allUsers.get(0).getUserId());
                            }
                        }
                    });
                    context.startActivity(FlutterActivity.withCachedEngine("view_assignment").build(context));
                } else {
                    // An account whose role id is none of "7", "3" or "8" cannot open assignments.
                    Toast.makeText(App.getInstance(), "You cannot Open/View the message", Toast.LENGTH_LONG).show();
                }
            } else {
                // The picker receives the assignment id and the note's location, which its replies
                // put in the middle slot.
                showAssignmentUsersDialog(s[1], note.getLocation(), allUsers);
            }

        } else {
            Toast.makeText(App.getInstance(), "You cannot Open/View the message", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Removes the engine cached under the id and destroys it, so only one engine per key is alive.
     * It does nothing when no engine is cached.
     */
    private void destroyCachedEngine(String engineId) {
        FlutterEngine oldEngine = FlutterEngineCache.getInstance().get(engineId);
        if (oldEngine != null) {
            FlutterEngineCache.getInstance().remove(engineId);
            oldEngine.destroy();
        }
    }

    private void openOnlineClassDetails(NoteObjectInterface note, View view) {

        openNoteDetails(note);
    }

    /**
     * Same role routing as openAssignmentInFlutter, but teacher and student roles both open the
     * class link directly. The gate is assignmentAllowed instead of dictationAllowed, and no
     * non-empty link is required at this step.
     */
    private void joinOnlineClass(String s, NoteObjectInterface note, View view) {

        if (assignmentAllowed) {
            // allUsers is read without a null check, so setAllUsers must have run before a Join
            // Now tap.
            if (allUsers.size() == 1) {
                if (allUsers.get(0).getRoleId().equalsIgnoreCase("7") || allUsers.get(0).getRoleId().equalsIgnoreCase("3")) {//teachers
                    openOnlineClassLink(allUsers.get(0).getUserId(), s);
                } else if (allUsers.get(0).getRoleId().equalsIgnoreCase("8")) {//students
                    openOnlineClassLink(allUsers.get(0).getUserId(), s);
                } else {
                    Toast.makeText(App.getInstance(), "You cannot Open/View the message", Toast.LENGTH_LONG).show();
                }
            } else {
                showOnlineClassUsersDialog(s, note.getLocation(), allUsers);
            }

        } else {
            Toast.makeText(App.getInstance(), "You cannot Open/View the message", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same link flow as openLinkInTabs, used for rows of unknown type.
     */
    private void openLinkFromOther(String link) {
        UoloLogger.info("NoteObjectRecyleAdapter", "Link :: " + link);
        if (link.contains("click=1") && context != null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }


        if (canOpenInCustomTab(context, Uri.parse(link))) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl((Activity) context, Uri.parse(link));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Lists the accounts in a dialog with a transparent window background. Picking a teacher or
     * student account opens the link for that user and leaves the dialog open. Any other role
     * closes the dialog and shows a toast.
     */
    private void showOnlineClassUsersDialog(final String onlineClassUrl, final String classId, final ArrayList<AssignmentUserModel> allUsers) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.assignment_dialog_list_view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ListView assignmentUsersList = (ListView) dialog.findViewById(R.id.lv_assignment_users);
        TextView title = (TextView) dialog.findViewById(R.id.tv_popup_title);
        UserListAdapter adapter = new UserListAdapter(context, R.layout.item_assignment_dialog_list_layout, allUsers);
        assignmentUsersList.setAdapter(adapter);
        assignmentUsersList.setOnItemClickListener((parent, view, position, id) -> {
            Log.d("NoteObjectRecyleAdapter", "showAssignmentsList: " + allUsers.get(position).getUserId());
            Log.d("NoteObjectRecyleAdapter", "classId: " + classId);

            // The role is read from the tapped position in the same list the adapter displays.
            if (allUsers.get(position).getRoleId().equalsIgnoreCase("7") || allUsers.get(position).getRoleId().equalsIgnoreCase("3")) {//teachers
                openOnlineClassLink(allUsers.get(position).getUserId(), onlineClassUrl);
            } else if (allUsers.get(position).getRoleId().equalsIgnoreCase("8")) {//students
                openOnlineClassLink(allUsers.get(position).getUserId(), onlineClassUrl);
            } else {
                dialog.dismiss();
                Toast.makeText(App.getInstance(), "This is not available for you!", Toast.LENGTH_LONG).show();
            }


        });
        dialog.show();
    }

    /**
     * Appends "/" and the user id to the link, so "room42" for user "u1" opens "room42/u1". A null
     * or empty link shows a toast instead of starting a browser.
     */
    void openOnlineClassLink(String userName, String onlineClassUrl) {

        Log.d("NoteObjectRecyleAdapter", "openOnlineClassLink: " + onlineClassUrl + "/" + userName);
        if (onlineClassUrl != null && !onlineClassUrl.isEmpty()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(onlineClassUrl + "/" + userName));
            activity.startActivity(browserIntent);
        } else {
            Toast.makeText(App.getInstance(), "Cannot open an empty link", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picker for accounts when there is not exactly one. The chosen account's id goes into the
     * same channel replies as in openAssignmentInFlutter, with classId in the middle and noteId as
     * the assignment id.
     */
    private void showAssignmentUsersDialog(final String noteId, final String classId, final ArrayList<AssignmentUserModel> allUsers) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.assignment_dialog_list_view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ListView assignmentUsersList = (ListView) dialog.findViewById(R.id.lv_assignment_users);
        TextView title = (TextView) dialog.findViewById(R.id.tv_popup_title);
        UserListAdapter adapter = new UserListAdapter(context, R.layout.item_assignment_dialog_list_layout, allUsers);
        assignmentUsersList.setAdapter(adapter);
        assignmentUsersList.setOnItemClickListener((parent, view, position, id) -> {
            Log.d("NoteObjectRecyleAdapter", "showAssignmentsList: " + allUsers.get(position).getUserId());
            Log.d("NoteObjectRecyleAdapter", "classId: " + classId);

            if (allUsers.get(position).getRoleId().equalsIgnoreCase("7") || allUsers.get(position).getRoleId().equalsIgnoreCase("3")) {//teachers
                FlutterEngine flutterEngine = new FlutterEngine(context);
                flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                flutterEngine.getNavigationChannel().setInitialRoute("/loading");
                destroyCachedEngine("view_teacher_data");
                FlutterEngineCache.getInstance().put("view_teacher_data", flutterEngine);

                MethodChannel channel = new MethodChannel(FlutterEngineCache.getInstance()
                        .get("view_teacher_data").getDartExecutor().getBinaryMessenger(), "com.drarobex.note/view_teacher_assignment");

                channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                        UoloLogger.debug("METHOD CHANNEL", methodCall.method);
                        if (methodCall.method.equals("getAssignmentIdWithTeacherId")) {
                            // Teacher reply for the picked account: userId#classId#noteId.
                            result.success(allUsers.get(position).getUserId() + "#" + classId + "#" + noteId);
                        }
                    }
                });
                context.startActivity(FlutterActivity.withCachedEngine("view_teacher_data").build(context));
            } else if (allUsers.get(position).getRoleId().equalsIgnoreCase("8")) {//students
                FlutterEngine flutterEngine = new FlutterEngine(context);
                flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                flutterEngine.getNavigationChannel().setInitialRoute("/loading");
                destroyCachedEngine("view_assignment");
                FlutterEngineCache.getInstance().put("view_assignment", flutterEngine);

                MethodChannel channel = new MethodChannel(FlutterEngineCache.getInstance()
                        .get("view_assignment").getDartExecutor().getBinaryMessenger(), "com.drarobex.note/view_assignment");

                channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                        UoloLogger.debug("METHOD CHANNEL", methodCall.method);
                        if (methodCall.method.equals("getAssignmentIdWithStudentId")) {
                            result.success(noteId + "#" + classId + "#" + allUsers.get(position).getUserId());
                        }
                    }
                });
                context.startActivity(FlutterActivity.withCachedEngine("view_assignment").build(context));
            } else {
                dialog.dismiss();
                Toast.makeText(App.getInstance(), "This is not available for you!", Toast.LENGTH_LONG).show();
            }


        });
        dialog.show();
    }

    /**
     * Does nothing without a callback. Videos still downloading (keepAfterSend) get only a
     * message. Other videos, and PDF, image and audio notes, pass the write-storage permission
     * check first. Every other type, reminder id 10 included, goes straight to
     * callback.isNoteSelected.
     */
    private void openNoteDetails(NoteObjectInterface noteObjectInterface) {
        if (callback != null) {
            if (noteObjectInterface.getReminderId() == TYPE_VIDEO) {
                if (((VideoNoteObject) noteObjectInterface).keepAfterSend) {
                    // The message uses the platform Snackbar on Android O and later and the
                    // SnackBar library before that. The latter needs context to be an Activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Snackbar.make(recyclerView, "You cannot see details while downloading video", Snackbar.LENGTH_SHORT).show();
                    } else {
                        new SnackBar.Builder((Activity) context).withMessage("You cannot see details while downloading video").show();

                    }
                } else {
                    if (activity != null) {
                        Dexter.withActivity(activity)
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        callback.isNoteSelected(noteObjectInterface);
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                        snackbar.setAction("Settings", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                intent.setData(uri);
                                                activity.startActivityForResult(intent, 1000);
                                            }
                                        });
                                        snackbar.show();
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        token.continuePermissionRequest();
                                    }
                                })
                                .check();
                    }
                }
            } else if (noteObjectInterface.getReminderId() == TYPE_PDF || noteObjectInterface.getReminderId() == TYPE_IMAGE || noteObjectInterface.getReminderId() == TYPE_AUDIO) {
                // Media notes need storage access before their details open, because the detail
                // screen may read the local file.
                if (activity != null) {
                    Dexter.withActivity(activity)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    callback.isNoteSelected(noteObjectInterface);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Snackbar snackbar = Snackbar.make(recyclerView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                            intent.setData(uri);
                                            activity.startActivityForResult(intent, 1000);
                                        }
                                    });
                                    snackbar.show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            })
                            .check();
                }
            } else {
                callback.isNoteSelected(noteObjectInterface);
            }
        }
    }

    /**
     * One extra row for the header, so 5 notes give 6 items and an empty list gives 1. A null list
     * gives 0, so not even the header shows.
     */
    @Override
    public int getItemCount() {
        if (notes != null) {
            return notes.size() + 1;
        }

        return 0;
    }

    /**
     * Position 0 is the only header position, and every index conversion in this class relies on
     * it.
     */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Tears everything down in one call: closes the repository, empties the notes list, which
     * leaves only the header row after the notify, and unregisters from EventBus. The list is the
     * owner's own object, so the owner also sees it emptied.
     */
    public void release() {
        UoloLogger.info("NoteObjectRecyleAdapter", "release");
        if (noteRepository != null) {
            noteRepository.close();
        }
        if (notes != null) {
            notes.clear();
            notifyDataSetChanged();
        }

        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Counts notes only, without the header row.
     */
    public int getNoteCount() {
        if (notes == null) {
            return 0;
        }
        return notes.size();
    }

    /**
     * Can be replaced at any time. Listeners created in earlier binds read the field when they
     * fire, so they use the new callback.
     */
    public void setCallback(NotesRecyclerViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Swaps in a new list and redraws every row. hasScheduledNotes is not recomputed and keeps the
     * value from initialize.
     */
    public void updateNotes(@NonNull ArrayList<NoteObjectInterface> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    /**
     * Linear scan by folder name that returns the first match, or null when none matches.
     */
    public NoteObjectInterface findNote(String folderName) {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getFolderName().equals(folderName)) {
                return notes.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the first note with the folder name together with its adapter position, which is its
     * list index plus one: index 0 gives position 1. Callers subtract 1 again to write into notes,
     * and return null when nothing matches.
     */
    public Pair<NoteObjectInterface, Integer> findNotePosition(String folderName) {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getFolderName().equals(folderName)) {
                return new Pair<NoteObjectInterface, Integer>(notes.get(i), ++i); //To Compensate for the Header offset
            }
        }

        return null;
    }

    /**
     * Marks every delivered, archived note with color 3 and writes each one through
     * noteRepository.updateNoteObject, logging the result. It does not notify the adapter, so rows
     * change on their next bind.
     */
    public void syncPendingNotes() {
        UoloLogger.info("NoteObjectRecyleAdapter", "update data");
        for (int i = 0; i < notes.size(); i++) {
            NoteObjectInterface noteObjectInterface = notes.get(i);
            if (noteObjectInterface.getAttachmentCount() != 0 && noteObjectInterface.isArchived()) {

                noteObjectInterface.setColor(3);
                UoloLogger.info("NoteObjectRecyleAdapter", "success: " + String.valueOf(noteRepository.updateNoteObject(noteObjectInterface)));
                UoloLogger.info("NoteObjectRecyleAdapter", "updated: " + noteObjectInterface.getFolderName());

            }
        }
    }

    /**
     * Only stored. It reaches the tag grids when rows are next bound.
     */
    public void setSearchText(String query) {
        searchText = query;
    }

    /**
     * Glide target in one of two modes chosen by the constructor: avatar mode when a UserObject is
     * given, image mode when an ImageNoteObject is given. Avatar mode falls back to a letter tile
     * of the user's full name. Image mode saves a fresh download to disk and records it on the
     * note.
     */
    class GlideImageCallBack extends CustomTarget<Bitmap> {
        ImageView imageView;
        UserObject userObject;
        ImageNoteObject imageNoteObject;

        /**
         * Image-mode constructor. userObject stays null, which sends every callback to its image
         * branch.
         */
        public GlideImageCallBack(ImageView imageView, ImageNoteObject imageNoteObject) {
            this.imageView = imageView;
            this.imageNoteObject = imageNoteObject;
        }

        public GlideImageCallBack(ImageView imageView, UserObject userObject) {
            this.imageView = imageView;
            this.userObject = userObject;
        }

        @Override
        public void onLoadStarted(@Nullable Drawable errorDrawable) {
            super.onLoadStarted(errorDrawable);
            if (userObject != null) {
                Bitmap bitmap = letterTileProvider.createTileBitmap(userObject.getFullName(), userObject.getFullName(), tileSize, tileSize, true);
                imageView.setImageBitmap(bitmap);
                return;
            }
            imageView.setImageDrawable(errorDrawable);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            imageView.setImageBitmap(resource);
            // Avatar mode stops here. Only image mode goes on to persist the bitmap.
            if (userObject != null && resource != null && !resource.isRecycled()) {
                if (imageNoteObject != null) {
                    UoloLogger.info("NoteObjectRecyleAdapter", "lOADING from onBitmapLoaded " + imageNoteObject.getContent());
                } else {
                    UoloLogger.info("NoteObjectRecyleAdapter", "lOADING from onBitmapLoaded null");
                }
                imageView.setImageBitmap(resource);
                return;
            }

            // A target with neither object has nothing to save.
            if (imageNoteObject == null) {
                return;
            }

            // The note is looked up again by folder name because the list may have changed since
            // the load began. A note no longer present is ignored.
            Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
            noteObjectInterfaceIntegerPair = findNotePosition(imageNoteObject.getFolderName());
            if (noteObjectInterfaceIntegerPair == null) {
                return;
            }

            NoteObjectInterface noteObjectInterface = noteObjectInterfaceIntegerPair.first;
            if (noteObjectInterface.getReminderId() == TYPE_IMAGE) {
                ImageNoteObject imageNote = (ImageNoteObject) noteObjectInterface;
                // An existing local file takes precedence, so the bitmap is not saved a second
                // time.
                if (!TextUtils.isEmpty(imageNote.getMmpathLocal()) && new File(imageNote.getMmpathLocal()).exists()) {
                    return;
                }
                // Saves into Constants.imagesDir with the prefix "IMG_". The note then clears its
                // uploading flag and records the path and a "width,height" resolution such as
                // "1200,800", and the path is persisted.
                String path = ImageUploaderUtils.saveBitmapToFolder(context, resource, Constants.imagesDir, "IMG_", true);
                imageNote.setUploading(false);
                imageNote.setMmpathLocal(path);
                imageNote.setBitmapResolution(resource.getWidth() + "," + resource.getHeight());
                noteRepository.updateMediaPath(imageNote.getNote());
                // Writes the note back at position − 1. The bitmap is already on screen, so no
                // notify follows.
                notes.set(noteObjectInterfaceIntegerPair.second - 1, imageNote);
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            if (userObject != null) {
                Bitmap bitmap = letterTileProvider.createTileBitmap(userObject.getFullName(), userObject.getFullName(), tileSize, tileSize, true);
                imageView.setImageBitmap(bitmap);
                return;
            }
            if (imageNoteObject == null) {
                UoloLogger.info("NoteObjectRecyleAdapter", "onBitmapFailed null noteObject reference");
                return;
            }
            imageView.setImageDrawable(errorDrawable);
            imageNoteObject.setUploading(true);
            // The in-list note may be a different object from the one captured, so both get the
            // uploading flag.
            Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
            noteObjectInterfaceIntegerPair = findNotePosition(imageNoteObject.getFolderName());
            if (noteObjectInterfaceIntegerPair == null) {
                return;
            }

            NoteObjectInterface noteObjectInterface = noteObjectInterfaceIntegerPair.first;
            if (noteObjectInterface.getReminderId() == TYPE_IMAGE) {
                ImageNoteObject imageNote = (ImageNoteObject) noteObjectInterface;
                imageNote.setUploading(true);
                notes.set(noteObjectInterfaceIntegerPair.second - 1, imageNote);
                // Refreshes the adapter position, which is the list index plus one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            if (userObject != null) {
                Bitmap bitmap = letterTileProvider.createTileBitmap(userObject.getFullName(), userObject.getFullName(), tileSize, tileSize, true);
                imageView.setImageBitmap(bitmap);
                return;
            }
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * Shared setup for both constructors. It must run after context and notes are set, because it
     * reads them for preferences, dimensions and hasScheduledNotes, and it must run before any
     * holder is created.
     */
    private void initialize() {

        // Read on every bind for the logged-in user id.
        prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        Resources res = context.getResources();
        tileSize = res.getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_size);
        tileFontSize = res.getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_font_size);

        imageNoteWidth = res.getDimensionPixelSize(com.veldeto.smartparent.R.dimen.image_note_image_width);
        imageNoteHeight = res.getDimensionPixelSize(com.veldeto.smartparent.R.dimen.image_note_image_height);

        letterTileProvider = new LetterTileProvider(context, tileFontSize);
        density = context.getResources().getDisplayMetrics().density;

        // Schedule mode depends only on the first note: if it has a created date, every row is
        // treated as scheduled.
        if (notes != null && notes.size() > 0 && notes.get(0).getCreatedDate() != null) {
            hasScheduledNotes = true;
        }
        UoloLogger.info("NoteObjectRecyleAdapter", "is to shoe scheduled notes " + hasScheduledNotes);
        regularTypeface = TypefaceUtils.getTypeface(context, 1);
        mediumTypeface = TypefaceUtils.getTypeface(context, 5);
        eventTypeface = TypefaceUtils.getTypeface(context, 4);
        syncDrawable = context.getResources().getDrawable(R.drawable.ic_sync_green_48dp);
        placeholderDrawable = context.getResources().getDrawable(R.drawable.ic_placeholder_new);

        // Devices whose YearClass is below 2011 get half-size image dimensions, so 600 px becomes
        // 300.
        if (YearClass.get(context) < YearClass.CLASS_2011) {
            imageNoteWidth = imageNoteWidth / 2;
            imageNoteHeight = imageNoteHeight / 2;
        }
        tagCallback = new NoteObjectRecycleAdapter.TagCallback();
        noteRepository = new NoteRepository(context);

        // The Handler binds to the looper of the calling thread, so the adapter must be built on
        // the main thread for the posted notify calls to be valid.
        handler = new Handler();
        eventBus = EventBus.getDefault();
        // This subscription stays active until release() calls eventBus.unregister(this). Every adapter
        // instance must be released, or the bus keeps it reachable and its onEvent methods keep
        // firing.
        eventBus.register(this);
        // With a max width of 1080 these are 180 and 360.
        smallImageSize = DisplayUtils.getMaxWidth(context) / 6;
        largeImageSize = DisplayUtils.getMaxWidth(context) / 3;
    }

    /**
     * Updates the first note whose link equals the event name and whose color is neither 2 nor 3.
     * That note's order takes the event id, its row (index + 1) is refreshed, and the search
     * stops. Any exception is logged, not thrown.
     */
    public void onEvent(FbEventObject fbEventObject) {
        try {
            UoloLogger.info("NoteObjectRecyleAdapter", "Facebook got onEvent" + fbEventObject.getEventName() + " " + fbEventObject.getEventId());
            for (int i = 0; i < notes.size(); i++) {

                NoteObjectInterface noteObjectInterface = notes.get(i);

                if (noteObjectInterface.getLink() != null && noteObjectInterface.getLink().compareTo(fbEventObject.getEventName()) == 0) {
                    int color = notes.get(i).getColor();
                    // Notes already at color 2 or 3 are skipped, so a later matching note can take
                    // the event instead.
                    if (color != 3 && color != 2) {
                        notes.get(i).setOrder(fbEventObject.getEventId());
                        Log.i("Facebook ", noteObjectInterface.getLink() + " " + fbEventObject.getEventName());
                        notifyItemChanged(i + 1);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            UoloLogger.error("NoteObjectRecyleAdapter", "Exception" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

        }
    }

    /**
     * Accepts only events tagged "NoteObjectRecyleAdapter", the tag this adapter puts into the
     * player intent, and only for notes still in the list. The note is updated in place, written
     * back and refreshed without going through handler.
     */
    public void onEvent(AudioPlayerObject audioPlayerObject) {
        if (!"NoteObjectRecyleAdapter".equals(audioPlayerObject.getTag())) {
            return;
        }
        Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
        noteObjectInterfaceIntegerPair = findNotePosition(audioPlayerObject.getNoteId());
        if (noteObjectInterfaceIntegerPair == null) {
            return;
        }
        NoteObjectInterface noteObjectInterface = noteObjectInterfaceIntegerPair.first;
        if (noteObjectInterface == null) {
            return;
        }
        AudioNoteObject audioNoteObject = (AudioNoteObject) noteObjectInterface;
        // Type 3 stores the position and enters the downloaded state, and the animator listener
        // gets false. Type 4 resets the position and both flags, and the listener gets true. Other
        // types only refresh the row.
        switch (audioPlayerObject.getEventType()) {
            case 3:

                audioNoteObject.setProgress(audioPlayerObject.getProgress());
                audioNoteObject.setPlaying(false);
                audioNoteObject.setDownloaded(true);
                if (animatorDisableListener != null) {
                    animatorDisableListener.onAnimatorStateChanged(false);
                }

                break;


            case 4:

                audioNoteObject.setProgress(0);
                audioNoteObject.setPlaying(false);
                audioNoteObject.setDownloaded(false);

                if (animatorDisableListener != null) {
                    animatorDisableListener.onAnimatorStateChanged(true);
                }
                break;

            default:
                break;
        }
        // Writes back at position − 1 and refreshes that adapter position.
        notes.set(noteObjectInterfaceIntegerPair.second - 1, audioNoteObject);
        notifyItemChanged(noteObjectInterfaceIntegerPair.second);

    }

    /**
     * Ignores notes that are not in this list or whose location differs from the response's
     * channel id. A new VideoNoteObject built from the response note replaces the old object, so
     * row state is rebuilt from the response.
     */
    public void onEvent(VideoDownloadResponseObject videoDownloadResponseObject) {
        UoloLogger.debug("NoteObjectRecyleAdapterCall video", "Hello 1");
        Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
        noteObjectInterfaceIntegerPair = findNotePosition(videoDownloadResponseObject.getNote().id);
        if (noteObjectInterfaceIntegerPair == null) {
            return;
        }
        // Guards against a response for the same note id from another channel.
        if (!noteObjectInterfaceIntegerPair.first.getLocation().equals(videoDownloadResponseObject.getNote().channel_id))
            return;
        // State 1 marks the note shared, state 2 not shared with a network message, and state 3 a
        // running download with its progress. Other states change nothing.
        VideoNoteObject videoNoteObject = new VideoNoteObject(videoDownloadResponseObject.getNote());
        switch (videoDownloadResponseObject.getState()) {
            case 1:

                videoNoteObject.setShared(true);
                // The swap and notify are posted to handler, so they run on the adapter's thread
                // even when the event arrives on another one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notes.set(noteObjectInterfaceIntegerPair.second - 1, videoNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;


            case 2:
                videoNoteObject.setShared(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UoloLogger.error("NoteObjectRecyleAdapter", "Download error catched in adapter");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Snackbar.make(recyclerView, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                        } else {
                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                        }

                        notes.set(noteObjectInterfaceIntegerPair.second - 1, videoNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;

            // Progress update: keepAfterSend keeps the spinner visible and progress feeds
            // setProgress on the next bind.
            case 3:
                videoNoteObject.setShared(false);
                videoNoteObject.keepAfterSend = true;
                videoNoteObject.progress = videoDownloadResponseObject.getProgress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notes.set(noteObjectInterfaceIntegerPair.second - 1, videoNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * Same matching rules as the video handler. Position 1 makes the new object visible and not
     * playing. Position 2 makes it not visible, with a network message. The swap in case 1 is
     * guarded so that an exception is logged.
     */
    public void onEvent(AudioDownloadResponseObject audioDownloadResponseObject) {
        Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
        noteObjectInterfaceIntegerPair = findNotePosition(audioDownloadResponseObject.getNote().id);
        if (noteObjectInterfaceIntegerPair == null) {
            return;
        }
        if (!noteObjectInterfaceIntegerPair.first.getLocation().equals(audioDownloadResponseObject.getNote().channel_id))
            return;
        // A fresh AudioNoteObject loses the old progress and downloaded flags, so the row comes
        // back in its play or download state.
        AudioNoteObject audioNoteObject = new AudioNoteObject(context, audioDownloadResponseObject.getNote());
        switch (audioDownloadResponseObject.getPosition()) {
            case 1:
                audioNoteObject.setVisible(true);
                audioNoteObject.setPlaying(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notes.set(noteObjectInterfaceIntegerPair.second - 1, audioNoteObject);
                            notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                        } catch (Exception e) {
                            UoloLogger.error("NoteObjectRecyleAdapter", "Exception" + e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                        }
                    }
                });

                break;

            case 2:
                audioNoteObject.setVisible(false);
                audioNoteObject.setPlaying(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        UoloLogger.error("NoteObjectRecyleAdapter", "Download error catched in adapter");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Snackbar.make(recyclerView, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                        } else {
                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                        }

                        notes.set(noteObjectInterfaceIntegerPair.second - 1, audioNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;

            default:
                break;
        }

    }

    /**
     * Same matching rules. Positions 1 and 2 both replace the note with a new PDFNoteObject, and 2
     * adds a network message. The rebind recomputes the row from the note's paths, which hides the
     * spinner.
     */
    public void onEvent(PDFDownloadResponseObject pdfDownloadResponseObject) {
        Pair<NoteObjectInterface, Integer> noteObjectInterfaceIntegerPair;
        noteObjectInterfaceIntegerPair = findNotePosition(pdfDownloadResponseObject.getNote().id);
        if (noteObjectInterfaceIntegerPair == null) {
            return;
        }


        if (!noteObjectInterfaceIntegerPair.first.getLocation().equals(pdfDownloadResponseObject.getNote().channel_id))
            return;
        // Built from the response note, so a newly stored local path makes the row pick its
        // file-present branch.
        PDFNoteObject pdfNoteObject = new PDFNoteObject(context, pdfDownloadResponseObject.getNote());
        switch (pdfDownloadResponseObject.getPosition()) {
            case 1:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notes.set(noteObjectInterfaceIntegerPair.second - 1, pdfNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;

            case 2:
                handler.post(new Runnable() {
                    @Override
                    public void run() {


                        UoloLogger.error("NoteObjectRecyleAdapter", "Download error catched in adapter");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Snackbar.make(recyclerView, "Unable to proceed. Check you network connection.", Snackbar.LENGTH_SHORT).show();
                        } else {
                            new SnackBar.Builder((Activity) context).withMessage("Unable to proceed. Check you network connection.").show();

                        }

                        notes.set(noteObjectInterfaceIntegerPair.second - 1, pdfNoteObject);
                        notifyItemChanged(noteObjectInterfaceIntegerPair.second);
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * True when at least one app that can VIEW the URI also offers the custom tabs service.
     */
    private boolean canOpenInCustomTab(Context context, Uri uri) {
        ArrayList ret = queryCustomTabPackages(context, uri);
        return (ret.size() > 0);
    }

    /**
     * Lists the activities that handle VIEW for the URI and keeps those whose package also
     * resolves a service for the custom tabs action. An empty result makes the link openers use a
     * plain VIEW intent.
     */
    private ArrayList queryCustomTabPackages(Context context, Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> ret = packageManager.queryIntentActivities(activityIntent, 0);
        ArrayList refined = new ArrayList<ResolveInfo>();
        for (ResolveInfo resolveInfo : ret) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
            // A non-null resolveService result means the package offers the service, so its
            // activity is kept.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                refined.add(resolveInfo);
            }
        }
        return refined;
    }

    /**
     * Stops the player service that the audio rows start, for owners leaving the screen.
     */
    public void stopAudioService() {
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    /**
     * Replaces any earlier listener. Passing null stops the notifications from
     * onEvent(AudioPlayerObject).
     */
    public void setAnimatorDisableListener(ItemAnimatorDisableListener listener) {
        this.animatorDisableListener = listener;
    }

    public void setEnabled(boolean aBoolean) {
        this.enabled = aBoolean;
    }

    /**
     * Builds the title and description from NotetypeUtils.getFileTypeLabel, so a type with label X
     * reads "X Reader" and "No X Viewer Found.". Download Now opens the store page for the package
     * NotetypeUtils gives for that type. A failure to show the dialog is logged.
     */
    public void showViewerNotFoundDialog(String fileType) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(NotetypeUtils.getFileTypeLabel(fileType) + " Reader");
        dialog.setDescription("No " + NotetypeUtils.getFileTypeLabel(fileType) + " Viewer Found.");
        dialog.setPositiveButton("Download Now", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openAppStore(NotetypeUtils.getFilePackageName(fileType));
            }
        });
        dialog.setNegativeButton("Later", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception in dialog box", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Same dialog shape for video, with a fixed store target. It opens when VideoPlayerActivity
     * cannot be started.
     */
    public void showVideoPlayerNotFoundDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Video Player");
        dialog.setDescription("No video player found.");
        dialog.setPositiveButton("Download Now", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openVideoPlayerStore();
            }
        });
        dialog.setNegativeButton("Later", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "exception in dialog box", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Returns the duration in milliseconds of an audio or video file. The player, when one was
     * created, is released in finally.
     */
    private int getMediaDuration(File videoFile) {
        MediaPlayer mp = null;
        int duration = 0;
        try {
            try {
                mp = MediaPlayer.create(context, Uri.fromFile(videoFile));
                // MediaPlayer.create returns null when the file cannot be prepared, so this call
                // then throws and the catch turns the result into 0.
                duration = mp.getDuration();
            } catch (Exception e) {
                UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                duration = 0;
            }

        } finally {
            if (mp != null)
                mp.release();
        }
        return duration;
    }

    /**
     * Tries the market: scheme first. If no app handles it, retries with the web store page for
     * the same package id and logs each failure.
     */
    private void openAppStore(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception ex) {
                UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
            }
        }
    }

    /**
     * Same two-step store fallback, for a fixed video player package.
     */
    private void openVideoPlayerStore() {
        Uri uri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
            } catch (Exception ex) {
                UoloLogger.errorWithException("NoteObjectRecyleAdapter", "Exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
            }
        }
    }

    /**
     * Handles tag taps from TagsAdapter: forwards the tag, cast to String, to
     * callback.isFileSelected and reports true. Without a callback it reports false.
     */
    private class TagCallback implements NotesCallback {

        @Override
        public boolean matches(Object note) {
            if (callback != null) {
                callback.isFileSelected((String) note);
                return true;
            }
            return false;
        }
    }

    /**
     * Implemented by the owner to switch its item animator. It receives false after a player event
     * of type 3 and true after type 4.
     */
    public interface ItemAnimatorDisableListener {

        void onAnimatorStateChanged(boolean state);
    }
}
