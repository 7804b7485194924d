/*
 * Bundles a note with its list position and the RecyclerView holder of that row. All three are
 * assigned once in the constructor. note and holder are package-private, so classes in this
 * package can reach them without the getters.
 */
package com.drarobex.notes.communication;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.commons.database.model.Note;

public class MediaDownloaderEvent {

    Note note;
    private int position;
    RecyclerView.ViewHolder holder;

    /**
     * downloadTag and downloadType are static and non-final, so a single assignment anywhere
     * changes them for every instance.
     */
    public static String downloadTag = "media_download";
    public static int downloadType = 2;

    public MediaDownloaderEvent(Note note, int position, RecyclerView.ViewHolder holder) {
        this.note = note;
        this.position = position;
        this.holder = holder;
    }

    public Note getNote() {
        return note;
    }

    public int getPosition() {
        return position;
    }

    public RecyclerView.ViewHolder getHolder() {
        return holder;
    }
}
