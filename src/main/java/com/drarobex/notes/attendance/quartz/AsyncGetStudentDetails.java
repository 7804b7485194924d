/*
 * Fetches the people list from the server in the background, saves each person locally, collects
 * profile image paths and hands them to a callback. doInBackground hands off to syncInBackground,
 * which posts the body from buildRequestJson. A 200 reply stores the server's "more" count in the
 * UserDetails preferences, saves the people and records the sync timestamp and flags; a 502 reply
 * triggers a token refresh. showResult, on the UI thread, then does one of three things. It clears
 * every local table when neither a user id nor a token is stored. It passes the collected images
 * to the callback otherwise. It shows a connection failure when there is no network. Results reach
 * other screens through shared counters and flags in CommonSettingsActivity and GlobalParameters.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.platform.common.DeviceNotRegisteredException;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetStudentDetails extends AsyncTask {

    boolean syncEnabled = true;
    ProgressDialog progressDialog=null;
    /**
     * People saved in this run. It is added to both shared counters in CommonSettingsActivity.
     */
    int peopleCount;

    String logTag = "AsyncGetStudentDetails";

    boolean showProgress = false;

    Context context;

    private TextView statusView;

    private TextView countView;

    KonnectMeDataBase dataBase;

    Boolean showUi;

    /**
     * Static and replaced by each constructor, so all running instances share the provider that
     * was built last.
     */
    static JsonDataProvider dataProvider;
    CallBackStudentDetails callback;

    SharedPreferences userPrefs;
    /**
     * Filled during the background parse and passed, as this same list instance, to the callback
     * in showResult.
     */
    ArrayList<ProfilePicUrl> profilePicUrls;
    String syncKey = "all_people_uololiteschool";

    SharedPreferences.Editor prefsEditor;

    /**
     * Receives the collected person-id and image-path pairs on the UI thread. It is called only
     * when showUi is true, the network is connected and a user id or token is stored.
     */
    public interface CallBackStudentDetails{

        void onDetailsLoaded(ArrayList<ProfilePicUrl> profilePics);
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return syncInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String)result);
    }


    /**
     * Builds a database helper, replaces the static data provider and opens the private
     * "UserDetails" preferences. A single editor is kept and reused for every write from this
     * task.
     */
    public AsyncGetStudentDetails(Context context,Boolean showUi, TextView tcountView, TextView statusView, ProgressDialog progressDialog, CallBackStudentDetails callBack){

        this.context = context;
        dataBase = new KonnectMeDataBase(this.context);
        this.showUi = showUi;
        dataProvider = new JsonDataProvider(this.context);
        this.statusView = statusView;
        this.countView =tcountView;
        this.progressDialog = progressDialog;
        this.callback=callBack;
        profilePicUrls = new ArrayList<>();

        userPrefs = this.context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        prefsEditor = userPrefs.edit();

    }


    /**
     * Runs only while GlobalParameters.isThreadStarted() is true and always returns null. Failures
     * only ever clear CommonSettingsActivity.syncSucceeded.
     */
    protected String syncInBackground(String... params) {

        KonnectEzUtil.logMessage(logTag,"AsyncGetStudentDetails doInBackground");
        KonnectEzUtil.logMessage(logTag,"IsToken Valid : " + GlobalParameters.isThreadStarted());
        if(GlobalParameters.isThreadStarted()) {
            String content = null;
            try {
                content = dataProvider.postRequest(buildUrl(), syncKey, buildRequestJson());
            }catch (Exception e){
                CommonSettingsActivity.syncSucceeded =false;

                KonnectEzUtil.logMessage(logTag,"e2"+e);

                content = null;
            }

            if(content != null) {
                try {
                    JSONObject obj = new JSONObject(content);
                    KonnectEzUtil.logMessage(logTag, content);
                    int response_code = obj.getInt("response_code");
                    switch (response_code) {
                        case 200:
                            obj = obj.getJSONObject("response");

                            // Stored under "moreStudent" using apply, which writes to disk
                            // asynchronously.
                            int moreCount = obj.getInt("more");
                            prefsEditor.putInt("moreStudent",moreCount);
                            prefsEditor.apply();

                            JSONArray peopleInfo = obj.getJSONArray("PeopleList");
                            // An empty people list turns off the module state "Master_Sync_key".
                            if(peopleInfo.length() == 0){
                                ModuleStateHelper.setModuleState("Master_Sync_key",false);
                            }

                            // This server-supplied time becomes all three timestamps of every
                            // saved person. It is also the value stored as PEOPLE_SYNC_TS for the
                            // next request.
                            String syncTime = obj.getString("lastSyncTS");

                            profilePicUrls.clear();

                            peopleCount = 0;
                            // The JSON "name" goes to firstName and "lname" to middleName.
                            // lastName, branch, designation, imageDetails and remarks are always
                            // empty, and personType is passed twice. A missing key throws a
                            // JSONException and stops the loop partway.
                            while (peopleCount < peopleInfo.length())

                            {
                                JSONObject jsonObject = peopleInfo.getJSONObject(peopleCount);
                                String personId = jsonObject.getString("id");
                                String firstName = jsonObject.getString("name");
                                String middleName = jsonObject.getString("lname");
                                String lastName = "";
                                String mbNo = jsonObject.getString("mobile1");
                                String branch = "";
                                String classId = jsonObject.getString("classid");
                                String section = jsonObject.getString("sclass");
                                int deleteFlag = jsonObject.getInt("isDeleted");
                                String personType = jsonObject.getString("ptype");

                                String designation = "";
                                String imageDetails = "";
                                String remarks = "";


                                String imagePath = jsonObject.getString("imagepath");
                                // Only non-empty image paths are queued for the callback.
                                if (imagePath != null && !imagePath.equals("")) {
                                    ProfilePicUrl url = new ProfilePicUrl(
                                        personId,imagePath
                                    );

                                    profilePicUrls.add(url);
                                }
                                // Each person is saved as soon as it is parsed. If an exception
                                // occurs partway through, the earlier rows stay stored, but the
                                // sync timestamp is only written once the whole batch is saved.
                                dataBase.savePerson(personId, firstName, middleName, lastName, mbNo, branch, classId, section, designation, personType, imagePath, imageDetails, 1, remarks, syncTime, syncTime, syncTime, deleteFlag, personType);

                                peopleCount = peopleCount + 1;

                            }
                            // The timestamp is stored only when at least one person came back. An
                            // empty reply keeps the old value, so the next request asks from the
                            // same point again.
                            if (peopleCount > 0) {
                                dataBase.checkAndInsertSetting(CommonConstants.PEOPLE_SYNC_TS, syncTime);
                            }

                            if (peopleInfo.length() >= 0) {
                                // PEOPLE_SYNC_KEY is inserted on the first run and updated after
                                // that, so only one row ever holds it.
                                if (!dataBase.settingExists(CommonConstants.PEOPLE_SYNC_KEY)) {
                                    dataBase.insertSetting(0, CommonConstants.PEOPLE_SYNC_KEY, "1");
                                    KonnectEzUtil.writeToLogFile("inserted System Settings");
                                } else {
                                    dataBase.updateSetting(CommonConstants.PEOPLE_SYNC_KEY, "1");
                                }
                                GlobalParameters.setSynced(true);
                                dataBase.checkAndInsertSetting(CommonConstants.SYS_SETT_KEY, "1");
                                CommonSettingsActivity.syncedPeopleCount += peopleCount;
                                CommonSettingsActivity.syncedDataCount += peopleCount;
                                // The count view shows the cumulative syncedPeopleCount, not this
                                // run's count. For example, runs of 30 and 12 people show 42.
                                if (showUi && statusView != null && countView != null) {

                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (statusView != null && countView != null) {
                                                statusView.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
                                                countView.setText("" + CommonSettingsActivity.syncedPeopleCount);
                                                countView.setBackgroundResource(R.drawable.textviewgreenbg);
                                            }

                                        }

                                    });


                                }


                            }else {
                                if(showUi && showProgress){
                                    if(progressDialog.isShowing()) {
                                        KonnectEzUtil.logMessage(logTag,"Error in Connection");
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (statusView != null) {
                                                    statusView.setText("Error in Connection ");
                                                    statusView.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
                                                    statusView.setTextColor(Color.parseColor("#FF4D4D"));

                                                }
                                                progressDialog.dismiss();
                                                GlobalParameters.resetAttendanceCounters();
                                            }
                                        });

                                    }
                                }
                            }
                            break;

                        // Clearing the thread-started flag makes later syncs skip their work until
                        // it is set again. When the refresh succeeds, the dialog is dismissed
                        // without any message.
                        case 502:
                            // token no longer valid, try to get a new one
                            GlobalParameters.setThreadStarted(false);
                            try {

                                if(KonnectEzUtil.refreshToken(context)){

                                    if(showUi && progressDialog.isShowing()){
                                        ((Activity)context).runOnUiThread(new Runnable() {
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

                                // The outer catch logs this and clears syncSucceeded for an
                                // unregistered device.
                                throw new DeviceNotRegisteredException("DEVICE_NOT_REGISTERED:");
                            }

                            break;

                    }

                } catch (DeviceNotRegisteredException e) {
                    CommonSettingsActivity.syncSucceeded=false;
                    KonnectEzUtil.logMessage(logTag,""+e);
                } catch (Exception e) {
                    CommonSettingsActivity.syncSucceeded=false;
                    KonnectEzUtil.logMessage("AsyncGetStudentDetails", "Exception" + e.getMessage());
                    if (showUi && showProgress) {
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

                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Branches on whether the network is connected now, not on whether the sync succeeded. So with
     * a network connection and stored credentials, the callback runs even after a failed request,
     * possibly with an empty list. The database is wiped only when both user_id and token are
     * empty.
     */
    protected void showResult(String s){

        super.onPostExecute(s);

        if(KonnectEzUtil.isNetworkConnected(context)) {
            if(TextUtils.isEmpty(userPrefs.getString("user_id","")) && TextUtils.isEmpty(userPrefs.getString("token",""))){
                KonnectMeDataBase db =new KonnectMeDataBase(context);
                db.clearAllTables();
                GlobalParameters.setSynced(false);
            }else{
                if (showUi) {
                    if (callback!=null){
                        callback.onDetailsLoaded(profilePicUrls);
                    }
                }
            }

        }else{
            if(showUi && showProgress){

                // This is the only dialog check in either task that guards against null.
                if(progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if(statusView !=null) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setBackgroundResource(R.drawable.textviewredbg);
                    statusView.setTextColor(ContextCompat.getColor(context,com.drarobex.notes.commons.R.color.white));
                    statusView.setText("  Failed to connect the server.. ");
                }
            }
        }
    }

    /**
     * Same endpoint as the attendance task; the request body and the sync key tell the two apart.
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
     * Sends only the device id and lastsyncts, which is "-1" when no PEOPLE_SYNC_TS is stored. The
     * server's lastSyncTS from a previous non-empty reply becomes the next request's lastsyncts.
     */
    private String buildRequestJson() throws JSONException {

        String peopleSyncTS = dataBase.getSettingValue(CommonConstants.PEOPLE_SYNC_TS);
        KonnectEzUtil.logMessage(logTag,"peoplesyncTS :  " + peopleSyncTS);
        String postMethodDetailes = "";
        String syncTime = "";
        if (TextUtils.isEmpty(peopleSyncTS)) {
            syncTime="-1";
        } else {
            syncTime = peopleSyncTS;
        }

            JSONObject dataObj = new JSONObject();
            dataObj.put("deviceid", GlobalParameters.getDeviceId());
            dataObj.put("lastsyncts", syncTime);

            postMethodDetailes = dataObj.toString();


        return postMethodDetailes;

    }



}
