/*
 * Renders the notes of a chat as a RecyclerView of bubbles, one row per note. getItemViewType
 * picks a layout from the note's reminder id, and onBindViewHolder draws the shared bubble before
 * the part for that note kind. The adapter reads the caller's list in place and writes back into
 * it when a download finishes, so the caller and the EventBus handlers share one ArrayList. Media
 * taps first ask for storage permission, then check network and space, then start a service. The
 * service's answer arrives as a bus event, which rebuilds or updates the note at its index and
 * rebinds that row. Bus events are only received between onAttachedToRecyclerView and
 * onDetachedFromRecyclerView, and rows only appear after setNotes is given a list.
 */
package com.drarobex.notes.noteobject;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.communication.MediaDownloaderEvent;
import com.drarobex.notes.services.AudioPlayerService;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.MediaDownloaderService;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.videoplayer.VideoPlayerActivity;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesCallback;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.TrackLinkUtils;
import com.drarobex.notes.views.CheckListItemTV;
import com.drarobex.notes.views.RSVPResponseButton;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Note list of a one-to-one chat (IndividualChannelActivity) and of the several-contacts screen
 * (GroupChannelActivity): one chat bubble per note, the newest at position 0 and no header row,
 * so an adapter position is the index into the notes list. Notes written by the logged-in user,
 * or by one of the profiles a parent may send as, sit on the right; the other person's on the
 * left. It uses the row layouts of NoteObjectRecycleAdapter (the group version) and hands taps to
 * the host through NotesRecyclerViewCallback the same way: row tap isNoteSelected, long press
 * toggleNoteSelection, image tap toggleFileSelection (preview), tag tap isFileSelected, RSVP
 * button isRsvpNoteSelected, RSVP date canOpenFile (add to calendar), quiz buttons
 * onNoteItemChanged (0 start, 1 resume, 2 replay, 3 view). Audio plays through
 * AudioPlayerService, and attachments download through MediaDownloaderService (audio, files) and
 * FileDownloadService (videos).
 */
public class IndividualNoteObjectRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag passed to UoloLogger for this adapter's errors and debug lines.
     */
    private static final String TAG = "IndieNoteRecyclerAdapter";
    /**
     * Player events carry the tag the service was started with; only this list's tag is handled.
     */
    private static final String PLAYER_TAG = "IndividualNoteObjectRecyclerAdapter";

    /**
     * The view type constants equal the reminder ids returned by getReminderId, so getItemViewType
     * can return a known id unchanged; only 10 and unknown ids are remapped.
     */
    private static final int TYPE_SIMPLE = 1;
    private static final int TYPE_CHECKLIST = 2;
    private static final int TYPE_IMAGE = 3;
    private static final int TYPE_RSVP = 4;
    private static final int TYPE_EVENT = 5;
    private static final int TYPE_AUDIO = 6;
    private static final int TYPE_PDF = 7;
    private static final int TYPE_VIDEO = 8;
    private static final int TYPE_QUIZ = 9;
    /**
     * Reminder id 10 is a file note shown like a PDF note.
     */
    private static final int TYPE_FILE = 10;
    /**
     * Fallback view type for any reminder id outside 1 to 10; such rows get the plain bubble with
     * the other_note layout.
     */
    private static final int TYPE_OTHER = 11;

    /**
     * Used for resources, services, Glide, repositories and toasts, and as the fallback when no
     * activity is given.
     */
    private final Context context;
    /**
     * May be null; then storage permission is not requested and activities start from the context
     * with FLAG_ACTIVITY_NEW_TASK.
     */
    private final Activity activity;
    private final String userId;
    /**
     * When set, each bubble shows its composer's name and, for other people's notes, an avatar.
     */
    private final boolean multiSender;
    /**
     * The current user and, for a parent, the profiles the parent may send as. Notes composed by
     * any of them are the user's own.
     */
    private final Set<String> ownIds = new HashSet<>();
    /**
     * Snackbars of this list are anchored here (the screen's snackbar container).
     */
    private final View rootView;

    /**
     * Null until setNotes runs; getItemCount then reports 0, so no bind reaches a null list.
     */
    private ArrayList<NoteObjectInterface> notes;
    /**
     * May be null; every tap handler checks it and does nothing without it.
     */
    private NotesRecyclerViewCallback callback;
    private ItemAnimatorDisableListener itemAnimatorDisableListener;

    /**
     * Main-thread handler: refresh posts through it from worker threads, and requestMediaDownload
     * delays the download event with it.
     */
    private final Handler handler;
    private final EventBus eventBus;
    private final LetterTileProvider letterTileProvider;
    /**
     * Edge length in pixels of the letter tile and of the Glide target for avatars.
     */
    private final int tileSize;
    /**
     * Half the screen width in pixels, used as a square size limit for images and video frames; a
     * 1080-pixel-wide screen gives 540 by 540.
     */
    private final int imageSize;
    /**
     * One TagCallback serves the tag grids of all rows, since it only forwards the tapped tag to
     * the current callback.
     */
    private final TagCallback tagCallback = new TagCallback();
    /**
     * Set only while attached; used as the snackbar anchor when no rootView was given.
     */
    private RecyclerView recyclerView;

    /**
     * List of a plain one-to-one chat: only userId's notes are the user's own.
     */
    public IndividualNoteObjectRecyclerAdapter(Context context, String userId, View rootView, Activity activity) {
        // No recipients are passed, so ownIds ends up holding only userId.
        this(context, userId, false, null, rootView, activity);
    }

    /**
     * With multiSender set, recipients are the profiles the user can send as (a parent's
     * children and the parent); their notes are the user's own and each bubble names its composer.
     * May be built on a worker thread: every list change it makes is posted to the main thread.
     */
    public IndividualNoteObjectRecyclerAdapter(Context context, String userId, boolean multiSender, List<User> recipients, View rootView, Activity activity) {
        this.context = context;
        this.userId = userId;
        this.multiSender = multiSender;
        this.rootView = rootView;
        this.activity = activity;
        // With a null userId and no recipients the set stays empty and every note is drawn on the
        // other person's side.
        if (userId != null) {
            ownIds.add(userId);
        }
        if (recipients != null) {
            // Null recipients and null ids are skipped; a repeated id collapses into one set
            // entry.
            for (User recipient : recipients) {
                if (recipient != null && recipient.id != null) {
                    ownIds.add(recipient.id);
                }
            }
        }
        // Bound to the main looper whatever thread runs this constructor, so posted work always
        // touches views on the main thread.
        handler = new Handler(Looper.getMainLooper());
        eventBus = EventBus.getDefault();
        tileSize = context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_size);
        int tileFontSize = context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
        // Computed once at construction, so a later rotation keeps the width measured here.
        imageSize = context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    // ------------------------------------------------------------------ list

    /**
     * The adapter shows this list itself (no copy), so the caller's inserts at the top followed
     * by notifyItemInserted/RangeInserted show up directly. The caller notifies.
     */
    public void setNotes(ArrayList<NoteObjectInterface> notes) {
        // Nothing is notified here; until the caller calls notifyDataSetChanged or an insert
        // notification, the RecyclerView keeps drawing the old count.
        this.notes = notes;
    }

    public void setCallback(NotesRecyclerViewCallback callback) {
        this.callback = callback;
    }

    public void setItemAnimatorDisableListener(ItemAnimatorDisableListener listener) {
        this.itemAnimatorDisableListener = listener;
    }

    /**
     * Redraws every row (relative times, read marks, selection); safe from any thread.
     */
    public void refresh() {
        // On the main thread the notify runs at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list reads as empty, which is also what keeps getItemViewType and
        // onBindViewHolder from being called before setNotes.
        return notes == null ? 0 : notes.size();
    }

    /**
     * Null when the id is null, the list is unset or no note has that id.
     */
    public NoteObjectInterface findNote(String noteId) {
        int index = indexOf(noteId);
        return index == -1 ? null : notes.get(index);
    }

    /**
     * The note with this id and its 1-based place in the list (index + 1), as
     * NoteObjectRecycleAdapter.findNotePosition gives it: callers subtract 1 for the adapter
     * position. Null when the note is not in the list.
     */
    public Pair<NoteObjectInterface, Integer> findNoteWithPosition(String noteId) {
        int index = indexOf(noteId);
        if (index == -1) {
            return null;
        }
        // A note at index 0 comes back with 1, and a caller subtracting 1 gets adapter position 0.
        return new Pair<>(notes.get(index), index + 1);
    }

    /**
     * Linear scan comparing getFolderName, which holds the note id here; the first match wins and
     * -1 means not found.
     */
    private int indexOf(String noteId) {
        // A null list or null id gives -1, so callers never reach notes.get with a bad index.
        if (notes == null || noteId == null) {
            return -1;
        }
        for (int i = 0; i < notes.size(); i++) {
            if (noteId.equals(notes.get(i).getFolderName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks every unread note of the other person (read_status 2) as read: read_status 1, read
     * time now and state 3, so the next update_notes push sends its read receipt. Runs on the
     * caller's thread (the chat calls it from a worker thread) over a copy of the list.
     */
    public void markNotesAsRead() {
        // Nothing to mark on an unset or empty list, and no repository is created.
        if (notes == null || notes.isEmpty()) {
            return;
        }
        ArrayList<NoteObjectInterface> snapshot;
        // The loop walks a copy so the caller can insert notes meanwhile; if copying fails, the
        // failure is logged and nothing is marked.
        try {
            snapshot = new ArrayList<>(notes);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "list changed while marking notes read", e);
            return;
        }
        NoteRepository noteRepository = null;
        int marked = 0;
        for (NoteObjectInterface note : snapshot) {
            // Skips null entries, the user's own notes and any note whose read_status is not 2, so
            // already-read notes are not written again.
            if (note == null || isOwnNote(note) || note.getIndex() != 2) {
                continue;
            }
            // The repository is created on the first note that needs writing, so a pass that marks
            // nothing opens none.
            if (noteRepository == null) {
                noteRepository = new NoteRepository(context);
            }
            // GenericNoteObject keeps read_status under setSyncStatus/getIndex, the state column
            // under setColor and note_read_ts under setCreatedDate; getNote writes them back.
            note.setSyncStatus(1);
            note.setCreatedDate(new Date());
            note.setColor(3);
            // Each note is written as soon as it is changed; an exception on one leaves the
            // earlier ones saved.
            noteRepository.updateNote(note.getNote());
            marked++;
        }
        // The count covers only notes written in this pass, for example 0 when every note was read
        // already.
        UoloLogger.debug(TAG, "notes marked read: " + marked);
    }

    /**
     * getOwnerName holds the composer's id; a null id never counts as own.
     */
    private boolean isOwnNote(NoteObjectInterface note) {
        return note.getOwnerName() != null && ownIds.contains(note.getOwnerName());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so snackbars can fall back to the list itself when no rootView was given.
        this.recyclerView = recyclerView;
        // Player and download events only matter while the list is on screen.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        // After this no player or download event reaches the adapter, so rows bound later show
        // state from the note objects only.
        eventBus.unregister(this);
    }

    // ------------------------------------------------------------------ holders

    @Override
    public int getItemViewType(int position) {
        // getReminderId is the note kind; the row layout follows it directly.
        int type = notes.get(position).getReminderId();
        switch (type) {
            case TYPE_SIMPLE:
            case TYPE_CHECKLIST:
            case TYPE_IMAGE:
            case TYPE_RSVP:
            case TYPE_EVENT:
            case TYPE_AUDIO:
            case TYPE_PDF:
            case TYPE_VIDEO:
            case TYPE_QUIZ:
                return type;
            // File notes share the PDF layout and binder, so those note objects must be
            // PDFNoteObject instances for the cast in onBindViewHolder.
            case TYPE_FILE:
                return TYPE_PDF;
            // Unknown kinds land in TYPE_OTHER, which onBindViewHolder binds with the default
            // branch.
            default:
                return TYPE_OTHER;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating from the parent's context keeps the theme of the screen that hosts the list.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_SIMPLE:
                return new NoteHolder(inflater.inflate(R.layout.simple_note_object_recycler_layout, parent, false));
            case TYPE_CHECKLIST:
                return new CheckListHolder(inflater.inflate(R.layout.checklist_note_object_recycler_layout, parent, false));
            case TYPE_IMAGE:
                return new ImageHolder(inflater.inflate(R.layout.image_note_object_recycler_layout, parent, false));
            case TYPE_RSVP:
                return new RsvpHolder(inflater.inflate(R.layout.rsvp_note_object_layout, parent, false));
            case TYPE_EVENT:
                return new EventHolder(inflater.inflate(R.layout.event_note_object_layout, parent, false));
            case TYPE_AUDIO:
                return new AudioHolder(inflater.inflate(R.layout.voice_note_recycler_layout, parent, false));
            case TYPE_PDF:
                return new FileHolder(inflater.inflate(R.layout.pdf_note_recycler_layout, parent, false));
            case TYPE_VIDEO:
                return new VideoHolder(inflater.inflate(R.layout.video_note_object_recycler_layout, parent, false));
            case TYPE_QUIZ:
                return new QuizHolder(inflater.inflate(R.layout.quiz_recyclerview_layout, parent, false));
            // TYPE_SIMPLE and TYPE_OTHER both use NoteHolder; only the layout differs.
            default:
                return new NoteHolder(inflater.inflate(R.layout.other_note_recycler_layout, parent, false));
        }
    }

    /**
     * Event rows (system lines such as "X joined") have no bubble.
     */
    class EventHolder extends RecyclerView.ViewHolder {
        /**
         * The only view of an event row; it receives the note content as plain text.
         */
        TextView messageText;

        EventHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_view);
        }
    }

    /**
     * The bubble shared by every note row; views the group list uses for voting, questions,
     * schedules and sharing are hidden in a chat.
     */
    class NoteHolder extends RecyclerView.ViewHolder {
        /**
         * The side views and message view are optional: bindBubble only sets sides when all three
         * exist in the layout.
         */
        View messageView, leftView, rightView;
        /**
         * composerText and timeText are used without null checks, so each bubble layout must
         * contain them.
         */
        TextView composerText, timeText, titleText, bodyText;
        /**
         * draftIcon is used without a null check; displayPicture may be missing and is checked.
         */
        ImageView displayPicture, draftIcon;
        /**
         * May be missing from a layout; bindBubble checks it before setting tags.
         */
        GridView tagsGrid;
        View[] unusedViews;

        NoteHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.msg_view);
            leftView = itemView.findViewById(R.id.left_view);
            rightView = itemView.findViewById(R.id.right_view);
            composerText = (TextView) itemView.findViewById(R.id.note_composer_textview);
            timeText = (TextView) itemView.findViewById(R.id.time_textview);
            titleText = (TextView) itemView.findViewById(R.id.note_title_textview);
            bodyText = (TextView) itemView.findViewById(R.id.note_body_textview);
            displayPicture = (ImageView) itemView.findViewById(R.id.display_picture_imageview);
            draftIcon = (ImageView) itemView.findViewById(R.id.draft_imageview);
            tagsGrid = (GridView) itemView.findViewById(R.id.tags_gridview);
            // Ids missing from a layout give null entries, which bindBubble skips.
            unusedViews = new View[]{
                    itemView.findViewById(R.id.upvote_view),
                    itemView.findViewById(R.id.question_view),
                    itemView.findViewById(R.id.social_icons),
                    itemView.findViewById(R.id.ll_self_note_upvote_question_view),
                    itemView.findViewById(R.id.schedule_layout),
                    itemView.findViewById(R.id.upload_failed_message_layout),
                    itemView.findViewById(R.id.facebook_share_view)
            };
        }
    }

    class CheckListHolder extends NoteHolder {
        /**
         * Receives the note's own CheckListItemTV views on each bind.
         */
        LinearLayout checklistContainer;

        CheckListHolder(View itemView) {
            super(itemView);
            checklistContainer = (LinearLayout) itemView.findViewById(R.id.view_container);
        }
    }

    class ImageHolder extends NoteHolder {
        /**
         * Its tag holds the note of the last downloadImage call, or null after a local load, so a
         * late download result only reaches the row that still shows it.
         */
        ImageView imageView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.note_imageview);
        }
    }

    class RsvpHolder extends NoteHolder {
        TextView dateText, dateTimeText, calendarText;
        /**
         * Draws the note's RSVP status and sends taps to isRsvpNoteSelected.
         */
        RSVPResponseButton rsvpButton;

        RsvpHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date_textview);
            dateTimeText = (TextView) itemView.findViewById(R.id.date_time_textview);
            calendarText = (TextView) itemView.findViewById(R.id.rsvp_schedule_image_textview);
            rsvpButton = (RSVPResponseButton) itemView.findViewById(R.id.response_button);
        }
    }

    class AudioHolder extends NoteHolder {
        /**
         * Shows pause, play or download depending on the note's flags; hidden while downloading.
         */
        ImageView mediaControl;
        TextView mediaInfo;
        /**
         * Shows the playback position while playing and runs indeterminate while downloading; its
         * max is 0 otherwise.
         */
        ProgressBar progressBar;

        AudioHolder(View itemView) {
            super(itemView);
            mediaControl = (ImageView) itemView.findViewById(R.id.mediaController);
            mediaInfo = (TextView) itemView.findViewById(R.id.mediaInfo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.mediaSeekBar);
        }
    }

    class FileHolder extends NoteHolder {
        ImageView fileIcon, downloadIcon;
        TextView fileTypeText, fileNameText, fileSizeText;
        /**
         * Shown only after a download tap; each bind hides it again.
         */
        View loadingSpinner;
        /**
         * The whole file card, which reacts to taps like the download icon.
         */
        ConstraintLayout fileBackground;

        FileHolder(View itemView) {
            super(itemView);
            fileIcon = (ImageView) itemView.findViewById(R.id.pdf_note_imageview);
            downloadIcon = (ImageView) itemView.findViewById(R.id.pdf_download_imageview);
            fileTypeText = (TextView) itemView.findViewById(R.id.pdf_textView);
            fileNameText = (TextView) itemView.findViewById(R.id.textView_pdf_file_name_field);
            fileSizeText = (TextView) itemView.findViewById(R.id.textView_pdf_size_field);
            loadingSpinner = itemView.findViewById(R.id.loading_spinner_for_pdf);
            fileBackground = (ConstraintLayout) itemView.findViewById(R.id.pdf_bg);
        }
    }

    class VideoHolder extends NoteHolder {
        /**
         * thumbnail shows a frame of the local file or a black placeholder; mediaControl plays or
         * downloads.
         */
        ImageView thumbnail, mediaControl;
        ProgressBar loadingSpinner;
        TextView mediaInfo;

        VideoHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.note_videoview);
            mediaControl = (ImageView) itemView.findViewById(R.id.mediaController);
            loadingSpinner = (ProgressBar) itemView.findViewById(R.id.loading_spinner_for_video);
            mediaInfo = (TextView) itemView.findViewById(R.id.mediaInfo);
        }
    }

    class QuizHolder extends NoteHolder {
        /**
         * startButton starts, replayButton resumes or replays, viewButton shows the result.
         */
        Button startButton, viewButton, replayButton;
        LinearLayout completedLayout;
        ImageView surveyIcon;

        QuizHolder(View itemView) {
            super(itemView);
            startButton = (Button) itemView.findViewById(R.id.start_quiz);
            viewButton = (Button) itemView.findViewById(R.id.view_quiz);
            replayButton = (Button) itemView.findViewById(R.id.replay_quiz);
            completedLayout = (LinearLayout) itemView.findViewById(R.id.quiz_completed);
            surveyIcon = (ImageView) itemView.findViewById(R.id.quiz_survey_icon);
        }
    }

    // ------------------------------------------------------------------ binding

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        // There is no header row, so the adapter position is the list index.
        final NoteObjectInterface note = notes.get(position);
        // Event rows stop here: no bubble, no taps and no selection background.
        if (h instanceof EventHolder) {
            ((EventHolder) h).messageText.setText(note.getContent());
            return;
        }
        NoteHolder holder = (NoteHolder) h;
        // The shared bubble is bound first, so the type binders below only deal with their own
        // views.
        bindBubble(holder, note);

        // The holder's own view type is used, so the casts match the holder that
        // onCreateViewHolder built; each note object's class must match its reminder id for the
        // note casts to hold.
        switch (h.getItemViewType()) {
            case TYPE_CHECKLIST:
                bindCheckList((CheckListHolder) holder, (CheckListNoteObject) note);
                break;
            case TYPE_IMAGE:
                bindImage((ImageHolder) holder, (ImageNoteObject) note);
                break;
            case TYPE_RSVP:
                bindRsvp((RsvpHolder) holder, (RSVPNoteObject) note);
                break;
            case TYPE_AUDIO:
                bindAudio((AudioHolder) holder, (AudioNoteObject) note);
                break;
            case TYPE_PDF:
                bindFile((FileHolder) holder, (PDFNoteObject) note);
                break;
            case TYPE_VIDEO:
                // Passed as the interface because bindVideo reads everything from the note's Note
                // row.
                bindVideo((VideoHolder) holder, note);
                break;
            case TYPE_QUIZ:
                bindQuiz((QuizHolder) holder, (QuizNoteObject) note);
                break;
            // Simple notes and unknown kinds only get their message text.
            default:
                setMessageText(holder.bodyText, note);
                break;
        }
    }

    /**
     * Side, colours, composer, time, title, tags, sending state, selection and the row taps.
     */
    private void bindBubble(final NoteHolder holder, final NoteObjectInterface note) {
        // Hidden on every bind since any row may be recycled from one that showed them.
        for (View unused : holder.unusedViews) {
            if (unused != null) {
                unused.setVisibility(View.GONE);
            }
        }

        // Own notes get the right-side bubble, the read mark and no avatar.
        boolean own = isOwnNote(note);
        if (holder.leftView != null && holder.rightView != null && holder.messageView != null) {
            // The empty side view pushes the bubble to the other edge.
            holder.leftView.setVisibility(own ? View.VISIBLE : View.GONE);
            holder.rightView.setVisibility(own ? View.GONE : View.VISIBLE);
            holder.messageView.setBackgroundResource(own ? R.drawable.chat_bubble_right : R.drawable.chat_bubble_left);
        }

        // In a plain chat both people are known from the toolbar; a parent sending as a child
        // sees which profile wrote each note.
        String composer = note.getTitle();
        // The composer name is read from getTitle; the colour comes from the name, so one name
        // always gets the same colour.
        if (multiSender && !TextUtils.isEmpty(composer)) {
            holder.composerText.setVisibility(View.VISIBLE);
            holder.composerText.setText(composer);
            holder.composerText.setTextColor(letterTileProvider.getChatTileColor(composer));
        } else {
            holder.composerText.setVisibility(View.GONE);
        }

        if (holder.displayPicture != null) {
            // Own notes never show an avatar, and in a plain chat no note does.
            if (own || !multiSender) {
                holder.displayPicture.setVisibility(View.GONE);
            } else {
                holder.displayPicture.setVisibility(View.VISIBLE);
                bindAvatar(holder.displayPicture, note);
            }
        }

        // The reminder date is shown when set; otherwise the last modified date.
        Date date = note.getRemindDate();
        if (date == null) {
            date = note.getModifiedDate();
        }
        String time = NoteUtils.getChatDisplayableTime(date);
        // getSharedDate is the recipient's read time of a note this user sent.
        if (own && note.getSharedDate() != null) {
            // Only own notes get the read mark, since only they carry the recipient's read time.
            time = time + " · Read";
        }
        holder.timeText.setText(time);

        // State 0 (getAttachmentCount) is a note not yet accepted by the server.
        boolean unsent = note.getAttachmentCount() == 0;
        // Sent notes hide the icon; a recycled row showing a draft icon is cleared here.
        holder.draftIcon.setVisibility(unsent ? View.VISIBLE : View.GONE);
        if (unsent) {
            // A priority above 3 shows the warning icon and 3 or less the sand timer; for example
            // priority 4 gets the warning.
            holder.draftIcon.setImageResource(note.getPriority() > 3 ? R.drawable.ic_app_illustration_warning : R.drawable.ic_timer_sand_grey600_18dp);
        }

        // The title shown in the bubble comes from getSubtitle; empty or null hides the view.
        String title = note.getSubtitle();
        if (holder.titleText != null) {
            if (!TextUtils.isEmpty(title)) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(title);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
        }

        ArrayList<String> tags = note.getTags();
        if (holder.tagsGrid != null) {
            if (tags != null && !tags.isEmpty()) {
                // A new TagsAdapter is built on every bind with the shared tagCallback, so tag
                // taps go to the current callback.
                TagsAdapter tagsAdapter = new TagsAdapter(context, R.layout.tags_item_layout, tags);
                tagsAdapter.setCallback(tagCallback);
                holder.tagsGrid.setAdapter(tagsAdapter);
                holder.tagsGrid.setVisibility(View.VISIBLE);
            } else {
                // Hidden when the note has no tags, including a null list.
                holder.tagsGrid.setVisibility(View.GONE);
            }
        }

        // isFavorite is the selection flag of a note object.
        holder.itemView.setBackgroundColor(note.isFavorite() ? Color.parseColor("#50979797") : Color.TRANSPARENT);

        // Listeners are set on every bind and capture this row's note, so a recycled row never
        // acts on the note it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.isNoteSelected(note);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.toggleNoteSelection(note);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    private void bindAvatar(final ImageView imageView, NoteObjectInterface note) {
        String name = note.getTitle();
        // The letter tile is built first and drawn whenever there is no picture, while loading and
        // on failure.
        final Bitmap tile = letterTileProvider.createTileBitmap(name, name, tileSize, tileSize, true);
        UserObject user = note.getUser();
        if (user == null || TextUtils.isEmpty(user.getProfilePicUrl())) {
            // Clearing the tag makes a pending load for an earlier note's url fail its tag check,
            // so it cannot replace this tile.
            imageView.setTag(null);
            imageView.setImageBitmap(tile);
            return;
        }
        final String url = user.getProfilePicUrl();
        // The url in the tag is what each Glide callback compares against, so a row recycled to
        // another note keeps the other note's image.
        imageView.setTag(url);
        // The target is sized tileSize by tileSize, so Glide decodes the picture at the avatar's
        // size.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>(tileSize, tileSize) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(tile);
                }
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(resource);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(tile);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(tile);
                }
            }
        });
    }

    /**
     * The HTML version of the message wins over the plain text; links open in the browser.
     */
    private void setMessageText(TextView bodyText, NoteObjectInterface note) {
        if (bodyText == null) {
            return;
        }
        Note model = note.getNote();
        CharSequence text;
        // The HTML text (hmessage on the Note row) is used whenever it is non-empty; otherwise
        // getContent.
        if (model != null && !TextUtils.isEmpty(model.hmessage)) {
            text = Html.fromHtml(model.hmessage);
        } else {
            text = note.getContent();
        }
        // Empty or null text hides the body view, so image, file and video notes without a caption
        // show no empty line.
        if (TextUtils.isEmpty(text)) {
            bodyText.setVisibility(View.GONE);
            return;
        }
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setText(text);
        // Every link tap goes through openLink, which may report it before opening.
        TrackLinkUtils.linkifyText(bodyText, new TrackLinkUtils.HandleLinkClickInsideTextView() {
            @Override
            public void onLinkClicked(String link) {
                openLink(link);
            }
        });
    }

    private void bindCheckList(CheckListHolder holder, CheckListNoteObject note) {
        // Items of the note bound earlier to this row are removed first, so a recycled row shows
        // only this note's items.
        holder.checklistContainer.removeAllViews();
        List<CheckListItemTV> items = note.getItems();
        // A null item list leaves the container empty.
        if (items == null) {
            return;
        }
        // The item views belong to the note object and move between recycled rows.
        for (CheckListItemTV item : items) {
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            // Android refuses to add a view that still has a parent, which is why it was detached
            // from its previous row above.
            holder.checklistContainer.addView(item);
        }
    }

    private void bindImage(final ImageHolder holder, final ImageNoteObject note) {
        // The caption is drawn before the image so a caption still shows if the image fails.
        setMessageText(holder.bodyText, note);
        // Clearing the tag stops an earlier download for another note from drawing into this view,
        // because its callbacks compare the tag with their note.
        holder.imageView.setTag(null);
        String localPath = note.getMmpathLocal();
        // A local file wins: it is loaded directly and the failure flag is cleared, since no
        // download is needed.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            // isUploading is used as a failed-download flag: true makes later binds wait for a tap
            // instead of downloading again.
            note.setUploading(false);
            // The load is limited to imageSize square, and a missing or unreadable file shows the
            // error drawable.
            Glide.with(context).load(new File(localPath))
                    .override(imageSize, imageSize)
                    .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                    .into(holder.imageView);
        } else if (note.isUploading()) {
            // A failed or refused load waits for a tap to try again.
            holder.imageView.setImageResource(R.drawable.ic_placeholder_new);
        } else {
            // No local copy and no earlier failure: the download starts as soon as the row is
            // bound.
            downloadImage(holder.imageView, note);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both retry and preview ask for storage permission first; a denial shows the
                // settings snackbar and nothing else runs.
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        // A failed note or one without a local path retries the download; a note
                        // with a local path opens the preview.
                        if (note.isUploading() || TextUtils.isEmpty(note.getMmpathLocal())) {
                            // With no network the retry stops here and the failure flag stays set.
                            if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                showMessage("Unable to proceed, Please check your intenet connection.");
                                return;
                            }
                            // The flag is cleared before the retry, so downloadImage decides anew
                            // whether to mark it failed.
                            note.setUploading(false);
                            downloadImage(holder.imageView, note);
                        } else if (callback != null) {
                            // Opens the image preview of this note.
                            callback.toggleFileSelection(note.getFolderName());
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the image from the CDN (or the plain media path), saves it under the images folder
     * and stores the local path and resolution on the note.
     */
    private void downloadImage(final ImageView imageView, final ImageNoteObject note) {
        // The note is stored as the view's tag, and each callback compares by identity so only the
        // row still showing this note is drawn into.
        imageView.setTag(note);
        // The CDN path is used when present; otherwise the plain media path; both empty shows the
        // error drawable.
        String url = !TextUtils.isEmpty(note.getMmpathCdn()) ? note.getMmpathCdn() : note.getMmpath();
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(com.drarobex.notes.commons.R.drawable.ic_error_new);
            return;
        }
        // When getFreeSpaceMb returns less than 3 * 1024 (3072) nothing is fetched; the note is
        // flagged so a tap can retry later.
        if (FileUtils.getFreeSpaceMb() < 3 * 1024) {
            note.setUploading(true);
            imageView.setImageResource(R.drawable.ic_placeholder_new);
            return;
        }
        // The bitmap is loaded at its full size, since it is saved to disk as well as shown.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                if (imageView.getTag() == note) {
                    imageView.setImageResource(R.drawable.ic_placeholder_new);
                }
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The bitmap is drawn only if the row still shows this note, but it is saved
                // either way.
                if (imageView.getTag() == note) {
                    imageView.setImageBitmap(resource);
                }
                // If a local copy already exists, no second file is written.
                if (!TextUtils.isEmpty(note.getMmpathLocal()) && new File(note.getMmpathLocal()).exists()) {
                    return;
                }
                // An empty path means saving failed; the note keeps no local path and the next
                // bind downloads again.
                String path = ImageUploaderUtils.saveBitmapToFolder(context, resource, Constants.imagesDir, "IMG_", true);
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                note.setUploading(false);
                note.setMmpathLocal(path);
                // The resolution is stored as width and height joined by a comma; an 800 by 600
                // bitmap gives 800,600.
                note.setBitmapResolution(resource.getWidth() + "," + resource.getHeight());
                // The local path and resolution are written to the database so later binds load
                // the file from disk.
                new NoteRepository(context).updateNote(note.getNote());
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The failure flag is set even if the row shows another note now, so this note
                // waits for a tap next time.
                note.setUploading(true);
                if (imageView.getTag() == note) {
                    imageView.setImageResource(com.drarobex.notes.commons.R.drawable.ic_error_new);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                if (imageView.getTag() == note) {
                    // Glide gives back its placeholder when it frees the bitmap, so the view never
                    // keeps a recycled bitmap.
                    imageView.setImageDrawable(placeholder);
                }
            }
        });
    }

    private void bindRsvp(RsvpHolder holder, final RSVPNoteObject note) {
        String description = note.getDescription();
        if (holder.bodyText != null) {
            // A description of only whitespace counts as empty and hides the body.
            if (description != null && !description.trim().isEmpty()) {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.bodyText.setText(description);
            } else {
                holder.bodyText.setVisibility(View.GONE);
            }
        }
        holder.dateText.setText(note.getStartDisplay());
        holder.dateTimeText.setText(note.getDateRangeText());
        // The button's state comes from the note each bind, so a recycled row shows this note's
        // answer.
        holder.rsvpButton.setState(note.getRsvpStatus());
        holder.rsvpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.isRsvpNoteSelected(note);
                }
            }
        });
        // calendarText may be missing from the layout and is checked before use.
        if (holder.calendarText != null) {
            holder.calendarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        // The note id goes to the host, not the note object.
                        callback.canOpenFile(note.getFolderName());
                    }
                }
            });
        }
    }

    /**
     * Four states, as in the group list: playing (pause icon and progress), on the device (play
     * icon and length), downloading (indeterminate bar) and not downloaded (download icon, size).
     */
    private void bindAudio(final AudioHolder holder, final AudioNoteObject note) {
        final String localPath = note.getMmpathLocal();
        // A path that is set but whose file is gone counts as not on the device.
        final boolean onDevice = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        // The on-device state is kept on the note, and the tap handler reads it through isVisible
        // rather than checking the file again.
        note.setVisible(onDevice);
        Long size = note.getMmsize();
        // A null or zero size shows no text; 250 shows 250 KB.
        String sizeText = (size == null || size == 0) ? "" : size + " KB";

        // Each bind resets the bar and the icon, since the row may have been downloading or
        // playing for another note.
        holder.progressBar.setIndeterminate(false);
        holder.mediaControl.setVisibility(View.VISIBLE);
        if (note.isDownloaded()) {
            // isDownloaded marks the note whose audio is playing now.
            holder.mediaControl.setImageResource(R.drawable.ic_pause_audio);
            // The bar's max is the file length in ms and the progress is the player position in
            // ms; at 45000 of 90000 the bar is half full.
            holder.progressBar.setMax(onDevice ? getMediaDuration(new File(localPath)) : 0);
            holder.progressBar.setProgress(note.getProgress());
            // The position is shown in whole seconds: 45000 ms gives 45 seconds to
            // getDisplayableTime.
            holder.mediaInfo.setText(NoteUtils.getDisplayableTime(note.getProgress() / 1000, false));
        } else if (note.isPlaying()) {
            // isPlaying marks a download in progress.
            holder.progressBar.setIndeterminate(true);
            holder.mediaControl.setVisibility(View.INVISIBLE);
            holder.mediaInfo.setText("Downloading...");
        } else if (onDevice) {
            holder.progressBar.setMax(0);
            holder.mediaControl.setImageResource(R.drawable.ic_play_audio);
            // The file is opened to read its length on each bind of an on-device audio row; 90000
            // ms shows as 90 seconds.
            holder.mediaInfo.setText(NoteUtils.getDisplayableTime(getMediaDuration(new File(localPath)) / 1000, false));
        } else {
            holder.progressBar.setMax(0);
            holder.mediaControl.setImageResource(R.drawable.ic_download_audio);
            holder.mediaInfo.setText(sizeText);
        }

        // The handler reads the note's flags at tap time, so it stays correct when bus events
        // change them without a rebind.
        holder.mediaControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        onAudioControlClicked(holder, note);
                    }
                });
            }
        });
    }

    private void onAudioControlClicked(AudioHolder holder, AudioNoteObject note) {
        // Not on the device: the tap downloads instead of playing.
        if (!note.isVisible()) {
            Long size = note.getMmsize();
            // The required amount is the size plus 3 * 1024; a 500 KB note needs 3572, compared
            // with getFreeSpaceMb. A null size asks for 0.
            if (!canDownload(size == null ? 0 : size + 3 * 1024)) {
                return;
            }
            // The download flag is set before the request, so any rebind before the answer keeps
            // the indeterminate bar.
            note.setPlaying(true);
            holder.progressBar.setIndeterminate(true);
            holder.mediaControl.setVisibility(View.INVISIBLE);
            holder.mediaInfo.setText("Downloading...");
            // Nothing is downloaded if getRawNote is null, while the row still shows Downloading.
            requestMediaDownload(note.getRawNote(), holder);
            return;
        }
        // State 0 is a note the server has not accepted yet; its audio is not played.
        if (note.getAttachmentCount() == 0) {
            showMessage("Can't play while sending..");
            return;
        }
        // Tapping the playing note stops the player service.
        if (note.isDownloaded()) {
            context.stopService(new Intent(context, AudioPlayerService.class));
            return;
        }
        // One player for the whole app: a running one stops before this note starts.
        context.stopService(new Intent(context, AudioPlayerService.class));
        Bundle bundle = new Bundle();
        // The service stamps its progress and finish events with this tag and note id, which
        // onEventMainThread(AudioPlayerObject) checks.
        bundle.putString("tag", PLAYER_TAG);
        bundle.putString("note_id", note.getFolderName());
        bundle.putString("audiofilepath", note.getMmpathLocal());
        context.startService(new Intent(context, AudioPlayerService.class).putExtras(bundle));
    }

    private void bindFile(final FileHolder holder, final PDFNoteObject note) {
        setMessageText(holder.bodyText, note);
        // The extension is kept in the aux text and the file name in the extra text.
        final String extension = note.getAuxText();
        holder.fileIcon.setImageDrawable(NotetypeUtils.getFileIcon(context, extension));
        holder.fileTypeText.setText(NotetypeUtils.getFileTypeLabel(extension));
        holder.fileNameText.setText(note.getExtraText());
        // Sizes are in KB: below 1024 shown as KB, otherwise MB with one decimal, so 2560 shows
        // 2.5 MB.
        long size = note.getMmSize();
        if (size < 1024) {
            holder.fileSizeText.setText(size + " KB");
        } else {
            holder.fileSizeText.setText(new DecimalFormat("#.0").format(size / 1024.0) + " MB");
        }
        // The spinner is hidden on every bind; only a tap shows it, until the download answer
        // rebinds the row.
        holder.loadingSpinner.setVisibility(View.GONE);

        String localPath = note.getMmPathLocal();
        // The file state is read at bind time and captured by the listener, so a finished download
        // is seen only after the answer event rebinds the row.
        final File file = TextUtils.isEmpty(localPath) ? null : new File(localPath);
        final boolean onDevice = file != null && file.exists();
        holder.downloadIcon.setVisibility(onDevice ? View.GONE : View.VISIBLE);

        View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        // On device opens it, an unsent note shows File not found, otherwise a
                        // network and space check leads to a download.
                        if (onDevice) {
                            openFile(file, extension);
                        } else if (note.getAttachmentCount() == 0) {
                            showMessage("File not found");
                        } else if (canDownload(note.getMmSize())) {
                            holder.downloadIcon.setVisibility(View.GONE);
                            holder.loadingSpinner.setVisibility(View.VISIBLE);
                            // The answer comes as a PDFDownloadResponseObject and rebuilds this
                            // note.
                            requestMediaDownload(note.getModel(), holder);
                        }
                    }
                });
            }
        };
        // The card and the download icon share one listener, so both behave the same.
        holder.fileBackground.setOnClickListener(fileClickListener);
        holder.downloadIcon.setOnClickListener(fileClickListener);
    }

    private void openFile(File file, String extension) {
        try {
            // The authority is the package name plus .provider; a file outside that provider's
            // configured folders raises IllegalArgumentException, caught below.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, NotetypeUtils.getFileMimeType(extension));
            // The viewer app can only read the content Uri with this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the file's MIME type.
            showMessage("No " + NotetypeUtils.getFileTypeLabel(extension) + " viewer found.");
        } catch (IllegalArgumentException e) {
            UoloLogger.errorWithException(TAG, "file outside the shared folders", e);
            showMessage("Unable to open the file.");
        }
    }

    /**
     * Video notes are read from their Note row: local copy plays in VideoPlayerActivity,
     * otherwise a tap queues the download.
     */
    private void bindVideo(final VideoHolder holder, final NoteObjectInterface note) {
        setMessageText(holder.bodyText, note);
        final Note model = note.getNote();
        // A null Note row means no local path, no size and no download on tap.
        String localPath = model == null ? null : model.mmpath_local;
        final File file = TextUtils.isEmpty(localPath) ? null : new File(localPath);
        final boolean onDevice = file != null && file.exists();
        final FileTransferRepository transferRepository = new FileTransferRepository(context);
        // The download table is queried only when the file is missing and a Note row exists.
        boolean downloading = !onDevice && model != null && transferRepository.hasActiveDownload(model.id);

        holder.loadingSpinner.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // The control is hidden while a download runs and the spinner is shown instead.
        holder.mediaControl.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
        holder.mediaControl.setImageResource(onDevice ? R.drawable.ic_video_play_btn : R.drawable.ic_download_video);
        long size = model == null ? 0 : model.mmsize;
        // Size in KB, for example 2048 KB; 0 shows nothing.
        holder.mediaInfo.setText(size == 0 ? "" : size + " KB");
        if (onDevice) {
            // Glide draws a frame of a local video file.
            Glide.with(context).load(file).override(imageSize, imageSize).error(R.drawable.black_screen).into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.black_screen);
        }

        holder.mediaControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        if (onDevice) {
                            // The local file path is handed to the player under STREAMING_URL_KEY.
                            startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("STREAMING_URL_KEY", file.getAbsolutePath()));
                        } else if (note.getAttachmentCount() == 0) {
                            showMessage("Can't play while sending..");
                        } else if (model != null && canDownload(model.mmsize + 3 * 1024)) {
                            holder.mediaControl.setVisibility(View.INVISIBLE);
                            holder.loadingSpinner.setVisibility(View.VISIBLE);
                            // Checked again at tap time so a download queued since the bind is not
                            // queued twice.
                            if (!transferRepository.hasActiveDownload(model.id)) {
                                FileDownloadService.enqueueDownload(context, model);
                            }
                        }
                    }
                });
            }
        });
    }

    private void bindQuiz(QuizHolder holder, final QuizNoteObject note) {
        if (holder.bodyText != null) {
            // Quiz rows never show the body text; the quiz title goes in titleText.
            holder.bodyText.setVisibility(View.GONE);
        }
        Quiz quiz = note.getQuiz();
        // Quiz messages newer than version 1 are not understood by this app.
        if (quiz == null || quiz.getQuizversion() > 1) {
            holder.completedLayout.setVisibility(View.GONE);
            holder.startButton.setVisibility(View.GONE);
            holder.surveyIcon.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText("This Survey is not supported in this version of the app. Please update the app to latest version.");
            return;
        }
        // Surveys differ from quizzes only in the start button's text and in hiding replay once
        // finished.
        boolean survey = quiz.quiztype == Quiz.TYPE_SURVEY;
        holder.surveyIcon.setVisibility(View.VISIBLE);
        holder.surveyIcon.setImageResource(R.drawable.ic_survey_new);
        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(quiz.getTitle());
        holder.startButton.setText(survey ? "Take Survey" : "Take Quiz");
        holder.viewButton.setText("View");

        final int status = quiz.getQuizstatus();
        // A received quiz shows only the start button.
        if (status == Quiz.QUIZ_RECEIVED) {
            holder.startButton.setVisibility(View.VISIBLE);
            holder.completedLayout.setVisibility(View.GONE);
        } else {
            holder.startButton.setVisibility(View.GONE);
            holder.completedLayout.setVisibility(View.VISIBLE);
            // Any status at or above QUIZ_COMPLETED counts as finished; a started but unfinished
            // one shows RESUME and no View button.
            boolean finished = status >= Quiz.QUIZ_COMPLETED;
            // A finished survey cannot be replayed, so its button is hidden; a finished quiz shows
            // REPLAY.
            holder.replayButton.setVisibility(survey && finished ? View.GONE : View.VISIBLE);
            holder.replayButton.setText(finished ? "REPLAY" : "RESUME");
            holder.viewButton.setVisibility(finished ? View.VISIBLE : View.GONE);
        }

        holder.startButton.setOnClickListener(new QuizClickListener(note, 0));
        holder.viewButton.setOnClickListener(new QuizClickListener(note, 3));
        // The replay button sends mode 2 for a finished quiz and 1 for one in progress, matching
        // the text set above.
        holder.replayButton.setOnClickListener(new QuizClickListener(note, status >= Quiz.QUIZ_COMPLETED ? 2 : 1));
    }

    private class QuizClickListener implements View.OnClickListener {
        private final NoteObjectInterface note;
        /**
         * Action number passed to onNoteItemChanged with the note id.
         */
        private final int mode;

        QuizClickListener(NoteObjectInterface note, int mode) {
            this.note = note;
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onNoteItemChanged(note.getFolderName(), mode);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean canDownload(long requiredKb) {
        // Network is checked before space, so without network only the network message shows.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            showMessage("Unable to proceed. Check you network connection.");
            return false;
        }
        // requiredKb is compared with getFreeSpaceMb as it is, with no unit conversion.
        if (FileUtils.getFreeSpaceMb() < requiredKb) {
            showMessage("Insufficient storage available.");
            return false;
        }
        return true;
    }

    /**
     * Starts the downloader and hands it the note a moment later, once it is registered on the
     * bus; it answers with AudioDownloadResponseObject or PDFDownloadResponseObject.
     */
    private void requestMediaDownload(final Note model, final RecyclerView.ViewHolder holder) {
        // A note without a Note row cannot be requested and is ignored.
        if (model == null) {
            return;
        }
        context.startService(new Intent(context, MediaDownloaderService.class));
        // The event is posted 1000 ms after starting the service, so the service has time to
        // register on the bus before it is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The holder travels with the event and the answer comes back as a bus event.
                eventBus.post(new MediaDownloaderEvent(model, MediaDownloaderEvent.downloadType, holder));
            }
        }, 1000);
    }

    private void withStoragePermission(final Runnable action) {
        // Without an activity the action runs at once, without asking for permission.
        if (activity == null) {
            action.run();
            return;
        }
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        action.run();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // The snackbar needs a view; with neither rootView nor an attached list a
                        // toast is shown instead.
                        View anchor = rootView != null ? rootView : recyclerView;
                        if (anchor == null) {
                            Toast.makeText(context, R.string.storage_permission, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The snackbar stays until dismissed, since the user has to go to settings
                        // to grant the permission.
                        Snackbar snackbar = Snackbar.make(anchor, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                // Opens this app's system settings page; the result comes back to
                                // the activity with request code 1000.
                                activity.startActivityForResult(intent, 1000);
                            }
                        });
                        snackbar.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the system request simply continues.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    private void showMessage(String message) {
        // rootView is preferred, then the list; with neither, a toast is used.
        View anchor = rootView != null ? rootView : recyclerView;
        if (anchor != null) {
            Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void startActivity(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // A plain context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Links with "click=1" are reported to the server before they open.
     */
    private void openLink(String link) {
        // Only links containing click=1 are sent to the server as event 1; others just open.
        if (link.contains("click=1")) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onAppServerEvent(new AppServerEvent(1, link));
        }
        try {
            // Thrown when no app handles the link's Uri.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            showMessage("None of the installed app can open the link.");
        }
    }

    /**
     * Length in milliseconds, 0 when the file cannot be read.
     */
    private int getMediaDuration(File file) {
        MediaPlayer player = null;
        try {
            // MediaPlayer.create returns null when the file cannot be prepared, which gives 0
            // here.
            player = MediaPlayer.create(context, Uri.fromFile(file));
            return player == null ? 0 : player.getDuration();
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "media duration", e);
            return 0;
        } finally {
            if (player != null) {
                // The player is released in every case, since it is only opened to read the
                // length.
                player.release();
            }
        }
    }

    private int findAudioNote(String noteId) {
        int index = indexOf(noteId);
        // Player and audio download events only change audio notes; an id of another kind of note
        // gives -1.
        if (index == -1 || !(notes.get(index) instanceof AudioNoteObject)) {
            return -1;
        }
        return index;
    }

    // ------------------------------------------------------------------ bus events

    /**
     * Player progress (3, value in ms) and end (4) of audio started from this list.
     */
    public void onEventMainThread(AudioPlayerObject event) {
        // Events of players started by other lists carry another tag and are ignored.
        if (!PLAYER_TAG.equals(event.getTag())) {
            return;
        }
        int index = findAudioNote(event.getNoteId());
        if (index == -1) {
            return;
        }
        AudioNoteObject audioNote = (AudioNoteObject) notes.get(index);
        // Type 3 is progress in ms; setDownloaded(true) marks this note as playing and
        // setPlaying(false) clears the download flag.
        if (event.getType() == 3) {
            audioNote.setProgress(event.getValue());
            audioNote.setDownloaded(true);
            audioNote.setPlaying(false);
            // Progress rebinds the row several times a second; change animations would flicker.
            if (itemAnimatorDisableListener != null) {
                itemAnimatorDisableListener.onItemAnimatorDisable(true);
            }
        } else if (event.getType() == 4) {
            audioNote.setProgress(0);
            audioNote.setDownloaded(false);
            audioNote.setPlaying(false);
            if (itemAnimatorDisableListener != null) {
                itemAnimatorDisableListener.onItemAnimatorDisable(false);
            }
        } else {
            // Other types, such as the stop request 2, change nothing and cause no rebind.
            return;
        }
        // Only the changed row is rebound.
        notifyItemChanged(index);
    }

    /**
     * Audio download finished (1) or failed (2); the note is rebuilt from the saved row.
     */
    public void onEventMainThread(AudioDownloadResponseObject event) {
        Note model = event.getNote();
        if (model == null) {
            return;
        }
        int index = findAudioNote(model.id);
        if (index == -1) {
            return;
        }
        // The note is rebuilt from the saved Note row so the new local path and size are read.
        AudioNoteObject audioNote = new AudioNoteObject(context, model);
        // Clears the download flag on the rebuilt note, so the row leaves the Downloading state
        // whether the download worked or not.
        audioNote.setPlaying(false);
        if (event.getPosition() == 2) {
            showMessage("Unable to proceed. Check you network connection.");
        }
        // The caller's list itself is changed, since the adapter shares it.
        notes.set(index, audioNote);
        notifyItemChanged(index);
    }

    /**
     * File download finished (1) or failed (2).
     */
    public void onEventMainThread(PDFDownloadResponseObject event) {
        Note model = event.getNote();
        if (model == null) {
            return;
        }
        int index = indexOf(model.id);
        // Only a file note at that id is replaced; any other kind is left alone.
        if (index == -1 || !(notes.get(index) instanceof PDFNoteObject)) {
            return;
        }
        if (event.getPosition() == 2) {
            showMessage("Unable to proceed. Check you network connection.");
        }
        // The rebuilt note reads the saved local path, so the next tap opens the file.
        notes.set(index, new PDFNoteObject(context, model));
        notifyItemChanged(index);
    }

    /**
     * A tapped tag goes to the host, which opens the tag search of this chat.
     */
    private class TagCallback implements NotesCallback {
        @Override
        public boolean matches(Object tag) {
            // Tags that are not strings, or taps while no callback is set, are left unhandled.
            if (callback != null && tag instanceof String) {
                callback.isFileSelected((String) tag);
                // True tells the tags adapter the tap was handled.
                return true;
            }
            return false;
        }
    }

    /**
     * Told true while audio progress rebinds rows (change animations off) and false when the
     * audio ends.
     */
    public interface ItemAnimatorDisableListener {
        /**
         * Called with true on each progress event and false once on the end event.
         */
        void onItemAnimatorDisable(boolean disable);
    }
}
