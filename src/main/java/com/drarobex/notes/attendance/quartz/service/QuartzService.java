/*
 * Static helpers that pass attendance work to the database from GlobalParameters. deleteAttendance
 * prunes old attendance rows, guarded by a per-day config flag so the pruning runs once per date.
 * saveAttendanceDetails builds an IN-list placeholder string with buildPlaceholders, deletes
 * stored rows whose server ids match the incoming list, then inserts the list tagged with the
 * current month and year.
 */
package com.drarobex.notes.attendance.quartz.service;

import android.text.TextUtils;

import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.KonMeUtil;
import com.drarobex.notes.attendance.quartz.common.vo.AttendanceDetailsVO;

import java.util.ArrayList;

public class QuartzService {

	
	/***
	 * Method to delete attendance records from database, at most once per day
	 */
	public static void deleteAttendance(){
		KonnectEzUtil.logMessage("", "Inside Attendance Deletion");
		// The key combines the current date with a fixed suffix, so each new date gets a fresh
		// flag and allows one more deletion.
		String flag = KonMeUtil.getCurrentDate() + "deleteattendance";
		if (!ModuleStateHelper.isConfigFlag(flag)) {
            // Deletes rows older than the cutoff from KonnectEzUtil.getMonthStartDateTime() and
            // returns the count, which is only logged.
            int deletemonthattendance = GlobalParameters.getDatabase().deleteAttendanceBefore(KonnectEzUtil.getMonthStartDateTime());
            KonnectEzUtil.logMessage( "",
                    "Attendance Deleted :" + deletemonthattendance);
			// The flag is set only after the delete returns. If the delete throws, the flag stays
			// unset and a later call the same day tries again.
			ModuleStateHelper.setConfigFlag(flag, true);
		}
	}
	
	/**
	 * Builds a comma-separated list of ? marks for an SQL IN clause. Example: 3 gives "?,?,?",
	 * with the builder sized exactly 3*2-1 = 5. 0 gives "", and a negative amount makes the
	 * StringBuilder constructor throw.
	 */
	public static String buildPlaceholders(int amount) {

		if (amount == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder(amount * 2 - 1);
			sb.append("?");

			for (int i = 1; i < amount; i++) {
				sb.append(",?");
			}

			return sb.toString();
		}
	}
	
	/**
	 * An empty list yields an empty placeholder string, so the delete is skipped and only the
	 * insert runs. A null list throws at size().
	 */
	public static void saveAttendanceDetails(ArrayList<AttendanceDetailsVO> attlist){
		int serverrequestsize = attlist.size();
		String[] inputServerId = new String[serverrequestsize];
		for(int i=0;i<attlist.size();i++){
			inputServerId[i] = attlist.get(i).getServerid();
		}
		
		String placeholdervalue = buildPlaceholders(inputServerId.length);
		
		// Month and year are passed to insertAttendanceList joined as month, hyphen, year.
		String year = KonMeUtil.getCurrentYear();
		String monthInt = KonMeUtil.getCurrentMonth();
		
		// The delete runs first so rows already stored under the incoming server ids are removed
		// before the list is inserted again.
		if(!TextUtils.isEmpty(placeholdervalue)) {
			GlobalParameters.getDatabase().deleteAttendanceByServerIds(inputServerId,placeholdervalue);
			GlobalParameters.getDatabase().insertAttendanceList(attlist, monthInt+"-"+year);
		} else {
			GlobalParameters.getDatabase().insertAttendanceList(attlist, monthInt+"-"+year);
		}
		
		
	}
}
