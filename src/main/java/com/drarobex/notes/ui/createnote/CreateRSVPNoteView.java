/*
 * Adds the four setters the presenter uses to show formatted event dates and times.
 */
package com.drarobex.notes.ui.createnote;

public interface CreateRSVPNoteView extends CreateNoteView {
    void setStartTimeText(String s);
    void setEndTimeText(String s);
    void setStartDateText(String s);
    void setEndDateText(String s);
}
