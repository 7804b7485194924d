package com.drarobex.notes.commons.database.model;

/**
 * A plain holder for one Note. It has no table annotation, so it is never stored itself, and the
 * note is not checked for null.
 */
public class ScheduledNoteUpdate {

    private Note note;

    /**
     * Constructor
     * @param note      the scheduled note
     */
    public ScheduledNoteUpdate(Note note) {
        this.note = note;
    }

    /**
     * Returns the note
     * @return          the scheduled note
     */
    public Note getNote() {
        return note;
    }

    /**
     * Sets the note of the scheduled update
     * @param note      the scheduled note
     */
    public void setNote(Note note) {
        this.note = note;
    }

}
