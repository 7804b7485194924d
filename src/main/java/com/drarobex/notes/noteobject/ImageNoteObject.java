/*
 * An image note object of type 3 that adds media columns (the mmpath values, size, media type and
 * watermark flag) to the base mapping, plus in-memory upload and bitmap state. setNote copies
 * those columns after the base fields. getNote writes them onto the same Note after the base class
 * writes its own.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;
import android.graphics.Bitmap;

import com.drarobex.notes.commons.database.model.Note;

public class ImageNoteObject extends GenericNoteObject implements ImageNoteObjectInterface {

    /**
     * Field initialisers run after super(imageNote). Fields without one, such as mmpath, keep what
     * setNote stored, and adding an initialiser would overwrite those values. This field is still
     * 0 during that call, so setNoteType receives 0 then, while getReminderId returns 3
     * afterwards.
     */
    private int noteType5 = 3;
    private String mmpathCdn;
    private String mmpath;
    private int mediaType;
    private String mmpathLocal;
    private long mmsize;
    private boolean hasWatermark;

    private boolean pendingUpload = false;

    private boolean uploading = false;
    /**
     * This is a separate field from the base class's thumbnail, so setThumbnail does not change
     * what getBitmap returns.
     */
    private Bitmap bitmap;

    public ImageNoteObject(Context context, Note imageNote) {
        super(imageNote);
    }

    @Override
    public int getReminderId() {
        return noteType5;
    }

    @Override
    public Note getNote() {

        prepareForSave();
        // prepareForSave runs again inside super.getNote. The note field is reassigned to the
        // returned Note, which is the same object unless it was null.
        note = super.getNote();

        note.note_type = getReminderId();

        note.mmpathcdn = getMmpathCdn();
        note.mmpath = getMmpath();
        note.mmpath_local = getMmpathLocal();
        note.mmsize = getMmsize();
        note.mmtype = getMmtype();
        note.has_watermark = hasWatermark();

        return note;
    }

    @Override
    public void setNote(Note note) {
        super.setNote(note);
        this.setNoteType(noteType5);
        // Reads through this.note, which super.setNote has just set to the argument.
        this.setMmpath(this.note.mmpath);
        this.setMmpathCdn(this.note.mmpathcdn);
        this.setMmpathLocal(this.note.mmpath_local);
        this.setMmsize(this.note.mmsize);
        this.setMmtype(this.note.mmtype);
        this.setHasWatermark(this.note.has_watermark);
    }

    public String getMmpathCdn() {
        return mmpathCdn;
    }

    public void setMmpathCdn(String mmpathCdn) {
        this.mmpathCdn = mmpathCdn;
    }

    public long getMmsize() {
        return mmsize;
    }

    public void setMmsize(long mmsize) {
        this.mmsize = mmsize;
    }

    public String getMmpathLocal() {
        return mmpathLocal;
    }

    public void setMmpathLocal(String mmpathLocal) {
        this.mmpathLocal = mmpathLocal;
    }

    public String getMmpath() {
        return mmpath;
    }

    public void setMmpath(String mmpath) {
        this.mmpath = mmpath;
    }

    public int getMmtype() {
        return mediaType;
    }

    public void setMmtype(int mmtype) {
        this.mediaType = mmtype;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean hasWatermark() {
        return hasWatermark;
    }

    public void setHasWatermark(boolean hasWatermark) {
        this.hasWatermark = hasWatermark;
    }
}
