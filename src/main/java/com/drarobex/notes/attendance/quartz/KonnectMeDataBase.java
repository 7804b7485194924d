/*
 * Stores a school attendance app's local data in an SQLite database named "konnectme", at schema
 * version 2, with seven tables: division, people, classes, attendance, settings, operation windows
 * and categories. Callers pass plain strings or value objects in and get back row ids, counts or
 * lists of HashMaps keyed by column name. Most methods open a connection through this helper, run
 * one statement or query and close it before returning. Rows waiting to be sent to a server carry
 * sync_f = 0, and the unsynced queries page them oldest updt_ts first. The splattendance and gtype
 * columns may be missing from older databases, so they are added while the app runs.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.quartz.common.vo.AttendanceDetailsVO;
import com.drarobex.notes.attendance.quartz.common.vo.CategoryDetailsVO;
import com.drarobex.notes.attendance.quartz.common.vo.OperationSettingsData;
import com.drarobex.notes.attendance.quartz.service.QuartzQueries;

import java.util.ArrayList;
import java.util.HashMap;

public class KonnectMeDataBase extends SQLiteOpenHelper {


    /**
     * Map key that getActiveCategories uses for the category code, so readers of that list can use
     * the same constant.
     */
    public static String categoryCodeColumn = "catgCode";
    /**
     * Attendance column holding the capture time. insertAttendance and insertAttendanceList write
     * it, and deleteAttendanceBefore filters on it.
     */
    public static String captureTimeColumn = "capturetime";

    /**
     * Inserts without checking for existing rows, so each call adds another division row.
     */
    public void insertDivision(String div, String crte_ts, String updt_ts) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", div);
        cv.put("crte_ts", crte_ts);
        cv.put("updt_ts", updt_ts);
        sqLiteDatabase.insert("konnectmedivision", null, cv);
        sqLiteDatabase.close();
    }

    /**
     * Walks every row and keeps the name from the last row the cursor visits; with rows "A" then
     * "B" it returns "B". It returns null when the table is empty.
     */
    public String getDivisionName() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = " SELECT name FROM konnectmedivision ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        String divisionName = null;
        if (cursor.moveToFirst()) {
            do {
                divisionName = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return divisionName;
    }

    /**
     * Checks that konnectmedivision has a splattendance column, then writes the status into every
     * existing row, inserting a row holding only that column when the table is empty. Errors while
     * checking for the column or adding it are swallowed. The write runs either way and logs when
     * the insert returns -1.
     */
    public void saveSplAttendance(String status) {

        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            Boolean flag = false;
            Cursor cursor1 = sqLiteDatabase.rawQuery("PRAGMA table_info(konnectmedivision)", null);
            if (cursor1.moveToFirst()) {
                do {
                    KonnectEzUtil.logMessage("KonnectMeDataBase", "name: " + cursor1.getString(1) + " type: " + cursor1.getString(2));
                    if (cursor1.getString(1).equals("splattendance"))
                        flag = true;
                } while (cursor1.moveToNext());
            }
            cursor1.close();
            if (!flag) {
                // adds the splattendance column to older databases
                sqLiteDatabase.execSQL(QuartzQueries.ALTER_KONNECT_MEDIVISION_ADD_SPLATTENDANCE);
                // The cursor from this second table_info query is closed at once and its result is
                // not read.
                sqLiteDatabase.rawQuery("PRAGMA table_info(konnectmedivision)", null).close();

            }
        } catch (Exception e) {
        }


        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("splattendance", status);
        // A null where clause updates every row, and update returns the number of rows it changed,
        // so 0 here means the table is empty.
        long rowId = sqLiteDatabase.update("konnectmedivision", cv, null, null);
        if (rowId == 0) {
            rowId = sqLiteDatabase.insert("konnectmedivision", null, cv);
        }
        // rowId holds a row count after the update, which is never negative, so -1 can only come
        // from the insert.
        if (rowId == -1) {
            Log.i("tableData:", "insertingWasError:");
        }

        sqLiteDatabase.close();
    }

    /**
     * Reads the splattendance column of the first row, or returns null when there are no rows. The
     * column has to exist already, because SQLite rejects a SELECT that names an unknown column;
     * saveSplAttendance and onUpgrade add it.
     */
    public String getSplAttendance() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = " SELECT splattendance FROM konnectmedivision ";
        String splAttendance = null;
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            splAttendance = cursor.getString(cursor.getColumnIndex("splattendance"));
        }
        cursor.close();
        sqLiteDatabase.close();
        return splAttendance;
    }

    /**
     * Uses the retrying opener so that a locked database delays the write instead of throwing. The
     * arguments are bound, and when no row has that peopleid nothing changes.
     */
    public void updatePersonImagePath(final String imagePath, final String peopleId) {
        final SQLiteDatabase sqLiteDatabase = openWritableDatabaseWithRetry();
        final String query = " UPDATE kmepeoplemaster SET imagelocalpath = ? WHERE peopleid = ?";
        sqLiteDatabase.execSQL(query, new Object[]{imagePath, peopleId});
        sqLiteDatabase.close();
    }

    /**
     * Loops until getWritableDatabase succeeds, sleeping 500 ms after each
     * SQLiteDatabaseLockedException, with no limit on attempts. An interrupt during the sleep is
     * swallowed and the loop goes on. Any other exception reaches the caller. The caller owns the
     * returned database and must close it.
     */
    public SQLiteDatabase openWritableDatabaseWithRetry() {
        while (true) {
            try {
                return getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // ignore and retry
                }
            }
        }
    }

    /**
     * Upserts a person keyed on peopleId. The same ContentValues serve for the insert and the
     * update, so a null argument is written as NULL and overwrites the stored value on update.
     */
    public void savePerson(String peopleId, String fName, String lName, String parentName, String phone1, String phone2, String classId, String className, String tagId, String type, String image, String imageLocalPath, int syncF, String sNeed, String syncTs, String crteTs, String updtTs, int isDeleted, String category) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("peopleid", peopleId);
        cv.put("fname", fName);
        cv.put("lname", lName);
        cv.put("parentname", parentName);
        cv.put("phone1", phone1);
        cv.put("phone2", phone2);
        cv.put("classid", classId);
        cv.put("classname", className);

        cv.put("type", type);
        cv.put("tagid", tagId);
        cv.put("imageurl", image);
        cv.put("imagelocalpath", imageLocalPath);
        cv.put("sync_f", syncF);
        cv.put("sneed", sNeed);

        cv.put("sync_ts", syncTs);

        cv.put("updt_ts", updtTs);
        cv.put("isDeleted", isDeleted);
        cv.put("catg", category);
        // The lookup runs on this method's open connection and must happen before the close at the
        // end.
        if (findPersonId(peopleId, sqLiteDatabase) == null) {
            // creation timestamp is only set for new rows
            cv.put("crte_ts", crteTs);
            sqLiteDatabase.insert("kmepeoplemaster", null, cv);
        } else {
            sqLiteDatabase.update("kmepeoplemaster", cv, "peopleid= ?", new String[]{peopleId});
        }
        sqLiteDatabase.close();

    }

    /**
     * Acts as an existence check for savePerson. It returns the matching peopleid, or null when
     * there is no row. It does not close the database because the caller owns it.
     */
    private String findPersonId(String peopleId, SQLiteDatabase sqLiteDatabase) {
        String personId = null;
        String where = "peopleid= ?";
        String[] columns = new String[]{"peopleid"};

        Cursor cursor = sqLiteDatabase.query("kmepeoplemaster", columns, where, new String[]{peopleId}, null, null, null, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    personId = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return personId;
    }

    /**
     * limit goes straight into "LIMIT 0,limit", meaning offset 0 and at most limit rows; "50"
     * returns up to the 50 unsynced people with the oldest updt_ts. The tag is stored under the
     * key "tagId", spelled differently from the column name.
     */
    public ArrayList<HashMap<String, String>> getUnsyncedPeople(String limit) {
        HashMap<String, String> map;
        ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = "SELECT peopleid , tagid , crte_ts , pid FROM kmepeoplemaster WHERE sync_f = '0'" +
                "ORDER BY updt_ts ASC LIMIT 0," + limit + " ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                map = new HashMap<String, String>();
                map.put("peopleid", cursor.getString(0));
                map.put("tagId", cursor.getString(1));
                map.put("crte_ts", cursor.getString(2));
                map.put("pid", cursor.getString(3));
                maplist.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return maplist;
    }

    /**
     * Returns every person, deleted rows included, because the query has no isDeleted filter. Each
     * map holds the remote imageurl next to the local imagelocalpath.
     */
    public ArrayList<HashMap<String, String>> getPeopleImagePaths() {

        HashMap<String, String> map;
        ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = "SELECT peopleid , imageurl, imagelocalpath FROM kmepeoplemaster";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                map = new HashMap<String, String>();
                map.put("peopleid", cursor.getString(0));
                map.put("imageurl", cursor.getString(1));
                map.put("imagelocalpath", cursor.getString(2));
                maplist.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return maplist;
    }

    /**
     * count(*) always yields one row. The result is true when any attendance row has sync_f 0,
     * whatever its status, which is wider than the status 'A' filter in getUnsyncedAttendance.
     */
    public boolean hasUnsyncedAttendance() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = "SELECT count(*) FROM kmeattendance where  sync_f =  0";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        boolean res = false;
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) != 0) {
                res = true;
            }
        }

        cursor.close();
        sqLiteDatabase.close();
        return res;
    }

    /**
     * Returns the new row id from insert, or -1 when the insert fails. The creation timestamp is
     * also written as the capture time.
     */
    public long insertAttendance(String tagId, String peopleId, String status,
                                 int syn_f, String syn_ts, String cdate, String crte_ts,
                                 String updt_ts, int soption, String classId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        long lastId;
        cv.put("tagid", tagId);
        cv.put("peopleid", peopleId);


        cv.put("status", status);
        cv.put("sync_f", syn_f);
        cv.put("cdate", cdate);
        cv.put("sync_ts", syn_ts);
        cv.put("crte_ts", crte_ts);
        cv.put("updt_ts", updt_ts);
        // The capture time is taken from crte_ts, so the age cut-off in deleteAttendanceBefore
        // measures from the creation time.
        cv.put(captureTimeColumn, crte_ts);
        cv.put("soption", soption);
        cv.put("classid", classId);

        lastId = sqLiteDatabase.insert("kmeattendance", null, cv);

        sqLiteDatabase.close();
        return lastId;
    }

    /**
     * Inserts each VO on one connection with no transaction around the loop. The method returns
     * the size of the list and not the number of successful inserts, since insert reports a
     * failure as -1 and does not throw. These rows carry serverid and capture time but no tagid,
     * soption or classid.
     */
    public int insertAttendanceList(ArrayList<AttendanceDetailsVO> attendanceDetailsVOList, String classId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        for (int i = 0; i < attendanceDetailsVOList.size(); i++) {
            AttendanceDetailsVO attendanceDetailsVO = attendanceDetailsVOList.get(i);
            ContentValues cv = new ContentValues();
            cv.put("peopleid", attendanceDetailsVO.getPeopleid());
            cv.put("sync_f", attendanceDetailsVO.getSyncF());
            cv.put("sync_ts", attendanceDetailsVO.getSyncTs());
            cv.put("cdate", attendanceDetailsVO.getCdate());
            cv.put("crte_ts", attendanceDetailsVO.getCrteTs());
            cv.put("updt_ts", attendanceDetailsVO.getUpdtTs());
            cv.put("serverid", attendanceDetailsVO.getServerid());
            cv.put("status", attendanceDetailsVO.getStatus());
            cv.put(captureTimeColumn, attendanceDetailsVO.getCapturetime());
            sqLiteDatabase.insert("kmeattendance", null, cv);

        }

        int rowCount = attendanceDetailsVOList.size();
        sqLiteDatabase.close();
        return rowCount;

    }


    /**
     * Selects only attendance rows that are unsynced and have status 'A', oldest updt_ts first,
     * and applies the same "LIMIT 0,limit" paging as getUnsyncedPeople.
     */
    public ArrayList<HashMap<String, String>> getUnsyncedAttendance(String limit) {
        ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        String query = " SELECT tagid , peopleid , crte_ts , updt_ts, soption , pid, classid FROM kmeattendance WHERE sync_f ='0' AND status = 'A'" +
                "ORDER BY  updt_ts ASC LIMIT 0," + limit + " ";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                map = new HashMap<String, String>();
                map.put("tagid", cursor.getString(0));
                map.put("peopleid", cursor.getString(1));
                map.put("crte_ts", cursor.getString(2));
                map.put("updt_ts", cursor.getString(3));
                map.put("soption", cursor.getString(4));
                map.put("pid", cursor.getString(5));
                map.put("classid", cursor.getString(6));
                maplist.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return maplist;
    }

    /**
     * Builds a per-person report for one date. Category "E" takes case 0 and any other code takes
     * case 1. Both arguments that receive equals() must be non-null. In case 0 only the "all"
     * query filters by class, while in case 1 all three queries do. Attendance is LEFT JOINed for
     * the chosen date and grouped to one row per person. inoutcount is the number of matched
     * attendance rows, which is 0 when there are none.
     */
    public ArrayList<HashMap<String, String>> queryAttendanceReport(String attendanceStatusOption, String selectedDate, String sClassId, String categoryCode) {

        ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        boolean test = !categoryCode.equals("E");
        Cursor cursor = null;
        switch (test ? 1 : 0) {
            case 0:

                if (attendanceStatusOption.equals("all")) {
                    // People with no attendance on the date get a NULL status, which IFNULL turns
                    // into "P". Because of the GROUP BY, status and cdate come from one of the
                    // person's rows for that date.
                    String query = " SELECT  distinct pm.peopleid   , pm.fname ,pm.lname , IFNULL(attend.status,?) as attendstatus,attend.cdate,count(attend.cdate) as inoutcount FROM kmepeoplemaster  as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? ) WHERE isDeleted =0  AND pm.classid = ? AND catg =? GROUP BY pm.peopleid ORDER BY pm.fname ASC ";
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{"P", selectedDate, selectedDate, sClassId, categoryCode});
                } else if (attendanceStatusOption.equals("P")) {
                    // The IN subquery keeps only people who have at least one attendance row on
                    // the date, so the status comes from a joined row.
                    String query = " SELECT  distinct pm.peopleid ,pm.fname ,pm.lname,attend.status as attendstatus,count(attend.cdate) as inoutcount  FROM kmepeoplemaster as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? ) WHERE isDeleted =0 AND pm.peopleid IN (SELECT peopleid from kmeattendance WHERE cdate = ? ) AND catg=? GROUP BY pm.peopleid ORDER BY pm.fname ASC ";
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{selectedDate, selectedDate, selectedDate, categoryCode});
                } else {
                    // The WHERE runs on joined rows before grouping. It keeps rows where the
                    // status is NULL, meaning no record for the date, or 'A'. A person with no
                    // record appears with status "A" and count 0.
                    String query = "SELECT  pm.peopleid   , pm.fname  ,pm.lname , attend.cdate,IFNULL(attend.status,?),attend.pid ,count(attend.cdate) as inoutcount FROM kmepeoplemaster  as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? )  WHERE isDeleted =0 AND ( IFNULL(attend.status,?) = ? OR attend.status = ? ) AND catg =? GROUP BY pm.peopleid ORDER BY pm.fname ASC";
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{"A", selectedDate, selectedDate, "A", "A", "A", categoryCode});
                }
                break;
            case 1:

                if (attendanceStatusOption.equals("all")) {
                    String query = " SELECT  distinct pm.peopleid   , pm.fname ,pm.lname ,pm.imagelocalpath, IFNULL(attend.status,?) as attendstatus,attend.cdate,count(attend.cdate) as inoutcount FROM kmepeoplemaster  as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? ) WHERE pm.isDeleted =0  AND pm.classid = ? AND catg =?GROUP BY pm.peopleid ORDER BY pm.fname ASC ";
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{"P", selectedDate, selectedDate, sClassId, categoryCode});
                } else if (attendanceStatusOption.equals("P")) {
                    String query = " SELECT  distinct pm.peopleid ,pm.fname ,pm.lname,attend.status as attendstatus,count(attend.cdate) as inoutcount FROM kmepeoplemaster as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? ) WHERE pm.classid = ? AND isDeleted =0 AND pm.peopleid IN (SELECT peopleid from kmeattendance WHERE cdate = ? ) AND catg=? GROUP BY pm.peopleid ORDER BY pm.fname ASC ";
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{selectedDate, selectedDate, sClassId, selectedDate, categoryCode});
                } else {
                    String query = "SELECT  pm.peopleid   , pm.fname  ,pm.lname , attend.cdate,IFNULL(attend.status,?),attend.pid,count(attend.cdate) as inoutcount FROM kmepeoplemaster  as pm LEFT JOIN  kmeattendance  as attend ON (pm.peopleid = attend.peopleid AND IFNULL(attend.cdate,?) =? )  WHERE pm.classid = ? AND isDeleted =0 AND ( IFNULL(attend.status,?) = ? OR attend.status = ? ) AND catg =? GROUP BY pm.peopleid ORDER BY pm.fname ASC";
                    // The bind values follow the placeholders in order: IFNULL status default "A",
                    // the date twice for the join, the class id, "A" twice for the IFNULL
                    // comparison, "A" for status = ?, then the category.
                    cursor = sqLiteDatabase.rawQuery(query, new String[]{"A", selectedDate, selectedDate, sClassId, "A", "A", "A", categoryCode});
                }
                break;
        }


        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();

                if (attendanceStatusOption.equals("all")) {
                    map.put("peopleid", cursor.getString(0));
                    map.put("fname", cursor.getString(1));
                    map.put("lname", cursor.getString(2));
                    // The staff query (category E) selects no picture, so its columns are read by
                    // name and its picture path is empty, which shows the letter tile.
                    int image = cursor.getColumnIndex("imagelocalpath");
                    map.put("imagelocalpath", image == -1 ? "" : cursor.getString(image));
                    map.put("status", cursor.getString(cursor.getColumnIndex("attendstatus")));
                    map.put("cdate", cursor.getString(cursor.getColumnIndex("cdate")));
                    map.put("inoutcount", cursor.getString(cursor.getColumnIndex("inoutcount")));
                } else if (attendanceStatusOption.equals("P")) {
                    map.put("peopleid", cursor.getString(0));
                    map.put("fname", cursor.getString(1));
                    map.put("lname", cursor.getString(2));
                    map.put("status", cursor.getString(cursor.getColumnIndex("attendstatus")));

                    map.put("inoutcount", cursor.getString(cursor.getColumnIndex("inoutcount")));

                } else {
                    map.put("peopleid", cursor.getString(0));
                    map.put("fname", cursor.getString(1));
                    map.put("lname", cursor.getString(2));
                    // The status column has no alias in this query, so it is read by position:
                    // index 4 is the IFNULL status and index 5 is pid.
                    map.put("status", cursor.getString(4));
                    map.put("pid", cursor.getString(5));

                    map.put("inoutcount", cursor.getString(cursor.getColumnIndex("inoutcount")));

                }
                maplist.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return maplist;
    }


    /**
     * Plain insert with no check for an existing classid.
     */
    public void insertClass(String classid, String classname, int corder, String crte_ts, String updt_ts, int isdelete, int gtype) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("classid", classid);
        cv.put("classname", classname);
        cv.put("corder", corder);
        cv.put("crte_ts", crte_ts);
        cv.put("updt_ts", updt_ts);
        cv.put("isdelete", isdelete);
        cv.put("gtype", gtype);
        sqLiteDatabase.insert("kmeclass", null, cv);
        sqLiteDatabase.close();
    }

    /**
     * Runs the class-table column check before class rows that use gtype are read or written.
     */
    public void ensureClassSchema() {
        addClassTypeColumnIfMissing();
    }

    public void addClassTypeColumnIfMissing() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            boolean hasColumn = false;
            Cursor c = db.rawQuery("PRAGMA table_info(kmeclass)", null);
            if (c.moveToFirst()) {
                do {
                    KonnectEzUtil.logMessage("KonnectMeDataBase", "name: " + c.getString(1) + " type: " + c.getString(2));
                    if (c.getString(1).equals("gtype")) {
                        hasColumn = true;
                    }

                } while (c.moveToNext());
            }
            c.close();
            if (!hasColumn) {
                db.execSQL(QuartzQueries.ALTER_KMECLASS_ADD_GTYPE);
            }
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns only classes that are not deleted, ordered by corder. corder is selected for the
     * sort, but it is not put into the map.
     */
    public ArrayList<HashMap<String, String>> getClasses() {
        ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = " SELECT classid  , classname , corder ,crte_ts , updt_ts, gtype FROM kmeclass where isdelete = 0 ORDER BY corder ASC ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                map = new HashMap<String, String>();
                map.put("classid", cursor.getString(0));
                map.put("classname", cursor.getString(1));
                map.put("crte_ts", cursor.getString(3));
                map.put("updt_ts", cursor.getString(4));
                // getInt turns a NULL gtype into 0, so classes created before the column existed
                // report "0".
                map.put("gtype", String.valueOf(cursor.getInt(5)));
                KonnectEzUtil.logMessage("KonnectMeDataBase", "Gtype : " + String.valueOf(cursor.getInt(5)));
                maplist.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return maplist;
    }

    /**
     * Counts by stepping the cursor one row at a time. The result equals the number of attendance
     * rows with sync_f '0' across all statuses.
     */
    public int countUnsyncedAttendance() {
        int count = 0;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = "SELECT peopleid FROM kmeattendance WHERE sync_f =  '0'";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        cursor.getCount();
        if (cursor.moveToFirst()) {
            do {

                count++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        sqLiteDatabase.close();
        return count;
    }

    /**
     * count(*) returns exactly one row, so getCount is 1 here and the count is read from column 0.
     */
    public int countUnsyncedPeople() {
        int count = 0;

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = " SELECT count(*) FROM kmepeoplemaster WHERE sync_f =  '0'";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            int totalCount = cursor.getCount();
            if (totalCount != 0) {
                count = cursor.getInt(0);
            }

        }
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }


    /**
     * Inserts a key/value pair without checking whether the key exists, and the id argument is not
     * stored. checkAndInsertSetting decides between this and updateSetting.
     */
    public void insertSetting(int id, String settingKey, String settingValue) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("key", settingKey);
        cv.put("value", settingValue);
        sqLiteDatabase.insert("kezsettings", null, cv);

        sqLiteDatabase.close();
    }

    /**
     * Upserts on the key: settingExists decides between updateSetting and insertSetting, and each
     * of them opens its own connection. Both bind the value, so it is stored as given.
     */
    public void checkAndInsertSetting(String settingKey, String settingValue) {

        Log.d("tableData:", "checkAndInsertSetting: " + settingKey + ":=:" + settingValue);


        if (settingExists(settingKey)) {
            updateSetting(settingKey, settingValue);
        } else {
            insertSetting(0, settingKey, settingValue);
        }

    }

    /**
     * Starts at true and turns false only when the count read back is 0. Since count(*) always
     * returns one row, the result is effectively count > 0; a key stored twice gives count 2 and
     * true.
     */
    public Boolean settingExists(String settingKey) {

        Boolean exists = true;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "select count(*) from kezsettings where key =? ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{settingKey});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) == 0) {
                    exists = false;
                }
            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return exists;
    }

    /**
     * Updates every row with this key. When the key is absent nothing changes.
     */
    public void updateSetting(String key, String value) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        sqLiteDatabase.update("kezsettings", cv, "key = ? ", new String[]{String.valueOf(key)});
        sqLiteDatabase.close();
    }


    /**
     * Returns the value of the first row with the key, or null when there is none.
     */
    public String getSettingValue(String settingKey) {

        String value = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(" select value from kezsettings where key = ? ", new String[]{String.valueOf(settingKey)});

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        }

        cursor.close();
        sqLiteDatabase.close();
        return value;
    }


    /**
     * Inserts a new operation window and returns its row id, or -1 when the insert fails. is_del
     * is stored as the given string.
     */
    public long insertOperationSetting(String operationType, String startTime, String endTime, String frequency, String is_del) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("operation", operationType);
        cv.put("starttime", startTime);
        cv.put("endtime", endTime);
        cv.put("frequency", frequency);
        cv.put("is_del", is_del);
        long rowId = sqLiteDatabase.insert("kezoperationsetting", null, cv);
        sqLiteDatabase.close();
        return rowId;
    }

    /**
     * Updates the window for one operation type. The returned value is the number of rows changed
     * and not a row id; 0 means no row exists for that operation.
     */
    public long updateOperationSetting(String operationType, String startTime, String endTime, String frequency, String is_del) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("starttime", startTime);
        cv.put("endtime", endTime);
        cv.put("frequency", frequency);
        cv.put("is_del", is_del);
        long rowId = sqLiteDatabase.update("kezoperationsetting", cv, "operation=?", new String[]{operationType});

        sqLiteDatabase.close();
        return rowId;
    }


    /**
     * table and value are placed into the SQL text as written and must name an existing table and
     * column, otherwise rawQuery throws. Only condition is bound. Returns true when at least one
     * row matches.
     */
    public boolean recordExists(String table, String value, String condition) {
        int count = 0;
        boolean result = false;
        String query = "select count(*) from " + table + " where " + value + " = ? ";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(condition)});

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }
        if (count > 0) {
            result = true;
        }
        cursor.close();
        sqLiteDatabase.close();
        return result;
    }

    /**
     * Marks as deleted every row whose filter column is not in the CSV list, using one bound
     * placeholder per value. "'a','b'" becomes "NOT IN(?,?)" with a and b bound. A blank CSV gives
     * "NOT IN()", which SQLite treats as true for every row, so all rows are marked. A null CSV
     * binds a single NULL, and NOT IN (NULL) is never true, so no row changes.
     */
    public void markDeletedNotIn(String table, String filter, String valueCsv) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String[] values = splitCsvValues(valueCsv);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String query = " UPDATE " + table + " SET isdelete = '1' WHERE " + filter + " NOT IN(" + placeholders + ")";
        sqLiteDatabase.execSQL(query, values);
        sqLiteDatabase.close();

    }

    /**
     * Splits a comma list in which values may be single-quoted. Inside quotes, '' stands for one
     * quote and whitespace is kept. Outside quotes, whitespace is dropped and a comma ends the
     * value. For example "'a b', c ,'it''s'" gives ["a b", "c", "it's"]. A trailing comma adds an
     * empty last value: "a," gives ["a", ""].
     */
    private static String[] splitCsvValues(String valueCsv) {
        if (valueCsv == null) {
            return new String[]{null};
        }
        if (valueCsv.trim().isEmpty()) {
            return new String[0];
        }
        ArrayList<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int length = valueCsv.length();
        for (int i = 0; i < length; i++) {
            char ch = valueCsv.charAt(i);
            if (quoted) {
                if (ch == '\'') {
                    if (i + 1 < length && valueCsv.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    current.append(ch);
                }
            } else if (ch == '\'') {
                quoted = true;
            } else if (ch == ',') {
                values.add(current.toString());
                current.setLength(0);
            } else if (!Character.isWhitespace(ch)) {
                current.append(ch);
            }
        }
        values.add(current.toString());
        return values.toArray(new String[0]);
    }

    /**
     * Finds the first operation window whose start and end contain currentTime, using SQLite's
     * BETWEEN on the stored values, which for text is character order. The start time is stored as
     * the name, the end time as the value and the frequency as the operation time. When no window
     * matches, the object keeps its defaults.
     */
    public OperationSettingsData getOperationSettings(String currentTime) {
        OperationSettingsData data = new OperationSettingsData();
        String query = "select starttime,endtime, frequency from kezoperationsetting where ? between starttime and endtime";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(currentTime)});

        if (cursor.getCount() != 0) {

            if (cursor.moveToFirst()) {
                String starttime = cursor.getString(0);
                String endtime = cursor.getString(1);
                long frequency = cursor.getLong(2);
                data.setOperationTime(frequency);
                data.setName(starttime);
                data.setValue(endtime);
            }
        }

        cursor.close();
        sqLiteDatabase.close();
        return data;
    }

    /**
     * Stamps crte_ts with KonnectEzUtil.getDateTime() and returns the new row id, or -1 when the
     * insert fails.
     */
    public long insertCategory(CategoryDetailsVO categoryDetailsVO) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("catgCode", categoryDetailsVO.getCatgCode());
        cv.put("name", categoryDetailsVO.getName());
        cv.put("isDeleted", categoryDetailsVO.getIsDeleted());
        cv.put("crte_ts", KonnectEzUtil.getDateTime());
        long rowId = sqLiteDatabase.insert("category", null, cv);
        sqLiteDatabase.close();
        return rowId;
    }

    /**
     * Keyed on catgCode. crte_ts is rewritten on every update as well, and the return value is the
     * number of rows changed.
     */
    public long updateCategory(CategoryDetailsVO categoryDetailsVO) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", categoryDetailsVO.getName());
        cv.put("isDeleted", categoryDetailsVO.getIsDeleted());
        cv.put("crte_ts", KonnectEzUtil.getDateTime());
        long rowid = sqLiteDatabase.update("category", cv, "catgCode= ? ", new String[]{categoryDetailsVO.getCatgCode()});
        sqLiteDatabase.close();
        return rowid;
    }

    /**
     * Returns categories whose isDeleted equals "0", bound as text. It loops getCount times,
     * moving to the next row after each map is built.
     */
    public ArrayList<HashMap<String, String>> getActiveCategories() {

        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "select catgCode,name from category where isDeleted=?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{"0"});
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put(categoryCodeColumn, cursor.getString(0));
                map.put("name", cursor.getString(1));
                resultList.add(map);
                cursor.moveToNext();

            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return resultList;
    }

    /**
     * Counts people in one class and category who are not marked deleted.
     */
    public int countPeopleInClassAndCatg(String classId, String categoryCode) {
        int count = 0;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = "select count(*) from kmepeoplemaster where classid=? and catg=? and isDeleted=0 ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{classId, categoryCode});
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }


    /**
     * Deletes attendance rows whose capture time sorts before tillDate and returns how many were
     * removed.
     */
    public int deleteAttendanceBefore(String tillDate) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        int rowsDeleted = sqLiteDatabase
                .delete("kmeattendance", captureTimeColumn + "<?", new String[]{tillDate});
        sqLiteDatabase.close();
        return rowsDeleted;
    }

    /**
     * ParamId is placed inside "in (...)" and must hold one placeholder per server id; for three
     * ids it would be "?,?,?".
     */
    public int deleteAttendanceByServerIds(String[] serverIds, String ParamId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        int rowsDeleted = sqLiteDatabase.delete("kmeattendance", "serverid in (" + ParamId + ")", serverIds);
        sqLiteDatabase.close();
        return rowsDeleted;
    }

    /**
     * columnNames and values are paired by index, so values needs at least as many entries as
     * columnNames. whereCondition is a single column name because "=?" is appended. Returns the
     * number of rows changed.
     */
    public long updateRows(String tableName, String whereCondition, String whereValue, String columnNames[], String values[]) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnNames.length; i++) {
            cv.put(columnNames[i], values[i]);
        }

        long rowId = sqLiteDatabase
                .update(tableName, cv, whereCondition + "=?",
                        new String[]{whereValue});
        sqLiteDatabase.close();
        return rowId;
    }

    /**
     * Passes the clause straight to delete. A null whereCondition deletes every row in the table.
     */
    public int deleteRows(String tableName, String whereCondition, String arguments[]) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        int rowsDeleted = sqLiteDatabase
                .delete(tableName, whereCondition, arguments);
        sqLiteDatabase.close();
        return rowsDeleted;
    }

    /**
     * Returns the peopleid of the first attendance row with this pid, or an empty string and not
     * null when there is none.
     */
    public String getPeopleIdByPid(String pid) {
        String peopleId = "";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = " select peopleid from kmeattendance where pid=? ";
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{pid});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                peopleId = cursor.getString(0);
            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return peopleId;
    }


    /**
     * Returns every column of the first row of QuartzQueries.SELECT_MIN_UNSYNCED_TIMESTAMPS as text, or an empty list when the
     * query returns no rows.
     */
    public ArrayList<String> getFirstRowValues() {
        ArrayList<String> rowValues = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String query = QuartzQueries.SELECT_MIN_UNSYNCED_TIMESTAMPS;
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rowValues.add(cursor.getString(i));
            }
        }
        cursor.close();
        sqLiteDatabase.close();

        return rowValues;
    }


    /**
     * Removes every row from the seven tables and keeps the schema. Each delete runs as its own
     * statement, with no transaction around them.
     */
    public void clearAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("konnectmedivision", null, null);
        db.delete("kmepeoplemaster", null, null);
        db.delete("kmeclass", null, null);
        db.delete("kmeattendance", null, null);
        db.delete("kezsettings", null, null);
        db.delete("kezoperationsetting", null, null);
        db.delete("category", null, null);
        db.close();
    }

    /**
     * The version number 2 passed here decides when onUpgrade runs: an existing database at a
     * lower version is upgraded when it is first opened.
     */
    public KonnectMeDataBase(Context context) {
        super(context, "konnectme", null, 2);
    }

    /**
     * Runs only when the database file does not exist yet, and creates all seven tables from the
     * QuartzQueries statements.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // creating tables
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KONNECT_MEDIVISION_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KMEPEOPLEMASTER_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KMECLASS_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KMEATTENDANCE_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KEZSETTINGS_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_KEZOPERATIONSETTING_TABLE);
        sqLiteDatabase.execSQL(QuartzQueries.CREATE_CATEGORY_TABLE);

    }

    /**
     * Runs the same steps whatever the old and new version numbers are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        KonnectEzUtil.logMessage("KonnectMeDataBase", "Upgrading SmartSchool Database");
        // on the database being upgraded: getWritableDatabase() here would open it again
        try {
            // Fails when the column is already there; the error is ignored so the upgrade goes on.
            sqLiteDatabase.execSQL(QuartzQueries.ALTER_KONNECT_MEDIVISION_ADD_SPLATTENDANCE);
        } catch (Exception e) {
        }
        // Sets splattendance to "1" on every division row, or inserts a row holding only that
        // value when the table is empty, in the same way as saveSplAttendance.
        ContentValues cv = new ContentValues();
        cv.put("splattendance", "1");
        if (sqLiteDatabase.update("konnectmedivision", cv, null, null) == 0) {
            sqLiteDatabase.insert("konnectmedivision", null, cv);
        }

    }


}
