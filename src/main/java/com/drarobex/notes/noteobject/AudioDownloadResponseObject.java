/*
 * Bundles a Note with its adapter position and the RecyclerView holder that shows it, so all three
 * travel as one value. Only the note and the position have getters.
 */
package com.drarobex.notes.noteobject;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.commons.database.model.Note;

public class AudioDownloadResponseObject {

    RecyclerView.ViewHolder viewHolder;
    Note note;
    int position;

    public AudioDownloadResponseObject(Note note, int position,RecyclerView.ViewHolder viewHolder) {
        this.note = note;
        this.viewHolder = viewHolder;
        this.position = position;
    }

    public Note getNote() {
        return note;
    }

    public int getPosition() {
        return position;
    }
}
