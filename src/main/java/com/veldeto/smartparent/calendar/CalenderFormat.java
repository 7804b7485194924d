/*
 * Fills the attendance store with one default record for each calendar day between two dates for a
 * single student, skipping days that already have a record. Days are walked with a Calendar,
 * formatted as yyyy-MM-dd, and checked through AttendancesRepository before insertion, so running
 * it twice adds nothing new.
 */
package com.veldeto.smartparent.calendar;

import android.content.Context;

import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalenderFormat {
    private final String tag = "Calender Format";
    int studentId;
    Date startDate, endDate;
    Context context;

    AttendancesRepository attendancesRepository;

    public CalenderFormat(Date startDate, Date endDate, int studentId, Context context) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.studentId = studentId;
        this.context = context;
        this.attendancesRepository = new AttendancesRepository(context);
    }

    public void createAttendanceRecords() {
        try {
            Calendar startCalender = Calendar.getInstance();
            Calendar endCalender = Calendar.getInstance();
            startCalender.setTime(startDate);
            endCalender.setTime(endDate);
            // Compares full instants, so the end day is included only when the start's time of day
            // is not later than the end's; a start and end at the same moment give one record.
            while (!startCalender.after(endCalender)) {
                Date currentDate = startCalender.getTime();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = simpleDateFormat.format(currentDate);

                Attendance attendance = new Attendance(studentId, null, dateString, null, null, false, false);
                if (attendancesRepository.findByDateAndStudent(dateString, studentId).isEmpty())
                    attendancesRepository.insert(attendance);

                // execute for the next date
                startCalender.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
            // Any failure stops the walk; records already inserted for earlier days stay.
            UoloLogger.info(tag, e.toString());
        }
    }
}
