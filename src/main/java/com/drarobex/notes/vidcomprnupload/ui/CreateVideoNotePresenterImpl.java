/*
 * Builds on the shared note composer. initialize runs the base setup, then attaches a video from a
 * send intent or from a forwarded note's local path. attachImagePath keeps a path only if the
 * video is readable and within the size limit. That path, held in videoPath, is the only draft
 * state this class adds: isDraftEmpty, the discard dialog, saveState and sendNote all decide on
 * it. sendNote builds the Note from the path, caption, title and tags plus the base class's
 * recipients and schedule, stores it, and passes it with the file to the upload service.
 */
package com.drarobex.notes.vidcomprnupload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.FileUploadService;
import com.drarobex.notes.ui.createnote.CreateNotePresenterImpl;
import com.drarobex.notes.utils.AllFileUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Presenter of the video note composer (note_type 8): one video, picked or shared in, with a
 * caption. Sending stores the note and hands the file to FileUploadService, which compresses and
 * uploads it and then sends the note with the file's URL.
 */
public class CreateVideoNotePresenterImpl extends CreateNotePresenterImpl implements CreateVideoNotePresenter {

    private static final String TAG = "CreateVideoNotePresenter";

    private final Context context;
    private final CreateVideoNoteView videoView;
    /**
     * Local path of the attached video; null while none is attached.
     */
    private String videoPath;

    public CreateVideoNotePresenterImpl(CreateVideoNoteView view, Context context) {
        super(view, context);
        this.context = context;
        this.videoView = view;
    }

    @Override
    public void initialize(Bundle data) {
        // A null Bundle closes the screen before the base class reads anything from it.
        if (data == null) {
            videoView.finishNote();
            return;
        }
        super.initialize(data);
        // The base class ends early (and closes the screen) when the user or channel is unknown.
        if (noteRepository == null) {
            return;
        }

        if (titleEditText != null) {
            // Tapping the title gives it focus and calls openTopLayout.
            titleEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleEditText.requestFocus();
                    openTopLayout();
                }
            });
        }

        // The upload queue must be running for the notes this screen creates.
        videoView.startUploadService();

        // A video shared into the app, or the file of a note being forwarded.
        String action = videoView.getIntentAction();
        Uri sharedUri = videoView.getIntentUri();
        // A shared video takes priority; when one is present, the forwarded path below is not
        // checked.
        if (Intent.ACTION_SEND.equals(action) && sharedUri != null) {
            attachImagePath(sharedUri.toString());
            return;
        }
        String localPath = data.getString("mmpath_local");
        // The forwarded file is attached only if it still exists on the device; otherwise the
        // composer opens with no video.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            attachImagePath(Uri.fromFile(new File(localPath)).toString());
        }
    }

    @Override
    public void pickVideo() {
        videoView.openVideoPicker();
    }

    /**
     * Takes the picked video: the URI is turned into a readable local file, which is previewed
     * with the caption typed so far.
     */
    @Override
    public void attachImagePath(String videoURI) {
        if (TextUtils.isEmpty(videoURI)) {
            return;
        }
        Uri uri = Uri.parse(videoURI);
        String path;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            path = AllFileUtils.getPath(context, uri);
        }
        // An empty path from getPath means the URI could not be read at all.
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            UoloLogger.error(TAG, "video not readable: " + videoURI);
            videoView.showMessage("Unable to access the selected video");
            videoView.showVideoRemoved();
            return;
        }
        // The limit from getVideoMaxDuration is multiplied by 1048576, so a limit of 25 allows
        // files up to 26,214,400 bytes; the long literal keeps the product from overflowing int.
        long maxBytes = NoteUtils.getVideoMaxDuration(context) * 1048576L;
        if (new File(path).length() > maxBytes) {
            videoView.showMessage("You can upload only " + NoteUtils.getVideoMaxDuration(context) + " MB video");
            videoView.showVideoRemoved();
            return;
        }
        // videoPath changes only after both checks pass, so a rejected pick does not replace a
        // video already kept here.
        videoPath = path;
        UoloLogger.info(TAG, "video attached: " + videoPath);
        videoView.showThumbnail(videoPath, videoView.getDescription());
    }

    @Override
    public void clearAttachment() {
        videoPath = null;
        videoView.clearVideo();
    }

    @Override
    public boolean isDraftEmpty() {
        // Only the video counts: a caption or title with no video still reports an empty draft.
        return videoPath == null;
    }

    @Override
    public Bundle saveState(Bundle bundle) {
        // The caption is saved with the path because restoreState hands both to showThumbnail.
        bundle.putString("video_path", videoPath);
        bundle.putString("caption", videoView.getDescription());
        bundle.putString("tags", getTagsString());
        bundle.putString("title", videoView.getNoteTitle());
        return bundle;
    }

    @Override
    public void restoreState(Bundle bundle) {
        String title = bundle.getString("title", "");
        String tags = bundle.getString("tags", "");
        // tags holds the comma-joined string from getTagsString, which is split back into single
        // tags here.
        for (String tag : tags.split(",")) {
            addTag(tag);
        }
        videoView.setMessageText(title);
        String path = bundle.getString("video_path");
        // A saved path whose file no longer exists is skipped, leaving no video attached.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            videoPath = path;
            videoView.showThumbnail(videoPath, bundle.getString("caption", ""));
        }
    }

    @Override
    public void showDiscardDialog() {
        // With no video there is nothing to lose, so the message is cleared without asking.
        if (videoPath == null) {
            videoView.clearMessage();
            return;
        }
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this note?");
        dialog.setPositiveButton("Keep Note", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                videoView.clearMessage();
            }
        });
        videoView.showCustomDialog(dialog);
    }

    @Override
    public boolean isScheduleLocked() {
        // Scheduling is locked in one-to-one chats.
        return isIndividualChat;
    }

    /**
     * Stores the video note (unsent, state 0, or scheduled, state 1) and starts its upload; the
     * screen then closes with the note id.
     */
    @Override
    public void sendNote() {
        // saveDraft runs before the checks, so the draft is stored even when sending stops at one
        // of them.
        videoView.saveDraft();
        if (videoPath == null || !new File(videoPath).exists()) {
            videoView.showMessage("No Video attached");
            return;
        }
        String recipients = getRecipients();
        // A null or empty recipient string stops the send with a prompt to pick a group.
        if (recipients == null || recipients.isEmpty()) {
            UoloLogger.error(TAG, "null recipients");
            videoView.showMessage("Please select at least 1 group");
            return;
        }
        // The recipients are comma-separated ids; each one is trimmed and passed to
        // ensureIndividualChannel before the note is built.
        for (String id : recipients.split(",")) {
            ensureIndividualChannel(id.trim());
        }

        File videoFile = new File(videoPath);
        Note note = new Note();
        // The creation time in milliseconds serves as both local_id and id.
        note.local_id = String.valueOf(new Date().getTime());
        note.id = note.local_id;
        note.composer_id = composerId;
        note.message = videoView.getDescription().trim();
        note.title = videoView.getNoteTitle().trim();
        note.tags = getTagsString();
        // A video travels as a file attachment; its URL is set once the upload is done.
        note.mmtype = 4;
        note.mmpath = "";
        note.mmpath_local = videoPath;
        note.mmsize = videoFile.length();
        note.file_name = videoFile.getName();
        note.extension_type = FilenameUtils.getExtension(videoFile.getName());
        note.note_type = 8;
        note.src = 1;
        // The note starts as unsent and switches to scheduled below only when a schedule was
        // chosen.
        note.state = 0;
        note.read_status = 1;
        note.capture_ts = new Date();
        note.systemCreatedBy = user.id;
        note.systemCreatedAt = note.capture_ts;
        // A user with no divid gets NoteUtils.NO_DIVID instead of an empty value.
        note.divid = TextUtils.isEmpty(user.divid) ? NoteUtils.NO_DIVID : user.divid;
        // A non-null scheduleCalendar marks the note as scheduled, and its time becomes
        // schedulets.
        if (scheduleCalendar != null) {
            note.state = 1;
            note.schedulestate = 1;
            note.schedulets = scheduleCalendar.getTime();
        }

        if (isIndividualChat) {
            note.mtype = 2;
            // recipient_id keeps the raw recipient string; with composer 7 and recipient 12,
            // channel_id below becomes "7,12".
            note.recipient_id = recipients;
            // The local copy of a chat note is kept under "composer,recipient".
            note.channel_id = composerId + "," + recipients;
        } else {
            note.mtype = 1;
            note.recipient_id = "";
            // Group notes use the recipients as the channel and leave recipient_id empty.
            note.channel_id = recipients;
        }
        // The note is stored before the upload is started with it.
        noteRepository.insertNote(note);
        FileUploadService.startUpload(context, videoFile, note);
        UoloLogger.info(TAG, "video note queued: " + note.id);

        // When allContacts is set, the result goes through showScheduleResult with code 200 and
        // count 1. Otherwise the screen closes with the new id, as RESULT_OK when the note is sent
        // now and RESULT_CANCELED when it is scheduled.
        if (allContacts != null) {
            Toast.makeText(context, "Your Video Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();
            videoView.showScheduleResult(200, 1, recipients);
        } else {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(note.id);
            videoView.finishWithNoteIds(scheduleCalendar == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, 1, ids);
        }
    }
}
