/*
 * Schedules one round of attendance sync work when the app is synced and online, and reports
 * whether it did. The checks and task starts happen under the class lock, but the work itself runs
 * later in AsyncTasks, so the lock covers only the scheduling. ModuleStateHelper flags and the
 * stored Master_Sync_key date decide which steps run: a token refresh, master data loads, sending
 * attendance, a network switch and an attendance delete.
 */
package com.drarobex.notes.attendance.platform.common;

import android.os.AsyncTask;

import com.drarobex.notes.attendance.quartz.AsyncGetAttendanceDataForMonth;
import com.drarobex.notes.attendance.quartz.AsyncGetStudentDetails;
import com.drarobex.notes.attendance.quartz.AsyncSendAttendance;
import com.drarobex.notes.attendance.quartz.AsyncSystemsetup;
import com.drarobex.notes.attendance.quartz.KonMeUtil;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.service.QuartzService;

public class GlobalThreadRunner {

	static String tag = "GlobalThreadRunner";

	/*
	 * if there is network connection and the system is synced, run the sync
	 * threads (tasks)
	 */
	public synchronized static boolean runThreads() {

		KonnectEzUtil.logMessage(tag, "Inside runThreads");

		// if we haven't synced, don't run the threads.
		if (!GlobalParameters.getSynced()) {
			KonnectEzUtil.logMessage(tag,
					"System Not Synched hence Not Running Threads ");
			return false;
		}

		if (!KonnectEzUtil.isNetworkConnected(GlobalParameters.getAppContext())) {
			KonnectEzUtil.logMessage(tag,
					" Not running as there is no N/W");
			return false;
		}

		KonnectEzUtil.logMessage(tag, " Thread Started");

		// The token refresh is queued only while GlobalParameters reports no thread started; this
		// method never sets that flag itself.
		if (!GlobalParameters.isThreadStarted()) {
			new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... arg0) {
					String token = null;
					try {
						KonnectEzUtil.refreshToken(GlobalParameters
								.getAppContext());
					} catch (Exception e) {
						KonnectEzUtil.logMessage(tag, "getNewToken : " + e);
					}
					// The refresh result is not kept: the task yields null, and a failure is only
					// logged.
					return token;
				}

			}.execute();
		}

		// check if sync is needed to be done.
		Boolean doMasterSync = KonMeUtil.isDateStale(new KonnectMeDataBase(
				GlobalParameters.getAppContext()).getSettingValue("Master_Sync_key"));

		// if master sync has already been set to on or if the stored sync
		// value is stale, perform master sync.
		if ((ModuleStateHelper.isModuleEnabled("Master_Sync_key")) || doMasterSync) {

			KonnectEzUtil.logMessage(tag, " MASTER_SYNC_UNSYNC is ON");
			// Turning the flag on before the tasks start keeps master sync requested on later
			// rounds even once the stored date is no longer stale, until something clears it; it
			// also makes the delete step below run in this same round.
			ModuleStateHelper.setModuleState("Master_Sync_key", true);

			// Each task is started in its own try, so a failure to build or queue one does not
			// stop the others.
			try {
				AsyncSystemsetup asyncSystemsetup = new AsyncSystemsetup(
						GlobalParameters.getAppContext(), false, null, null,
						null, null);
				// execute queues on AsyncTask's serial executor on current Android versions, so
				// these loads run one after another in the order queued.
				asyncSystemsetup.execute();
			} catch (Exception e2) {
				KonnectEzUtil.logMessage(tag, "" + e2);
			}

			try {
				AsyncGetStudentDetails asyncGetStudentDetails = new AsyncGetStudentDetails(
						GlobalParameters.getAppContext(), false, null, null,
						null, null);
				asyncGetStudentDetails.execute();
			} catch (Exception e) {
				KonnectEzUtil.logMessage(tag,
						"AsyncGetStudentDetails \n" + e);
			}

			try {
				AsyncGetAttendanceDataForMonth asyncGetAttendanceDataForMonth = new AsyncGetAttendanceDataForMonth(
						GlobalParameters.getAppContext(), false, null, null,
						null);
				asyncGetAttendanceDataForMonth.execute();
			} catch (Exception e) {
				KonnectEzUtil.logMessage(tag,
						"AsyncGetStudentDetails \n" + e);
			}

		}

		try {
			// Attendance is sent whenever its module flag is on, whether or not master sync was
			// started above.
			if (ModuleStateHelper.isModuleEnabled("ATTND_UN")) {
				KonnectEzUtil.logMessage(tag, " ATTEND_UNSYNC is on");
				AsyncSendAttendance asyncSendAttendance = new AsyncSendAttendance(
						false, GlobalParameters.getAppContext(), false, null,
						null);
				asyncSendAttendance.execute();
			}
		} catch (Exception e) {
			KonnectEzUtil.logMessage(tag, "Exception ATTEND_UNSYNC" + e);
		}

		try {
			KonnectEzUtil.switchToPreferredNetwork(GlobalParameters
					.getAppContext());
		} catch (Exception e) {
			KonnectEzUtil.logMessage(tag, "" + e.getMessage());
		}

		try {
			// Runs whenever the master sync flag is on, which includes every round in which the
			// branch above set it.
			if (ModuleStateHelper.isModuleEnabled("Master_Sync_key"))
				QuartzService.deleteAttendance();
		} catch (Exception e) {
			KonnectEzUtil.logMessage(tag, "" + e.getMessage());
		}

		KonnectEzUtil.logMessage(tag,
				" GlobalThreadRunner Thread Running Finished ");
		// True means the tasks were queued, not that any of them succeeded.
		return true;
	}
}
