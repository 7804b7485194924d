/*
 * A sticky Android service that uploads stored quiz submissions to the server one at a time. On
 * creation it loads persisted requests into a priority queue, and further ones arrive as EventBus
 * events; processQueue picks a request whose last try is old enough, startUploading sends it
 * through Retrofit, and the callback either deletes the stored row on success or records a failed
 * try and puts the request back. currentRequest is the state these methods share, and retries are
 * posted on a Handler after 20 seconds. The service stops itself once the queue is empty and no
 * request is selected.
 */
package com.drarobex.notes.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.quiz.QuizUploaderObject;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.quiz.QuizUploadResponse;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuizUploaderService extends android.app.Service {

    /**
     * Waiting requests, ordered by QuizUploaderObject's natural ordering rather than by insertion
     * order.
     */
    private Queue<QuizUploaderObject> requestQueue;

    private RestAdapter restAdapter;
    private NotesAPI notesApi;
    private Handler handler;
    private Runnable processRunnable;
    /**
     * Delay before a scheduled retry; processQueue also uses it to accept only requests last tried
     * at least 15000 ms ago (retryDelayMs - 5000).
     */
    private final int retryDelayMs = 20000;

    String logTag = "QuizUploaderService";

    UserRepository userRepository;
    NoteRepository noteRepository;
    ServerRequestRepository serverRequestRepository;
    EventBus eventBus;

    private boolean initialized = false;
    /**
     * Logged on create and on self-stop so the lines of one service instance can be told apart.
     */
    private long creationTime = new Date().getTime();

    @Override
    public void onCreate() {
        // Registering makes the two onEvent methods receive posted QuizUploaderObject and
        // NetworkConnectivityEvent objects; onDestroy unregisters.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        UoloLogger.info(logTag, "onCreate " + creationTime +" ms");
        requestQueue = new PriorityQueue<>();
        userRepository = new UserRepository(this);
        noteRepository = new NoteRepository(this);
        serverRequestRepository = new ServerRequestRepository(this);

        // Rebuilds the queue from the database, so stored uploads are resumed after the service is
        // recreated.
        loadPendingRequests();

        setupApi();

        handler = new Handler();
        // One shared instance is kept so that onDestroy can remove any pending delayed post of it.
        processRunnable = (new Runnable() {
            @Override public void run() {
                processQueue();
            }
        });
    }

    /**
     * Only rows whose request field equals the quiz submit endpoint string are queued; others are
     * ignored. false skips the existence check because these rows come straight from the
     * repository, and a row that fails to convert is logged and skipped.
     */
    public void loadPendingRequests() {
            List<ServerRequest> requests = serverRequestRepository.getAllRequests();
            if (requests != null) {
                for(ServerRequest request : requests) {
                    if ("quiz_submit_data/v3.0".equals(request.request)) {
                        try {
                            UoloLogger.debug(logTag, "enque request");
                            enqueue(new QuizUploaderObject(request, App.getInstance()), false);
                        } catch (Exception e) {
                            UoloLogger.errorWithException(logTag, "JSONException", e);
                        }
                    }
                }
            }
    }

    /**
     * With checkForStored true, a request whose id has no stored row is dropped, so a request
     * already deleted after a successful upload is not sent again. Duplicates are found with
     * equals against both the queue and currentRequest, and processQueue runs even when nothing
     * was added.
     */
    public synchronized void enqueue(QuizUploaderObject requestObject, boolean checkForStored) {
        
        if (checkForStored && !serverRequestRepository.existsById(requestObject.getId()) ) {
            UoloLogger.debug(logTag, "Request is not there in repository. Don't process "+requestObject.getId());
            return;
        }
        if (!requestQueue.contains(requestObject) && (currentRequest == null || !currentRequest.equals(requestObject))) {
            requestQueue.add(requestObject);
            UoloLogger.debug(logTag, "Enqueued size "+requestQueue.size() + " id-"+requestObject.getId());
        } else {
            UoloLogger.debug(logTag, "this request is there already in queue. "+requestObject.getId());
        }
        processQueue();
    }

    /**
     * Requests posted on the EventBus must still exist in the repository before they are queued.
     */
    public void onEvent(QuizUploaderObject requestObject) {
        UoloLogger.info(logTag, "onEvent");

        enqueue(requestObject, true);
    }

    /**
     * The request being handled; null means none is selected. A selected request stays here
     * through retries until it succeeds or requeueCurrent puts it back.
     */
    private QuizUploaderObject currentRequest = null;
    /**
     * Three cases: nothing to do stops the service, no selected request picks one from the queue,
     * and a selected but idle request is sent again.
     */
    public synchronized void processQueue() {
        if (requestQueue.isEmpty() && currentRequest == null) {
            UoloLogger.debug(logTag, "requestQueue is Empty. Stop the service "+creationTime);
            stopSelf();
        } else if (currentRequest == null) {
            int count = 0;
            int initialQSize = requestQueue.size();
            // Up to initialQSize + 1 polls; each request tried too recently goes back into the
            // queue. Example: last try 10000 ms ago is below 15000, so it is put back.
            while( count <= initialQSize) {
                count++;
                currentRequest = requestQueue.poll();
                if (new Date().getTime() - currentRequest.getLastTryTS().getTime() >= retryDelayMs - 5000) {

                    UoloLogger.debug(logTag, "queue size " + initialQSize + " " + requestQueue.size());
                    startUploading();
                    return;
                } else {
                    requestQueue.add(currentRequest);
                }
            }
            // No request was old enough, so clear the selection and look again after 20 seconds.
            currentRequest = null;
            scheduleNextProcess();
        } else if (!currentRequest.isInProcess()){
            UoloLogger.debug(logTag, "ProcessQueu ele "+currentRequest.getId() + " " + currentRequest.isInProcess());
            startUploading();
        } else {
            UoloLogger.debug(logTag, "Request already in progress "+currentRequest.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate reloads the
        // stored requests.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UoloLogger.info(logTag, "onDestroy called");
        eventBus.unregister(this);
        // Drops any retry still pending, so processQueue does not run on a destroyed service.
        handler.removeCallbacks(processRunnable);
    }

    /**
     * When offline it returns without scheduling anything; the request stays selected and is
     * resumed by a connectivity event or the next processQueue call. The in-process flag is set
     * before sending so processQueue does not send the same request twice; the result arrives in
     * responseCallback.
     */
    public void startUploading() {
        try {
            if (!NetworkUtils.isNetworkAvailable(this, false)) {
                UoloLogger.debug(logTag, "Not connected to internet.");
                return;
            }
            if (notesApi == null) {
                setupApi();
            }

            currentRequest.setInProcess(true);
            UoloLogger.debug(logTag, "startUploading "+currentRequest.getId() + " " + currentRequest.isInProcess());
            // The request id is sent along and the server's reply echoes it back in requestid.
            notesApi.submitQuiz("quiz_submit_data/v3.0", "3.0",
                    NoteUtils.getLoggedInUserId(App.getInstance()), NoteUtils.getLoginId(App.getInstance()),
                    NoteUtils.getToken(App.getInstance()), currentRequest.getId(),
                    NoteUtils.getDeviceUniqueId(App.getInstance()),
                    NoteUtils.getQuizDataToUpload(currentRequest.getNote()).toString(),
                    DateUtils.getTimeZoneId(),DateUtils.getTimeZoneShortName(),
                    responseCallback);

            UoloLogger.debug(logTag, "REQUEST SENDING ID - "+currentRequest.getId());
            UoloLogger.debug(logTag, "Survey sending data " + NoteUtils.getQuizDataToUpload(currentRequest.getNote()).toString());
        } catch (Exception e) {
            // Any failure while building or sending clears the in-process flag and retries the
            // same request after 20 seconds.
            UoloLogger.errorWithException(logTag, "JSONException", e);
            scheduleNextProcess();
        }
    }

    /**
     * currentRequest stays selected; after the delay processQueue sends it again through its
     * idle-request branch.
     */
    private void scheduleNextProcess() {
        if (currentRequest != null) {
            UoloLogger.debug(logTag, "callProcessHandler " + currentRequest.getId() + " " + currentRequest.isInProcess());
            currentRequest.setInProcess(false);
        }
        handler.postDelayed(processRunnable, retryDelayMs);
    }

    /**
     * Puts the current request back so others can go first; its fresh lastTryTS keeps it from
     * being picked for 15 seconds.
     */
    private void requeueCurrent() {
        if (currentRequest != null) {
            currentRequest.setInProcess(false);
        }
        if (currentRequest != null && !requestQueue.contains(currentRequest)) {
            requestQueue.add(currentRequest);
        }
        currentRequest = null;
        processQueue();
    }

    /**
     * A nonzero success value counts as submitted; zero records one more failed try. Unparsable
     * JSON or a null parse result is caught here and also leads to a requeue, without updating the
     * try time.
     */
    private void handleResponse(String response) {
        try {
            UoloLogger.debug(logTag, "parsed response " + response);
            QuizUploadResponse responseJson = new Gson().fromJson(response, QuizUploadResponse.class);

            responseJson.getResponse_code();
            int success = responseJson.getSuccess();

            String requestId = responseJson.getRequestid();
            UoloLogger.debug(logTag, "requestId :: "+requestId);
            UoloLogger.debug(logTag, new Gson().toJson(responseJson));

            if (success != 0) {
                onRequestSubmitted();
                return;
            } else {
                // Setting the try time now is what makes processQueue wait before retrying this
                // request.
                currentRequest.setLastTryTS(new Date());
                currentRequest.setNumTries(currentRequest.getNumTries() + 1);
                // The stored row is updated separately so the try count survives a restart; a row
                // already removed is skipped.
                ServerRequest dbServerRequest = serverRequestRepository.getRequestById(currentRequest.getId());
                if (dbServerRequest != null) {
                    dbServerRequest.numTries++;
                    dbServerRequest.lastTryTS = currentRequest.getLastTryTS();
                    serverRequestRepository.updateRequest(dbServerRequest);
                }
            }
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(e);
        }
        requeueCurrent();

    }

    /**
     * Deleting the stored row means a later enqueue of the same id with checkForStored true is
     * dropped.
     */
    public void onRequestSubmitted() {
        UoloLogger.debug(logTag, currentRequest.getId() + " submitted .. dequeing ..");
        if(serverRequestRepository.existsById(currentRequest.getId()))
            serverRequestRepository.deleteRequestById(currentRequest.getId());
        currentRequest = null;
        processQueue();
    }

    /**
     * Builds a Retrofit RestAdapter for the fixed server endpoint and creates the NotesAPI proxy
     * from it.
     */
    private void setupApi() {
        restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://app.notesservice.example/")
                .build();
        notesApi = restAdapter.create(NotesAPI.class);
    }

    public void onEvent(NetworkConnectivityEvent event) {
        UoloLogger.debug(logTag, "Connected to internet.");
        // Depending on the connectivity state, retry later or process right away
        switch (event.getConnectivityState()) {
            // State 2 retries after the usual 20-second delay, while state 3 processes at once;
            // other states are ignored.
            case 2:
                handler.postDelayed(processRunnable, retryDelayMs);
                break;
            case 3:
                processQueue();
                break;
            default:
                break;
        }
    }

    /**
     * Both outcomes keep the queue moving: a readable body goes to handleResponse, and anything
     * else schedules a retry of the selected request.
     */
    Callback<Response> responseCallback = new Callback<Response>() {

        public void success(Response quizSubmitResponse, Response response2) {

           handleSubmitResponse(quizSubmitResponse, response2);
        }

        public void handleSubmitResponse(Response quizSubmitResponse, Response response2) {
            UoloLogger.debug(logTag, "quizSubmitResponse ");
            String responseString = NetworkUtils.responseToString(quizSubmitResponse);
            if (responseString != null) {
                try {
                    UoloLogger.debug(logTag, responseString);
                    // handleResponse catches its own exceptions and ends in requeueCurrent, so
                    // returning here skips the delayed retry below.
                    handleResponse(responseString);
                    return;
                } catch (Exception e) {
                    UoloLogger.debug(logTag, "Error Occued while getting LoginDetails :: " + e.toString());
                }

            } else {
                UoloLogger.debug(logTag, "response is null");
            }
            // An empty or unreadable body keeps the same request selected and retries it after 20
            // seconds.
            scheduleNextProcess();
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.info(logTag, "getting loginDetails Failed " + error.toString());
            // Network and HTTP errors keep the current request and resend it after the delay.
            scheduleNextProcess();
        }
    };




}
