/*
 * Runs a started Android service that uploads note attachments and downloads welcome images.
 * Upload requests live in an in-memory map keyed by note id and are mirrored as ServerRequest
 * rows, which onCreate reloads. enqueueRequest stores a request and calls processRequestQueue,
 * which picks one eligible request and hands it to MediaUploaderModel with a shared callback. The
 * callback either schedules a retry through a 20-second handler or passes the server reply to
 * processResult, which rewrites the local note, drops the finished request and moves the queue on.
 * The service stops itself once the map is empty, no start command is pending and no image
 * download is running.
 */
package com.drarobex.notes.services;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.communication.WelcomeImageEvent;
import com.drarobex.notes.commons.database.Data.AssetDiskCacheRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.ExtraDetails;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ScheduledNoteUpdate;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUploaderService extends Service {
    EventBus eventBus;
    /**
     * Pending uploads keyed by the value of getNoteId. A second enqueue for the same id replaces
     * the earlier object, and an entry stays until removeRequest or removeRequestById drops it.
     */
    private HashMap<String, MediaRequestObject> requestMap;
    UserRepository userRepository;
    NoteRepository noteRepository;
    ServerRequestRepository serverRequestRepository;

    String logTag = "MediaUploaderService";
    /**
     * Welcome-image URLs waiting for download. As a PriorityQueue without a comparator it hands
     * out URLs in natural String order, not insertion order, and enqueueSplashImages keeps it free
     * of duplicates.
     */
    Queue<String> imageQueue = new PriorityQueue<>();
    /**
     * True from a download task's onPreExecute until downloadNextImage finds nothing to fetch or
     * no network. While it is set, processRequestQueue will not stop the service.
     */
    boolean downloading = false;


    private Handler retryHandler;
    private Runnable retryRunnable;
    /**
     * Delay in milliseconds (20 seconds) before retryRunnable calls processRequestQueue again.
     */
    private final int retryDelay = 20000;
    private AssetDiskCacheRepository assetCacheRepository;

    /**
     * Set by onStartCommand and cleared once an upload starts, so a fresh start keeps the service
     * alive through empty processRequestQueue passes.
     */
    private boolean startedByCommand = false;
    /**
     * Set in onDestroy so that a retry posted earlier does nothing once the service is gone.
     */
    private boolean retryCancelled = false;

    //region SERVICE CALLBACK Methods
    @Override
    public void onCreate() {
        super.onCreate();
        UoloLogger.error(logTag, "onCreate");
        eventBus = EventBus.getDefault();
        // Registering lets the two onEvent methods receive MediaUploaderEvent and
        // WelcomeImageEvent posts from the default bus.
        eventBus.register(this);

        requestMap = new HashMap<>();
        userRepository = new UserRepository(this);
        noteRepository = new NoteRepository(this);
        assetCacheRepository = new AssetDiskCacheRepository(this);
        serverRequestRepository = new ServerRequestRepository(this);

        retryHandler = new Handler();

        // Posted by scheduleRetry. It checks retryCancelled so that a run already posted before
        // onDestroy never reaches processRequestQueue.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!retryCancelled) {
                    processRequestQueue();
                }
            }
        };

        // Reloads requests persisted by earlier runs so that uploads survive a restart of the
        // service. Only rows tagged compose_note_attachment/v3.0 are considered.
        List<ServerRequest> allUserRequests = serverRequestRepository.getAllRequests();

        if (allUserRequests != null) {
            for (ServerRequest request : allUserRequests) {
                if ("compose_note_attachment/v3.0".equals(request.request)) {
                    try {
                        UoloLogger.info(logTag, "enque request");
                        MediaRequestObject obj = new MediaRequestObject(request);
                        // Only notes with note_type 3, 6, 7 or 8, or notes that carry a schedule
                        // timestamp, are re-queued. Other rows stay in storage and are not loaded
                        // into the map. Each enqueueRequest call here also runs
                        // processRequestQueue.
                        if ((obj.getNote().note_type == 8 || obj.getNote().note_type == 7 || obj.getNote().note_type == 3 || obj.getNote().note_type == 6)|| (obj.getNote().schedulets != null) ) {
                            UoloLogger.info(logTag, "Scheduled ts " + obj.getNote().schedulets);
                            enqueueRequest(obj);
                        }
                    } catch (JSONException e) {
                        UoloLogger.errorWithException(logTag, "JSONException", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    } catch (ParseException e) {
                        UoloLogger.errorWithException(logTag, "ParseException", e);
                        Crashlytics.logException(e);
                    }
                }
            }
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UoloLogger.info(logTag, "onStartCommand");
        startedByCommand = true;
        return Service.START_STICKY;
    }

    /**
     * Adds or replaces the request in the map and persists it only when no row with that id
     * exists, then tries to start an upload. For a note_type 8 note, a new row also raises the
     * UploadCnt preference by one. For example, two new type-8 requests starting from 0 leave
     * UploadCnt at 2, while re-enqueueing an existing id leaves it unchanged.
     */
    public void enqueueRequest(MediaRequestObject request) {
        UoloLogger.error(logTag, "Media Request enqueued");
        requestMap.put(request.getNoteId(), request);

        if (!serverRequestRepository.existsById(request.getNoteId())) {
            ServerRequest serverRequest = new ServerRequest();
            serverRequest.id = request.getNoteId();
            serverRequest.lastTryTS = request.getLastTryTs();
            serverRequest.numTries = request.getNumTries();
            serverRequest.request = "compose_note_attachment/v3.0";
            try {
                // If the note cannot be serialised, no row is inserted. The request still stays in
                // the map, and the counter below still runs.
                serverRequest.message = NoteUtils.getNoteJson(request.getNote()).toString();
                serverRequestRepository.insertRequest(serverRequest);
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            SharedPreferences sharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            int uploadCount = sharedPreferences.getInt("UploadCnt", 0);
            if (request.getNote().note_type == 8) {
                uploadCount = uploadCount + 1;
                UoloLogger.info(logTag + "UploadCount", uploadCount + "");
                SharedPreferences.Editor ed = sharedPreferences.edit();
                ed.putInt("UploadCnt", uploadCount);
                ed.commit();
            }

        } else {
            UoloLogger.info(logTag, "Request is already there..");
        }

        // Runs even when the row already existed, so re-enqueueing also nudges the queue.
        processRequestQueue();
    }

    /**
     * Drops the request from the map and from storage. For a note_type 8 note it lowers UploadCnt
     * by one without going below zero, the mirror of the increment in enqueueRequest.
     */
    public void removeRequest(MediaRequestObject request) {
        requestMap.remove(request.getNoteId());
        if (serverRequestRepository.existsById(request.getNoteId())) {
            serverRequestRepository.deleteRequestById(request.getNoteId());
        }
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        int FpInstProcCnt = sharedPreferences.getInt("UploadCnt", 0);
        if (request.getNote().note_type == 8 && FpInstProcCnt > 0) {
            FpInstProcCnt = FpInstProcCnt - 1;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("UploadCnt", FpInstProcCnt);
            editor.commit();
        }
    }


    public void onEvent(MediaUploaderEvent event) {
        UoloLogger.error(logTag, "onEvent");
        // Only events with position 1 start an upload. Any other position is ignored here.
        if (event.getPosition() == 1) {
            enqueueRequest(new MediaRequestObject(event.getNote(), null));
        }
    }


    /**
     * Starts at most one upload per call. When nothing is queued, no start command is pending and
     * no image download runs, it resets UploadCnt to 0 and stops the service instead.
     */
    public void processRequestQueue() {
        if (requestMap.isEmpty() && !startedByCommand && !downloading) {
            UoloLogger.info(logTag, "requestQueue is Empty. Stop the service");
            UoloLogger.info(logTag, "Setting upload count to 0");
            SharedPreferences sharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putInt("UploadCnt", 0);
            ed.commit();
            stopSelf();
            return;
        } else {
            UoloLogger.info(logTag, "processing the request");
        }

        // HashMap iteration order is unspecified, so which eligible request goes first is not tied
        // to enqueue order.
        Iterator it = requestMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            MediaRequestObject obj = (MediaRequestObject) pairs.getValue();
            // An upload already running ends the whole pass, so only one upload is in flight at a
            // time.
            if (obj.isInProgress()) {
                UoloLogger.info(logTag, "in Process. skip this." + obj.getNote().id + " " + obj.getNote().message);
                return;
            }
            // skip requests that were tried within the last 15 seconds
            if (obj.getLastTryTs() != null) {
                // For example, a request last tried 10,000 ms ago is skipped, while one tried
                // 16,000 ms ago is uploaded. With a null timestamp the request is always eligible.
                if ((new Date().getTime() - obj.getLastTryTs().getTime()) < 15000) {
                    UoloLogger.info(logTag, "skip this - " + obj.getNote().id);
                    continue;
                }
            }

            // Clearing the flag here lets a later empty pass stop the service.
            startedByCommand = false;
            try {
                UoloLogger.info(logTag, "Uploading the file " + obj.getNote().id);
                uploadMedia(obj);
            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            // The loop ends after one upload starts. The next request goes out when processResult,
            // or a retry scheduled by the callback, calls processRequestQueue again.
            break;
        }
    }

    /**
     * Looks up the user who created the note and starts the asynchronous upload. It then marks the
     * request in progress and counts the try, both in memory and on the stored row. A missing user
     * removes the request for good instead of retrying it.
     */
    public void uploadMedia(MediaRequestObject obj) {
        Note note = obj.getNote();
        if (note == null) {
            removeRequest(obj);
        } else {
            UoloLogger.info(logTag, "media Note is not null");
        }
        UoloLogger.info(logTag, "systemCreatedBy " + note.systemCreatedBy);
        UoloLogger.info(logTag, "composer_id " + note.composer_id);

        User user = userRepository.getUserById(note.systemCreatedBy);

        if (user == null) {
            UoloLogger.info(logTag, "user is null");

            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception("user is null"), null).toString()));
            removeRequest(obj);
            return;
        }


        try {
            MediaUploaderModel mediaUploaderModel = new MediaUploaderModel();
            // The result arrives through uploaderCallback and is matched back to this request by
            // note id.
            mediaUploaderModel.uploadNoteAttachment(note,user,uploaderCallback);


            obj.setInProgress(true);
            obj.setNumTries(obj.getNumTries() + 1);
            // Counts the try on the stored row as well, when one exists, so a reload in onCreate
            // sees it.
            ServerRequest serverRequest = serverRequestRepository.getRequestById(obj.getNoteId());
            if (serverRequest != null) {
                serverRequest.numTries = serverRequest.numTries + 1;
                serverRequest.lastTryTS = obj.getLastTryTs();
                serverRequestRepository.updateRequest(serverRequest);
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            // The in-progress flag below was never set, so the retry run after retryDelay can pick
            // this request up again.
            scheduleRetry();
            return;
        }
    }

    private void scheduleRetry() {
        // Each call posts one more delayed run, so several failures in a row queue several runs,
        // each of which calls processRequestQueue.
        retryHandler.postDelayed(retryRunnable, retryDelay);
    }

    /**
     * Shared by every upload. Results are matched back to requests through noteId.
     */
    UploaderCallback uploaderCallback = new UploaderCallback() {
        @Override
        public void onSuccess(JsonObject response, String noteId) {

        }

        @Override
        public void onNoteSuccess(JsonObject response, String noteId, User user, Note note) {
            UoloLogger.info(logTag, "success: " + response);
            boolean bError = true;
            try {
                JSONObject responseJson = new JSONObject(response.toString());
                bError = !responseJson.has("request");
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            if (bError) {
                UoloLogger.error(logTag, "some error in the response");

                MediaRequestObject obj = requestMap.get(noteId);
                if (obj != null) {
                    obj.setInProgress(false);
                }
                scheduleRetry();
            } else {
                processResult(response.toString(), user, note);
                checkPendingFacebookPosts();
            }
        }

        @Override
        public void onError(Exception error, String noteId) {
            UoloLogger.error(logTag, "onError ::" + error.toString());
            UoloLogger.error(logTag, "error in uploading : " + noteId);

            MediaRequestObject obj = requestMap.get(noteId);
            if (obj != null) {
                obj.setInProgress(false);
            }

            scheduleRetry();
        }
    };


    /**
     * A reply with success 0 is handled by its response_code, and these failure paths end in a
     * delayed retry. Any other reply stores the returned notes in place of their local copies,
     * removes the finished requests and falls through to processRequestQueue at the end.
     */
    private void processResult(String response, User user, Note note) {
        UoloLogger.info(logTag, "processResult " + response);
        JSONObject resp;
        try {
            resp = new JSONObject(response);

            // response_code is read before success is checked, so a reply without it throws and is
            // only logged before processRequestQueue runs.
            int element = resp.getInt("response_code");

            if (resp.getInt("success") == 0) {
                // The request stays in requestMap and in storage, released for the retry that
                // goes out with the new token.
                if (element == NoteUtils.RESPONSE_TOKEN_EXPIRED) {
                    // Update Access Token
                    AppNoteUtils.requestNewToken(user);
                    Toast.makeText(MediaUploaderService.this, "Unable to upload. Please try again", Toast.LENGTH_SHORT).show();
                    MediaRequestObject pending = requestMap.get(note.id);
                    if (pending != null) {
                        pending.setInProgress(false);
                    }
                    scheduleRetry();
                    return;
                } else if (element == NoteUtils.RESPONSE_DUPLICATE_REQUEST) {
                    // Send a Websocket Event

                    String oid = resp.getString("requestid"); // use this to map your note

                    String notePayload = AppNoteUtils.buildDuplicateNoteRequest(user, note, oid);

                    // The request is removed only when a payload was built. Otherwise it stays
                    // queued and is released for the retry.
                    if (notePayload != null && !notePayload.isEmpty()) {

                        // Sends the payload through the shared websocket client as a
                        // WebSocketRequestEvent of kind 2, then removes the request by the
                        // requestid from the reply.
                        UoloWebSocketClient.getInstance((Application) getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, notePayload));
                        UoloLogger.info(logTag, notePayload);
                        removeRequestById(oid);
                    } else {
                        MediaRequestObject pending = requestMap.get(note.id);
                        if (pending != null) {
                            pending.setInProgress(false);
                        }
                    }
                } else if (element == NoteUtils.INCORRECT_DATA || element == NoteUtils.WRONG_REQUEST) {
                    UoloLogger.info(logTag, "wrong request s cenario");
                    String oid = resp.getString("requestid"); // use this to map your note
                    try {
                        // The note is marked failed with the server's errmsg, or with an empty
                        // message when there is none. The request below is removed even if marking
                        // or logging throws.
                        NoteUtils.markNoteAsFailed(noteRepository, oid, (resp.has("errmsg") == true) ? resp.getString("errmsg") : "");

                        ServerRequest serverRequest = serverRequestRepository.getRequestById(oid);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception("INCORRECT_DATA or WRONG_REQUEST"), response + " Request::-" + new Gson().toJson(serverRequest).toString()).toString()));
                    } catch (Exception e) {
                        UoloLogger.errorWithException(logTag, "exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, response).toString()));
                    }
                    removeRequestById(oid);
                } else {
                    String oid = resp.getString("requestid"); // use this to map your note
                    UoloLogger.info(logTag, "test note request id: " + oid);

                    // Other failure codes rebuild the local note under a new id and try it again
                    // up to a limit. A retry_count from 0 to 3 gets another attempt, while 4 or
                    // more means the note is stored and announced as final.
                    if (noteRepository.getNoteById(oid) != null) {
                        Note oObj = noteRepository.getNoteById(oid);
                        if (oObj.retry_count <= 3) {
                            UoloLogger.info(logTag, "No of Retry: " + oObj.retry_count + " " + oObj.message);

                            // The note is deleted and reinserted because its id changes. The new
                            // id is the current time in milliseconds, so the retry is stored as a
                            // fresh note.
                            noteRepository.deleteNote(oObj);

                            oObj.local_id = String.valueOf(new Date().getTime());
                            oObj.id = oObj.local_id;
                            // For example, a note with retry_count 3 becomes 4 and is queued once
                            // more. On its next failure 4 > 3, so it goes to the final branch
                            // below.
                            oObj.retry_count = oObj.retry_count + 1;
                            if (resp.has("errmsg")) {
                                String errmsg = resp.getString("errmsg");
                                oObj.errormessage = errmsg;

                            }

                            // These three codes end retrying at once by forcing retry_count to 4.
                            // Codes 513 and 504 are reported as a ScheduledNoteUpdate and 611 as a
                            // NewMyNoteEvent.
                            if (element == 611 || element == 513 || element == 504) {
                                // stop retrying for these response codes
                                oObj.retry_count = 4;
                                UoloLogger.info(logTag, "SETTING RETRY COUNT " + oObj.retry_count);
                                noteRepository.insertNote(oObj);
                                if (element != 513 && element != 504) {
                                    eventBus.post(new NewMyNoteEvent(oObj, true, MediaUploaderService.class.getSimpleName()));
                                } else {
                                    eventBus.post(new ScheduledNoteUpdate(oObj));
                                }
                            } else {
                                noteRepository.insertNote(oObj);
                                // Only note types 3, 6, 7 and 8 go back into the upload queue
                                // under the new id. Any other type is only stored.
                                switch (oObj.note_type) {
                                    case 3:
                                        MediaRequestObject mediaObj = new MediaRequestObject(oObj, null);
                                        enqueueRequest(mediaObj);
                                        break;
                                    case 6:
                                        MediaRequestObject PhotoNoteOb = new MediaRequestObject(oObj, null);
                                        enqueueRequest(PhotoNoteOb);
                                        break;
                                    case 7:
                                        MediaRequestObject obj = new MediaRequestObject(oObj, null);
                                        enqueueRequest(obj);
                                        break;
                                    case 8:
                                        MediaRequestObject quizObj = new MediaRequestObject(oObj, null);
                                        enqueueRequest(quizObj);
                                        break;
                                }
                            }
                        } else {
                            // Past the limit, the note is stored with its last error message. Code
                            // 513 reports a scheduled-note update and any other code a new-note
                            // event.
                            noteRepository.insertNote(oObj);

                            if(element == 513){
                                eventBus.post(new ScheduledNoteUpdate(oObj));
                            }else {
                                eventBus.post(new NewMyNoteEvent(oObj, true, MediaUploaderService.class.getSimpleName()));
                            }
                        }

                    }
                    // The old request is removed by its old id in every case, even when no local
                    // note was found. A re-queued copy lives under the new id.
                    removeRequestById(oid);
                }
                // Every failure branch except token expiry ends here with a delayed retry,
                // skipping the processRequestQueue call at the end.
                scheduleRetry();
                return;
            }

            List<Note> noteList = null;

            try {
                // A normal reply parses into a list of notes. A JSONException here is treated as a
                // scheduled note, which is read from response.notes instead.
                noteList = NoteUtils.getNotes(App.getInstance(), resp.getJSONObject("response"), false);
            } catch (JSONException je) {
                try {
                    UoloLogger.error(logTag, "scheduled note found " + je.toString());
                    JSONObject scheduledObj = resp.getJSONObject("response").getJSONObject("notes");

                    Note newNote = NoteUtils.parseScheduledNote(App.getInstance(), scheduledObj, false);

                    // The local scheduled note is found by local_id and rewritten with the server
                    // id, media fields and schedulestate 2, and its request, keyed by that local
                    // id, is removed. If no local note matches, nothing changes and the request
                    // stays queued.
                    Note oldNoteObj = noteRepository.getNoteByLocalId(newNote.local_id);
                    if (oldNoteObj != null) {
                        noteRepository.deleteNote(oldNoteObj);
                        oldNoteObj.schedulestate = 2;
                        oldNoteObj.id = newNote.id;
                        oldNoteObj.mmpath = newNote.mmpath;
                        oldNoteObj.mmsize = newNote.mmsize;
                        noteRepository.insertNote(oldNoteObj);

                        UoloLogger.info(logTag, "scheduled note updated with state success");
                        MediaRequestObject obj = requestMap.get(oldNoteObj.local_id);
                        if (obj != null) {
                            removeRequest(obj);
                        } else {
                            UoloLogger.error(logTag, "null request object");
                        }

                        eventBus.post(new ScheduledNoteUpdate(oldNoteObj));
                    }
                } catch (Exception e) {
                    // If the scheduled-note path also fails, the original parse error is the one
                    // that gets reported.
                    UoloLogger.info(logTag, je.toString());
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), je, response)));
                }
            }
            if (noteList != null) {
                for (Note newNote : noteList) {
                    UoloLogger.info(logTag, "id: " + newNote.id);
                    UoloLogger.info(logTag, "local_id: " + newNote.local_id);
                    UoloLogger.info(logTag, "new Note Type ::" + newNote.note_type);
                    // Each returned note replaces the local note whose id equals the server's
                    // local_id, and it keeps that note's local media path.
                    if (newNote.local_id != null && !newNote.local_id.isEmpty()) {
                        Note oldNoteObj = noteRepository.getNoteById(newNote.local_id);
                        if (oldNoteObj != null) {
                            UoloLogger.info(logTag, "Delete local note: " + oldNoteObj.id + " " + oldNoteObj.title);
                            newNote.mmpath_local = oldNoteObj.mmpath_local;
                            UoloLogger.info(logTag, "Video local path: " + newNote.mmpath_local);
                            noteRepository.deleteNote(oldNoteObj);
                        }
                    }

                    // Saved notes get state 1 and read_status 1. For mtype 2 the channel id is the
                    // creator id, a comma and the recipient id; for example, creator 12 and
                    // recipient 40 give "12,40".
                    newNote.state = 1;
                    newNote.read_status = 1;
                    if (newNote.mtype == 2) {
                        newNote.channel_id = newNote.systemCreatedBy + "," + newNote.recipient_id;
                    }

                    noteRepository.insertNote(newNote);
                    eventBus.post(new NewMyNoteEvent(newNote, MediaUploaderService.class.getSimpleName()));

                    // Type 3 notes are also recorded in the asset disk cache.
                    if (newNote.note_type == 3) {
                        assetCacheRepository.insertFromNote(newNote);
                    }
                    // The request is looked up by local_id, which matches the note id it was
                    // enqueued under.
                    MediaRequestObject obj = requestMap.get(newNote.local_id);
                    if (obj != null) {
                        removeRequest(obj);
                    } else {
                        UoloLogger.error(logTag, "null request object");
                    }
                }
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        // Runs both after a success and after a logged exception, so the next queued request can
        // start.
        processRequestQueue();
    }

    /**
     * Works like removeRequest but takes only the id, so it leaves UploadCnt unchanged.
     */
    private void removeRequestById(String uuid){
        requestMap.remove(uuid);
        if (serverRequestRepository.existsById(uuid)) {
            serverRequestRepository.deleteRequestById(uuid);
        }
    }

    @Override
    public void onDestroy() {
        UoloLogger.info(logTag, "onDestroy");
        super.onDestroy();
        // Unregistering stops event delivery. The flag and removeCallbacks together keep any
        // pending retry from running.
        eventBus.unregister(this);
        retryCancelled = true;
        retryHandler.removeCallbacks(retryRunnable);
    }


    /**
     * Adds each new URL once, then asks for the next download. A null list does nothing.
     */
    public void enqueueSplashImages(List<ExtraDetails> detailsList) {

        if (detailsList == null) {
            return;
        }
        for (ExtraDetails ed : detailsList) {
            // contains compares whole URL strings, so a URL already waiting is not added twice.
            // One that was already polled can be added again.
            if (!imageQueue.contains(ed.value)) {
                imageQueue.add(ed.value);
            }
        }
        // Each call starts the next download, whether or not one is already running.
        downloadNextImage();
    }

    /**
     * Polls one URL and starts its download. Each finished download calls back here, so a chain
     * drains the queue one URL at a time. With an empty queue or no network it clears downloading,
     * which lets processRequestQueue stop the service, and the polled URL is not put back.
     */
    public synchronized void downloadNextImage() {
        UoloLogger.info(logTag, "started downloading welcome images");
        if (imageQueue.size() > 0) {
            String url = imageQueue.poll();
            if (NetworkUtils.isNetworkAvailable(getBaseContext(), true)) {
                new DownloadFileFromURL(url).execute();
            } else {
                downloading = false;
            }
        } else {
            downloading = false;
        }
    }

    public void onEvent(WelcomeImageEvent event) {
        // NetworkChangeReceiver posts this event, for example, whenever the network connects.
        refreshSplashScreens();
    }

    /**
     * Queues the welcome images for download
     */
    public void refreshSplashScreens() {
        List<ExtraDetails> detailsList = NoteUtils.getExtraDetailsSplashScreens(getBaseContext());
        enqueueSplashImages(detailsList);
    }

    //region FACEBOOK Integration

    // Check if there are any pending facebook posts to processs
    private void checkPendingFacebookPosts() {
        // Only checks whether stored publish_on_fb rows exist. This runs after each upload reply
        // that processResult accepts.
        List<ServerRequest> pending = serverRequestRepository.getByRequest("publish_on_fb");
        UoloLogger.info(logTag, "Facebook sendFacebookPendingPost" + pending);
        if (!pending.isEmpty()) publishPendingFacebookPosts();
    }

    private void publishPendingFacebookPosts() {
    }

    //endregion

    class DownloadFileFromURL extends AsyncTask<Void, Void, Void> {
        String downloadUrl = "";

        public DownloadFileFromURL(String uri) {
            this.downloadUrl = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the work starts, so the service is not stopped during
            // a download.
            downloading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(downloadUrl);
                //Establish Connection
                URLConnection connection = url.openConnection();
                connection.connect();

                // The file name is the text after the last slash. For example, a URL ending in
                // /img/a.png is saved as a.png, replacing any file with that name.
                String[] splits = downloadUrl.split("/");

                UoloLogger.info(logTag, splits[splits.length - 1]);

                // Reads through an 8192-byte buffer and copies 1024-byte chunks until read returns
                // -1.
                input = new BufferedInputStream(url.openStream(), 8192);

                File welcomeImageDir = new File(Constants.welcomeImagesDir);
                if (!welcomeImageDir.exists()) {
                    // mkdir creates only the last directory level, so the parent directory must
                    // already exist.
                    welcomeImageDir.mkdir();
                }
                File file = new File(Constants.welcomeImagesDir, splits[splits.length - 1]);
                output = new FileOutputStream(file);


                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();

                // closing the connections
                output.close();
                input.close();
                UoloLogger.info(logTag, "Download Complete!");

            } catch (Exception e) {
                // Any failure is only logged, and the chain still moves on to the next URL in
                // onPostExecute.
                UoloLogger.info(logTag, e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            } finally {
                // Also closes the streams on the failure path, where the close calls above are
                // never reached.
                FileUtils.closeQuietly(output);
                FileUtils.closeQuietly(input);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onFileDownloaded(result);


        }

        protected void onFileDownloaded(Void result) {
            downloadNextImage();
        }
    }

    //endregion


}
