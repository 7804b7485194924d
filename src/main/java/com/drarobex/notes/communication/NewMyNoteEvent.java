/*
 * Carries an optional note, a tag and a public refresh flag. Only the three-argument constructor
 * sets refresh; the other two leave it false, and the tag-only one also leaves note null.
 */
package com.drarobex.notes.communication;

import com.drarobex.notes.commons.database.model.Note;

public class NewMyNoteEvent {
    public Note note;
    private String tag;
    public boolean refresh = false;


    /**
     * refresh is taken as a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed into the field.
     */
    public NewMyNoteEvent(Note note,Boolean refresh, String tag) {
        this.note = note;
        this.tag = tag;
        this.refresh = refresh;
    }
    public NewMyNoteEvent( Note note,String tag) {
        this.note = note;
        this.tag = tag;
    }

    public NewMyNoteEvent(String tag) {
        this.tag = tag;
    }

    public Note getNote() {
        return this.note;
    }

    public boolean getRefresh() {
        return refresh;
    }
}
