/*
 * An audio note object whose getReminderId always returns 6, so getNote stores type 6. It keeps a
 * local path copied from the Note at construction. The playing, downloaded, visible and progress
 * values live in GenericNoteObject fields, and this class only adds accessors for them.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;

public class AudioNoteObject extends GenericNoteObject {

    private String mmpathLocal;


    public AudioNoteObject(Context context, Note note) {
        super(note);
        // This runs after super(note), so the Note is already stored. A later setNote call does
        // not refresh mmpathLocal unless loadFromNote is called again.
        loadFromNote(note);
    }

    public String getMmpathLocal() {
        return mmpathLocal;
    }

    public void loadFromNote(Note note) {
        this.mmpathLocal = note.mmpath_local;
    }

    public Note getRawNote() {
        return note;
    }

    /**
     * Reads the Note held by the base class directly, not a cached field.
     */
    public Long getMmsize() {
        return note.mmsize;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int getReminderId() {
        return 6;
    }

}
