/*
 * Bundles a Note with a list position and a RecyclerView view holder. Only the Note and the
 * position have getters, while the holder is reachable only inside this package.
 */
package com.drarobex.notes.noteobject;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.commons.database.model.Note;

public class PDFDownloadResponseObject {

    Note note;
    RecyclerView.ViewHolder holder;
    int position;
    public PDFDownloadResponseObject(Note note,int position, RecyclerView.ViewHolder holder) {
        this.note=note;
        this.holder=holder;
        this.position=position;
    }

    public Note getNote(){
        return note;
    }

    public int getPosition() {
        return position;
    }
}
