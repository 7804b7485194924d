/*
 * Holds one queued media download: the note, its try count and last-try time, the in-progress flag
 * that processQueue checks, and the ViewHolder carried by response events. It is built either from
 * a live event (note plus holder) or from a stored ServerRequest row, which leaves the holder
 * null.
 */
package com.drarobex.notes.services;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRequestObject {

    Note note;

    Date lastTryTs;
    int numTries;
    boolean inProgress = false;
    RecyclerView.ViewHolder holder;
    String requestId;

    /**
     * Requests from events start with zero tries, no last-try time and not in progress, so
     * processQueue starts them without a wait.
     */
    public MediaRequestObject(Note note, RecyclerView.ViewHolder holder) {
        this.note = note;
        this.holder = holder;
        this.requestId = note.id;
    }

    /* Rebuilds a request from a persisted server request. */
    public MediaRequestObject(ServerRequest serverRequest) throws ParseException, JSONException  {
        // The message is the note JSON written by enqueueRequest, and the row id overrides any
        // parsed id. Bad JSON or dates throw to the caller.
        note = NoteUtils.parseNotePartial(new JSONObject(serverRequest.message));
        note.systemCreatedBy = note.composer_id;
        note.id = serverRequest.id;
        this.requestId =serverRequest.id;
        this.numTries = serverRequest.numTries;
        this.lastTryTs = serverRequest.lastTryTS;
    }

    /**
     * Reads note.id, not requestId; each constructor sets both from the same source.
     */
    public String getNoteId() {
        return note.id;
    }

    public Note getNote() {
        return note;
    }

    public Date getLastTryTs() {
        return lastTryTs;
    }

    public int getNumTries() {
        return numTries;
    }

    public void setNumTries(int numTries) {
        this.numTries = numTries;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public RecyclerView.ViewHolder getHolder() {
        return holder;
    }

}
