package com.drarobex.notes.ui.schedulednotes;

/**
 * Presenter for a channel's scheduled notes screen, driven by the activity.
 */
interface ScheduleNotesPresenter {

     void clearSelection();
     void loadNotes(boolean notify);
     void deleteSelectedNotes();
     void destroy();
}
