/*
 * An empty subtype of NoteObjectInterface that CheckListNoteObject implements.
 */
package com.drarobex.notes.noteobject;

import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;

public interface CheckListNoteObjectInterface extends NoteObjectInterface {
}
