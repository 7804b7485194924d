/*
 * Pairs a note with an integer position. Both are set in the constructor and read through getters,
 * and with no setters an instance never changes.
 */
package com.drarobex.notes.communication;

import com.drarobex.notes.commons.database.model.Note;

public class MediaUploaderEvent {
    private Note note;
    private int position;

    public MediaUploaderEvent(Note note, int position) {
        this.note = note;
        this.position = position;
    }

    public Note getNote() {
        return note;
    }

    public int getPosition() {
        return position;
    }
}
