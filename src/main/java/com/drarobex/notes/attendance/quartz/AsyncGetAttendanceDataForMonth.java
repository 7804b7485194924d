/*
 * Pulls the current month's attendance records from the server on a background thread, stores them
 * in the local database and reports the outcome on optional progress and status views.
 * doInBackground hands off to syncInBackground, which posts the body from buildRequestJson to the
 * address from buildUrl and parses the reply. If no earlier sync timestamp is stored, it replaces
 * the whole attendance table; otherwise it passes the list to QuartzService. onPostExecute then
 * calls showResult, which adds recordCount to the shared total and paints the status view from the
 * shared syncSucceeded flag. setShowProgress needs to be called before the task runs, because both
 * threads read that flag.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.platform.common.DeviceNotRegisteredException;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.TypefaceProvider;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.attendance.quartz.common.vo.AttendanceDetailsVO;
import com.drarobex.notes.attendance.quartz.service.QuartzService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetAttendanceDataForMonth extends AsyncTask
{
    /**
     * Number of records parsed in this run. It is written on the background thread and read later
     * by the count-view runnable and by showResult, which adds it to
     * CommonSettingsActivity.syncedDataCount. It is reset to 0 when no content comes back.
     */
    int recordCount = 0;

    /**
     * Gates the dialog dismissal on the request, JSON and generic failure paths and every
     * status-view update in showResult. It stays false unless setShowProgress is called.
     */
    boolean showProgress = false;

    String logTag = "AsyncGetAttendanceDataForMonth";

    ProgressDialog progressDialog;
    TextView statusView, countView;
    KonnectMeDataBase dataBase;
    Context context;
    Boolean showUi;
    /**
     * Static, so it is shared by every instance. Each constructor call replaces it, which means a
     * running task uses whichever provider was built most recently.
     */
    static JsonDataProvider dataProvider;
    /**
     * Sent to postRequest together with the URL and the request body.
     */
    String syncKey = "attendance_formonth_uololiteschool";

    @Override
    protected Object doInBackground(Object[] params) {
         return syncInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String)result);
    }

    /**
     * Builds a database helper and a data provider on the given context. Every UI update casts
     * context to Activity, so callers passing showUi true must pass an Activity. progressDialog is
     * used without a null check whenever showUi is true, so such callers also supply one.
     */
    public AsyncGetAttendanceDataForMonth(Context context,Boolean showUi,TextView tcountView,TextView statusView,ProgressDialog progressDialog){

        this.context = context;
        dataBase = new KonnectMeDataBase(this.context);
        this.showUi = showUi;
        dataProvider = new JsonDataProvider(this.context);
        this.countView = tcountView;
        this.statusView = statusView;
        this.progressDialog = progressDialog;
    }

    /**
     * Does work only while GlobalParameters.isThreadStarted() is true; otherwise it returns at
     * once. It always returns null, so showResult relies on recordCount and the shared flags
     * rather than on the return value. This method only ever clears syncSucceeded and never sets
     * it back to true.
     */
    protected String syncInBackground(String... params) {

        KonnectEzUtil.logMessage(logTag,logTag + " doInBackground");

        if(GlobalParameters.isThreadStarted()){

            String content = null;
            try {
                content =dataProvider.postRequest(buildUrl(),syncKey,buildRequestJson());
            }catch (Exception e){
                CommonSettingsActivity.syncSucceeded=false;


                KonnectEzUtil.logMessage(logTag,""+e);

                if(showUi && showProgress) {
                    if (progressDialog.isShowing()) {

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                            }
                        });
                    }
                }

                content = null;
            }

            if(content != null) {
                KonnectEzUtil.logMessage(logTag, "" + content);
                try {
                    JSONObject obj = new JSONObject(content);
                    int response_code = obj.getInt("response_code");
                    // Only 200 and 502 are handled. Any other code falls through with nothing
                    // stored, syncSucceeded unchanged and recordCount still 0.
                    switch (response_code) {
                        case 200:
                            obj = obj.getJSONObject("response");
                            JSONArray jArray = obj.getJSONArray("AttendanceList");
                            ArrayList<AttendanceDetailsVO> attendanceList = new ArrayList<AttendanceDetailsVO>();
                            recordCount = 0;

                            // Each element becomes an AttendanceDetailsVO marked as synced (syncF
                            // 1, status "A"), with its sync, create and update times all set to
                            // one device time. A missing key throws a JSONException, which
                            // abandons the whole batch before anything is stored, because saving
                            // happens after the loop.
                            while (recordCount < jArray.length()) {
                                JSONObject jsonObject = jArray.getJSONObject(recordCount);
                                String serverTs = KonnectEzUtil.getDateTime();
                                AttendanceDetailsVO attendanceObj = new AttendanceDetailsVO();
                                attendanceObj.setServerid(jsonObject.getString("serverid"));
                                String captureTime = jsonObject.getString("capturetime");
                                // The capture date is derived from capturetime by reformatting it
                                // from DATE_TIME_FORMAT to DATE_FORMAT.
                                String captureDate= KonMeUtil.convertDateFormat(captureTime,CommonConstants.DATE_TIME_FORMAT,CommonConstants.DATE_FORMAT);
                                attendanceObj.setCdate(captureDate);
                                attendanceObj.setCapturetime(captureTime);
                                attendanceObj.setPeopleid(jsonObject.getString("peopleid"));
                                attendanceObj.setSyncF(1);
                                attendanceObj.setSyncTs(serverTs);
                                attendanceObj.setCrteTs(serverTs);
                                attendanceObj.setUpdtTs(serverTs);
                                attendanceObj.setStatus("A");
                                attendanceObj.setSoption(jsonObject.getInt("soption"));

                                attendanceList.add(attendanceObj);

                                recordCount = recordCount + 1;
                            }


                            if(showUi){

                                if(countView !=null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            countView.setText("" + recordCount);
                                            countView.setBackgroundResource(R.drawable.textviewgreenbg);

                                        }
                                    });
                                }
                            }

                            // On the first sync (no stored ATTND_SYNC_TS_KEY), every row of
                            // kmeattendance is deleted and the list is inserted, tagged with the
                            // current month and year joined by a hyphen. Later syncs merge through
                            // QuartzService.saveAttendanceDetails instead.
                            if(TextUtils.isEmpty(dataBase.getSettingValue(CommonConstants.ATTND_SYNC_TS_KEY))){
                                String year = KonMeUtil.getCurrentYear();
                                String month = KonMeUtil.getCurrentMonth();
                                KonnectEzUtil.logMessage(logTag,"Blindly Delting Attedance table ");
                                dataBase.deleteRows("kmeattendance",null,null);
                                String monthYear = month + "-" + year;
                                dataBase.insertAttendanceList(attendanceList, monthYear);
                            }else{
                                KonnectEzUtil.logMessage(logTag,"Replacing Data in  Attedance table ");
                                QuartzService.saveAttendanceDetails(attendanceList);
                            }

                            attendanceList.clear();
                            // Written only after the list is saved. Once present, it switches
                            // later runs to the merge branch, and buildRequestJson sends it as
                            // lastsyncts. It holds the device time at this moment, not a time from
                            // the server.
                            dataBase.checkAndInsertSetting(CommonConstants.ATTND_SYNC_TS_KEY, KonnectEzUtil.getDateTime());

                            break;

                        // Clearing the thread-started flag makes later syncs skip their work until
                        // something sets it again. No records are saved for this reply, and
                        // syncSucceeded changes only if the device turns out not to be registered.
                        case 502:
                            // token no longer valid, try to get a new one
                            GlobalParameters.setThreadStarted(false);
                            try {

                                if(KonnectEzUtil.refreshToken(context)){

                                    if(showUi && progressDialog.isShowing()) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            } catch (DeviceNotRegisteredException e) {
                                KonnectEzUtil.logMessage(logTag, "New Token Api" + e);
                                if(showUi && CommonSettingsActivity.deviceRegistered){
                                    CommonSettingsActivity.deviceRegistered = false;
                                }

                                // The outer catch below logs this and clears syncSucceeded for an
                                // unregistered device.
                                throw new DeviceNotRegisteredException("DEVICE_NOT_REGISTERED:");
                            }

                            break;

                    }

                } catch (DeviceNotRegisteredException e) {
                    CommonSettingsActivity.syncSucceeded=false;
                    KonnectEzUtil.logMessage(logTag, "" + e);
                } catch (JSONException e) {
                    CommonSettingsActivity.syncSucceeded=false;
                    if(showUi && showProgress) {
                        if (progressDialog.isShowing()) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    GlobalParameters.resetAttendanceCounters();
                                }
                            });
                        }
                    }

                    KonnectEzUtil.logMessage(logTag,""+ e.getMessage());
                }catch (Exception e){
                    CommonSettingsActivity.syncSucceeded=false;
                    if(showUi && showProgress) {
                        if (progressDialog.isShowing()) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    GlobalParameters.resetAttendanceCounters();
                                }
                            });
                        }
                    }

                    KonnectEzUtil.logMessage(logTag,""+e);
                }
            }else{
                recordCount=0;
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread after the background work. Because the count is added to a shared
     * total, two tasks that each report 5 show 10. On failure the status turns red only while the
     * dialog is still showing, and the dialog is left open. On success the dialog is dismissed and
     * the status turns green when the total is above 0, or yellow otherwise, with the same text in
     * both cases.
     */
    protected void showResult(String s){

        super.onPostExecute(s);


        CommonSettingsActivity.syncedDataCount +=recordCount;

        if(CommonSettingsActivity.syncSucceeded==false){
            if(showUi){
                if(showProgress) {
                    if(progressDialog.isShowing() && statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setBackgroundResource(R.drawable.textviewredbg);
                        statusView.setTextColor(ContextCompat.getColor(context,com.drarobex.notes.commons.R.color.white));
                        statusView.setText("  Failed to connect the server.. ");
                    }

                }
            }

        }else{
            if(showUi && showProgress){
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    if(statusView !=null) {
                        statusView.setTypeface (TypefaceProvider.getTypeface (context,"OpenSans-Regular"));
                        statusView.setPadding(10, 10, 10, 10);

                        if(CommonSettingsActivity.syncedDataCount >0) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.drawable.textviewgreenbg);
                            statusView.setTextColor(ContextCompat.getColor(context,com.drarobex.notes.commons.R.color.white));
                            statusView.setText("Synced from server data count : "+ CommonSettingsActivity.syncedDataCount);
                        }else{
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setBackgroundResource(R.drawable.textview_yellowbg);
                            statusView.setTextColor(ContextCompat.getColor(context,com.drarobex.notes.commons.R.color.white));
                            statusView.setText("Synced from server data count : "+ CommonSettingsActivity.syncedDataCount);
                        }
                    }
                }

            }
        }
    }


    /**
     * Chooses the dev base string when the env resource equals "dev"; any other value uses the
     * prod base. The path is appended directly, so the base needs its own trailing separator.
     */
    private String buildUrl(){

       String envLink;
       if(context.getResources().getString(R.string.env).equals("dev")){
          envLink = context.getResources().getString(R.string.dev_login);
       }else{
          envLink =context.getResources().getString(R.string.prod_login);
       }

       return  envLink + "liteschoolpersondata/operate";
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * lastsyncts is "-1" when the stored timestamp is null or empty, and the stored value
     * otherwise. For example, on the first run the body carries the device id, lastsyncts "-1" and
     * the current year and month.
     */
    private String buildRequestJson() throws JSONException {

        String year = KonMeUtil.getCurrentYear();
        String month = KonMeUtil.getCurrentMonth();

        String postMethodDetailes ="";
        String lastsyncTimeStamp = dataBase.getSettingValue(CommonConstants.ATTND_SYNC_TS_KEY);

        String syncTime = "";

        if(TextUtils.isEmpty(lastsyncTimeStamp)){
            syncTime="-1";
        }else{
            syncTime = lastsyncTimeStamp;
        }

        JSONObject dataObj = new JSONObject();
        dataObj.put("deviceid", GlobalParameters.getDeviceId());
        dataObj.put("lastsyncts", syncTime);
        dataObj.put("year", year);
        dataObj.put("month", month);
        postMethodDetailes = dataObj.toString();
        Log.d ("-------DATA------", "dataJson: " + postMethodDetailes);
        return postMethodDetailes;
    }
}
