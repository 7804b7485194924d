/*
 * Pulls master data from the server in the background and stores it locally: the division,
 * categories, classes, access settings, public settings and operation time windows.
 * syncInBackground posts the device id, the app version and the Master_Sync_key timestamp, then
 * hands a 200 reply to parseResponse. parseResponse inserts or updates each kind of record, passes
 * the received class ids to markDeletedNotIn and stamps the sync keys. A 502 reply triggers a
 * token refresh instead. Progress goes to optional text views and a dialog through the UI thread,
 * and the callback fires on completion when progress display is on.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.platform.common.DeviceNotRegisteredException;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.common.vo.CategoryDetailsVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSystemsetup extends AsyncTask<String, Integer, String>
{

    String            logTag        = "AsyncSystemsetup";

    /**
     * Static, so all instances share one provider and each constructor replaces it.
     */
    static JsonDataProvider dataProvider;

    Context           context;
    TextView          statusView;
    TextView          countView;
    ProgressDialog    progressDialog;
    /**
     * Number of classes handled in this reply. It is added to the shared class total after
     * parsing.
     */
    int               syncedCount   = 0;
    Boolean           showProgress;
    KonnectMeDataBase database;
    /**
     * Defaults to false. The failure paths dismiss the dialog only after
     * setProgressRequested(true).
     */
    boolean           progressRequested = false;
    CallBackSystemSetup callback;

    @Override
    protected String doInBackground(String... params)
    {
        return syncInBackground(params);
    }

    @Override
    public void onPostExecute(String result)
    {

        onSyncFinished(result);
    }

    /**
     * Does nothing unless the shared thread flag is set, posts only when the network is connected,
     * and always returns an empty string. The response code is read with getString and then
     * parsed, so the server may send it as a number or as a string. Codes other than 200 and 502
     * are ignored.
     */
    protected String syncInBackground(String... params) {
       KonnectEzUtil.logMessage(logTag,"AsyncSystemsetup ");

       if (GlobalParameters.isThreadStarted()) {
            if (KonnectEzUtil.isNetworkConnected(context)) {

                try {
                    String strResponse =  dataProvider.postRequest(buildUrl(),"master_data_uololiteschool",buildRequestBody());
                    Log.d(logTag, "-------doInBackground---------: "+buildUrl());
                    KonnectEzUtil.logMessage(logTag,strResponse);

                    {
                        JSONObject jResData = new JSONObject(strResponse);

                        int status = Integer.parseInt(jResData.getString("response_code"));
                        JSONObject jResource = null;
                        switch (status) {
                            case 200:
                                jResource = jResData.getJSONObject("response");
                                parseResponse(jResource);
                                break;
                            // Clears the thread flag, refreshes the token and closes the dialog if
                            // it is showing. A DeviceNotRegisteredException is rethrown, and the
                            // catch below only logs it, leaving syncSuccessful and the dialog as
                            // they are.
                            case 502:
                                GlobalParameters.setThreadStarted(false);
                                try {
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
                                } catch (DeviceNotRegisteredException dx) {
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
                }
                catch (DeviceNotRegisteredException e)
                {
                    KonnectEzUtil.logMessage(logTag, e +"");
                } catch (Exception e) {
                    CommonSettingsActivity.syncSuccessful = false;
                    KonnectEzUtil.logMessage(logTag, "Exception : " + e);
                    if (showProgress && progressRequested) {
                        if (progressDialog.isShowing()) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }

                    }
                }
            }
            else {
                // Without a network, the message, the dismissal and the counter reset all run
                // inside the Runnable, so the counters are reset only when a dialog was requested
                // and is showing.
                if (showProgress && progressRequested) {
                    if (progressDialog.isShowing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (statusView != null) {
                                    statusView.setText("NetWork is not Present");
                                    statusView.setTextColor(Color.RED);

                                }
                                progressDialog.dismiss();


                                GlobalParameters.resetAttendanceCounters();



                            }
                        });
                    }
                }
                KonnectEzUtil.logMessage(logTag, "Network Not present hence No Synch");
            }
        }

        return "";
    }

    /**
     * Requires divisionName, categories, classList and pubSetting; Access is optional. A missing
     * required key throws a JSONException, handled at the end, which keeps earlier writes and
     * skips the sync timestamps.
     */
    private void parseResponse(JSONObject divisionResource)
    {
        try
        {
            JSONArray jArray;

            String divisionName = divisionResource.getString("divisionName");
            Log.e(AsyncSystemsetup.class.getSimpleName(), "parseResponseJson before: " + divisionName);
            // Single quotes are doubled before use, so St. Mary's becomes St. Mary''s. The doubled
            // form is what gets compared and stored.
            String jDivName = divisionName.replace("'", "''");
            Log.e(AsyncSystemsetup.class.getSimpleName(), "parseResponseJson after: " + jDivName);

            boolean divisionExists = database.recordExists("konnectmedivision","name",jDivName);
            // A new division gets the same time in both timestamps. An existing one only has
            // updt_ts refreshed.
            String modifedDate=KonnectEzUtil.getDateTime();
            if (!divisionExists)
            {
                database.insertDivision(jDivName,modifedDate,modifedDate);
            }
            else
            {
                String [] columnNames = new String[]{"updt_ts"};
                String [] currentValues = new String[]{modifedDate};

                database.updateRows("konnectmedivision","name",jDivName,columnNames,currentValues);

            }

            JSONArray jCats = divisionResource.getJSONArray("categories");

            // One value object is reused. Each pass sets all three fields before the insert or
            // update, so nothing carries over from the previous category.
            CategoryDetailsVO categoryDetails = new CategoryDetailsVO();

            for (int i = 0; i < jCats.length(); i++) {
                JSONObject category = jCats.getJSONObject(i);

                String catCode = category.getString("catgCode");
                String isDeleted = category.getString("isDeleted");
                String Name = category.getString("name");

                categoryDetails.setIsDeleted(isDeleted);
                categoryDetails.setName(Name);
                categoryDetails.setCategoryCode(catCode);

                if(database.recordExists("category",KonnectMeDataBase.categoryCodeColumn,catCode))
                {
                    database.updateCategory(categoryDetails);
                }
                else
                {
                    database.insertCategory(categoryDetails);
                }
            }


            JSONArray classData=divisionResource.getJSONArray("classList");
            if (classData.length() > 0)
            {
                ArrayList<String> classIdList=new ArrayList<>();
                for (int i = 0; i < classData.length(); i++)
                {
                    JSONObject classObject=classData.getJSONObject(i);

                    // Each class needs id, corder, name, isDeleted and gtype. corder is stored
                    // only on insert, because the update sets only name, the delete flag and
                    // gtype.
                    String id= classObject.getString("id");
                    int classSequence= classObject.getInt("corder");

                    String className= classObject.getString("name");
                    int isDeleted=classObject.getInt("isDeleted");
                    int gtype=classObject.getInt("gtype");

                    // Ids are collected escaped and quoted for the list built after the loop, so
                    // 12 becomes '12'.
                    classIdList.add(DatabaseUtils.sqlEscapeString(id));

                    if (!database.recordExists("kmeclass", "classid", id)) {

                        database.insertClass(id, className, classSequence, KonnectEzUtil.getDateTime(), KonnectEzUtil.getDateTime(), isDeleted, gtype);
                    }else {

                        String[] columnNames = new String[]{"classname", "isdelete","gtype"};
                        String[] currentValues = new String[]{className, isDeleted + "",gtype+""};

                        database.updateRows("kmeclass", "classid", id, columnNames, currentValues);
                    }

                    // Counts classes done so far. For three classes it ends at 3, and after an
                    // exception it holds the last completed count.
                    syncedCount=i+1;
                }

                // Arrays.toString gives ['12', '15'], and stripping the brackets leaves '12',
                // '15', which goes to markDeletedNotIn for kmeclass. This step is skipped when
                // classList is empty.
                String tempstring= Arrays.toString(classIdList.toArray(new String[0]));
                tempstring=tempstring.replaceAll("\\[|\\]","");
                Log.i("System setup",tempstring);
                database.markDeletedNotIn("kmeclass","classid",tempstring);
            }
            else
            {
                if (showProgress)
                {
                    if (countView != null)
                    {
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                countView.setText("" + syncedCount);
                                countView.setBackgroundResource(R.drawable.textviewgreenbg);
                            }
                        });
                    }

                }
            }

            // Runs whether or not any classes came back and posts the count on the UI thread,
            // which needs context to be an Activity.
            if (showProgress)
            {
                if (countView != null)
                {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run() {
                            countView.setText("" + syncedCount);
                            countView.setBackgroundResource(R.drawable.textviewgreenbg);
                        }
                    });
                }

            }
            
            // Static running total across runs; it is not reset here.
            CommonSettingsActivity.syncedClassCount += syncedCount;
			
			// isNull is true both for a missing key and for JSON null. Every key of every object
			// is stored as a setting, then quartz access is applied again from a new database
			// instance.
			if (!divisionResource.isNull("Access"))
            {
				jArray=divisionResource.getJSONArray("Access");

                for (int i=0;i< jArray.length();i++)
                {
                    JSONObject jData = jArray.getJSONObject(i);
                    Iterator<String> iter = jData.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();

                        String value = jData.getString(key);

                        database.checkAndInsertSetting(key,value);

                    }


                }
                KonMeUtil.applyQuartzAccess(new KonnectMeDataBase(context));
            }
			else
            KonnectEzUtil.logMessage("","NO UPDATED ACCESS FROM KEZ");


            // Every pubSetting object must carry isDeleted, which is read again for each key, and
            // isDeleted itself is also saved as an ordinary setting. Keys containing op-window
            // with a non-empty value become operation settings; empty ones are only logged.
            jArray=divisionResource.getJSONArray("pubSetting");
            boolean isOperationSettingChanged=false;
            for (int i=0;i< jArray.length();i++)
            {

                JSONObject jData = jArray.getJSONObject(i);
                Iterator<String> iter = jData.keys();

                while (iter.hasNext())
                {
                    String key = iter.next();

                    String value = jData.getString(key);

                    String isDeleted=jData.getString("isDeleted");

                    if(key.contains("op-window"))
                    {
                        if(TextUtils.isEmpty(value)==false)
                        {
                            boolean isPresent = database.recordExists("kezoperationsetting", "Operation", key);

                            Map<String, String> parseTime = parseTimeWindow(value);
                            String startTime=parseTime.get("startTime");
                            String endTime=parseTime.get("endTime");
                            String frequency=parseTime.get("frequency");

                            if(isPresent==false)
                            {
                                database.insertOperationSetting(key,startTime,endTime,frequency,isDeleted);
                            }
                            else {
                                // Only an update that reports a changed row sets the flag. Inserts
                                // do not, so a newly added window does not trigger the thread pool
                                // delay change.
                                isOperationSettingChanged |= (database.updateOperationSetting(key, startTime, endTime, frequency, isDeleted) > 0);
                            }
                        }
                        else
                        {
                            KonnectEzUtil.logMessage(logTag,"Operation Settings empty "+value);
                        }
                    }
                    else {
                        value = jData.getString(key);
                        database.checkAndInsertSetting(key, value);
                    }
                }
            }

            if (isOperationSettingChanged) {
                KonMeUtil.changeThreadPoolDelay(context,database);
            }

            // buildRequestBody sends Master_Sync_key as lastsyncts next time, so it advances only
            // when parsing reaches this point.
            String lastSyncTime = KonMeUtil.getCurrentDateTime();

            database.checkAndInsertSetting("Class_LastSync_key", lastSyncTime);
            database.checkAndInsertSetting("LastSync_key", lastSyncTime);
            database.checkAndInsertSetting("Master_Sync_key", lastSyncTime);
            KonMeUtil.applyQuartzAccess(database);
            ModuleStateHelper.setModuleState("Master_Sync_key",false);
        }
        catch (JSONException e)
        {
            // Shows the failure text, closes the dialog and resets the attendance counters, only
            // when progress was requested and the dialog is showing.
            CommonSettingsActivity.syncSuccessful = false;
            KonnectEzUtil.logMessage(logTag, "JSONException e" + e);
            if (showProgress && progressRequested ) {
                if (progressDialog.isShowing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (statusView != null) {
                                statusView.setText("Sync From Server Failed");
                                statusView.setTextColor(Color.RED);

                            }
                            progressDialog.dismiss();
                            GlobalParameters.resetAttendanceCounters();
                        }
                    });
                }
            }
        }
    }


    /*
    * format: start-end|frequency
    * */
    public Map<String,String> parseTimeWindow(String value)
    {
        // Splits at the last pipe, so 0900-1700|15 gives start 0900, end 1700 and frequency 15.
        // Without a pipe, end stays 0, the time part is empty and reading times[1] throws
        // ArrayIndexOutOfBoundsException, which the general catch in syncInBackground handles.
        Map<String,String> parsedTime=new HashMap<>();

        int end=0;
        char [] chars = value.toCharArray();
        // The loop overwrites end at each pipe, so the last one wins.
        for(int i=0;i<chars.length;i++)
        {
            if(chars[i]=='|')
            {
                end=i;
            }
        }

        String startAndEndTime=value.substring(0, end);
        String frequency=value.substring(end+1, value.length());

        String [] times=startAndEndTime.split("-");

        parsedTime.put("startTime",times[0]);
        parsedTime.put("endTime",times[1]);
        parsedTime.put("frequency",frequency);

        return parsedTime;
    }


    /**
     * The text views may be null because each use checks for it. progressDialog and callback are
     * used without checks when showProgress is on.
     */
    public AsyncSystemsetup(Context context, Boolean showProgress,
                            TextView statusView, TextView countView,
                            ProgressDialog progressDialog,CallBackSystemSetup callback)
    {

        this.context      = context;
        database          = new KonnectMeDataBase(context);
        this.showProgress = showProgress;
        this.countView    = countView;
        dataProvider=new JsonDataProvider(this.context);
        this.statusView=statusView;
        this.progressDialog=progressDialog;
        this.callback=callback;
    }

    /**
     * Runs on the UI thread after every run, success or failure, and notifies the callback only
     * when showProgress is true.
     */
    public void onSyncFinished(String result)
    {
        super.onPostExecute(result);
        if (showProgress)
        {
            callback.onSyncComplete();
        }

    }

    private String buildUrl()
    {

        String urlToBuild = "";
        if (context.getResources().getString(R.string.env)
                .equals("dev"))
           urlToBuild = context.getResources().getString(R.string.dev_login);
        else
            urlToBuild = context.getResources().getString(R.string.prod_login);

        Log.d("URL---------------", "getUrl: "+urlToBuild);
        urlToBuild += "liteschooldata/operate";

        return urlToBuild;
    }

    public void setProgressRequested(boolean progressRequested)
    {
        this.progressRequested = progressRequested;
    }

    /**
     * A missing or empty Master_Sync_key sends -1 as lastsyncts.
     */
    private String buildRequestBody() throws JSONException
    {
        String lastSyncTimeStamp;
        lastSyncTimeStamp=database.getSettingValue("Master_Sync_key");
        if(TextUtils.isEmpty(lastSyncTimeStamp))
        {
            lastSyncTimeStamp="-1";
        }

        JSONObject requestObject=new JSONObject();

        requestObject.put("deviceid", GlobalParameters.getDeviceId());
        requestObject.put("version",GlobalParameters.getAppVersion());
        requestObject.put("lastsyncts",lastSyncTimeStamp);

        return requestObject.toString();
    }

    /**
     * Called once a sync with progress display ends, whatever its outcome.
     */
    public interface CallBackSystemSetup
    {
        void onSyncComplete();
    }
}
