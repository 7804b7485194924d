/*
 * Declares the calls AttendanceFragment makes on its presenter: attach and detach, three ways to
 * request attendance reported as raw text to an AttendanceCallback, parsing that text, and a day
 * type per date.
 */
package com.veldeto.smartparent.quartz;

import android.content.Context;

import com.veldeto.smartparent.callback.AttendanceCallback;
import com.drarobex.notes.commons.database.model.Attendance;

import java.util.List;

public interface AttendancePresenter {

    void attachView();
    void fetchAttendance(AttendanceCallback attendanceCallback);
    void loadAttendance(AttendanceCallback attendanceCallback, Context context);
    /**
     * AttendanceFragment compares the returned value with 2 and 3 to pick its message.
     */
    int getDayType(String date);
    void detachView();
    void resumeUpdates(AttendanceCallback attendanceCallback);
    void refreshAttendance(AttendanceCallback attendanceCallback);
    List<Attendance> parseAttendance(String response);
}
