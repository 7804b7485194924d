/*
 * Wraps a Note of kind 11. setNote forces the type to 11 after the parent loads the Note. getNote
 * calls prepareForSave, stores the parent's Note in the inherited note field and stamps note_type
 * 11 on it.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;

public class OtherNoteObject extends GenericNoteObject {

    private int noteType=11;

    public OtherNoteObject(Context context, Note message) {
        super(message);
    }

    @Override
    public int getReminderId() {
        return noteType;
    }

    @Override
    public Note getNote() {
        prepareForSave();
        note=super.getNote();
        note.note_type = getReminderId();
        return note;

    }

    @Override
    public void setNote(Note note) {
        super.setNote(note);
        setNoteType(noteType);
    }
}
