/*
 * Runs a full attendance sync from a settings screen and shows its progress and outcome. startSync
 * chains the work: AsyncSystemsetup runs first, and its callback starts AsyncGetStudentDetails.
 * That callback refetches student batches while the "moreStudent" preference is 1, then starts
 * AsyncGetAttendanceDataForMonth and passes the gathered profile pictures to queueImageDownloads,
 * which starts ImageDownloadService. Launch extras, the sync menu item and the reset dialog lead
 * to startSync, the manual and reset routes only when a network is connected. The public static
 * flags and counters are state shared with the sync tasks, and back, home and the outcome dialog
 * all return to ClassListActivity.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.quartz.attendance.classlist.ClassListActivity;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CommonSettingsActivity extends BaseActivity implements View.OnClickListener {

    ProgressDialog progressDialog;
    Context context;
    Handler handler;

    KonnectMeDataBase database;
    /**
     * Public so code outside this class can read them; startSync sets both to true at the start of
     * every run.
     */
    public static boolean syncEnabled = true;
    public static boolean syncing = false;

    /**
     * True from onCreate or onResume until the next onPause, onStop or onDestroy; the
     * student-details callback checks it before changing views when it finds no network.
     */
    public static boolean isActive;
    TextView syncStatusView;
    TextView classDownloadView, studentDownloadView, syncedAttendanceView, classUploadView, studentUploadView, unsyncedAttendanceView;
    TextView moduleText;
    TextView appNameView;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    AsyncSystemsetup.CallBackSystemSetup systemSetupCallback;
    AsyncGetStudentDetails.CallBackStudentDetails studentDetailsCallback;
    AsyncSystemsetup systemSetupTask;
    AsyncGetStudentDetails studentDetailsTask;
    AsyncGetAttendanceDataForMonth attendanceTask;
    String logTag = "CommonSettingsActivity";
    /**
     * Collects profile picture entries across all student-detail batches of one run. It is emptied
     * only after the last batch, so a run that stops offline part way leaves its earlier entries
     * here for the next run in this activity.
     */
    ArrayList<ProfilePicUrl> pendingPics;
    boolean syncPending = true;
    private Typeface appNameFont;
    private Typeface moduleFont;

    /**
     * Zeroed by startSync at the start of each run; resetData also zeroes downloadCount before
     * syncing.
     */
    public static int uploadCount = 0;
    public static int downloadCount = 0;

    /**
     * Shared with the sync tasks: they clear the success flags on failure and add what they
     * stored to the counters. startSync sets the flags back to true and the data and people
     * counters to zero; the class counter keeps growing across runs.
     */
    public static boolean syncSuccessful = true;
    public static boolean syncSucceeded = true;
    public static boolean refreshTokenPending = true;
    public static boolean deviceRegistered = true;
    public static int syncedClassCount = 0;
    public static int syncedPeopleCount = 0;
    public static int syncedDataCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_settings_new_1);
        isActive = true;

        appNameFont = TypefaceUtils.getTypeface(this, 8);
        moduleFont = TypefaceUtils.getTypeface(this, 9);

        appNameView = (TextView) findViewById(R.id.app_name_for_navDrawer_setting);
        appNameView.setTypeface(appNameFont);
        moduleText = (TextView) findViewById(R.id.app_module_for_navDrawer_setting);
        moduleText.setTypeface(moduleFont);

        context = this;
        // Every sync route creates its dialog before calling startSync, because startSync hands
        // the current field value to every task; the launch path from ClassListActivity uses this
        // one without showing it.
        progressDialog = KonnectEzUtil.createProgressDialog(context, "Initializing System..");
        handler = new Handler();
        database = new KonnectMeDataBase(context);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_commonsettings);

        toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);
        setSupportActionBar(toolbar);
        appNameView.setText("Attendance");
        moduleText.setText(getResources().getString(R.string.nSettings));

        // Mode 0 is MODE_PRIVATE. The same "UserDetails" file holds the "moreStudent" and
        // "updatestatus" ints read below, and the user id and token that JsonDataProvider sends.
        prefs = context.getSharedPreferences("UserDetails", 0);
        prefsEditor = prefs.edit();
        syncPending = !GlobalParameters.getSynced();

        syncStatusView = (TextView) findViewById(R.id.ViewSyncStatus);
        classDownloadView = (TextView) findViewById(R.id.allclassdetails_Dwn);
        studentDownloadView = (TextView) findViewById(R.id.qStudentDetails_Dwn);
        syncedAttendanceView = (TextView) findViewById(R.id.qSyncedattendance_Dwn);
        classUploadView = (TextView) findViewById(R.id.qAllclassdetails_Up);
        studentUploadView = (TextView) findViewById(R.id.qStudentDetails_Up);
        unsyncedAttendanceView = (TextView) findViewById(R.id.qUnSyncedattendance_Up);
        pendingPics = new ArrayList<>();
        // Launch extras pick the route. The ClassListActivity flag syncs with attendance upload
        // and shows no dialog, and "Reset" wipes and resyncs. "AutoSystemSetUp" shows the
        // initializing dialog and syncs without uploading attendance, and anything else shows a
        // "Syncing..." dialog and syncs with upload.
        if (getIntent().getBooleanExtra(ClassListActivity.class.getSimpleName(), false)) {
            startSync(true);
        } else {
            if (getIntent().getBooleanExtra("Reset", false))
                resetData();
            else if (getIntent().getBooleanExtra("AutoSystemSetUp", false)) {
                // onCreate runs on the UI thread, so runOnUiThread shows the dialog at once,
                // before startSync starts the tasks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                startSync(false);
                // Must follow startSync, which hides the status view at its start.
                syncStatusView.setVisibility(View.VISIBLE);
            } else {
                GlobalParameters.setAttendanceSyncOn(false);
                progressDialog = KonnectEzUtil.createProgressDialog(context, "Syncing...");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                startSync(true);
            }
        }

        // Upload badges show counts of local rows not yet sent; at zero the views keep their
        // layout text and background.
        int countUnsyncedStudent = database.countUnsyncedPeople();
        int countUnsyncedAttendance = database.countUnsyncedAttendance();

        if (countUnsyncedStudent > 0) {
            studentUploadView.setText(String.valueOf(countUnsyncedStudent));
            studentUploadView.setBackgroundResource(R.drawable.uploadtextbg);
        }
        if (countUnsyncedAttendance > 0) {
            unsyncedAttendanceView.setText(String.valueOf(countUnsyncedAttendance));
            unsyncedAttendanceView.setBackgroundResource(R.drawable.uploadtextbg);
        }
    }


    /**
     * Called on the UI thread. It zeroes the per-run counters, then optionally starts
     * AsyncSendAttendance, which is not tied to the download chain's callbacks.
     * systemSetupCallback must be built before systemSetupTask because the task receives it at
     * construction, while studentDetailsCallback is read from its field only when setup completes.
     */
    private void startSync(boolean shouldSendAttendance) {
        downloadCount = 0;
        uploadCount = 0;
        syncEnabled = true;
        syncing = true;
        syncSuccessful = true;
        syncSucceeded = true;
        syncedPeopleCount = 0;
        syncedDataCount = 0;
        syncStatusView.setVisibility(View.INVISIBLE);
        KonnectEzUtil.logMessage(logTag, "uploadToServer");

        if (shouldSendAttendance) {
            new AsyncSendAttendance(true, context, true,
                    unsyncedAttendanceView, progressDialog).execute();
        }

        studentDetailsCallback = new AsyncGetStudentDetails.CallBackStudentDetails() {

            @Override
            public void onDetailsLoaded(ArrayList<ProfilePicUrl> ProfilePicUrl) {

                pendingPics.addAll(ProfilePicUrl);

                // More students pending on the server: fetch the next batch
                if (prefs.getInt("moreStudent", 0) == 1) {
                    // If there is no network before a further batch, the run ends here: the dialog
                    // is dismissed and a red failure status shown, attendance is not fetched and
                    // pendingPics is kept.
                    if (KonnectEzUtil.isNetworkConnected(context)) {
                        studentDetailsTask = new AsyncGetStudentDetails(context, true,
                                studentDownloadView, syncStatusView,
                                progressDialog, studentDetailsCallback);
                        studentDetailsTask.setShowProgress(true);
                        studentDetailsTask.execute();
                    } else {
                        if (isActive) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                            syncStatusView.setVisibility(View.VISIBLE);
                            syncStatusView.setBackgroundResource(R.drawable.textviewredbg);
                            syncStatusView.setTextColor(ContextCompat.getColor(context, com.drarobex.notes.commons.R.color.white));
                            syncStatusView.setText("  Failed to connect the server.. ");
                        }
                    }
                } else {
                    // On the last batch the month's attendance download starts and all gathered
                    // pictures are queued, then the list is emptied so the next run starts fresh.
                    attendanceTask = new AsyncGetAttendanceDataForMonth(context, true, syncedAttendanceView,
                            syncStatusView, progressDialog);
                    attendanceTask.setShowProgress(true);
                    attendanceTask.execute();

                    queueImageDownloads(pendingPics);
                    pendingPics.clear();
                }
                // Runs after every batch, not only the last, and acts only if the progress dialog
                // is still showing. It reports success only when GlobalParameters.getSynced() is
                // true and "updatestatus" is nonzero; otherwise it shows the failure dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            if (GlobalParameters.getSynced()) {
                                if (prefs.getInt("updatestatus", 0) != 0) {
                                    showSyncDialog("Data sync successful");
                                    syncStatusView.setVisibility(View.VISIBLE);
                                    syncStatusView.setBackgroundResource(R.drawable.textviewgreenbg);
                                    syncStatusView.setTextColor(ContextCompat.getColor(context, com.drarobex.notes.commons.R.color.white));
                                    syncStatusView.setTypeface(moduleFont);
                                    syncStatusView.setText(" Sync completed successful ");

                                } else {
                                    showSyncDialog("Data sync failed.");
                                }
                            } else {
                                showSyncDialog("Data sync failed.");
                            }
                        }
                    }
                });


            }
        };

        systemSetupCallback = new AsyncSystemsetup.CallBackSystemSetup() {
            @Override
            public void onSyncComplete() {

                // Marks that setup has completed at least once; the student-details callback
                // treats an "updatestatus" of 0 as failure.
                if (prefs.getInt("updatestatus", 0) == 0) {
                    prefsEditor.putInt("updatestatus", 1);
                    prefsEditor.apply();
                }
                KonMeUtil.applyQuartzAccess(new KonnectMeDataBase(context));
                studentDetailsTask = new AsyncGetStudentDetails(context, true,
                        studentDownloadView, syncStatusView, progressDialog, studentDetailsCallback);
                studentDetailsTask.setShowProgress(true);
                studentDetailsTask.execute();
            }
        };

        systemSetupTask = new AsyncSystemsetup(context, true, syncStatusView, classDownloadView, progressDialog, systemSetupCallback);
        systemSetupTask.setProgressRequested(true);
        systemSetupTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.commonsettings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both the toolbar's navigation icon (android.R.id.home) and the menu's home item go to
        // the class list.
        switch (item.getItemId()) {

            case android.R.id.home:
            case R.id.action_home:
                openClassList();
                return true;

            case R.id.action_sync:
                // A manual sync needs a connection; when offline only an alert is shown and
                // nothing is started.
                if (KonnectEzUtil.isNetworkConnected(context)) {
                    GlobalParameters.setAttendanceSyncOn(false);
                    progressDialog = KonnectEzUtil.createProgressDialog(context, "Syncing...");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                    startSync(true);

                } else {
                    KonMeUtil.showAlertDialog(context, "Alert", "No internet Access");
                }
                return true;

            case R.id.action_reset:
                showResetDialog();

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wipes every table through the shared GlobalParameters database, then re-derives the synced
     * flag from the system setting: only the value "1" sets it, and a missing or other value
     * clears it. The resync with attendance upload runs only when a network is connected; offline
     * the tables stay empty and an alert is shown.
     */
    public void resetData() {

        GlobalParameters.getDatabase().clearAllTables();
        String strSettingVal = database.getSettingValue(CommonConstants.SYS_SETT_KEY);
        GlobalParameters.setSynced(strSettingVal != null && strSettingVal.equals("1"));

        downloadCount = 0;

        if (KonnectEzUtil.isNetworkConnected(context)) {
            GlobalParameters.setAttendanceSyncOn(false);
            progressDialog = KonnectEzUtil.createProgressDialog(context, "Initializing System...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            startSync(true);
        } else {
            KonMeUtil.showAlertDialog(context, "Alert", "No internet Access");
        }
    }


    /**
     * Builds the full download list from the given entries plus every stored person whose image
     * URL is non-empty and whose local file is missing or whose local path is the empty string.
     * People already in the given list are skipped, and a null local path is never queued.
     * Example: person "7" with a URL and path "" is added, one whose path points to a deleted file
     * is added, and one with a null path is not.
     */
    public void queueImageDownloads(ArrayList<ProfilePicUrl> profilePicUrl) {
        ArrayList<ProfilePicUrl> allPendingFiles = new ArrayList<>();
        ArrayList<ProfilePicUrl> noFileDownloads = new ArrayList<>();

        if (profilePicUrl != null && profilePicUrl.size() != 0) {
            allPendingFiles.addAll(profilePicUrl);
        }

        //get those whose file is not present
        ArrayList<HashMap<String, String>> peoplePicPaths = database.getPeopleImagePaths();
        for (int count = 0; count < peoplePicPaths.size(); count++) {
            String peopleId = peoplePicPaths.get(count).get("peopleid");
            String imageUrl = peoplePicPaths.get(count).get("imageurl");
            String imageLocalPath = peoplePicPaths.get(count).get("imagelocalpath");
            int isPresentInAllPending = 0;
            for (int idx = 0; idx < allPendingFiles.size(); idx++) {
                // Given entries are matched by getImageUrl against the people id, the same field
                // ImageDownloadService reads as the id.
                if (peopleId.equals(allPendingFiles.get(idx).getImageUrl())) {
                    isPresentInAllPending++;
                }
            }
            if (isPresentInAllPending == 0) {

                if (imageUrl != null && !imageUrl.equals("")) {
                    if (imageLocalPath != null && !imageLocalPath.equals("")) {
                        File file = new File(imageLocalPath);
                        if (!file.exists())
                            noFileDownloads.add(new ProfilePicUrl(peopleId, imageUrl));
                    } else if (imageLocalPath != null && imageLocalPath.equals("")) {
                        noFileDownloads.add(new ProfilePicUrl(peopleId, imageUrl));
                    }

                }
            }
        }
        if (noFileDownloads.size() != 0)
            allPendingFiles.addAll(noFileDownloads);

        // The service is started only when something is pending and it is not already running;
        // otherwise this list is dropped, though the database scan finds still-missing files again
        // on the next call.
        if (allPendingFiles.size() != 0) {
            if (!isImageServiceRunning()) {

                Intent intent = new Intent(this, ImageDownloadService.class);
                // The "profilepicurl" key must match the one ImageDownloadService reads.
                intent.putParcelableArrayListExtra("profilepicurl", allPendingFiles);
                startService(intent);
            }
        }
    }


    @Override
    public void onClick(View v) {

    }


    /**
     * CLEAR_TOP brings an existing ClassListActivity to the front and removes the activities above
     * it; finish removes this screen too.
     */
    public void openClassList() {

        Intent intent = new Intent(context, ClassListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(context, ClassListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        KonnectEzUtil.logMessage(logTag, "onStop");
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }


    /**
     * Looks for a running service whose class name equals ImageDownloadService's, so
     * queueImageDownloads skips starting it while it runs.
     */
    private boolean isImageServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ImageDownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ok wipes all local data and resyncs through resetData; Cancel only closes the dialog.
     */
    public void showResetDialog() {
        new AlertDialogWrapper.Builder(context)
                .setTitle("Reset")
                .setMessage("Are you sure you want to delete all existing data and sync from server?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetData();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Kept so a later outcome dialog is not stacked on one still showing.
     */
    private CustomDialog syncDialog;

    /**
     * If a dialog is already showing, the new message is dropped rather than replacing it.
     */
    public void showSyncDialog(String title) {
        if (syncDialog != null) {
            if (syncDialog.isShowing()) {
                UoloLogger.info("TAG", "Already forcelogout dialog is visible");
                return;
            }
        }
        syncDialog = new CustomDialog(this);
        syncDialog.setTitleText("Sync Details");
        syncDialog.setDescription(title);
        syncDialog.setHideNegativeButton(true);
        syncDialog.setPositiveButton("Continue", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncDialog.dismiss();
                onBackPressed();
            }
        });

        // Exceptions from show are logged and not rethrown to the sync callback that asked for the
        // dialog.
        try {
            syncDialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("TAG", "exception", e);
        }
    }


}
