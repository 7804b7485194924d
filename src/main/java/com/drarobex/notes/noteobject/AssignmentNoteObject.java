/*
 * A note object with type 12 that builds its Note from the fields GenericNoteObject keeps. getNote
 * runs prepareForSave, takes the Note the base class has already filled, and then writes the main
 * columns again from the same getters, so prepareForSave runs twice per call. The count, response,
 * retry and schedule columns keep the values the base class wrote.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;

public class AssignmentNoteObject extends GenericNoteObject {

    /**
     * Refers to the same Note object that super.getNote returns, which is the one given to
     * setNote. It stays null until getNote is first called.
     */
    protected Note note2;
    private int noteType = 12;

    /**
     * super(note) calls the setNote override before noteType is initialised. setNoteType
     * therefore gets 0 during construction, but getReminderId returns 12 once construction ends.
     */
    public AssignmentNoteObject(Context context, Note note) {
        super(note);
    }

    @Override
    public int getReminderId() {
        return noteType;
    }

    @Override
    public Note getNote() {
        prepareForSave();
        note2 = super.getNote();

        note2.id = getFolderName();
        note2.local_id = getLink();
        note2.composer_id = getOwnerName();
        note2.title = getSubtitle();
        note2.message = getContent();
        note2.tags = getTagString();
        note2.read_status = getIndex();
        note2.channel_id = getLocation();
        note2.recipient_id = getSummary();

        note2.mtype = getMessageType();
        note2.note_status = getNoteStatus();
        note2.note_delivery_ts = getNoteDeliveryTs();
        note2.note_read_ts = getNoteReadTs();
        // getReminderId returns this class's noteType, which is 12 once construction ends, so 12
        // is stored whatever note_type the loaded Note had.
        note2.note_type=getReminderId();
        note2.capture_ts = getModifiedDate();

        note2.src = getSrc();
        note2.state = getAttachmentCount();

        note2.divid = getDivId();

        note2.systemIsDeleted = isSystemIsDeleted();
        note2.systemCreatedAt = getRemindDate();
        note2.systemUpdatedAt = getSystemUpdatedAt();
		note2.systemCreatedBy = getAuthor();
        note2.systemUpdatedBy = getSystemUpdatedBy();

        return note2;
    }

    @Override
    public void setNote(Note note) {
        super.setNote(note);
        setNoteType(noteType);
    }
}
