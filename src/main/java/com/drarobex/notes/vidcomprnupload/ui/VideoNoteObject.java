package com.drarobex.notes.vidcomprnupload.ui;

import android.text.TextUtils;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.noteobject.GenericNoteObject;

/**
 * Video note (type 8) as the note list and the details screen show it. The video is "shared"
 * (present on the device) when it has a local path; keepAfterSend marks a download in progress,
 * whose percentage is kept in progress.
 */
public class VideoNoteObject extends GenericNoteObject {

    /**
     * True while the video is being downloaded; the row then shows the progress spinner.
     */
    public boolean keepAfterSend = false;

    private boolean shared;

    public VideoNoteObject(Note note) {
        super(note);
        shared = !TextUtils.isEmpty(note.mmpath_local);
    }

    @Override
    public int getReminderId() {
        return 8;
    }

    /**
     * The caption sent with the video.
     */
    public String getMessage() {
        return note.message;
    }

    public String getLocalPath() {
        return note.mmpath_local;
    }

    /**
     * The same local path as getLocalPath; the note list reads it under this name.
     */
    public String getLocalMediaPath() {
        return note.mmpath_local;
    }

    /**
     * The server path of the video.
     */
    public String getMediaPath() {
        return note.mmpath;
    }

    /**
     * Where the video is downloaded from: the CDN copy when there is one, else the server path.
     */
    public String getMediaUrl() {
        return !TextUtils.isEmpty(note.mmpathcdn) ? note.mmpathcdn : note.mmpath;
    }

    /**
     * The size as stored with the note: bytes for a video still being sent, KB for a received one.
     */
    public long getMediaSize() {
        return note.mmsize;
    }

    /**
     * The note state: 0 while the note has not been sent yet.
     */
    public int getSyncState() {
        return note.state;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
