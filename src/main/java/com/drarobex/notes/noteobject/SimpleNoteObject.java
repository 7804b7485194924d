/*
 * Wraps a plain note, adding nothing to the parent's behaviour except reporting type 1 from
 * getReminderId.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;

public class SimpleNoteObject extends GenericNoteObject implements NoteObjectInterface {

    public SimpleNoteObject(Context context, Note message) {
        super(message);
    }

    @Override
    public int getReminderId() {
        return 1;
    }

}
