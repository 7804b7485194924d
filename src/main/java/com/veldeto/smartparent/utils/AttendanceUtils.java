/*
 * Turns attendance requests and replies for one student into JSON and local database rows.
 * buildAttendanceJson makes the request body. saveAttendanceResponse walks the reply's attendance
 * object in a fixed order, writing each part through one AttendancesRepository: daily in and out
 * times, then holidays, then weekly non-working days, then the class name. generateCalendar parses
 * a yyyy-MM-dd date range and hands it to CalenderFormat to create records.
 */
package com.veldeto.smartparent.utils;

import android.content.Context;

import com.veldeto.smartparent.calendar.CalenderFormat;
import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceUtils {

    /**
     * Returns JSON text holding pid, fromdate and todate. For an id of 0 nothing is put, so the
     * result is {}. A non-numeric id makes parseInt throw NumberFormatException, which is not
     * caught here.
     */
    public static String buildAttendanceJson(String studentId, String from_date, String to_date) {
        JSONObject jsonLastSyncTsReq = new JSONObject();
        try {
            if (Integer.parseInt(studentId) == 0) {
                UoloLogger.info("Attendance Utils", "Student id is zero");
            } else {
                jsonLastSyncTsReq.put("pid", studentId);
                jsonLastSyncTsReq.put("fromdate", from_date);
                jsonLastSyncTsReq.put("todate", to_date);
            }
        } catch (JSONException e) {
            UoloLogger.info("Attendance Utils", "buildJson JSONException" + e);
        }
        return jsonLastSyncTsReq.toString();
    }

    /**
     * A fromDate that fails to parse is only logged, so CalenderFormat receives null for it. A
     * toDate that fails to parse throws ParseException to the caller.
     */
    public static void generateCalendar(int studentId, String fromDate, String toDate, Context context) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dFromDate = null;
        try {
            dFromDate = formatter.parse(fromDate);
        } catch (ParseException e) {
            UoloLogger.errorWithException("Attendance Utils", "ParseException",e);
        }
        Date dToDate = formatter.parse(toDate);

        CalenderFormat calendarFormat = new CalenderFormat(dFromDate, dToDate, studentId, context);
        calendarFormat.createAttendanceRecords();
    }

    /**
     * The studentId string is parsed once and used as the parent id for every repository call. Any
     * JSONException, such as a missing IN key in one entry, stops all later entries and sections,
     * while writes already made stay in place.
     */
    public static void saveAttendanceResponse(JSONObject response, String studentId, Context context){
        int parentId = Integer.parseInt(studentId);
        JSONArray jsonAtdObjArr;
        AttendancesRepository attendanceRepo = new AttendancesRepository(context);

        // A null response writes nothing.
        if (response != null) {
            UoloLogger.info("Attendance Utils", "jsonAtndObjRes Responce " + response.toString());
            try {
                JSONObject jresObj = response.getJSONObject("response");
                JSONObject jAtndObj = jresObj.getJSONObject("attendance");
                // Each attendance entry is matched by date. A row that already exists gets new in
                // and out times through updateTimes; otherwise a row is inserted with both flags
                // false.
                if (jAtndObj.has("Attendance")) {

                    jsonAtdObjArr = jAtndObj.getJSONArray("Attendance");
                    ArrayList<Attendance> attObjList = new ArrayList<>();

                    int atdObjJsonCount = jsonAtdObjArr.length();
                    for (int i = 0; i < atdObjJsonCount; i++) {
                        JSONObject jsonAtdComObj = jsonAtdObjArr.getJSONObject(i);
                        String date = jsonAtdComObj.get("DATE").toString();
                        String intime = jsonAtdComObj.get("IN").toString();
                        String outtime = jsonAtdComObj.get("OUT").toString();
                        UoloLogger.info("Attendance Utils", date + "  " + intime + "  " + outtime);

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date jDate = null;
                        try {
                            jDate = formatter.parse(date);
                        } catch (ParseException e) {
                            UoloLogger.errorWithException("Attendance Utils", "ParseException",e);
                        }
                        Attendance attendanceObj = new Attendance(parentId,null,date,intime,outtime,false,false);

                        boolean isDateExist = attendanceRepo.hasAttendance(date,parentId);

                        if(isDateExist){
                            attendanceRepo.updateTimes(parentId,date,intime,outtime);
                        }else {
                            attendanceRepo.insert(new Attendance(parentId, null, date, intime, outtime, false, false));
                        }
                    }
                }
                if(jAtndObj.has("Holidays")){
                    JSONArray holidaysObj = jAtndObj.getJSONArray("Holidays");
                    int holidays_count = holidaysObj.length();

                    // clearHoliday runs once for this parent before the loop. Each listed date is
                    // then marked on an existing row, or inserted as a new row with no times and
                    // the first flag true.
                    attendanceRepo.clearHoliday(parentId);

                    for (int k = 0; k < holidays_count; k++) {
                        JSONObject jsonHolidaysObj = holidaysObj.getJSONObject(k);
                        String date = jsonHolidaysObj.get("date").toString();
                        boolean isDateExist = attendanceRepo.hasAttendance(date,parentId);

                        if(isDateExist){
                            attendanceRepo.markHoliday(date,parentId);
                        }
                        else{
                            attendanceRepo.insert(new Attendance(parentId,null,date,null,null, true,false));
                        }
                    }
                }

                // non working days
                if(jAtndObj.has("NonWorkingDays")){
                    JSONArray nonWorkingObj = jAtndObj.getJSONArray("NonWorkingDays");
                    int nonWorkingObjJsonCount = nonWorkingObj.length();
                    for (int k = 0; k < nonWorkingObjJsonCount; k++) {
                        JSONObject jsonHolidaysObj = nonWorkingObj.getJSONObject(k);
                        // N is compared with Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
                        // 7 for Saturday, so an N of 1 marks Sundays.
                        int nonWorkingday = Integer.parseInt(jsonHolidaysObj.get("N").toString());
                        UoloLogger.info("Attendance Utils", "N   " + Integer.toString(nonWorkingday));
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        // getAll is read again for each N entry, after the attendance and holiday
                        // rows above were written. The date of every returned row is parsed and
                        // checked. A date that fails to parse is logged and skipped.
                        ArrayList<Attendance> allAtndList = (ArrayList<Attendance>) attendanceRepo.getAll();
                        for (int m = 0; m < allAtndList.size(); m++) {
                            String atndDate = allAtndList.get(m).getDate();
                            try {
                                Date date = formatter.parse(atndDate);
                                Calendar c = Calendar.getInstance();
                                c.setTime(date);

                                if(c.get(Calendar.DAY_OF_WEEK) == nonWorkingday){
                                    attendanceRepo.markNoWorkingDay(atndDate,parentId);
                                }
                            } catch (ParseException e) {
                                UoloLogger.errorWithException("Attendance Utils", "ParseException",e);
                            }
                        }
                    }
                }

                //class name
                if(jAtndObj.has("Class")){
                    JSONArray classObjArray = jAtndObj.getJSONArray("Class");
                    int classObtCount = classObjArray.length();
                    for (int a = 0; a < classObtCount; a++) {
                        JSONObject jObj = classObjArray.getJSONObject(a);
                        String className  = jObj.get("classname").toString();
                        // updateClassName is called once for each entry, in array order, always
                        // with the same parent id.
                        attendanceRepo.updateClassName(className,parentId);
                    }
                }

            } catch (JSONException e) {
                UoloLogger.info("Attendance Utils", "JSONException" + e);
            }
        }
    }
}
