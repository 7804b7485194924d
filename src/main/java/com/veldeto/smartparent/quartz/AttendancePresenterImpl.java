/*
 * Shows a student's daily attendance in an AttendanceView, reading rows from the local
 * AttendancesRepository and refreshing them from the attendance web API through Retrofit.
 * attachView must run first: it reads stored preferences, builds the API client on its own thread
 * pool, loads the user's token and resolves the student. detachView shuts that pool down and sets
 * a flag that makes later network responses return early. fetchAttendance seeds a month of local
 * rows when the student has none, and otherwise requests the days since the last working date;
 * resumeUpdates and refreshAttendance request only today's record. Each request answers through
 * responseCallback, which parses the JSON body, stores it on a worker thread, then posts the
 * shared notify runnable to the stored callback.
 */
package com.veldeto.smartparent.quartz;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.veldeto.smartparent.api.AttendanceApi;
import com.veldeto.smartparent.calendar.CalenderFormat;
import com.veldeto.smartparent.callback.AttendanceCallback;
import com.veldeto.smartparent.utils.AttendanceUtils;
import com.veldeto.smartparent.utils.CommonMethod;
import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

public class AttendancePresenterImpl implements AttendancePresenter {
    private AttendanceView view;
    /**
     * 0 means no student id is stored in preferences; the student is then taken from the user's
     * child list instead.
     */
    private int studentId;
    private String loggedInUserId;
    private AttendancesRepository attendancesRepository;
    private UserRepository userRepository;
    /**
     * user and authToken are set only when the logged-in id exists in UserRepository; otherwise
     * authToken stays null and is still sent with each request.
     */
    private User user;
    private String authToken;
    AttendanceApi api;
    private StudentRepository studentRepository;
    private Context context;
    private List<Student> students;
    private Student student;
    Date date;
    SimpleDateFormat dateFormat;
    /**
     * today is formatted once in attachView as yyyy-MM-dd and stays fixed until attachView runs
     * again; every "is this today" check compares against this string.
     */
    String today;
    List<Attendance> attendances;
    /**
     * Only fetchAttendance assigns this, and notifyCallbackRunnable reads it after a response is
     * saved.
     */
    AttendanceCallback callback;
    private Handler handler;
    private ExecutorService executorService;
    /**
     * Reads the callback field when it runs, so it notifies whichever callback fetchAttendance
     * stored last, passing the date the view shows.
     */
    Runnable notifyCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            callback.onAttendanceUpdate(view.getSelectedDate());
        }
    };
    /**
     * Set by detachView; both branches of responseCallback check it before touching the view.
     */
    private boolean destroyed = false;

    public AttendancePresenterImpl(AttendanceView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void attachView() {
        // Handler() binds to the calling thread's Looper, so runnables posted from worker threads
        // run back on the thread that called attachView.
        handler = new Handler();
        // The default "0" makes a missing preference parse to 0, which selects the child-list path
        // in loadStudent.
        studentId = Integer.parseInt(CommonMethod.getPreference(context, "studentId", "0"));
        loggedInUserId = CommonMethod.getPreference(context, "loggedInUserId", "");
        attendancesRepository = new AttendancesRepository(context);

        //setup retrofit.
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint("https://app.parentapp.example/");
        // The cached pool runs the HTTP calls and MainThreadExecutor delivers their callbacks on
        // the main thread; keeping the pool in a field lets detachView cancel it.
        executorService = Executors.newCachedThreadPool();
        builder.setExecutors(executorService, new MainThreadExecutor());

        RestAdapter adapter = builder.build();
        api = adapter.create(AttendanceApi.class);

        userRepository = new UserRepository(context);
        if(userRepository.existsById(loggedInUserId)) {
            user = userRepository.getUserById(loggedInUserId);
            authToken = user.authtoken;
        }

        studentRepository = new StudentRepository(context);
        students = new ArrayList<Student>();

        //get today's date
        date = new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(date);
        attendances = new ArrayList<>();
        // Must come last: loadStudent needs studentRepository and user, which are set above.
        loadStudent();
    }

    @Override
    public void detachView() {
        if(handler != null) {
            // Drops a notify that is still queued so the callback does not fire after the view is
            // gone.
            handler.removeCallbacks(notifyCallbackRunnable);
        }
        if(executorService != null) {
            UoloLogger.info("Attendance Presenter", "remove retrofit calls");
            // shutdownNow interrupts running calls and returns the queued ones that never started;
            // only their count is logged.
            List<Runnable> runnables = executorService.shutdownNow();
            if(runnables != null) {
                UoloLogger.info("Attendance Presenter", "pending runnables: "+runnables.size());
            } else {
                UoloLogger.info("Attendance Presenter", "no pending runnables");
            }
        }
        destroyed = true;
    }

    public void loadStudent() {
        if(studentId == 0) {
            if (user != null && user.child_list != null) {
                ArrayList<String> children=new ArrayList<String>();
                JSONArray jsonArray = null ;
                try {
                    // child_list is parsed as a JSON array of student ids, and the loop reads only
                    // index 0. An empty array makes getString(0) throw; that is logged, children
                    // stays empty and student keeps its previous value.
                    jsonArray = new JSONArray(user.child_list);
                    for(int i=0; i<1; i++) {
                        try {
                            children.add(jsonArray.getString(i));
                        } catch (JSONException e) {
                            UoloLogger.errorWithException("Attendance Presenter", "JSONException", e);
                        }
                    }
                } catch (JSONException e) {
                   UoloLogger.errorWithException("Attendance Presenter", "JSONException", e);
                }
                // Each id overwrites student, so with several ids the last one found would win;
                // here there is at most one.
                for(int j=0; j<children.size(); j++) {
                    UoloLogger.info("Attendance Presenter", children.get(j));
                    student = studentRepository.getStudentById(children.get(j));
                }
            } else {
                // With no user or child list, student stays null and later calls show the same
                // error.
                view.showNoStudentError();
            }

        } else {
            student = (studentRepository.getStudentById(Integer.toString(studentId)));
        }
    }

    @Override
    public List<Attendance> parseAttendance(String  dateStr) {
        // The list is cleared and then replaced by the repository's result, which is cast to
        // ArrayList.
        attendances.clear();
        attendances = (ArrayList<Attendance>) attendancesRepository.findByDateAndStudent(dateStr,shownStudentId());
        return attendances;
    }

    /**
     * The rows are stored under the student's pid, which is the child list's first one while
     * studentId is 0.
     */
    private int shownStudentId() {
        // Example: studentId 0 with student.pid "42" gives 42; studentId 7 gives 7 whatever the
        // student holds.
        return (studentId == 0 && student != null && student.pid != null) ? Integer.parseInt(student.pid) : studentId;
    }

    /**
     * Builds local rows for the month ending today: both ends are formatted to yyyy-MM-dd and
     * parsed back, which cuts the time of day so each starts at midnight.
     */
    public void generateCalendar(int studentId){
        // get start timeStamp
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.MONTH, -1);
        Date oneDayBefore = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = formatter.format(oneDayBefore);
        Date startDate = null;
        try {
            // If parsing fails, startDate stays null and is still passed on.
            startDate = formatter.parse(date);
        } catch (ParseException e) {
            UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
        }

        //get end timeStamp
        Date dateNow = new Date();
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
        String date1 = formatter1.format(dateNow);
        // Falls back to the current instant, time included, if the parse below fails.
        Date endDate = dateNow;
        try {
            endDate = formatter1.parse(date1);
        } catch (ParseException e) {
            UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
        }
        CalenderFormat calendarFormat = new CalenderFormat(startDate, endDate,studentId,context);
        calendarFormat.createAttendanceRecords();
    }

    @Override
    public void fetchAttendance(AttendanceCallback callback) {
        // Stored before any branch so a response from any request made here can notify this
        // callback.
        this.callback = callback;
        if(student != null && student.pid != null) {
            // if attendance records of the student exist in database
            if(!attendancesRepository.getAll().isEmpty() && attendancesRepository.hasRecords(Integer.parseInt(student.pid))) {
                // if attendance of today is not stored in database, fetch it.
                if(attendancesRepository.findByDateAndStudent(today, Integer.parseInt(student.pid)).isEmpty()) {
                    // create attendances from last inserted until today.
                    String startDate = attendancesRepository.getLastWorkingDate(Integer.parseInt(student.pid));
                    UoloLogger.info("Attendance Presenter", startDate);
                    //fetch attendance from network
                    if (CommonMethod.isNetworkAvailable(context)) {
                        try {
                            // Local rows for startDate through today are generated before the
                            // request is sent.
                            AttendanceUtils.generateCalendar(Integer.parseInt(student.pid), startDate, today, context);
                        } catch (ParseException e) {
                            UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
                        }
                        String reqBody = AttendanceUtils.buildAttendanceJson(student.pid, startDate, today);
                        String payload = reqBody.toString();
                        view.showLoading();
                        // Asynchronous; the result arrives in responseCallback on the main thread.
                        api.getAttendance("attendance", loggedInUserId, authToken, payload,
                                responseCallback);
                        UoloLogger.info("Attendance Presenter",
                                "attendance  " + loggedInUserId + "  " + payload);
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.hideLoading();
                    }
                } else {
                    view.showAttendances(parseAttendance(today));
                }
            } else {
                // doInBackground writes the month of rows off the main thread, and onPostExecute
                // runs on the main thread only after that finishes, so the request starts once the
                // rows exist.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // save attendance records in database for the last month.
                        if (student.pid != null && !student.pid.equals("")) {
                            generateCalendar(Integer.parseInt(student.pid));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void dummy) {
                        // request for attendance.
                        // calculate start and end date then start request.
                        Date today = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        String date = formatter.format(today);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(today);
                        cal.add(Calendar.MONTH, -1);
                        Date oneDayBefore = cal.getTime();
                        String startDate = formatter.format(oneDayBefore);
                        String reqBody = AttendanceUtils.buildAttendanceJson(student.pid, startDate, date);
                        String payload = reqBody.toString();
                        //fetch attendance from network
                        if (CommonMethod.isNetworkAvailable(context)) {
                            api.getAttendance("attendance", loggedInUserId, authToken, payload,
                                    responseCallback);
                            UoloLogger.info("Attendance Presenter",
                                    "attendance  " + loggedInUserId + "  " + payload);
                        } else {
                            CommonMethod.showNoInternetToast(context);
                            view.hideLoading();
                            // When offline, the rows just generated are removed on a separate
                            // thread for the student they were generated for.
                            final String pid = student.pid;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pid != null && !pid.equals("")) {
                                        // With the seeded rows removed, hasRecords is false on the
                                        // next fetchAttendance, which therefore seeds the month
                                        // again.
                                        attendancesRepository.deleteByStudent(Integer.parseInt(pid));
                                    }
                                }
                            }).start();
                        }
                    }
                }.execute();
            }
        } else {
            view.showNoStudentError();
        }
    }

    @Override
    public void resumeUpdates(AttendanceCallback callback) {
        // Matching today is a plain string comparison against the yyyy-MM-dd text held in today.
        String selectedDate = view.getSelectedDate();
        if(student != null && student.pid != null) {
            // is the selected date today?
            if (selectedDate.equals(today)) {
                //fetch attendance from network
                if (CommonMethod.isNetworkAvailable(context)) {
                    // get today's attendance status from App
                    try {
                        // Start and end are both the selected date, so only that one day is
                        // generated and requested.
                        AttendanceUtils.generateCalendar(Integer.parseInt(student.pid), selectedDate, selectedDate, context);
                    } catch (ParseException e) {
                        UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
                    }
                    String reqBody = AttendanceUtils.buildAttendanceJson(student.pid, selectedDate, selectedDate);
                    String payload = reqBody.toString();
                    api.getAttendance("attendance", loggedInUserId, authToken, payload,
                            responseCallback);
                    UoloLogger.info("Attendance Presenter", "attendance  " + loggedInUserId + "  " + payload);
                } else {
                    CommonMethod.showNoInternetToast(context);
                    // Offline, the stored rows for the date are shown instead.
                    view.showAttendances(parseAttendance(selectedDate));
                }
            } else {
                view.showAttendances(parseAttendance(selectedDate));
            }
        } else {
            view.showNoStudentError();
        }
    }

    @Override
    public int getDayType(String calendarDate) {
        // Returns 1 for a date before today, 2 for today and 3 for a later date. Both calendars
        // come from Calendar.getInstance, so equals compares their midnight times under the same
        // settings. If either string fails to parse, the Date stays null and setTime throws a
        // NullPointerException.
        Calendar calendarRemove = Calendar.getInstance();
        Calendar calendarUser = Calendar.getInstance();
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = dateFormat.parse(today);
            d2 = dateFormat.parse(calendarDate);
        } catch (ParseException e) {
            UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
        }
        calendarRemove.setTime(d1);
        calendarUser.setTime(d2);
        // past date?
        if (calendarUser.before(calendarRemove)) {
            return 1;
        } else  if (calendarUser.equals(calendarRemove)) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public void refreshAttendance(AttendanceCallback callback) {
        String selectedDate = view.getSelectedDate();
        if(student != null && student.pid != null) {
            // is the selected date today?
            if (selectedDate.equals(today)) {
                if(student != null && student.pid != null) {
                    //fetch today's attendance from network
                    if (CommonMethod.isNetworkAvailable(context)) {
                        // get today's attendance status from App
                        try {
                            AttendanceUtils.generateCalendar(Integer.parseInt(student.pid), selectedDate, selectedDate, context);
                        } catch (ParseException e) {
                            UoloLogger.errorWithException("Attendance Presenter", "ParseException", e);
                        }
                        String reqBody = AttendanceUtils.buildAttendanceJson(student.pid, selectedDate, selectedDate);
                        String payload = reqBody.toString();
                        api.getAttendance("attendance", loggedInUserId, authToken, payload,
                                responseCallback);
                        UoloLogger.info("Attendance Presenter", "attendance  " + loggedInUserId + "  " + payload);
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.showAttendances(parseAttendance(selectedDate));
                        // Offline no response will come to stop the swipe spinner, so it is
                        // stopped here.
                        view.getRefreshLayout().setRefreshing(false);
                    }
                } else {
                    view.showNoStudentError();
                }
            } else { // selected date is not today
                view.showAttendances(parseAttendance(selectedDate));
                view.getRefreshLayout().setRefreshing(false);
            }
        } else {
            view.showNoStudentError();
        }
    }

    @Override
    public void loadAttendance(AttendanceCallback callback, Context context){
        try{
            List<Attendance> result = new ArrayList<>();
            String selectedDate = view.getSelectedDate();
            studentId = Integer.parseInt(CommonMethod.getPreference(context, "studentId", "0"));
            loggedInUserId = CommonMethod.getPreference(context, "loggedInUserId", "");
            user = userRepository.getUserById(loggedInUserId);
            if(user != null){
                authToken = user.authtoken;
            }
            loadStudent();
            if(selectedDate != null) {
                result =(ArrayList<Attendance>) attendancesRepository.findByDateAndStudent(selectedDate,shownStudentId());
            }
            // An empty result leaves the view as it was.
            if(result.size() != 0) {
                view.showAttendances(result);
            }
        }catch(Exception e){
            UoloLogger.info("Attendance Presenter", e.toString());
        }
    }

    private void showConnectionError() {
        CommonMethod.showToast(context, "Unable to connect to server");
    }

    /**
     * One instance serves every request made by this presenter.
     */
    Callback<Response> responseCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            UoloLogger.info("Attendance Presenter", "success");
            UoloLogger.info("Attendance Presenter", String.valueOf(response.getBody()));
            if(destroyed) {
                UoloLogger.error("Attendance Presenter", "fragment is destroyed. return");
                return;
            }
            StringBuilder jsonString = new StringBuilder();
            // Both indicators are cleared before the body is read, so they stop even when parsing
            // fails.
            view.hideLoading();
            view.getRefreshLayout().setRefreshing(false);
            BufferedReader reader;
            try {
                // The whole body is read line by line and joined without line breaks, which does
                // not change the JSON.
                reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        jsonString.append(line);
                    }
                    String responseString = jsonString.toString();
                    UoloLogger.info("Attendance Presenter", responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    saveAttendance(jsonObject);
                } catch (IOException e) {
                    UoloLogger.errorWithException("Attendance Presenter", "IOException", e);
                    showConnectionError();
                } catch (JSONException e) {
                    UoloLogger.errorWithException("Attendance Presenter", "JSONException", e);
                    showConnectionError();
                }
            } catch (IOException e) {
                UoloLogger.errorWithException("Attendance Presenter", "IOException", e);
                showConnectionError();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error("Attendance Presenter", "failure");
            UoloLogger.error("Attendance Presenter", String.valueOf(error));
            if(destroyed) {
                UoloLogger.error("Attendance Presenter", "fragment is destroyed. return");
                return;
            }
            // A failure only clears the indicators and logs details; no message is shown to the
            // user.
            view.hideLoading();
            view.getRefreshLayout().setRefreshing(false);
            UoloLogger.info("Attendance Presenter", error.getUrl());
            UoloLogger.info("Attendance Presenter", "kind " + error.getKind().toString());
            if(error.getSuccessType() != null) {
                UoloLogger.info("Attendance Presenter", "successType :"+error.getSuccessType().toString());
            } else {
                UoloLogger.error("Attendance Presenter", "successType is null");
            }
            if (error.getResponse() != null) {
                UoloLogger.info("Attendance Presenter", "error status: " + error.getResponse().getStatus());
                UoloLogger.info("Attendance Presenter", "error reason: " + error.getResponse().getReason());
                error.getResponse().getStatus();
            } else {
                UoloLogger.error("Attendance Presenter", "response is null");
            }
        }
    };

    /**
     * The save runs on a new thread to keep database work off the main thread, then posts the
     * notify runnable through handler so the callback runs on the handler's thread. The notify is
     * posted in both branches, so the callback fires even when there is no student.
     */
    private void saveAttendance(final JSONObject json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (student != null && student.pid != null) {
                    AttendanceUtils.saveAttendanceResponse(json, student.pid, context);
                    handler.post(notifyCallbackRunnable);
                } else {
                    handler.post(notifyCallbackRunnable);
                }
            }
        }).start();
    }
}
