/*
 * Maps each attendance row to an object through ORMLite: the library uses the empty constructor
 * and the annotated fields to rebuild rows, while the full constructor builds a new row to store.
 * Every field is a column, and the getters expose all of them except id and studentId.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One day of a child's attendance: in and out times, or a holiday or non-working day.
 * date is "yyyy-MM-dd".
 */
@DatabaseTable(tableName = "attendance")
public class Attendance {

    /**
     * Left for the database to assign on insert, so the full constructor never sets it.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int studentId;
    @DatabaseField
    private String className;
    /**
     * Kept as text, so a day is matched only by the exact same string.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String inTime;
    @DatabaseField
    private String outTime;
    @DatabaseField
    private boolean isHoliday;
    @DatabaseField
    private boolean isNoWorkingDay;

    /**
     * ORMLite builds objects from rows with this constructor.
     */
    public Attendance() {
    }

    public Attendance(int studentId, String className, String date, String inTime, String outTime, boolean isHoliday, boolean isNoWorkingDay) {
        this.studentId = studentId;
        this.className = className;
        this.date = date;
        this.inTime = inTime;
        this.outTime = outTime;
        this.isHoliday = isHoliday;
        this.isNoWorkingDay = isNoWorkingDay;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        return date;
    }

    public String getInTime() {
        return inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public boolean isHoliday() {
        return isHoliday;
    }

    public boolean isNoWorkingDay() {
        return isNoWorkingDay;
    }
}
