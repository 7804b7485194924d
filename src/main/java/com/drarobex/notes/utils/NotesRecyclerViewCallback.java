/*
 * Callbacks a notes list calls on its host to ask whether a note, RSVP note or file is selected,
 * to toggle selection, to open files, and to report an item change at a list position.
 */
package com.drarobex.notes.utils;

import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.RSVPNoteObject;

public interface NotesRecyclerViewCallback {

    boolean isNoteSelected(NoteObjectInterface note);

    boolean isRsvpNoteSelected(RSVPNoteObject note);

    boolean isFileSelected(String noteId);

    boolean toggleNoteSelection(NoteObjectInterface note);

    boolean toggleFileSelection(String noteId);

    boolean canOpenFile(String noteId);

    void openFile(String noteId);

    void onNoteItemChanged(String noteTitle, int pos);

}
