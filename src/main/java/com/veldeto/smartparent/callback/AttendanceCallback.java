package com.veldeto.smartparent.callback;

/**
 * Told when a child's attendance has been saved locally; the argument is the day (yyyy-MM-dd)
 * whose rows the listener should read again.
 */
public interface AttendanceCallback {

    void onAttendanceUpdate(String response);
}
