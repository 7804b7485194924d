/*
 * Uploads unsynced attendance rows in batches and writes the server's verdict for each row back
 * into the local database. doInBackground runs runSync, which fetches a batch and hands it to
 * sendPendingAttendance. That method builds one JSON request per batch, posts it, and passes a 200
 * reply to processResponse, which updates or deletes rows and counts the ones it settled in
 * processedCount. The remaining, sending and processedCount fields carry this state between those
 * methods. finishSync later reads the refetched record list and the returned code to choose which
 * dialog to show.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.platform.common.DeviceNotRegisteredException;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendAttendance extends AsyncTask<Integer, Integer, Integer> {


	Context context;
	KonnectMeDataBase database;
	ArrayList<HashMap<String, String>> attendanceRecords;

	TextView statusView;
	ProgressDialog progressDialog=null;
	Boolean retryEnabled;

	/**
	 * Rows still to send. It is set from the fetched batch size and forced to 0 when the loop
	 * stops.
	 */
	int remaining;
	/**
	 * Set only once a non-empty batch is about to be sent. finishSync shows no dialog unless it is
	 * true.
	 */
	volatile boolean sending=false;
	/**
	 * Rows settled by the latest reply (status 1, 5 or 6). It is reset before each batch, so a
	 * batch that settles none stops the loop.
	 */
	int processedCount;

	String updateOperation = "update_attendance_uololiteschool";
	String logTag="AsyncSendAttendance";

	boolean showProgress;

	JsonDataProvider dataProvider;

	public AsyncSendAttendance(Boolean retryEnabled, Context context, boolean showProgress, TextView statusView,ProgressDialog progressDialog) {

		this.context = context;
		database=new KonnectMeDataBase(context);
		this.showProgress=showProgress;
		this.statusView=statusView;

		this.retryEnabled= retryEnabled;
		this.progressDialog=progressDialog;
		dataProvider = new JsonDataProvider(context);
	}

	@Override
	protected void onPreExecute() {

		if (showProgress) {

}
	}

	@Override
	protected Integer doInBackground(Integer... arg0) {
		return runSync(arg0);
	}

	protected void onPostExecute(Integer result) {
		finishSync(result);
	}

	/**
	 * Does nothing and returns 0 unless the shared thread-started flag is set, and a 502 reply
	 * clears that flag. Any caught exception leaves status at 0, which finishSync treats as
	 * failure. DeviceNotRegisteredException turns retryEnabled off, which also suppresses
	 * finishSync's dialogs, and unlike the other catches it leaves syncSuccessful as it is.
	 */
	protected Integer runSync(Integer... arg0) {

		int status = 0;

		if (GlobalParameters.isThreadStarted()) {
			attendanceRecords = database.getUnsyncedAttendance(GlobalParameters.getDefaultLimit());
			try {
				status= sendPendingAttendance();

			}
			catch (SocketTimeoutException | UnknownHostException e) {

				KonnectEzUtil.logMessage(logTag, e+"");
				CommonSettingsActivity.syncSuccessful =false;
				KonnectEzUtil.fallbackNetworkOnSyncFailure();

			}
			catch (DeviceNotRegisteredException e){
                retryEnabled=false;
                KonnectEzUtil.logMessage(logTag,e+"");
            }
			catch (Exception e) {
				CommonSettingsActivity.syncSuccessful=false;
				KonnectEzUtil.logMessage(logTag, e + "");
			}
		}
		return status;
	}

	/**
	 * Returns the response code held by the data provider after its last post, not a row count.
	 * With no rows it sends nothing and instead marks the alarm as scheduled and clears the
	 * ATTND_UN module state.
	 */
	public int sendPendingAttendance() throws DeviceNotRegisteredException,
			IOException, JSONException {
		remaining=attendanceRecords.size();
		if (remaining>0) {
			sending = true;
			boolean sendFlag = true;
			while (sendFlag && remaining != 0) {

				processedCount = 0;
				JSONObject jRequest = new JSONObject();
				JSONArray jArr = new JSONArray();

				int noofRecord = 0;
				if (attendanceRecords!=null)
				 noofRecord = attendanceRecords.size();
				for (int i = 0; i < noofRecord; i++) {
					JSONObject attData = new JSONObject();
					// Each record is a map keyed by column name. An empty tag id is sent as -1.
					String tagId = attendanceRecords.get(i).get("tagid");
					if(tagId.isEmpty()){
						tagId= "-1";
					}
					String crteTS = attendanceRecords.get(i).get("crte_ts");
					String peopleId = attendanceRecords.get(i).get("peopleid");
					String pId = attendanceRecords.get(i).get("pid");
					// soption must parse as an integer, or a NumberFormatException ends the run in
					// runSync's general catch.
					int opType=Integer.parseInt(attendanceRecords.get(i).get("soption"));
					String classId=attendanceRecords.get(i).get("classid");
					// The local pid goes out as lid and peopleid goes out as pid. The server
					// echoes lid in each result, and processResponse matches kmeattendance rows on
					// pid by it.
					attData.put("lid", pId);
					attData.put("pid", peopleId);
					attData.put("tag", tagId);
					attData.put("capturetime", crteTS);
					attData.put("addldata", "A");
					attData.put("soption", opType);
					attData.put("classid",classId);
					jArr.put(attData);
				}
				jRequest.put("deviceid", GlobalParameters.getDeviceId());
				jRequest.put("attendancelist", jArr);

				// A null reply is skipped and leaves processedCount at 0, so the loop below ends.
				String strResponse = dataProvider.postRequest(buildUrl(),
						updateOperation, jRequest.toString());

				if (strResponse != null) {

					KonnectEzUtil.logMessage(logTag, strResponse);
					JSONObject jResData = new JSONObject(strResponse);

					// Codes other than 200 and 502 are ignored, which also leaves processedCount
					// at 0.
					int responseCode = jResData.getInt("response_code");
					JSONObject jAttResource = null;
					switch (responseCode) {

						case 200:
						jAttResource = jResData.getJSONObject("response");
						processResponse(jAttResource);

						break;
						// Clears the shared thread flag and tries a token refresh. On success,
						// with a dialog showing, it closes the dialog on the UI thread, which
						// needs context to be an Activity. A DeviceNotRegisteredException from the
						// refresh clears the pending-refresh flag and is rethrown, so runSync
						// disables retries.
						case 502:
						GlobalParameters.setThreadStarted(false);
						try{
							if (KonnectEzUtil.refreshToken(context)) {
								if (showProgress && progressDialog.isShowing()) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();

										}
									});
								}
							}
						}
						catch(DeviceNotRegisteredException dx) {
							KonnectEzUtil.logMessage(logTag, "New Token Api"+dx);
							if (showProgress && CommonSettingsActivity.refreshTokenPending)
							{
								CommonSettingsActivity.refreshTokenPending = false;
							}
							throw new DeviceNotRegisteredException(
									"DEVICE_NOT_REGISTERED:");
						}
						break;
					}
				}
				// Refetching is the only way the loop continues. It ends once no rows remain or
				// once a batch leaves every row it sent unmarked and undeleted.
				if (showProgress){
					attendanceRecords.clear();
					attendanceRecords=database.getUnsyncedAttendance(GlobalParameters.getDefaultLimit());
					if (attendanceRecords.size()>0 && processedCount>0){
						remaining=attendanceRecords.size();
						sendFlag=true;
					}else{
						remaining=0;
						sendFlag=false;
					}

				}else{
					// Without progress display, only one batch is sent per run.
					sendFlag = false;
				}
			}
		}
		else {
			GlobalParameters.setAlarmScheduled( true);
			ModuleStateHelper.setModuleState("ATTND_UN", false);
		}
		return dataProvider.responseCode;
	}

	/**
	 * Statuses 1 and 5 store the server id and set the sync flag on the matching kmeattendance
	 * row. Status 6 deletes the row and flags its person as deleted. Status 7 clears the person's
	 * tag and leaves the attendance row alone, so it is not counted. A JSONException stops at that
	 * result, keeps changes already made and marks the sync unsuccessful.
	 */
	private void processResponse(JSONObject jAttResource) {

		KonnectEzUtil.logMessage("Attendance data ", jAttResource.toString());
		try {
			JSONArray results = jAttResource.getJSONArray("attendanceresult");

			for (int i = 0; i < results.length(); i++) {
				JSONObject jresult = results.getJSONObject(i);
				String lid = jresult.getString("lid");


				int statusCode=Integer.parseInt(jresult.getString("status"));
				long records;
				switch (statusCode) {
					case 1:
						String attendanceServerId = jresult.getString("serverid");
						String [] columnNamesAttendance = new String[]{"serverid","sync_f"};
						String [] currentValuesAttendance = new String[]{attendanceServerId,String.valueOf(CommonConstants.SYNC_FLAG_SET)};
						records = database.updateRows("kmeattendance","pid",lid,columnNamesAttendance,currentValuesAttendance);
						KonnectEzUtil.logMessage(logTag,"SUCCESS updateTable :"+records);
						processedCount++;

						break;
					case 5:
						String attendanceServerId2 = jresult.getString("serverid");
						String [] columnNamesAttendance2 = new String[]{"serverid","sync_f"};
						String [] currentValuesAttendance2 = new String[]{attendanceServerId2,String.valueOf(CommonConstants.SYNC_FLAG_SET)};
						records = database.updateRows("kmeattendance","pid",lid,columnNamesAttendance2,currentValuesAttendance2);
						KonnectEzUtil.logMessage(logTag,"Duplicate server record updating :"+records);
						processedCount++;

						break;
					case 6:
						//check if there is pid exsis in kme people master do update it
						String primaryId = database.getPeopleIdByPid(lid);
						if(!TextUtils.isEmpty(primaryId)){
							String [] columnNamesPeople = new String[]{"sync_f", "isDeleted"};
							String [] currentValuesPeople = new String[]{String.valueOf(CommonConstants.SYNC_FLAG_SET), String.valueOf(CommonConstants.SYNC_FLAG_ENABLED)};
							records = database.updateRows("kmepeoplemaster","peopleid",primaryId,columnNamesPeople,currentValuesPeople);
							KonnectEzUtil.logMessage(logTag,"PERSON_NOT_EXSISTS deleting Person id :"+primaryId+" updatedStatus"+records);
						}
						//Do delete the record from the kme attendance table coz the there is no person exsistes in kme db
						String [] deleteValues = new String[]{lid};
						records=database.deleteRows("kmeattendance","pid=?",deleteValues);
						KonnectEzUtil.logMessage(logTag,"PERSON_NOT_EXSISTS deleting attendance :"+records);
						processedCount++;
						break;
					case 7:
						KonnectEzUtil.logMessage(logTag,"TAG_ALREADY_EXISTS deleting attendance :");
						String personId = database.getPeopleIdByPid(lid);
						if(!TextUtils.isEmpty(personId)){
							String [] columnNamesPeople = new String[]{"sync_f", "tagid"};
							String [] currentValuesPeople = new String[]{String.valueOf(CommonConstants.SYNC_FLAG_SET), ""};
							records = database.updateRows("kmepeoplemaster","peopleid",personId,columnNamesPeople,currentValuesPeople);
							KonnectEzUtil.logMessage(logTag,"TAG_ALREADY_EXISTS REMOVING_TAGID:: "+personId+" Status updated :"+records);
						}
						break;
				}
				// Runs after every result, including unknown statuses, so both sync timestamps
				// move to now whenever the array has an entry.
				GlobalParameters.setAlarmScheduled( true);
				database.checkAndInsertSetting(CommonConstants.Module_Attendance_key,KonMeUtil.getCurrentDateTime());
				database.checkAndInsertSetting("LastSync_key",KonMeUtil.getCurrentDateTime());



			}
		} catch (JSONException e) {
			CommonSettingsActivity.syncSuccessful = false;
			KonnectEzUtil.logMessage(logTag, e+"");
		}
	}

	/**
	 * Runs on the UI thread. The status view is hidden once no unsynced attendance remains. A
	 * dialog appears only if a batch was sent and both retries and progress display are on.
	 * Success needs the refetched list to be empty and the code to be 200. A run that stopped with
	 * rows left, or that hit an exception, reports the network error instead.
	 */
	protected void finishSync(Integer result) {

		super.onPostExecute(result);

		try {

			if (showProgress) {
				if ((statusView != null)) {
					if (!database.hasUnsyncedAttendance()) {
						statusView.setVisibility(View.GONE);
					}
				}
			}
			if (sending&&retryEnabled&&showProgress) {
				if (attendanceRecords.size() == 0 && result == 200) {
					GlobalParameters.resetSyncFailCount();
					if (statusView != null) {
						statusView.setText(String.valueOf(database.countUnsyncedAttendance()));
				}

					KonMeUtil.showAlertDialog(context,"Alert","Attendance Data Sent Successfully ");
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
				else {
					// This branch needs progressDialog to be non-null and context to be an
					// Activity.
					if (retryEnabled) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();

										KonMeUtil.showAlertDialog(context,
												"Alert",
												"Error in NetworkConnection, Attendance Data not sent, SyncAgain");

							}
						});

					}
				}
			}

		} catch (Exception e) {
			CommonSettingsActivity.syncSuccessful=false;
			KonnectEzUtil.logMessage(logTag,e+"");
		}

	}

	/**
	 * Makes the same environment choice as the ping URL, but appends the person-data path.
	 */
	private String buildUrl() {
		String urlToBuild = "";
		if (context.getResources().getString(R.string.env)
				.equals("dev"))
			urlToBuild = context.getResources().getString(R.string.dev_login);
		else
			urlToBuild = context.getResources().getString(R.string.prod_login);

		urlToBuild += "liteschoolpersondata/operate";

		return urlToBuild;
	}
}
