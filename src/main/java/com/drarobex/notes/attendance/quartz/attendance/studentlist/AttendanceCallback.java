/*
 * Callbacks that StudentListActivity implements to receive selected absentees and show messages.
 */
package com.drarobex.notes.attendance.quartz.attendance.studentlist;

import java.util.List;

public interface AttendanceCallback {
    void onStudentsLoaded(List<StudentData> students);
    void showMessage(String message);
}
