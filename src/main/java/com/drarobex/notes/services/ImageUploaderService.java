/*
 * Runs a background queue of note-attachment uploads, keyed by request id and mirrored in the
 * stored server-request table so onCreate can reload unfinished ones. Enqueuing stores the request
 * and runs a pass at once, and each pass starts at most one upload through MediaUploaderModel,
 * marking it in process. The shared uploaderCallback sends replies to handleUploadResponse or
 * frees the entry, and both schedule another pass 20 seconds later on a Handler. A pass that finds
 * the queue empty, with no start command since the last upload began, stops the service.
 */
package com.drarobex.notes.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.AssetDiskCacheRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.ui.createnote.ImageUploaderModel;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.utils.AppNoteUtils;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploaderService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String logTag = "ImageUploaderService";
    private EventBus eventBus;
    /**
     * Keys are note ids for requests built from notes and stored request ids for reloaded ones;
     * HashMap order is undefined, so which due entry a pass starts is not fixed.
     */
    private HashMap<String,ImageRequestObject> requestQueue;
    private ImageUploaderModel uploaderModel;
    private UserRepository userRepository;
    private NoteRepository noteRepository;
    private AssetDiskCacheRepository assetCacheRepository;
    private ServerRequestRepository serverRequestRepository;

    private Handler processQueueHandler;
    private Runnable processQueueRunnable;

    /**
     * Key of the last entry processQueue visited, either the one it started or the in-process one
     * it stopped at.
     */
    private String currentKey;

    /**
     * Delay before a scheduled pass, separate from the 15-second minimum gap between tries checked
     * in processQueue.
     */
    private final int delayMillis = 20000;


    @Override
    public void onCreate() {
        requestQueue = new HashMap<>();
        eventBus = EventBus.getDefault();
        uploaderModel = new ImageUploaderModel(this);
        userRepository = new UserRepository(this);
        noteRepository = new NoteRepository(this);
        assetCacheRepository = new AssetDiskCacheRepository(this);
        serverRequestRepository = new ServerRequestRepository(this);

        // Only stored records with the attachment request name whose note has note_type 3 are
        // queued, and each enqueue runs a pass immediately.
        List<ServerRequest> requests = serverRequestRepository.getAllRequests();
        if(requests != null) {
            for (ServerRequest request : requests) {
                if ("compose_note_attachment/v3.0".equals(request.request)) {
                    try {
                        ImageRequestObject requestObject = new ImageRequestObject(request);
                        if (requestObject.getNote().note_type == 3) {
                            enqueueRequest(requestObject);
                            UoloLogger.info(logTag, "enque request");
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

        // Handler() binds to the looper of the thread running onCreate, so scheduled passes run on
        // that thread.
        processQueueHandler = new Handler();
        processQueueRunnable = new Runnable() {
            public void run() {
                runQueue();
            }
        };
        UoloLogger.info(logTag, "onCreate");
    }

    /**
     * Set by each start command and cleared when a pass begins an upload; while true, an empty
     * queue does not stop the service.
     */
    private boolean started = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UoloLogger.info(logTag, "onStartCommand");
        started = true;
        // 1 is START_STICKY: if the process is killed the system recreates the service, and
        // onCreate reloads the stored requests.
        return 1;
    }

    @Override
    public void onDestroy() {
        processQueueHandler.removeCallbacks(processQueueRunnable);
        super.onDestroy();
    }

    /**
     * A request with no note, or whose sender is not in the user table, is removed from memory and
     * storage instead of uploaded. Once the upload call returns, the try count rises on both the
     * object and the stored record so a restart keeps it; the record's lastTryTS is copied from
     * the object.
     */
    private void startUploading(ImageRequestObject imageRequest){
        final Note imageNote = imageRequest.getNote();
        if (imageNote == null) {
            removeRequest(imageRequest);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(
                    App.getInstance(),
                    new Exception("Unusual Exceptione :: imageNote is null in startUploading"), null).toString()));
            return;
        }
        User sender = userRepository.getUserById(imageNote.systemCreatedBy);
        if(sender == null){
            removeRequest(imageRequest);
            return;
        }
        try {
            UoloLogger.info(logTag, "start uploading: " + imageNote.id + " " + imageNote.title);
            MediaUploaderModel uploaderModel = new MediaUploaderModel();
            // If this throws JSONException, the flag and counts below are left unchanged and a
            // delayed pass retries.
            uploaderModel.uploadNoteAttachment(imageNote, sender, uploaderCallback);
            imageRequest.setInProcess(true);
            imageRequest.setNumTries(imageRequest.getNumTries() + 1);
            ServerRequest re = serverRequestRepository.getRequestById(imageRequest.getRequestId());
            if(re != null){
                re.numTries++;
                re.lastTryTS = imageRequest.getLastTryTS();
                serverRequestRepository.updateRequest(re);
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            scheduleQueueRun();
        }
    }

    /**
     * Stops at the first entry already in process; otherwise starts the first whose last try is
     * missing or at least 15 s old. For example, an entry tried 10 s ago is skipped and the next
     * checked, while one tried 15 s ago is started.
     */
    private void processQueue(){
        // stopSelf leads to onDestroy, which cancels every pending pass.
        if (requestQueue.isEmpty() && !started) {
            UoloLogger.info(logTag, "requestQueue is Empty. Stop the service");
            stopSelf();
            return;
        }
        for (Map.Entry<String, ImageRequestObject> item : requestQueue.entrySet()) {
            currentKey = item.getKey();
            ImageRequestObject request = item.getValue();
            if(request.isInProcess()){
                UoloLogger.info(logTag, "in Process. skip this."+request.getNote().id);
                break;
            }
            Date now = new Date();
            if (request.getLastTryTS() == null || (now.getTime() - request.getLastTryTS().getTime() >= 15000)) {
                started = false;
                startUploading(request);
                break;
            } else {
                UoloLogger.info(logTag, "skip this - " + request.getNote().id);
            }
        }
    }

    /**
     * If currentKey is no longer queued, get returns null and the resulting exception is logged,
     * not thrown.
     */
    private void clearCurrentInProcess(){
        try {
            ImageRequestObject requestObject = requestQueue.get(currentKey);
            requestObject.setInProcess(false);
        } catch (Exception exception) {
            UoloLogger.error(logTag, exception.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getBaseContext(), exception, null).toString()));
        }
    }

    private void runQueue(){
        processQueue();
    }

    /**
     * Both removal methods drop the entry from the map and the stored table; an absent map key is
     * ignored.
     */
    private void removeRequestById(String requestId){
        requestQueue.remove(requestId);
        if(serverRequestRepository.existsById(requestId)) {
            serverRequestRepository.deleteRequestById(requestId);
        }
    }

    private void removeRequest(ImageRequestObject imageRequest){
        requestQueue.remove(imageRequest.getRequestId());
        if(serverRequestRepository.existsById(imageRequest.getRequestId())) {
            serverRequestRepository.deleteRequestById(imageRequest.getRequestId());
        }
    }

    /**
     * Adds or replaces the entry and persists it only when no record has this id, so reloading in
     * onCreate adds no duplicates. If serializing the note fails, the entry is queued in memory
     * but not stored.
     */
    private void enqueueRequest(ImageRequestObject imageRequest){
        requestQueue.put(imageRequest.getRequestId(), imageRequest);
        if(!serverRequestRepository.existsById(imageRequest.getRequestId())) {
            ServerRequest request = new ServerRequest();
            request.id = imageRequest.getRequestId();
            request.lastTryTS = imageRequest.getLastTryTS();
            request.numTries = imageRequest.getNumTries();
            request.request = "compose_note_attachment/v3.0";
            try {
                request.message = NoteUtils.getNoteJson(imageRequest.getNote()).toString();
                serverRequestRepository.insertRequest(request);
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
        runQueue();
    }

    /**
     * success 0 is a failure whose response_code picks the branch, and those branches find the
     * request through the reply's requestid rather than currentKey. Each path that returns
     * normally schedules exactly one delayed pass.
     */
    private void handleUploadResponse(String response, User sender, Note imageNote){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int responseCode = jsonObject.getInt("response_code");
            if(jsonObject.getInt("success") == 0) { // Failure
                // The flag is cleared, a new token requested and a delayed pass is scheduled.
                if(responseCode == NoteUtils.RESPONSE_TOKEN_EXPIRED){
                    Toast.makeText(this, "Unable to upload image. Please try again", Toast.LENGTH_SHORT ).show();
                    AppNoteUtils.requestNewToken(sender);
                    clearCurrentInProcess();
                    scheduleQueueRun();
                    return;
                }
                else if(responseCode == NoteUtils.RESPONSE_DUPLICATE_REQUEST){
                    String requestId = jsonObject.getString("requestid");
                    String request = AppNoteUtils.buildDuplicateNoteRequest(sender, imageNote, requestId);
                    if ((request != null) && (!request.isEmpty())) {
                        UoloWebSocketClient.getInstance(getApplication()).onWebSocketRequest(new WebSocketRequestEvent(2, request.toString()));
                        UoloLogger.info(logTag, request);
                        removeRequestById(requestId);
                    } else {
                        clearCurrentInProcess();
                    }
                }
                else if(responseCode == NoteUtils.INCORRECT_DATA || responseCode == NoteUtils.WRONG_REQUEST){
                      String requestId = jsonObject.getString("requestid");
                      UoloLogger.info(logTag, "wrong request s cenario");
                      try{
                          NoteUtils.markNoteAsFailed(noteRepository, requestId, jsonObject.has("errmsg")? jsonObject.getString("errmsg") : "");
                          ServerRequest request =serverRequestRepository.getRequestById(requestId);
                          Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),
                                  new Exception("INCORRECT_DATA or WRONG_REQUEST"), response + " Request::-" + new Gson().toJson(request).toString()).toString()));
                      }catch(Exception e){
                          UoloLogger.errorWithException(logTag, "exception", e);
                          Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, response).toString()));
                      }
                      removeRequestById(requestId);

                }
                else {
                    String requestId = jsonObject.getString("requestid");
                    UoloLogger.info(logTag, "test note request id: " + requestId);
                    if(noteRepository.getNoteById(requestId) != null) {
                        Note newNote = noteRepository.getNoteById(requestId);
                        if(newNote.retry_count > 3){
                            noteRepository.insertNote(newNote);
                            eventBus.post(new NewMyNoteEvent(newNote, true, ImageUploaderService.class.getSimpleName()));
                        } else {
                            UoloLogger.info(logTag, "No of Retry: " + newNote.retry_count + " "+ newNote.message);
                            noteRepository.deleteNote(newNote);
                            newNote.local_id = String.valueOf(new Date().getTime());
                            newNote.id = newNote.local_id;
                            newNote.retry_count++;
                            if(jsonObject.has("errmsg")){
                                newNote.errormessage = jsonObject.getString("errmsg");
                            }

                            if(responseCode == 611){
                                newNote.retry_count = 4;
                                noteRepository.insertNote(newNote);
                                eventBus.post(new NewMyNoteEvent(newNote, true, ImageUploaderService.class.getSimpleName()));
                            } else {
                                noteRepository.insertNote(newNote);
                                if (newNote.note_type == 3) {
                                    // This runs a pass at once, while the old entry stays in the
                                    // map until the removal below.
                                    enqueueRequest(new ImageRequestObject(newNote));
                                }

                            }
                        }
                    }
                    removeRequestById(requestId);
                }
                scheduleQueueRun();
                return;
            }
            // The local note named by local_id hands its file path, share status and bitmap
            // resolution to the server note and is then deleted.
            JSONObject nwResponse = jsonObject.getJSONObject("response");
            List<Note> newNotes = NoteUtils.getNotes(App.getInstance(), nwResponse, false);
            for(Note newNote : newNotes){
                UoloLogger.info(logTag, "id: " + newNote.id);
                UoloLogger.info(logTag, "local_id: "+newNote.local_id);
                if(newNote.local_id != null && !newNote.local_id.isEmpty()) {
                    Note localNote = noteRepository.getNoteById(newNote.local_id);
                    if(localNote!=null) {
                        UoloLogger.info(logTag, "Delete local note: " + localNote.id + " " + localNote.title);
                        newNote.mmpath_local = localNote.mmpath_local;
                        newNote.fb_share_status = localNote.fb_share_status;
                        newNote.bitmap_resolution = localNote.bitmap_resolution;
                        UoloLogger.info(logTag, "local path: " + newNote.mmpath_local);
                        noteRepository.deleteNote(localNote);
                    }
                }
                newNote.state = 1;
                newNote.read_status = 1;

                // For example, sender 12 and recipient 34 give the channel id "12,34".
                if (newNote.mtype == 2) {
                    newNote.channel_id = newNote.systemCreatedBy + "," + newNote.recipient_id;
                }
                noteRepository.insertNote(newNote);
                assetCacheRepository.insertFromNote(newNote);
                eventBus.post(new NewMyNoteEvent(newNote, ImageUploaderService.class.getSimpleName()));
                // Entries are keyed by the local note id, so local_id finds the request to remove;
                // a miss is only logged.
                ImageRequestObject currentRequest = requestQueue.get(newNote.local_id);
                if(currentRequest != null) {
                    removeRequest(currentRequest);
                } else {
                    UoloLogger.error(logTag, "null request object");
                }
            }

        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, response).toString()));
        }
        scheduleQueueRun();
    }

    /**
     * Each call posts the runnable again, so several calls queue several passes.
     */
    private void scheduleQueueRun(){
        try{
            if(processQueueHandler == null) {
                processQueueHandler = new Handler();
                UoloLogger.info(logTag, "processQueueHandler is null..so re initialized it");
            }
            processQueueHandler.postDelayed(processQueueRunnable, delayMillis);
        }catch(Exception exception){
            UoloLogger.errorWithException(logTag, "exception", exception);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), exception, null).toString()));
        }
    }

    /**
     * Only onNoteSuccess and onError act on results, and both end by scheduling a pass.
     */
    UploaderCallback uploaderCallback = new UploaderCallback() {
        @Override
        public void onSuccess(JsonObject response, String note_id) {
        }

        @Override
        public void onNoteSuccess(JsonObject response, String note_id, User sender, Note imageNote) {
            UoloLogger.info(logTag, "success: " + response);
            // A reply without a request key, or unparseable JSON, frees the note_id entry so a
            // later pass can start it again.
            boolean toHandle = false;
            try {
                JSONObject jsonObject = new JSONObject(response.toString());
                if (jsonObject.has("request")) {
                    toHandle = true;
                }
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            if(toHandle) {
                handleUploadResponse(response.toString(), sender, imageNote);
                UoloLogger.info(logTag, "Facebook onSuccess-sendFacebookPendingPost "+imageNote.fb_share_status);
            }
            else {
                UoloLogger.error(logTag, "some error in the response");
                ImageRequestObject request = requestQueue.get(note_id);
                if(request != null)
                    request.setInProcess(false);
                scheduleQueueRun();
            }

        }

        @Override
        public void onError(Exception exception, String key) {
            UoloLogger.errorWithException(logTag, "onError", exception);
            UoloLogger.error(logTag, "error in uploading : " + key);
            ImageRequestObject request = requestQueue.get(key);
            if(request != null) {
                request.setInProcess(false);
            }
            scheduleQueueRun();
        }
    };
}
