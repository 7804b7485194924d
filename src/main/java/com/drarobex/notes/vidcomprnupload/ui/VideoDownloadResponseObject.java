package com.drarobex.notes.vidcomprnupload.ui;

import com.drarobex.notes.commons.database.model.Note;

/**
 * EventBus event about the download of a video note: status 1 done, 2 failed, 3 in progress with
 * progress in percent.
 */
public class VideoDownloadResponseObject {

    private final Note note;
    private final int status;
    private final int progress;

    public VideoDownloadResponseObject(Note note, int status, int progress) {
        this.note = note;
        this.status = status;
        this.progress = progress;
    }

    public Note getNote() {
        return note;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The same value as getStatus; the note list reads it under this name.
     */
    public int getState() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
