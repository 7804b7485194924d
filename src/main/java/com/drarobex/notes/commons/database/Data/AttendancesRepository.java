/*
 * Keeps attendance rows per student, keyed by a date string and a student id, with in and out
 * times and flags for holiday and non-working day. Every query and update builder filters or sets
 * columns by literal names (date, studentId, isHoliday, isNoWorkingDay, inTime, outTime,
 * className), so these strings must match the Attendance table. Lookups fall back to an empty
 * list, false or null on SQL failure, and the update methods swallow errors silently. clearTable
 * calls releaseHelper on the DatabaseManager after a successful clear.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AttendancesRepository {

    private DatabaseManager databaseManager;
    private DatabaseHelper databaseHelper;

    private Dao<Attendance, Integer> attendanceDao;

    public AttendancesRepository(Context context) {

        // Only SQLException is caught; if it occurs, attendanceDao stays null and every later
        // method throws a NullPointerException when building its query.
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            this.attendanceDao = databaseHelper.getAttendanceDao();
        }   catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
    }
    public int insert(Attendance attendance) {

        try {
            // Returns the number of rows created, or 0 after logging a failure.
            return attendanceDao.create(attendance);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return 0;
    }

    public List<Attendance> getAll() {
        try {
            return attendanceDao.queryForAll();
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
            return null;
        }
    }

    /**
     * True when at least one row exists for this date and student. The date string must be written
     * exactly as stored, because it is compared with eq.
     */
    public boolean hasAttendance(String date, int studentId) {
        List<Attendance> attendanceList = new ArrayList<Attendance>();
        QueryBuilder<Attendance, Integer> queryBuilder = attendanceDao.queryBuilder();
        try {
            queryBuilder.where().eq("date", date).and().eq("studentId", studentId);
            PreparedQuery<Attendance> preparedQuery = queryBuilder.prepare();
            attendanceList = attendanceDao.query(preparedQuery);

            if (!attendanceList.isEmpty() && attendanceList.size() > 0) {
                return true;
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return false;
    }

    public boolean hasRecords(int studentId) {
        List<Attendance> attendanceList = new ArrayList<Attendance>();
        QueryBuilder<Attendance, Integer> queryBuilder = attendanceDao.queryBuilder();
        try {
            // Fetches every row of the student just to test for any, so the cost grows with the
            // student's history.
            queryBuilder.where().eq("studentId", studentId);
            PreparedQuery<Attendance> preparedQuery = queryBuilder.prepare();
            attendanceList = attendanceDao.query(preparedQuery);
            return !attendanceList.isEmpty() && attendanceList.size() > 0;
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return false;
    }

    public List<Attendance> findByDateAndStudent(String date, int studentId) {
        List<Attendance> attendanceList = new ArrayList<Attendance>();
        QueryBuilder<Attendance, Integer> queryBuilder = attendanceDao.queryBuilder();
        try {
            queryBuilder.where().eq("date", date).and().eq("studentId", studentId);
            PreparedQuery<Attendance> preparedQuery = queryBuilder.prepare();
            attendanceList = attendanceDao.query(preparedQuery);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return attendanceList;
    }

    /**
     * Newest non-holiday date for the student, or null when there is none or the query failed.
     * Rows flagged isNoWorkingDay are not excluded.
     */
    public String getLastWorkingDate(int studentId) {
        List<Attendance> attendanceList = new ArrayList<Attendance>();
        QueryBuilder<Attendance, Integer> queryBuilder = attendanceDao.queryBuilder();
        String lastWorkingDate = null;
        try {
            // Dates are stored as strings, so descending order is string order. This matches time
            // order only when the format puts the year first and zero-pads each field.
            queryBuilder.limit(1L).orderBy("date", false).where().eq("studentId", studentId)
                    .and().eq("isHoliday", false);
            PreparedQuery<Attendance> preparedQuery = queryBuilder.prepare();
            attendanceList = attendanceDao.query(preparedQuery);
            if (!attendanceList.isEmpty()) {
                lastWorkingDate = attendanceList.get(0).getDate();
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return lastWorkingDate;
    }

    /**
     * Only rows that already exist for this date are changed; when none match, nothing is
     * inserted. Recording times also clears both holiday flags, turning the day back into a
     * working day.
     */
    public void updateTimes(int studentId, String date, String inTime, String outTime) {
        UpdateBuilder<Attendance, Integer> attendanceUpdateBuilder = attendanceDao.updateBuilder();
        try {
            attendanceUpdateBuilder.where().eq("date", date).and().eq("studentId", studentId);
            attendanceUpdateBuilder.updateColumnValue("inTime", inTime);
            attendanceUpdateBuilder.updateColumnValue("outTime", outTime);
            attendanceUpdateBuilder.updateColumnValue("isHoliday", false);
            attendanceUpdateBuilder.updateColumnValue("isNoWorkingDay", false);
            attendanceUpdateBuilder.update();
        } catch (SQLException e) {
        }
    }

    public void markHoliday(String date, int studentId) {
        UpdateBuilder<Attendance, Integer> attendanceUpdateBuilder = attendanceDao.updateBuilder();
        try {
            attendanceUpdateBuilder.where().eq("date", date).and().eq("studentId", studentId);
            // Only the holiday flag changes; times and isNoWorkingDay keep their values.
            attendanceUpdateBuilder.updateColumnValue("isHoliday", true);
            attendanceUpdateBuilder.update();
        } catch (SQLException e) {
        }
    }

    public void clearHoliday(int studentId) {
        UpdateBuilder<Attendance, Integer> attendanceUpdateBuilder = attendanceDao.updateBuilder();
        try {
            // No date filter, so the holiday flag is cleared on every row of the student.
            attendanceUpdateBuilder.where().eq("studentId", studentId);
            attendanceUpdateBuilder.updateColumnValue("isHoliday", false);
            attendanceUpdateBuilder.update();
        } catch (SQLException e) {
        }
    }

    public void updateClassName(String className, int studentId) {
        UpdateBuilder<Attendance, Integer> attendanceUpdateBuilder = attendanceDao.updateBuilder();
        try {
            // Applies to all of the student's rows, past dates included.
            attendanceUpdateBuilder.where().eq("studentId", studentId);
            attendanceUpdateBuilder.updateColumnValue("className", className);
            attendanceUpdateBuilder.update();
        } catch (SQLException e) {
        }
    }

    public void markNoWorkingDay(String date, int studentId) {
        UpdateBuilder<Attendance, Integer> attendanceUpdateBuilder = attendanceDao.updateBuilder();
        try {
            attendanceUpdateBuilder.where().eq("date", date).and().eq("studentId", studentId);
            // Marks a non-working day without touching isHoliday, so a row can carry both flags
            // until updateTimes clears them.
            attendanceUpdateBuilder.updateColumnValue("isNoWorkingDay", true);
            attendanceUpdateBuilder.update();
        } catch (SQLException e) {
        }
    }

    /**
     * Returns an empty list both when the student has no rows and when the query failed.
     */
    public List<Attendance> findByStudent(int studentId) {
        List<Attendance> attendanceList = new ArrayList<Attendance>();
        QueryBuilder<Attendance, Integer> queryBuilder = attendanceDao.queryBuilder();
        try {
            queryBuilder.where().eq("studentId", studentId);
            PreparedQuery<Attendance> preparedQuery = queryBuilder.prepare();
            attendanceList = attendanceDao.query(preparedQuery);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
        return attendanceList;
    }

    /*
    Deleting student data from table attendances
     */
    public void deleteByStudent(int studentId) {
        // Removes every row for the student, across all dates.
        DeleteBuilder<Attendance, Integer> deleteBuilder = attendanceDao.deleteBuilder();

        try {
            deleteBuilder.where().eq("studentId", studentId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttendanceRepository", "SQLException", e);
        }
    }

    public boolean clearTable(){
        boolean cleaned = false;
        // clearTable reports success as a boolean. Only after a successful clear is the helper
        // released, while this instance still holds its earlier helper and DAO references.
        cleaned = databaseHelper.clearTable(Attendance.class);
        if(cleaned){
            databaseManager.releaseHelper();
        }
        return cleaned;
    }
}
