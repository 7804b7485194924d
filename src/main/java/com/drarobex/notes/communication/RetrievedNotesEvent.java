/*
 * Stores the list passed to the constructor and returns that same reference from getNotes.
 */
package com.drarobex.notes.communication;

import java.util.List;

public class RetrievedNotesEvent {
    private List<String> notes;

    public RetrievedNotesEvent(List<String> notes) {
        this.notes = notes;
    }


    public List<String> getNotes() {
        return notes;
    }
}
