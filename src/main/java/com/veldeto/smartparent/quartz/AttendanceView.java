/*
 * Callbacks the attendance presenter uses to render records, toggle loading and refresh
 * indicators, report a missing student, and read the chosen date.
 */
package com.veldeto.smartparent.quartz;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarobex.notes.commons.database.model.Attendance;

import java.util.List;

public interface AttendanceView {
    void showAttendances(List<Attendance> attendances);
    void showLoading();
    void hideLoading();
    SwipeRefreshLayout getRefreshLayout();
    String getSelectedDate();
    void showNoStudentError();
}
