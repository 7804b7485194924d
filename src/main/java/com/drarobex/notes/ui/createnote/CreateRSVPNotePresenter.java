/*
 * Adds begin and end calendars to the note presenter; the setters take picker values and may
 * reject them.
 */
package com.drarobex.notes.ui.createnote;

import java.util.Calendar;

public interface CreateRSVPNotePresenter extends CreateNotePresenter {
    Calendar getBeginCalendar();
    void setBeginTime(int hour, int minute);
    void setBeginDate(int year, int month, int day);
    Calendar getEndCalendar();
    void setEndTime(int hour, int minute);
    void setEndDate(int year, int month, int day);
}
