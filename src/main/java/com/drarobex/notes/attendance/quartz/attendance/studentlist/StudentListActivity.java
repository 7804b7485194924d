/*
 * Shows the students of one class for a chosen day, lets the user pick absentees on today's date,
 * and saves and syncs them. refreshList compares selectedDate with today to set canMark,
 * showAbsentStatus and isFutureDate. It then loads rows from KonnectMeDataBase into mStudents and
 * rebuilds the adapter and search. onStudentsLoaded receives the selected absentees and reveals
 * the submit buttons; either button opens AttendanceListActivity with that selection, and the
 * request code doubles as the isLastRecord flag. On RESULT_OK, saveAttendance writes one absent
 * record per student off the UI thread, reloads the list and starts syncData, which chains system
 * setup, student detail fetches, the month's attendance and picture downloads.
 */
package com.drarobex.notes.attendance.quartz.attendance.studentlist;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.AsyncGetAttendanceDataForMonth;
import com.drarobex.notes.attendance.quartz.AsyncGetStudentDetails;
import com.drarobex.notes.attendance.quartz.AsyncSendAttendance;
import com.drarobex.notes.attendance.quartz.AsyncSystemsetup;
import com.drarobex.notes.attendance.quartz.ImageDownloadService;
import com.drarobex.notes.attendance.quartz.KonMeUtil;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.ProfilePicUrl;
import com.drarobex.notes.attendance.quartz.attendance.attendancelist.AttendanceListActivity;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudentListActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AttendanceCallback {
    String tag = StudentListActivity.class.getSimpleName();

    private Typeface regularTypeface, boldTypeface;

    Toolbar toolbar;
    LinearLayout dateLayout;
    RecyclerView recyclerView;

    private SearchView searchView;
    KonnectMeDataBase db;

    TextView classNameText;
    TextView absentStatusText;
    TextView dateText;
    TextView noStudentText;
    String classId;
    String className;
    String selectedDate;
    private int selectedYear;
    CardView submitContainer;
    Button submitButton;
    Button submitAndSendButton;
    /**
     * All three are set together by refreshList from the selected date: canMark only for today,
     * showAbsentStatus only for past dates and isFutureDate only for future ones. The date row's
     * click handler reads them.
     */
    boolean canMark = true, showAbsentStatus = false, isFutureDate = false;
    StudentData mStudentData;
    /**
     * Rows for the selected date, rebuilt by refreshList and handed to each new adapter.
     */
    ArrayList<StudentData> mStudents;
    ArrayList<StudentData> mStudentDataList; //if only selected students marked absent
    /**
     * Replaced by updateList on every non-empty reload; setupSearch is only called after it is
     * assigned, so the search listener always filters the current adapter.
     */
    private StudentObjectAdapter studentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list_new);

        boldTypeface = TypefaceUtils.getTypeface(this, 8);
        regularTypeface = TypefaceUtils.getTypeface(this, 9);

        toolbar = (Toolbar) findViewById(R.id.toolbar_student_list);
        searchView = (SearchView) findViewById(R.id.sv_student_list);

        TextView txtSearch = ((TextView) searchView.findViewById(com.karumi.dexter.R.id.search_src_text));
        txtSearch.setTypeface(regularTypeface);

        dateLayout = (LinearLayout) findViewById(R.id.date_layout_attendance_list);
        submitContainer = findViewById(R.id.cardView_Container_for_button);

        classNameText = (TextView) findViewById(R.id.class_text_for_navDrawer);
        classNameText.setTypeface(boldTypeface);
        absentStatusText = (TextView) findViewById(R.id.absent_text_for_navDrawer);
        absentStatusText.setTypeface(regularTypeface);
        dateText = (TextView) findViewById(R.id.date_for_navDrawer);
        dateText.setTypeface(regularTypeface);

        noStudentText = findViewById(R.id.no_student_textview);
        noStudentText.setTypeface(boldTypeface);

        submitButton = findViewById(R.id.submit_attendance_button);
        submitAndSendButton = findViewById(R.id.submit_and_send_attendance_button);

        // The submit buttons stay hidden until onStudentsLoaded receives a non-empty selection.
        submitContainer.setVisibility(View.GONE);
        // selectedDate must be set before refreshList, which compares it with
        // KonMeUtil.getCurrentDateDmy().
        selectedDate = KonnectEzUtil.getDate();
        dateText.setText(selectedDate);

        toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);


        setSupportActionBar(toolbar);

        // classId and groupType feed queryStudents, so they must be read before refreshList; with
        // no extras they stay null and 0, and 0 selects type "S".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            classId = extras.getString("classid");
            className = extras.getString("classname");
            groupType = extras.getInt("gtype");
        }

        profilePics = new ArrayList<>();

        classNameText.setText(className);
        recyclerView = findViewById(R.id.student_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        /**
         * On scroll the recycler view the keyboard will be hidden.
         */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        });


        // db and the two lists are created before refreshList, which queries db and fills
        // mStudents.
        db = new KonnectMeDataBase(this);

        mStudents = new ArrayList<>();
        mStudentDataList = new ArrayList<>();
        prefs = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        refreshList();
        /**
         * Opens date picker dialog to choose date.
         */
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens when there are students to mark today, or on any past or future
                // date. On today's date with no students all three flags fail, so it stays closed.
                if (mStudents.size() > 0 && canMark) {
                    showDatePicker();
                } else if (showAbsentStatus || isFutureDate) {
                    showDatePicker();
                }
            }
        });

        // Both buttons open the review screen. The argument becomes the request code and later the
        // isLastRecord flag: 0 keeps this screen open after saving, 1 closes it.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttendanceList(0);
            }
        });

        submitAndSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openAttendanceList(1);

            }
        });

        // Shared progress dialog handed to every task in the syncData chain.
        mDialog = KonnectEzUtil.createProgressDialog(this, "Syncing...");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar back arrow is handled, but every item returns true.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Runs on every non-empty reload. The listener filters the current studentAdapter on submit
     * and on each text change; returning false lets SearchView keep its default handling.
     */
    void setupSearch() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                studentAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                studentAdapter.getFilter().filter(s);
                return false;
            }
        });

    }

    /**
     * Queries the database to get the student details.
     *
     * @return list of map of student details such as id, name, image and more.
     */
    ArrayList<HashMap<String, String>> queryStudents() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        data.clear();
        String type = "S";
        // groupType 5 switches the queried type from "S" to "E"; any other value, including 0 when
        // no extra was given, keeps "S".
        if (groupType == 5)
            type = "E";
        // Rows come back as maps keyed by column name; refreshList reads peopleid, fname, status
        // and imagelocalpath from each.
        data = db.queryAttendanceReport("all", selectedDate, classId, type);
        return data;
    }

    /**
     * Updates the list with the student object details queried from the list.
     *
     * @param data a map containing student object details queried from the database.
     */
    private void updateList(ArrayList<HashMap<String, String>> data) {
        // data only decides which views are shown; the adapter itself is built on mStudents, which
        // refreshList filled from the same rows.
        if (data.size() > 0) {
            noStudentText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            submitContainer.setVisibility(View.GONE);

            // A new adapter is created on each reload, passing canMark as refreshList has just set
            // it for this date.
            studentAdapter = new StudentObjectAdapter(this, R.layout.student_list_item, mStudents, canMark);
            recyclerView.setAdapter(studentAdapter);
            studentAdapter.notifyDataSetChanged();
            recyclerView.refreshDrawableState();
            searchView.setVisibility(View.VISIBLE);
            setupSearch();

        } else {
            // With no rows the search box is hidden too; submitContainer keeps whatever visibility
            // it had.
            noStudentText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
        }
    }


    /**
     * Reloads the students for the selected date and sets whether
     * absentees can be marked (current date), only viewed (past date)
     * or neither (future date).
     */
    public void refreshList() {
        // Clearing first keeps rows from the previous date out of the new list, and removeAllViews
        // drops the old row views before the adapter is replaced.
        mStudents.clear();
        recyclerView.removeAllViews();
        // Per the branches below, 3 means the selected date is in the future and 2 means today;
        // any other value is treated as past. Example: picking a day after today gives 3, so
        // canMark becomes false and no query runs.
        int compare = KonMeUtil.compareDates(selectedDate, KonMeUtil.getCurrentDateDmy());
        if (compare == 3) { //future date
            canMark = false;
            isFutureDate = true;
            showAbsentStatus = false;
            absentStatusText.setText("Mark Absentees");
            // Future dates stop here: no rows are queried and updateList is not called, so only
            // the warning appears.
            final String bMsg = "Future Date not allowed";
            KonMeUtil.showAlertDialog(StudentListActivity.this, "Warning", bMsg);
        } else {    //valid date
            if (compare == 2) { //current date
                absentStatusText.setText("Mark Absentees");
                canMark = true;
                showAbsentStatus = false;
                isFutureDate = false;
            } else {     //past date
                absentStatusText.setText("Absent Status");
                canMark = false;
                showAbsentStatus = true;
                isFutureDate = false;
            }
            ArrayList<HashMap<String, String>> data = queryStudents();

            for (int i = 0; i < data.size(); i++) {
                String mStudentId = data.get(i).get("peopleid");
                String mStudentName = data.get(i).get("fname");
                String mStudentStatus = data.get(i).get("status");
                String mImagePath = data.get(i).get("imagelocalpath");

                if (data.get(i).get("cdate") != null) {
                    String cdate = data.get(i).get("cdate");
                }

                // The row's status reaches StudentData's status field through the third
                // constructor argument.
                mStudentData = new StudentData(mStudentId, mStudentName, mStudentStatus, mImagePath);
                mStudents.add(mStudentData);
            }
            updateList(data);
        }
    }

    /**
     * Receives the students selected as absent and shows the
     * submit buttons when at least one is selected.
     *
     * @param studentDataList selected students.
     */
    @Override
    public void onStudentsLoaded(List<StudentData> studentDataList) {
        // Only a non-empty selection replaces mStudentDataList; an empty one just hides the
        // buttons and leaves the previous list in place.
        if (!studentDataList.isEmpty()) {
            mStudentDataList = (ArrayList<StudentData>) studentDataList;
            submitContainer.setVisibility(View.VISIBLE);
        } else {
            submitContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(String message) {
        // Shown on the activity's root content view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.RED)
                .show();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int i, int i2, int i3) {
        // i is the year, i2 the zero-based month (hence the +1) and i3 the day of the month.
        selectedYear = i;
        int month = i2 + 1;
        // The four branches zero-pad whichever of day and month is below 10, so the string always
        // has a two-digit day and month followed by the year. Example: i3 7 and i2 8 give month 9,
        // the third branch is skipped, and the second yields "07-09-" followed by the year.
        if (month >= 10 && i3 >= 10)
            selectedDate = i3 + "-" + month + "-" + selectedYear;
        else if (month < 10 && i3 < 10)
            selectedDate = String.format("%s-%s-%d", String.format("%02d", i3), String.format("%02d", (month)), selectedYear);
        else if (month < 10) {
            selectedDate = String.format("%d-%s-%d", i3, String.format("%02d", (month)), selectedYear);
        } else {
            selectedDate = String.format("%02d", i3) + "-" + (month) + "-" + selectedYear;
        }
        // Changing the date reloads the list and resets the marking mode for that date.
        dateText.setText(selectedDate);
        refreshList();

    }

    DatePickerDialog datePickerDialog;

    /**
     * Shows the date picker dialog.
     */
    private void showDatePicker() {
        // A new dialog is built each time and reports back through onDateSet on this activity.
        datePickerDialog = new DatePickerDialog();
        datePickerDialog.setVibrate(false);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.setOnDateSetListener(this);
        datePickerDialog.show(getSupportFragmentManager(), "datepicker");
    }

    /**
     * Records the student as absent for the selected date
     * in the attendance table.
     *
     * @param studentId id of the student whose attendance has
     *                  to be recorded
     */
    public void recordAttendance(String studentId, int isLastRecord) {
        // The record carries an empty name, status "A", selectedDate, classId and one timestamp
        // used for both time arguments.
        String name = "";

        String updateTime = KonnectEzUtil.getDateTime();
        db.insertAttendance(name, studentId,
                "A", 0, "0",
                selectedDate, updateTime, updateTime, isLastRecord, classId);

        // Runs on saveAttendance's worker thread, so this method touches no views.
        ModuleStateHelper.setModuleState("ATTND_UN", true);

    }



    /**
     * Used to save attendance to db from the attendance list activity calling this activity from result.
     *
     * @param studentDataList attendance list of students.
     */
    public void saveAttendance(final ArrayList<StudentData> studentDataList, final int isLastRecord) {
        // A null or empty list does nothing at all, not even the progress dialog.
        if (studentDataList != null && !studentDataList.isEmpty()) {
            mPgDialog = ProgressDialog.show(StudentListActivity.this, "Attendance", "wait..", true);
            // The database inserts run on a plain thread so the UI stays responsive, and view work
            // is posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < studentDataList.size(); i++) {
                        recordAttendance(studentDataList.get(i).peopleId, isLastRecord);
                    }
                    // The count is taken before clearing because, in onActivityResult's calls,
                    // this list is mStudentDataList itself. Example: three students give "3
                    // absentees recorded.", one gives the singular text.
                    final String countText = Integer.toString(studentDataList.size());
                    studentDataList.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPgDialog.dismiss();
                            submitContainer.setVisibility(View.GONE);
                            // The list is reloaded from the database before the sync starts, and
                            // finish comes last, after the toast has been shown.
                            refreshList();
                            syncData();
                            if (countText.equals("1")) {
                                KonnectEzUtil.showCustomToast(StudentListActivity.this, countText + " absentee  recorded. ");
                            } else {
                                KonnectEzUtil.showCustomToast(StudentListActivity.this, countText + " absentees  recorded. ");
                            }
                            if (isLastRecord == 1) {
                                finish();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Sends the recorded attendance, then runs system setup, fetches
     * student details and the month's attendance data.
     */
    private void syncData() {

        // Started before the setup chain; nothing below waits for its result.
        AsyncSendAttendance sTask = new AsyncSendAttendance(true, StudentListActivity.this, true, null, null);
        sTask.execute();

        // Each call adds the fetched URLs to profilePics. While the "moreStudent" preference is 1
        // it fetches again with this same callback, so batches accumulate; once the preference is
        // not 1 it moves on to the month's attendance and the picture downloads.
        studentDetailsCallback = new AsyncGetStudentDetails.CallBackStudentDetails() {
            @Override
            public void onDetailsLoaded(ArrayList<ProfilePicUrl> picUrls) {
                profilePics.addAll(picUrls);
                if (prefs.getInt("moreStudent", 0) == 1) {
                    if (KonnectEzUtil.isNetworkConnected(StudentListActivity.this)) {
                        studentDetailsTask = new AsyncGetStudentDetails(StudentListActivity.this, true, null, null, mDialog, studentDetailsCallback);
                        studentDetailsTask.setShowProgress(true);
                        studentDetailsTask.execute();
                    } else {
                        // Offline with more students pending, the chain ends here: only the dialog
                        // is closed and profilePics keeps what was gathered.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                } else {
                    attendanceMonthTask = new AsyncGetAttendanceDataForMonth(StudentListActivity.this, true, null, null, mDialog);
                    attendanceMonthTask.setShowProgress(true);
                    attendanceMonthTask.execute();
                    // get the profile pictures of the students fetched during this sync.
                    downloadProfilePics(profilePics);
                    // downloadProfilePics copies the entries into its own list, so clearing here
                    // leaves the started download intact and gives the next sync an empty list.
                    profilePics.clear();
                }
            }
        };

        systemSetupCallback = new AsyncSystemsetup.CallBackSystemSetup() {
            @Override
            public void onSyncComplete() {
                // updatestatus is set to 1 after the first completed setup and left unchanged
                // afterwards.
                if (prefs.getInt("updatestatus", 0) == 0) {
                    prefsEditor.putInt("updatestatus", 1);
                    prefsEditor.apply();
                }
                KonMeUtil.applyQuartzAccess(new KonnectMeDataBase(StudentListActivity.this));

                studentDetailsTask = new AsyncGetStudentDetails(StudentListActivity.this, true, null, null, mDialog, studentDetailsCallback);
                studentDetailsTask.setShowProgress(true);
                studentDetailsTask.execute();
            }
        };
        // The chain starts here: system setup, then student details, then the month's attendance.
        // mDialog is their shared progress dialog.
        systemSetupTask = new AsyncSystemsetup(StudentListActivity.this, true, null, null, mDialog, systemSetupCallback);
        systemSetupTask.setProgressRequested(true);
        systemSetupTask.execute();
    }

    /**
     * Gathers picture URLs across student detail batches during one sync.
     */
    ArrayList<ProfilePicUrl> profilePics;
    SharedPreferences.Editor prefsEditor;

    AsyncSystemsetup systemSetupTask;
    AsyncGetStudentDetails studentDetailsTask;
    AsyncGetAttendanceDataForMonth attendanceMonthTask;

    AsyncSystemsetup.CallBackSystemSetup systemSetupCallback;
    AsyncGetStudentDetails.CallBackStudentDetails studentDetailsCallback;

    ProgressDialog mPgDialog;
    ProgressDialog mDialog;
    SharedPreferences prefs;

    /**
     * The request code carries isLastRecord through to onActivityResult; the selection travels as
     * parcelable StudentData under "attendance_list".
     */
    public void openAttendanceList(int isLastRecord) {
        Intent openAttendanceListIntent = new Intent(this, AttendanceListActivity.class);
        openAttendanceListIntent.putParcelableArrayListExtra("attendance_list", mStudentDataList);
        openAttendanceListIntent.putExtra("classname", className);
        startActivityForResult(openAttendanceListIntent, isLastRecord);
    }

    int groupType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK saves; cancelling the review screen leaves the selection and the buttons
        // as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // saveAttendance works on a background thread, so this notify runs before the
                // records are written; the refreshList that follows the save reloads the saved
                // state.
                saveAttendance(mStudentDataList, requestCode);
                studentAdapter.notifyDataSetChanged();
            } else if (requestCode == 1) {
                saveAttendance(mStudentDataList, requestCode);
                studentAdapter.notifyDataSetChanged();

                // Submit-and-send also closes this screen once saving has finished.
            }

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Collects the given pictures plus those of people whose image
     * has not been downloaded yet, and starts ImageDownloadService
     * for them unless it is already running.
     *
     * @param profilePicUrls contains list of student details for whom pictures
     *                       need to be downloaded
     */
    public void downloadProfilePics(ArrayList<ProfilePicUrl> profilePicUrls) {
        // Starts from the given URLs and adds people from the database whose picture is missing
        // locally. Nothing is started when the combined list is empty or the service is already
        // running.
        ArrayList<ProfilePicUrl> profilePicsArrayList = new ArrayList<>();
        ArrayList<ProfilePicUrl> imageNotDownloaded = new ArrayList<>();

        if (profilePicUrls != null && profilePicUrls.size() != 0) {
            profilePicsArrayList.addAll(profilePicUrls);
        }
        ArrayList<HashMap<String, String>> peopleDetails = db.getPeopleImagePaths();

        for (int i = 0; i < peopleDetails.size(); i++) {
            String peopleid = peopleDetails.get(i).get("peopleid");
            String imageUrl = peopleDetails.get(i).get("imageurl");
            String imageLocalPath = peopleDetails.get(i).get("imagelocalpath");

            // Only people with no list entry whose getImageUrl() equals their peopleid are checked
            // further.
            int peopleMatch = 0;
            for (int j = 0; j < profilePicsArrayList.size(); j++) {
                if (peopleid.equals(profilePicsArrayList.get(j).getImageUrl())) {
                    peopleMatch++;
                }
            }
            if (peopleMatch == 0) {
                // With a non-empty imageUrl, a person is queued when the local path is empty or
                // names a file that does not exist; a null local path queues nothing. Example: a
                // URL with path "" is queued, and a URL with a path to an existing file is
                // skipped.
                if (imageUrl != null && !imageUrl.equals("")) {
                    if (imageLocalPath != null && !imageLocalPath.equals("")) {
                        File imageFile = new File(imageLocalPath);
                        if (!imageFile.exists()) {
                            imageNotDownloaded.add(new ProfilePicUrl(peopleid, imageUrl));
                        }
                    } else if (imageLocalPath != null && imageLocalPath.equals("")) {
                        imageNotDownloaded.add(new ProfilePicUrl(peopleid, imageUrl));
                    }
                }
            }
        }
        if (imageNotDownloaded.size() != 0) {
            profilePicsArrayList.addAll(imageNotDownloaded);
        }
        if (profilePicsArrayList.size() != 0) {
            // If the service is already running, this whole list is not sent to it.
            if (!isImageServiceRunning()) {
                Intent intentImageDownloadService = new Intent(StudentListActivity.this, ImageDownloadService.class);
                intentImageDownloadService.putParcelableArrayListExtra("profilepicurl", profilePicsArrayList);
                startService(intentImageDownloadService);
            }
        }
    }

    /**
     * the check for the image service is there or not for the downloading of images.
     *
     * @return true is there is a downloading service running.
     */
    private boolean isImageServiceRunning() {
        // Matches by the fully qualified class name against every running service ActivityManager
        // reports; the string must change if ImageDownloadService is moved or renamed.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.drarobex.notes.attendance.quartz.ImageDownloadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
