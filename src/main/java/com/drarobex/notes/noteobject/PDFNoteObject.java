/*
 * Holds a file attachment note together with its media fields: path, CDN path, local path, size,
 * media type, file name and watermark flag. setNote loads these from the Note after the parent
 * loads it. getNote calls prepareForSave, then writes the fields back onto the parent's Note along
 * with note_type. The aux text carries the file extension, and note type 7 is always mapped to
 * pdf.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;

public class PDFNoteObject extends GenericNoteObject implements ImageNoteObjectInterface {

    private boolean loaded=false;
    /**
     * Copied from the Note in setNote instead of being fixed, so this one class serves several
     * note types; getReminderId returns it.
     */
    private int noteType;
    private String mmPathCdn;
    private long mmSize;
    private int mmType;
    private String mmPath;
    private String mmPathLocal;
    private boolean hasWatermark;


    public PDFNoteObject(Context context, Note message) {
        super(message);

    }

    @Override
    public int getReminderId() {
        return noteType;
    }

    @Override
    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    @Override
    public Note getNote() {
        prepareForSave();

        note=super.getNote();

        // The file name travels in extra text and the extension in aux text, mirroring the reads
        // in setNote.
        note.note_type = getReminderId();
        note.mmpathcdn=getMmPathCdn();
        note.mmpath=getMmPath();
        note.mmpath_local=getMmPathLocal();
        note.mmsize=getMmSize();
        note.mmtype=getMmType();
        note.file_name = getExtraText();
        note.extension_type=getAuxText();
        note.has_watermark=hasWatermark();
        return note;
    }

    @Override
    public void setNote(Note note) {
        UoloLogger.info("PDFNoteObject","setModel");
        super.setNote(note);
        setNoteType(this.note.note_type);
        setMmPath(this.note.mmpath);
        setMmPathCdn(this.note.mmpathcdn);
        setMmPathLocal(this.note.mmpath_local);
        setMmSize(this.note.mmsize);
        setMmType(this.note.mmtype);
        setExtraText(this.note.file_name);
        // Type 7 forces the extension whatever the Note stores: a type 7 Note with a null
        // extension_type still gets aux text pdf. Every other type copies extension_type as is,
        // null included.
        if(this.note.note_type==7){
            setAuxText("pdf");
        }else{
            setAuxText(this.note.extension_type);
        }
        setHasWatermark(this.note.has_watermark);

    }

    public String getMmPathCdn() {
        return mmPathCdn;
    }

    public void setMmPathCdn(String mmPathCdn) {
        this.mmPathCdn = mmPathCdn;
    }

    public long getMmSize() {
        return mmSize;
    }

    public void setMmSize(long mmSize) {
        this.mmSize = mmSize;
    }

    public String getMmPathLocal() {
        return mmPathLocal;
    }

    public void setMmPathLocal(String mmPathLocal) {
        this.mmPathLocal = mmPathLocal;
    }

    public String getMmPath() {
        return mmPath;
    }

    public void setMmPath(String mmPath) {
        this.mmPath = mmPath;
    }

    public int getMmType() {
        return mmType;
    }

    public void setMmType(int mmType) {
        this.mmType = mmType;
    }

    /**
     * Returns the note field without running getNote, so values changed through the setters here
     * do not appear until getNote writes them.
     */
    public Note getModel() {
        return note;
    }

    public boolean hasWatermark() {
        return hasWatermark;
    }

    public void setHasWatermark(boolean hasWatermark) {
        this.hasWatermark = hasWatermark;
    }

}
