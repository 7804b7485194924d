package com.drarobex.notes.ui.schedulednotes;

/**
 * Presenter for a channel's scheduled notes screen, driven by the activity.
 */
interface ScheduleNotesPresenter {

     void clearSelection();
     void loadNotes(boolean notify);
     void deleteSelectedNotes();
     void destroy();
     /** Drops the event subscriptions of the presenter and its list when the screen goes. */
     void release();
}
