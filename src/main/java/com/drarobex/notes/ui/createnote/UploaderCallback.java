package com.drarobex.notes.ui.createnote;

import com.google.gson.JsonObject;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.User;

/**
 * Result of an upload made through MediaUploaderModel, delivered on the main thread.
 */
public interface UploaderCallback {

    /**
     * Reply to a profile or group picture upload; type is the request that was sent.
     */
    void onSuccess(JsonObject response, String type);

    /**
     * Reply to a note sent with its attachment, for the note with id noteId sent by user.
     */
    void onNoteSuccess(JsonObject response, String noteId, User user, Note note);

    /**
     * The request did not reach the server or got no usable reply; id is the note id or the
     * request type.
     */
    void onError(Exception error, String id);
}
