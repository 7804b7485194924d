/*
 * Holds one pending note-attachment upload: the note, the id that keys it in the uploader's queue
 * and stored request table, a try count, a last-try time and an in-process flag. It is built from
 * a new note or rebuilt from a stored request's JSON message.
 */
package com.drarobex.notes.services;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageRequestObject {
    private Note note;
    private String requestId;
    private int numTries;
    /**
     * Only the stored-request constructor sets this; an object made from a note keeps it null,
     * which the uploader treats as immediately due.
     */
    private Date lastTryTS;
    private boolean inProcess = false;

    public Date getLastTryTS() {
        return lastTryTS;
    }

    public int getNumTries() {
        return numTries;
    }

    public void setNumTries(int numTries) {
        this.numTries = numTries;
    }

    public String getRequestId() {
        return requestId;
    }
    public ImageRequestObject(Note note) {
        this.note = note;
        requestId = note.id;
    }

    public ImageRequestObject(ServerRequest request) throws ParseException, JSONException{
        note = NoteUtils.parseNotePartial(new JSONObject(request.message));
        note.systemCreatedBy = note.composer_id;
        note.id = request.id;
        requestId = note.id;
        numTries = request.numTries;
        lastTryTS = request.lastTryTS;
    }

    public Note getNote() {
        return note;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }
}
