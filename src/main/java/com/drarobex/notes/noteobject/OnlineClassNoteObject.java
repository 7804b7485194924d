/*
 * Wraps a Note of kind 13. setNote loads the Note through the parent and then forces the type to
 * 13. getNote calls prepareForSave, takes the parent's Note and overwrites many of its fields from
 * this object's getters before returning it. The Note built most recently is also kept in note3.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;

public class OnlineClassNoteObject extends GenericNoteObject {

    /**
     * Holds the Note produced by the latest getNote call, and stays null until getNote first runs.
     */
    protected Note note3;
    /**
     * Fixed type code that getReminderId returns, so getNote writes 13 into note_type.
     */
    private int noteType=13;

    public OnlineClassNoteObject(Context context, Note message) {
        super(message);

    }

    @Override
    public Note getNote() {

        prepareForSave();

        // Each assignment below replaces whatever the parent wrote into that field, so the getters
        // named here decide the saved values.
        note3=super.getNote();
        note3.id          = this.getFolderName();
        note3.local_id    = this.getLink();
        note3.composer_id = this.getOwnerName();
        note3.title    = this.getSubtitle();
        note3.message  = this.getContent();
        note3.tags                 = this.getTagString();
        note3.read_status          = this.getIndex();
        note3.channel_id           = this.getLocation();
        note3.recipient_id         = this.getSummary();
        note3.mtype               = this.getMessageType();
        note3.note_status         = this.getNoteStatus();
        note3.note_delivery_ts    = this.getNoteDeliveryTs();
        note3.note_read_ts        = this.getNoteReadTs();
        note3.note_type           = this.getReminderId();
        note3.capture_ts          = this.getModifiedDate();

        note3.src          =        this.getSrc();
        note3.state        =        this.getAttachmentCount();
        note3.divid        =        this.getDivId();
        note3.systemIsDeleted        =   this.isSystemIsDeleted();
        note3.systemCreatedAt        =   this.getRemindDate();
        note3.systemUpdatedAt        =   this.getSystemUpdatedAt();
        note3.systemCreatedBy        =   this.getAuthor();
        note3.systemUpdatedBy        =   this.getSystemUpdatedBy();


        return note3;
    }

    @Override
    public void setNote(Note note) {
        super.setNote(note);
        // Called after the parent has loaded the Note, so the type is 13 whatever note_type the
        // Note carried.
        setNoteType(noteType);
    }

    @Override
    public int getReminderId() {
        return noteType;
    }

}
