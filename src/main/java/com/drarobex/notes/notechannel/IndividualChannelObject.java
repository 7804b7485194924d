/*
 * One-to-one channel: it behaves like the generic channel, but mergeNote accepts a note by its
 * recipient instead of by its channel id.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.AppNoteUtils;

public class IndividualChannelObject extends GenericChannelObject {


    /**
     * Accepts a note whose recipient_id equals either this channel's id or otherUserId, so
     * recipient_id must be set. After that it works as the base method: the index of the local_id
     * match, 0 when the note is prepended, -1 when it is rejected or cannot be built.
     */
    @Override
    public int mergeNote(final Note note) {
        if (!note.recipient_id.equals(getChannelId()) && !note.recipient_id.equals(otherUserId)) {
            UoloLogger.error("IndieChannelObject", "different channel. don't add");
            return -1;
        }

        UoloLogger.info("IndieChannelObject", "add note: " + note.channel_id);

        for (int i = 0; i < noteObjects.size(); i++) {
            NoteObjectInterface n = noteObjects.get(i);
            if (n.getFolderName().equals(note.local_id)) {
                note.state = 1;
                n.setNote(note);
                return i;
            }
        }

        //add new note
        NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
        if (n == null)
            return -1;
        n.setUser(subscriberUsers.findUser(n.getOwnerName()));

        prependNote(n);

        return 0;
    }

    /**
     * Assigned only after the super constructor returns, so it is still null while the base class
     * loads notes.
     */
    private String otherUserId;

    public IndividualChannelObject(Context c, Channel channel, String otherUserId) {
        super(c, channel);

        this.otherUserId = otherUserId;
    }


}
