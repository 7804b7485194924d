/*
 * Downloads note media in the background and reports each outcome on the default EventBus.
 * Requests come from MediaDownloaderEvent posts or from ServerRequestRepository rows reloaded in
 * onCreate. enqueueRequest keys them by note id, stores new ones and calls processQueue, which
 * starts at most one download per pass. Type 8 notes go through a TransferUtility transfer with a
 * progress notification, and other types go through MediaDownloaderModel. Both paths end in
 * finishDownload, which saves the note, posts a response, dequeues and schedules a pass 20 seconds
 * later. A pass that finds the queue empty resets DownloadCnt and stops the service.
 */
package com.drarobex.notes.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.MediaDownloaderEvent;
import com.drarobex.notes.noteobject.AudioDownloadResponseObject;
import com.drarobex.notes.noteobject.PDFDownloadResponseObject;
import com.drarobex.notes.ui.createnote.MediaDownloaderModel;
import com.drarobex.notes.utils.S3Util;
import com.drarobex.notes.vidcomprnupload.ui.VideoDownloadResponseObject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Runs only as a started service, since onBind returns null. The queue methods are synchronized on
 * the instance because download threads call dequeueRequest and schedulePoll while the main thread
 * enqueues.
 */
public class MediaDownloaderService extends Service {
    String logTag = "MediaDownloaderService";
    /**
     * Created in onCreate, so it posts pollTask to the main thread's looper; schedulePoll is its
     * only poster.
     */
    Handler handler;
    EventBus eventBus;
    Runnable pollTask;
    /**
     * Delay between a finished or idle pass and the next processQueue run: 20 * 1000 = 20000 ms.
     */
    long pollIntervalMs = 20 * 1000;
    NoteRepository noteRepository;
    ServerRequestRepository serverRequestRepository;
    /**
     * Keyed by note id, so enqueuing the same note again replaces the earlier object instead of
     * adding a second. It is a HashMap, so the order in which requests are picked is not fixed.
     */
    private HashMap<String, MediaRequestObject> requestQueue;
    private TransferUtility transferUtility;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        transferUtility = new S3Util().getTransferUtility(this);
        requestQueue = new HashMap<>();
        handler = new Handler();
        eventBus = EventBus.getDefault();
        // Registration is what makes onEvent receive MediaDownloaderEvent posts; onDestroy
        // unregisters.
        eventBus.register(this);
        noteRepository = new NoteRepository(this);
        serverRequestRepository = new ServerRequestRepository(this);
        //Init the poll process, before restored requests are queued, as their pass may schedule it
        pollTask = new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        };
        //MediaRequestObject: Init the queue with previously saved unhandled media request
        List<ServerRequest> existingRequests = serverRequestRepository.getAllRequests();
        if (existingRequests != null) {
            for (ServerRequest request : existingRequests) {
                if (MediaDownloaderEvent.downloadTag.equals(request.request)) {
                    try {
                        UoloLogger.info(logTag, "enque request");
                        UoloLogger.info(logTag, "updating onCreated server request message " + request.message);
                        // The rebuilt request has no ViewHolder, so its response events carry a
                        // null holder.
                        MediaRequestObject nr = new MediaRequestObject(request);
                        // The row already exists, so enqueueRequest neither inserts it again nor
                        // bumps DownloadCnt, but it still runs a pass.
                        enqueueRequest(nr);
                    } catch (JSONException e) {
                        UoloLogger.errorWithException(logTag, "JSONException", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                    } catch (ParseException e) {
                        UoloLogger.errorWithException(logTag, "ParseException", e);
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService(Intent)}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Adds the request to the queue and persists it only if it is not already stored.
     */
    public synchronized void enqueueRequest(MediaRequestObject newRequest) {
        UoloLogger.error(logTag, "Media Request enqueued");
        requestQueue.put(newRequest.getNoteId(), newRequest);
        //Check if first time. If yes, then save
        if (!serverRequestRepository.existsById(newRequest.getNoteId())) {
            ServerRequest serverRequest = new ServerRequest();
            serverRequest.id = newRequest.getNoteId();
            serverRequest.lastTryTS = newRequest.getLastTryTs();
            serverRequest.numTries = newRequest.getNumTries();
            serverRequest.request = MediaDownloaderEvent.downloadTag;
            if(newRequest.getNote().note_type == 8){ // if it is video then increase count
                SharedPreferences prefs = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
                int dcount = prefs.getInt("DownloadCnt",0);
                dcount++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("DownloadCnt", dcount);
                UoloLogger.info(logTag,"dcount :: "+dcount);
                editor.commit();
            }
            try {
                // The whole note is stored as JSON so onCreate can rebuild it through
                // MediaRequestObject(ServerRequest). If serializing or inserting throws, the
                // request stays queued in memory only.
                serverRequest.message = NoteUtils.getNoteJson(newRequest.getNote()).toString();
                UoloLogger.info(logTag,"updating enqueuing first time message :: "+serverRequest.message);
                serverRequestRepository.insertRequest(serverRequest);
            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
            }
        }
        // Runs a pass at once, so a new request can start without waiting for a poll.
        processQueue();
    }

    /**
     * MediaRequestObject: Remove from pending post process.
     */
    public synchronized void dequeueRequest(MediaRequestObject processedRequest) {
        // Memory removal always happens. The row delete and counter decrement happen only if a row
        // exists, so a request whose insert failed never lowers DownloadCnt.
        requestQueue.remove(processedRequest.getNoteId());
        if (serverRequestRepository.existsById(processedRequest.getNoteId())) {
            serverRequestRepository.deleteRequestById(processedRequest.getNoteId());
            if(processedRequest.getNote().note_type == 8){ // if it is video then decrease count
                SharedPreferences prefs = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
                int dcount = prefs.getInt("DownloadCnt",0);
                // Keeps the counter at or above zero: a stored 0 stays 0, for example after
                // processQueue has reset it.
                if(dcount > 0) {
                    dcount--;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("DownloadCnt", dcount);
                UoloLogger.info(logTag,"dcount :: "+dcount);
                editor.commit();
            }
        }
    }

    /**
     * Runs the download for the given request on a background thread.
     */
    public void startDownload(final MediaRequestObject mediaRequestObject, final RecyclerView.ViewHolder currentHolder) {
        // Marked at once, so the passes that later enqueues run skip it instead of starting it again.
        mediaRequestObject.setInProgress(true);
        // For type 8 this thread only starts an asynchronous transfer, and its result arrives
        // through the TransferListener. Other types download on this thread and finish straight
        // away.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Note currentNote = mediaRequestObject.getNote();
                try {
                    if (currentNote.note_type == 8) {
                        startTransfer(mediaRequestObject, currentHolder, currentNote);
                    } else {
                        MediaDownloaderModel downloadServiceModel = new MediaDownloaderModel(MediaDownloaderService.this);
                        String mmpathLocal = downloadServiceModel.downloadMedia(currentNote);
                        finishDownload(mediaRequestObject, currentHolder, currentNote, mmpathLocal);
                    }
                } catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                    if (currentNote.note_type == 6) {
                        eventBus.post(new AudioDownloadResponseObject(currentNote, 2, currentHolder));
                    } else if (currentNote.note_type == 8) {
                        eventBus.post(new VideoDownloadResponseObject(currentNote, 2, 0));
                    } else {
                        eventBus.post(new PDFDownloadResponseObject(currentNote, 2, currentHolder));
                    }
                    dequeueRequest(mediaRequestObject);
                    schedulePoll();
                }
            }
        });
        thread.start();
    }

    /**
     * Shared completion path for both download kinds, where a null or empty path means failure. It
     * always dequeues and schedules a poll, so the queue moves on whether or not the media
     * arrived.
     */
    private void finishDownload(MediaRequestObject mediaRequestObject, RecyclerView.ViewHolder currentHolder, Note currentNote, String mmpathLocal) {
        mediaRequestObject.setInProgress(true);
        mediaRequestObject.setNumTries(mediaRequestObject.getNumTries() + 1);

        if (!TextUtils.isEmpty(mmpathLocal)) {
            Date now = new Date();
            if(currentNote.systemUpdatedAt != null)
            {
                UoloLogger.info(logTag,"updating :: "+currentNote.systemUpdatedAt.toString());
            }
            // Stamped before the save so the stored note records when its media arrived; the
            // earlier value is only logged.
            currentNote.systemUpdatedAt = now;
            UoloLogger.info(logTag,"updating :: "+currentNote.systemUpdatedAt.toString());

            // Kept so a rejected type 7 or 10 download can put the note's earlier local path back.
            String previousPath = currentNote.mmpath_local;
            currentNote.mmpath_local = mmpathLocal;
            currentNote.read_status = 1;
            UoloLogger.info(logTag,"updating :: "+currentNote.read_status);
            noteRepository.updateNote(currentNote);

            UoloLogger.info(logTag, currentNote.note_type + "");
            if (currentNote.note_type == 6) {
                eventBus.post(new AudioDownloadResponseObject(currentNote, 1, currentHolder));
            } else if (currentNote.note_type == 7 || currentNote.note_type == 10) {
                try {
                    File file = new File(currentNote.mmpath_local);
                    UoloLogger.info("Size Test","note size "+ currentNote.mmsize +" file sie: "+ file.length() / 1024);
                    // Rejects a file smaller than the note's recorded size, compared in rounded
                    // KB. Example: mmsize 500 and a 400,000-byte file give 400000/1024.0 = 390.6,
                    // rounded to 391. Since 500 > 391, the file is deleted, the old path is saved
                    // back and status 2 is posted, while read_status and systemUpdatedAt keep
                    // their new values. A 512,000-byte file gives 500 and passes.
                    if (currentNote.mmsize > Math.round(file.length() /1024.0)) {
                        if(file.exists())
                        {
                            file.delete();
                        }
                        currentNote.mmpath_local = previousPath;
                        noteRepository.updateNote(currentNote);
                        eventBus.post(new PDFDownloadResponseObject(currentNote, 2, currentHolder));
                    } else {
                        eventBus.post(new PDFDownloadResponseObject(currentNote, 1, currentHolder));
                    }
                } catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                    Toast.makeText(getApplicationContext(), "File not found!", Toast.LENGTH_SHORT).show();
                }
            } else if (currentNote.note_type == 8) {
                eventBus.post(new VideoDownloadResponseObject(currentNote, 1, 0));
            }
        } else {
            // For types 6, 7, 8 and 10 an empty path posts status 2. Other types get no event but
            // are still dequeued below.
            UoloLogger.error(logTag, "Download error");
            if (currentNote.note_type == 6) {
                eventBus.post(new AudioDownloadResponseObject(currentNote, 2, currentHolder));
            } else if (currentNote.note_type == 7 || currentNote.note_type == 10) {
                eventBus.post(new PDFDownloadResponseObject(currentNote, 2, currentHolder));
            } else if (currentNote.note_type == 8) {
                eventBus.post(new VideoDownloadResponseObject(currentNote, 2, 0));
            }
        }
        // Dequeuing before scheduling means the next pass finds an empty queue and stops the
        // service when this was the last request.
        dequeueRequest(mediaRequestObject);
        schedulePoll();
    }

    /**
     * Starts a TransferUtility download of a type 8 note's media into a new file under
     * Constants.videosDir and shows its progress in notification 1. It returns before the transfer
     * ends; the listener calls finishDownload on COMPLETED or FAILED.
     */
    private void startTransfer(MediaRequestObject mediaRequestObject, RecyclerView.ViewHolder currentHolder, Note currentNote) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent resultPendingIntent;
        // Uses mmpathcdn when it is non-null and non-empty, otherwise mmpath.
        String url = currentNote.mmpathcdn != null && !currentNote.mmpathcdn.isEmpty() ?
                currentNote.mmpathcdn : currentNote.mmpath;

        // From Android O a notification needs a channel, so one is created here; creating a
        // channel whose id already exists does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "VideoUploadServiceChannel";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VideoUploadServiceChannel", NotificationManager.IMPORTANCE_LOW);
// Configure the notification channel.
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("File Download")
                    .setContentText("Download in progress")
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "VideoUploadServiceChannel")
                    .setContentTitle("File Download")
                    .setContentText("Download in progress")
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setSmallIcon(R.drawable.ic_notification);
        }

        UoloLogger.error(logTag, "InputStream to video file");
        String outputRootDir = Constants.videosDir;
        UoloLogger.info(logTag, " out put root path " + outputRootDir);

        File rootDirFile = new File(outputRootDir);
        // The millisecond timestamp gives each download its own file name of the form
        // VIDEO_<millis>.mp4.
        String sFileName = Constants.videosDir + File.separator + "VIDEO_" + System.currentTimeMillis() + ".mp4";
        UoloLogger.info(logTag, " sFileName " + sFileName);
        File file = new File(sFileName);

        if (!rootDirFile.exists()) {
            rootDirFile.mkdirs();
        }

        try {
            // The empty target file is created up front. A failure is only logged, and the
            // transfer is still attempted.
            file.createNewFile();
        } catch (IOException e) {
            UoloLogger.errorWithException(logTag, "IOException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
        }

        // Stripping the URL prefix leaves the object key inside the media-bucket bucket. A URL
        // without that prefix is used whole as the key.
        String key = url.replace("https://media-bucket.example/", "");

        TransferObserver observer = transferUtility.download(
                "media-bucket",
                key,
                file
        );

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion the notification becomes dismissible. Tapping it opens the file
                // through the FileProvider authority (package name + ".provider") with read
                // permission granted.
                if (TransferState.COMPLETED == state) {
                    notificationBuilder.setContentText("Download completed")
                            .setOngoing(false)
                            .setProgress(0, 0, false);

                    Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                    resultIntent.setDataAndType(FileProvider.getUriForFile(MediaDownloaderService.this, getPackageName() + ".provider", file), "video/mp4");
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(MediaDownloaderService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                    // Reusing id 1 replaces the progress notification in place.
                    notificationManager.notify(1, notificationBuilder.build());
                    finishDownload(mediaRequestObject, currentHolder, currentNote, file.getAbsolutePath());
                } else if (TransferState.FAILED == state) {
                    // A failed transfer leaves the queue as a failed download.
                    finishDownload(mediaRequestObject, currentHolder, currentNote, null);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division avoids integer truncation: 2,500,000 of 10,000,000 bytes gives
                // 0.25 * 100 = 25.
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);

                notificationBuilder.setProgress(100, percentage, false);
                notificationBuilder.setOngoing(true);

                notificationManager.notify(1, notificationBuilder.build());

                Log.d("LOG_TAG", "   ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });

        Log.d("LOG_TAG", "Bytes Transferrred: " + observer.getBytesTransferred());
        Log.d("LOG_TAG", "Bytes Total: " + observer.getBytesTotal());

        // Covers a transfer that is already COMPLETED once the listener is attached by setting the
        // same tap intent here.
        if (TransferState.COMPLETED == observer.getState()) {
            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), "video/mp4");
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(resultPendingIntent);
        }
    }

    /**
     * EventBus calls this through its onEvent naming convention. Only events whose position equals
     * downloadType are queued; all others are ignored.
     */
    public void onEvent(MediaDownloaderEvent requestEvent) {
        UoloLogger.error(logTag, "onEvent - MediaDownloaderEvent");
        if (requestEvent.getPosition() == MediaDownloaderEvent.downloadType) {
            MediaRequestObject nr = new MediaRequestObject(requestEvent.getNote(), requestEvent.getHolder());
            enqueueRequest(nr);
        }
    }

    public synchronized void processQueue() {
        //Exit from service if nothing to process
        if (requestQueue.isEmpty()) {
            UoloLogger.info(logTag, "requestQueue is Empty. Stop the MediaDownloaderService");
            SharedPreferences prefs = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DownloadCnt", 0);
            UoloLogger.info(logTag, "setting DownloadCnt to 0 :: "+0);
            editor.commit();
            stopSelf();
            return;
        }
        for (Map.Entry<String, MediaRequestObject> entry : requestQueue.entrySet()) {
            MediaRequestObject queueElement = entry.getValue();
            Gson gson = new Gson();
            UoloLogger.info(logTag,"updating in processQueue "+gson.toJson(queueElement.getNote()));
            //if in progress, then do not process it.
            if (queueElement.isInProgress()) {
                UoloLogger.info(logTag, "in Process. skip this." + queueElement.getNote().id);
                return;
            }
            //if last tried is less than n sec back, then process can wait for next pool
            if (queueElement.getLastTryTs() != null) {
                long MAX_NOTE_MEDIA_RETRY_INTERVAL = 15 * 1000; // 15 seconds
                long diffMS = new Date().getTime() - queueElement.getLastTryTs().getTime(); // Timestamp in milliseconds
                if (diffMS < MAX_NOTE_MEDIA_RETRY_INTERVAL) {
                    UoloLogger.info(logTag, "skip this - " + queueElement.getNote().id);
                    continue;
                }
            }

            try {
                startDownload(queueElement, queueElement.getHolder());
            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
            }
            // Entries skipped by the retry window fall through to the next one, but an entry that
            // starts a download ends the pass.
            return; // just process the first message
        }
        // Every entry is waiting out its retry window, so the next poll tries them again.
        schedulePoll();
    }

    /**
     * Posts the same Runnable every time, which lets onDestroy cancel it with a single
     * removeCallbacks.
     */
    private void schedulePoll() {
        handler.postDelayed(pollTask, pollIntervalMs);
    }

    /*Unregister from the event bus*/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending pass so processQueue does not run after the service is destroyed.
        handler.removeCallbacks(pollTask);
        eventBus.unregister(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
