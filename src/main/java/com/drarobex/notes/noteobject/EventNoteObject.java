/*
 * A note object of type 5 that ignores setUser and always returns an empty title, so it never
 * looks up the composer user the way the base class does.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.user.UserObject;

public class EventNoteObject extends GenericNoteObject {

    private int noteType4 = 5;

    public EventNoteObject(Context context, Note note) {
        super(note);
    }

    @Override
    public void setUser(UserObject user)
    {
        //don't set the user
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int getReminderId() {
        return noteType4;
    }
}
