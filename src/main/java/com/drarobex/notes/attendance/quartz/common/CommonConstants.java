/*
 * Shared static values for the attendance code: string keys (such as PEOPLE_SYNC and
 * ATTND_SYNC_TS), two date/time patterns, and integer sync-state values. None of the fields are
 * final, so any code can reassign them at runtime.
 */
package com.drarobex.notes.attendance.quartz.common;

public class CommonConstants {
    
    /* System Settings Constants */
    public static String SYS_SETT_KEY = "SYS_SETT";
    public static String PEOPLE_SYNC_KEY = "PEOPLE_SYNC";
    public static String ATTENDANCE_SYNC_SFS_KEY = "attendance_sync_sfs";
    public static String ATTND_SYNC_TS_KEY = "ATTND_SYNC_TS";
    public static String ATTND_SYNC_KEY = "ATTND_SYNC";
    public static String PEOPLE_SYNC_TS = "PEOPLE_SYNC_TS";
    public static String Module_Attendance_key = "Module_Attendance_key";
    public static String SPL_ATTENDANCE_KEY = "splattendance";
    /**
     * Date and time pattern used by the attendance code. It is zero-padded and ordered year first,
     * so its strings sort in time order when compared as text.
     */
    public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String DATE_FORMAT = "dd-MM-yyyy";
    /**
     * The value 0 is shared by SYNC_STATE_IDLE and SYNC_STATE_FAILED, and the value 1 by
     * SYNC_FLAG_SET and SYNC_FLAG_ENABLED, so a stored integer matches both names of its pair.
     */
    public static int SYNC_STATE_IDLE= 0;
    public static int SYNC_FLAG_SET= 1;
    public static int SYNC_STATE_FAILED = 0;
    public static int SYNC_FLAG_ENABLED = 1;

}
