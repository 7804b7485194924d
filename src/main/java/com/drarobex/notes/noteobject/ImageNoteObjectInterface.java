/*
 * An empty subtype of NoteObjectInterface that ImageNoteObject implements.
 */
package com.drarobex.notes.noteobject;

import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;

public interface ImageNoteObjectInterface extends NoteObjectInterface {
}
