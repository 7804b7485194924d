/*
 * Static helpers with no state of their own. createNoteObject picks a note-object class from a
 * note's numeric type. Other methods build JSON requests on top of the base request from NoteUtils
 * and pass them to the WebSocket client singleton, which they reach through App.getInstance().
 * clearAllData wipes every local repository, the preferences and the pending file transfers.
 * mergeUserDetails joins a new page of user details into an earlier result, and the last helpers
 * cover dp conversion and whether the app's process is in the foreground.
 */
package com.drarobex.notes.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.CommunityRepository;
import com.drarobex.notes.commons.database.Data.CommunityTemplateRepository;
import com.drarobex.notes.commons.database.Data.ExtraDetailRepository;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.FoodsRepository;
import com.drarobex.notes.commons.database.Data.LoginDetailsRepository;
import com.drarobex.notes.commons.database.Data.MealsRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.Data.RoutesRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.TrackingCoordinatesRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.login.utils.PlayServicesUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.noteobject.AssignmentNoteObject;
import com.drarobex.notes.noteobject.AudioNoteObject;
import com.drarobex.notes.noteobject.CheckListNoteObject;
import com.drarobex.notes.noteobject.EventNoteObject;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.noteobject.OnlineClassNoteObject;
import com.drarobex.notes.noteobject.OtherNoteObject;
import com.drarobex.notes.noteobject.PDFNoteObject;
import com.drarobex.notes.noteobject.QuizNoteObject;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.noteobject.SimpleNoteObject;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.FileUploadService;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.vidcomprnupload.ui.VideoNoteObject;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNoteUtils {

    /**
     * Dispatch is by note_type. 1 is simple, 2 checklist, 3 image, 4 RSVP, 5 event, 6 audio, 7 and
     * 10 both PDF, 8 video (built without a context), 9 quiz, 12 assignment and 13 online class.
     * Any other value, such as 11, falls to OtherNoteObject, and a null note returns null.
     */
    public static NoteObjectInterface createNoteObject(Context context, Note _note) {

        if (_note == null)
            return null;
        if (_note.note_type == 1) {

            return new SimpleNoteObject(context, _note);
        } else if (_note.note_type == 2) {

            return new CheckListNoteObject(context, _note);
        } else if (_note.note_type == 3) {

            return new ImageNoteObject(context, _note);
        } else if (_note.note_type == 4) {

            return new RSVPNoteObject(context, _note);
        } else if (_note.note_type == 5) {

            return new EventNoteObject(context, _note);
        } else if (_note.note_type == 6) {

            return new AudioNoteObject(context, _note);
        } else if (_note.note_type == 7) {

            return new PDFNoteObject(context, _note);
        } else if (_note.note_type == 10) {

            return new PDFNoteObject(context, _note);
        } else if (_note.note_type == 8) {
            return new VideoNoteObject(_note);
        } else if (_note.note_type == 12) {

            return new AssignmentNoteObject(context, _note);
        } else if (_note.note_type == 13) {

            return new OnlineClassNoteObject(context, _note);
        } else if (_note.note_type == 9) {

            return new QuizNoteObject(context, _note);
        } else {

            return new OtherNoteObject(context, _note);
        }
    }

    /**
     * The raw text is wrapped in a request event of type 5 with an empty second argument and
     * handed to the client singleton. No JSON is built here.
     */
    public static void sendWebSocketRequest(String text) {
        UoloWebSocketClient.getInstance((Application) App.getInstance()).onWebSocketRequest(new WebSocketRequestEvent(5, "", text));
    }

    /**
     * Builds the request but does not send it. It starts from the base request for the user, adds
     * "lid" only when a note is given, then adds the request name and the previous request id. A
     * JSONException is logged and makes the result null, so callers must handle null.
     */
    public static String buildDuplicateNoteRequest(User user, Note option_note, String previousRequestId) {

        String request = null;

        try {
            JSONObject base_headers = NoteUtils.getBaseRequest(user, App.getInstance());

            if (option_note != null)
                base_headers.put("lid", option_note.local_id);

            base_headers.put("request", "duplicate_note/v3.0");
            base_headers.put("previousrequestid", previousRequestId);

            request = base_headers.toString();

        } catch (JSONException e) {

            UoloLogger.errorWithException("AppNoteUtils", "JSONException", e);
        }

        return request;
    }

    /**
     * Each precondition is checked in order, and a failure logs and returns false with nothing
     * sent: the user must be non-null, the user id non-empty, and a stored token non-empty. True
     * means the new_token request was handed to the client, not that a token came back.
     */
    public static boolean requestNewToken(final User user) {

        if (user == null) {

            UoloLogger.error("AppNoteUtils", "user is null");
            return false;
        }

        if (user.id == null || user.id.isEmpty()) {

            UoloLogger.error("AppNoteUtils", "user id is not present");
            return false;
        }

        if (NoteUtils.getToken(App.getInstance()) == null || NoteUtils.getToken(App.getInstance()).isEmpty()) {

            UoloLogger.error("AppNoteUtils", "token is not present");
            return false;
        }

        String request = null;
        try {

            JSONObject base_headers = NoteUtils.getBaseRequest(user, App.getInstance());
            base_headers.put("request", "new_token/v3.0");

            request = base_headers.toString();

            UoloWebSocketClient.getInstance((Application) App.getInstance()).onWebSocketRequest(new WebSocketRequestEvent(2, request));
        } catch (JSONException e) {

            UoloLogger.errorWithException("AppNoteUtils", "JSONException", e);
            return false;
        }

        return true;
    }

    /**
     * Same new_token request as requestNewToken, but the base request comes from the stored
     * context data. No user or token check is made, so only a JSONException returns false.
     */
    public static boolean requestNewTokenFromContext() {

        String request;
        try {
            JSONObject base_headers = NoteUtils.getBaseRequestByContext(App.getInstance());
            base_headers.put("request", "new_token/v3.0");

            request = base_headers.toString();

            UoloWebSocketClient.getInstance((Application) App.getInstance()).onWebSocketRequest(new WebSocketRequestEvent(2, request));
        } catch (JSONException e) {

            UoloLogger.errorWithException("AppNoteUtils", "JSONException", e);
            return false;
        }

        return true;
    }

    public static boolean refreshSession() {

        return requestNewTokenFromContext();
    }

    /**
     * Empties each local repository and resets the shared preferences. It makes sure the rate-app
     * and FTUE preference singletons exist before clearing them, and clears the play-services
     * registration id and community preferences. It then cancels all file transfers and stops the
     * upload and download services if they are running. The result is always true.
     */
    public static boolean clearAllData(Context context) {

        NoteRepository notesRepo = new NoteRepository(context);
        notesRepo.resetNotes();

        UserRepository userRepo = new UserRepository(context);
        userRepo.dropTable();

        StudentRepository studentRepo = new StudentRepository(context);
        studentRepo.dropTable();

        ChannelRepository channelRepo = new ChannelRepository(context);
        channelRepo.clearChannels();

        ServerRequestRepository serverRequestRepo = new ServerRequestRepository(context);
        serverRequestRepo.dropTable();

        FoodsRepository foodsRepo = new FoodsRepository(context);
        foodsRepo.dropTable();

        RoutesRepository routesRepo = new RoutesRepository(context);
        routesRepo.dropTable();

        AttendancesRepository attendanceRepo = new AttendancesRepository(context);
        attendanceRepo.clearTable();

        MealsRepository mealsRepo = new MealsRepository(context);
        mealsRepo.dropTable();

        TrackingCoordinatesRepository trackingCoordinatesRepo = new TrackingCoordinatesRepository(context);
        trackingCoordinatesRepo.dropTable();

        PaymentDetailsRepository paymentDetailsRepo = new PaymentDetailsRepository(context);
        paymentDetailsRepo.dropTable();

        LoginDetailsRepository loginDetailsRepo = new LoginDetailsRepository(context);
        loginDetailsRepo.dropTable();

        ExtraDetailRepository extraDetailsRepo = new ExtraDetailRepository(context);
        extraDetailsRepo.clearExtraDetails();

        CommunityRepository communityRepository = new CommunityRepository(context);
        communityRepository.clearCommunities();

        CommunityTemplateRepository communityTemplateRepository = new CommunityTemplateRepository(context);
        communityTemplateRepository.clearTemplates();

        AttendancesRepository attendencesRepo = new AttendancesRepository(context);
        attendencesRepo.clearTable();

        FileTransferRepository fileTransferRepository = new FileTransferRepository(context);
        fileTransferRepository.clearUsers();

        // On commit, clear is applied before the puts in the same editor, so the file ends up
        // holding only an empty logged_in_user and show_ftue set to true.
        SharedPreferences shared_prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.clear();
        editor.putString("logged_in_user", "");
        editor.putBoolean("show_ftue", true);
        // commit writes synchronously, so the reset values are stored before the later steps run.
        editor.commit();

        RateAppUtils rateApp = RateAppUtils.getInstance();
        if (rateApp == null)
            rateApp = RateAppUtils.initialize(context);
        rateApp.clearRating();

        FTUEPrefUtils ftuePref = FTUEPrefUtils.getInstance();
        if (ftuePref == null)
            ftuePref = FTUEPrefUtils.init(context);
        ftuePref.clear();
        PlayServicesUtils.clearRegistrationId(context);

        CommunityUtils.clearPrefs(context);

        S3Util s3 = new S3Util();
        // TransferType.ANY cancels uploads and downloads alike.
        s3.getTransferUtility(context).cancelAllWithType(TransferType.ANY);

        if (isServiceRunning(FileUploadService.class.getName())) {

            App.getInstance().stopService(new Intent(App.getInstance(), FileUploadService.class));
        }

        if (isServiceRunning(FileDownloadService.class.getName())) {

            App.getInstance().stopService(new Intent(App.getInstance(), FileDownloadService.class));
        }

        return true;
    }

    /**
     * Only the first 50 running services the system returns are compared by class name. A match
     * anywhere in them gives true, whether or not that service is in the foreground.
     */
    private static boolean isServiceRunning(String serviceName) {

        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(50);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

        while (i.hasNext()) {

            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

            if (runningServiceInfo.service.getClassName().equals(serviceName)) {

                serviceRunning = true;

                if (runningServiceInfo.foreground) {

                    //service run in foreground
                }
            }
        }

        return serviceRunning;
    }


    /**
     * New "details" entries are appended only when their userid is not already in the old array,
     * and "stats" is replaced by the new one. For example, old ids [a, b] and new ids [b, c] give
     * [a, b, c] with the new stats. An empty new page returns the parsed old object unchanged,
     * stats included. Any exception is logged and the method returns oldJsonObject, which is null
     * if the old string was never parsed and may be partly merged otherwise.
     */
    public static JSONObject mergeUserDetails(String oldJsonObjectstr, JSONObject newJsonObject) {

        JSONObject oldJsonObject = null;

        try {

            JSONArray new_students = newJsonObject.getJSONArray("details");
            UoloLogger.error("AppNoteUtils", "New read Users.. : " + new_students.length());
            if (new_students.length() == 0)
                return new JSONObject(oldJsonObjectstr);

            oldJsonObject = new JSONObject(oldJsonObjectstr);
            JSONArray old_students = oldJsonObject.getJSONArray("details");

            for (int i = 0; i < new_students.length(); i++) {

                JSONObject newStudent = new_students.getJSONObject(i);

                if (!containsUser(old_students, newStudent.getString("userid")))
                    old_students.put(newStudent);
            }

            oldJsonObject.remove("details");
            oldJsonObject.put("details", old_students);

            oldJsonObject.remove("stats");
            oldJsonObject.put("stats", newJsonObject.getJSONObject("stats"));
        } catch (Exception e) {

            UoloLogger.errorWithException("AppNoteUtils", "Exception", e);
        }

        return oldJsonObject;
    }

    /**
     * A linear scan, so a full merge costs old size times new size. Each entry must hold a string
     * "userid", or the JSONException reaches the caller's catch.
     */
    private static boolean containsUser(JSONArray userDetails, String userId) throws JSONException {

        for (int i = 0; i < userDetails.length(); i++) {

            JSONObject user_details = userDetails.getJSONObject(i);
            String uid = user_details.getString("userid");

            if (uid.equals(userId))
                return true;
        }

        return false;
    }

    /**
     * The scale is the screen's horizontal physical dpi over 160, rounded. For example, an xdpi of
     * 320 turns 10 dp into 20 px.
     */
    public static int dpToPx(Context context, int dpPixels) {
        return Math.round(dpPixels * (context.getResources().getDisplayMetrics().xdpi / 160f));
    }

    /**
     * True only when some running process has the package name as its process name and foreground
     * importance. A null process list gives false.
     */
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
