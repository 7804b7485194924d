/*
 * Runs a foreground Android service that takes a note's video, compresses it off the main thread,
 * uploads it to S3 through TransferUtility and, once the upload completes, posts the note with the
 * file's URL to the server and merges the reply into the local note store. Control flows from
 * startUpload through onStartCommand and compressAndUpload to uploadFile. From there the
 * TransferUploadListener callbacks lead to sendNoteWithFileUrl, then uploaderCallback and
 * processResult, and finally removeCompletedTransfer. Each upload is recorded as a FileTransfer
 * row, so a restarted service can resume it with resumePendingUploads. The progressNotifications
 * map and the activeTransfers list are shared by all these steps, and emptying either one stops
 * the service.
 */
package com.drarobex.notes.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ScheduledNoteUpdate;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.LogOutEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.S3Util;
import com.drarobex.notes.vidcomprnupload.utility.MediaController;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FileUploadService extends Service {
    /**
     * The Cancel Upload button's broadcast intent carries this action, with the transfer id under
     * EXTRA_TRANSFER_ID.
     */
    public static String CANCEL_UPLOAD_ACTION = "CANCEL_UPLOAD";
    private static final String TAG = FileUploadService.class.getSimpleName();
    private NoteRepository noteRepository;
    private FileTransferRepository fileTransferRepository;
    private UserRepository userRepository;
    private NotificationManager notificationManager;
    private TransferUtility transferUtility;

    /**
     * Id of the foreground notification, kept in 0..9999 by the modulo; a clock value ending in
     * 12345 gives 2345. The first tracked transfer is shown under this same id.
     */
    private int notificationId = (int) (System.currentTimeMillis() % 10000);
    /**
     * Maps an S3 transfer id to the notification id it is shown under and the builder reused for
     * progress updates. Entries are added in uploadFile and resumeTransfer, replaced by the
     * listener on completion or error, and removed only in cancelTransfer.
     */
    private HashMap<Integer, Pair<Integer, NotificationCompat.Builder>> progressNotifications = new HashMap<>();
    /**
     * Transfers this service instance watches; removeCompletedTransfer and the listener's onError
     * stop the service once the list is empty.
     */
    private List<FileTransfer> activeTransfers = new ArrayList<>();
    /**
     * Shared by every upload as the receiver of the server's reply to the note posted in
     * sendNoteWithFileUrl; only onNoteSuccess acts on it, onError just logs and onSuccess does
     * nothing.
     */
    private UploaderCallback uploaderCallback = new UploaderCallback() {
        @Override
        public void onSuccess(JsonObject jsonResponse, String responseCode) {

        }

        @Override
        public void onError(Exception error, String statusCode) {
            UoloLogger.error(TAG, "onError ::" + error.toString());
            UoloLogger.error(TAG, "error in uploading : " + statusCode);
        }

        @Override
        public void onNoteSuccess(JsonObject jsonResponse, String responseCode, User user, Note note) {
            UoloLogger.info(TAG, "success: " + jsonResponse);

            // A response without "request" (or one that cannot be parsed) is treated as an error
            boolean noteWasDeleted = true;
            try {
                noteWasDeleted = !(new JSONObject(jsonResponse.toString()).has("request"));
            } catch (JSONException e) {
                UoloLogger.errorWithException(TAG, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            if (noteWasDeleted) {
                UoloLogger.error(TAG, "some error in the response");
                return;
            }

            // processResult parses the reply again as org.json, so the Gson object is passed on as
            // text.
            processResult(jsonResponse.toString(), user, note);
        }
    };

    /**
     * Compression subscriptions, unsubscribed in onDestroy so a compression that finishes after
     * the service is gone does not call back into it.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Set in onCreate to the default bus, the same one this service registers on; carries the
     * progress and failure events.
     */
    private EventBus eventBus;

    /**
     * Packs the note as a Parcelable and the file as a Serializable under the keys onStartCommand
     * reads. From Android O a started foreground service must call startForeground soon after
     * starting, which onStartCommand does before anything else.
     */
    public static void startUpload(Context context, File file, Note note) {
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra("transferOperation", "upload");
        intent.putExtra("note", note);
        intent.putExtra("file", file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration makes onEvent(LogOutEvent) receive logout events, since greenrobot EventBus
        // of this generation finds handlers by the onEvent method name; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        // The transfer utility and the three repositories are built once per service instance and
        // used by every later step.
        transferUtility = new S3Util().getTransferUtility(this);
        fileTransferRepository = new FileTransferRepository(getApplicationContext());
        noteRepository = new NoteRepository(getApplicationContext());
        userRepository = new UserRepository(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, "stop" included, because a service started with
        // startForegroundService must enter the foreground promptly or the system ends it with an
        // error.
        showForegroundNotification();

        // A null intent comes when the system restarts the service after killing it, which the
        // base class's default return value of START_STICKY asks for; then only stored transfers
        // can be resumed.
        if (intent != null) {
            File mediaFile = (File) intent.getSerializableExtra("file");
            String transferOperationAction = intent.getStringExtra("transferOperation");
            Note note = intent.getParcelableExtra("note");

            // Stopping leaves transfer rows in place, so a later start can resume them.
            if ("stop".equals(transferOperationAction)) {
                stopUploadService(true);
                return super.onStartCommand(intent, flags, startId);
            }

            if (note != null && "upload".equals(transferOperationAction)) {
                compressAndUpload(note, mediaFile);
            }

            // Only a start with no action resumes stored transfers; an "upload" without a note, or
            // an unknown action, does nothing beyond the foreground notification.
            if (transferOperationAction == null) {
                resumePendingUploads();
            }
        } else {
            resumePendingUploads();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void compressAndUpload(Note note, File mediaFile) {
        // Compression runs on the IO scheduler because it blocks; its result comes back on the
        // main thread, where the repositories and notification state are used. Both outcomes lead
        // to uploadFile, so a failed compression still uploads the original file.
        Subscription subscription = Observable.fromCallable(() -> compressVideo(mediaFile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outputPath -> onCompressed(note, mediaFile, outputPath),
                        throwable -> onCompressionFailed(note, mediaFile, throwable));
        subscriptions.add(subscription);
    }

    private static String compressVideo(File mediaFile) {
        MediaController mediaController = MediaController.getInstance();
        // The returned path names the compressed copy; null is taken by onCompressed to mean the
        // original should be sent.
        return mediaController.compressVideo(mediaFile.getPath());
    }

    private void onCompressed(Note note, File mediaFile, String outputPath) {
        // With a compressed copy, mmpath_local is switched to it, so a resume, which rebuilds the
        // File from mmpath_local, uploads the compressed file; mmsize always follows the file
        // actually sent.
        if (outputPath != null) {
            File compressedVideoFile = new File(outputPath);

            // The note is reloaded from the repository, so the row written back is the stored one
            // and not the copy that came in the intent.
            Note newNoteObject = noteRepository.getNoteByLocalId(note.id);
            newNoteObject.mmpath_local = outputPath;
            newNoteObject.mmsize = compressedVideoFile.length();
            noteRepository.updateNote(newNoteObject);

            uploadFile(newNoteObject, compressedVideoFile);
        } else {
            // Without a compressed path only the original's size is recorded, and mmpath_local is
            // left unchanged.
            Note newNoteObject = noteRepository.getNoteByLocalId(note.id);
            newNoteObject.mmsize = mediaFile.length();
            noteRepository.updateNote(newNoteObject);
            uploadFile(newNoteObject, mediaFile);
        }
    }

    /**
     * Same fallback as a null output path: the original file is uploaded with its own size
     * recorded.
     */
    private void onCompressionFailed(Note note, File mediaFile, Throwable throwable) {
        UoloLogger.error(TAG, "File compression  failed");
        Note newNoteObject = noteRepository.getNoteByLocalId(note.id);
        newNoteObject.mmsize = mediaFile.length();
        noteRepository.updateNote(newNoteObject);
        uploadFile(newNoteObject, mediaFile);
    }

    private void uploadFile(Note note, File mediaFile) {
        String userIdAndDid = FirebaseInstanceId.getInstance().getId();
        String uniqueFileName = String.valueOf(System.currentTimeMillis());
        String fileExtension = FilenameUtils.getExtension(mediaFile.getName());
        // For divid 7, instance id "abc", millisecond stamp "<ms>" and file "clip.mp4" this gives
        // fileName "multimedia/<yyyy-MM-dd>/abc<ms>.mp4" and key
        // "divid7/multimedia/<yyyy-MM-dd>/abc<ms>.mp4".
        String fileName = String.format("multimedia/%s/%s%s.%s", DateUtils.formatDate(new Date(), "yyyy-MM-dd"), userIdAndDid, uniqueFileName, fileExtension);
        String key = String.format("divid%s/%s", note.divid, fileName);

        TransferObserver observer = transferUtility.upload(key, mediaFile);
        // Attached at once, or a quick transfer ends before anyone listens. The callbacks come on
        // the main thread, after this method has stored the row they look the transfer up by.
        observer.setTransferListener(new TransferUploadListener(uploaderCallback));

        // The row ties the S3 transfer id to the note's local id and holds the key and names that
        // sendNoteWithFileUrl later copies onto the note.
        FileTransfer fileTransfer = new FileTransfer();
        fileTransfer.note_id = note.local_id;
        fileTransfer.key = key;
        fileTransfer.mmPath = fileName;
        fileTransfer.fileName = String.format("%s%s.%s", userIdAndDid, uniqueFileName, fileExtension);
        fileTransfer.transfer_id = observer.getId();
        fileTransfer.type = "upload";
        // Holds the state reported right after queuing; onStateChanged overwrites it on every
        // change.
        fileTransfer.status = observer.getState().name();
        fileTransferRepository.addFileTransfer(fileTransfer);

        // Send notification
        NotificationCompat.Builder progressNotification = buildNotification(fileTransfer, true);
        // The first transfer in an empty map is shown under notificationId and so replaces the
        // foreground notification's content; any further transfer gets its own notification keyed
        // by its transfer id.
        if (progressNotifications.isEmpty()) {
            progressNotifications.put(fileTransfer.transfer_id, new Pair<>(notificationId, progressNotification));
            notificationManager.notify(notificationId, progressNotification.build());
        } else {
            progressNotifications.put(fileTransfer.transfer_id, new Pair<Integer, NotificationCompat.Builder>(fileTransfer.transfer_id, progressNotification));
            notificationManager.notify(fileTransfer.transfer_id, progressNotification.build());
        }
        activeTransfers.add(fileTransfer);
    }

    private NotificationCompat.Builder buildNotification(FileTransfer fileTransfer, boolean allowCancelAction) {
        NotificationCompat.Builder progressNotification = null;

        // The Cancel Upload action fires this broadcast at CancelUploadReceiver with the transfer
        // id.
        Intent uploadCancelIntent = new Intent(this, CancelUploadReceiver.class);
        uploadCancelIntent.setAction(CANCEL_UPLOAD_ACTION);
        uploadCancelIntent.putExtra("EXTRA_TRANSFER_ID", fileTransfer.transfer_id);
        // Using the transfer id as request code keeps each transfer's cancel intent distinct.
        // FLAG_CANCEL_CURRENT replaces one built earlier for the same id, as happens when the
        // listener rebuilds the notification, and an explicit mutability flag is needed when
        // targeting Android 12 or later.
        PendingIntent intent = PendingIntent.getBroadcast(this, fileTransfer.transfer_id, uploadCancelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from Android O, and creating a channel whose id already exists adds
        // no second one, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "FileUploadServiceId";
            // The user-visible name of the channel.
            CharSequence name = "FileUploadServiceChannel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            // The bar starts indeterminate until the first progress callback sets real values.
            progressNotification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("Uploading Video")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, true)
                    .setPriority(5)
                    .setCategory(Notification.CATEGORY_SERVICE);
        } else {
            // Before O the builder's channel id is ignored and the priority decides how the
            // notification is shown.
            progressNotification = new NotificationCompat.Builder(this, "FileUploadServiceId")
                    .setContentTitle("Uploading Video")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setProgress(100, 0, true);
        }

        // Only in-flight notifications get the cancel button; the listener rebuilds with false for
        // completed and failed transfers.
        if (allowCancelAction) {
            progressNotification.setAutoCancel(true);
            progressNotification.addAction(com.veldeto.smartparent.R.drawable.icon_cancel, "Cancel Upload", intent);
        }

        return progressNotification;
    }

    /**
     * Builds the service's own "Uploading Videos" notification and puts the service in the
     * foreground under notificationId; a repeat call with the same id just updates that
     * notification.
     */
    private void showForegroundNotification() {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "FileUploadServiceId";
            // The user-visible name of the channel.
            CharSequence name = "FileUploadServiceChannel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("Uploading Videos")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOnlyAlertOnce(true)
                    .setProgress(10, 0, true)
                    .setPriority(5)
                    .setCategory(Notification.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(this, "FileUploadServiceId")
                    .setContentTitle("Uploading Videos")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setProgress(10, 0, true);
        }
        startForeground(notificationId, builder.build());
    }
    /**
     * Walks every row the repository reports as pending, skips null entries, deletes rows whose
     * note no longer exists and hands the rest to resumeTransfer.
     */
    public void resumePendingUploads() {
        List<FileTransfer> pendingFiles = fileTransferRepository.getPendingUploads();
        for (FileTransfer fileTransfer : pendingFiles) {
            if (fileTransfer == null) {
                continue;
            }
            Note note = noteRepository.getNoteByLocalId(fileTransfer.note_id);
            if (note == null) {
                fileTransferRepository.deleteFileTransfer(fileTransfer);
                continue;
            }
            resumeTransfer(fileTransfer, note);
        }
    }

    private void resumeTransfer(FileTransfer fileTransfer, Note note) {
        // A completed status means the file is already in S3 and only the server call was left, so
        // the note is posted straight away.
        if (TransferState.COMPLETED.name().equals(fileTransfer.status)) {
            sendNoteWithFileUrl(fileTransfer, note);
        } else {
            TransferObserver observer = transferUtility.getTransferById(fileTransfer.transfer_id);
            // When the SDK no longer knows the transfer or it failed, the row is dropped and the
            // file is uploaded again from mmpath_local under a new key and transfer id.
            if (observer == null || observer.getState() == TransferState.FAILED) {
                fileTransferRepository.deleteFileTransfer(fileTransfer);
                uploadFile(note, new File(note.mmpath_local));
                return;
            }

            // Attaching a listener here makes this service instance receive the resumed transfer's
            // callbacks.
            observer.setTransferListener(new TransferUploadListener(uploaderCallback));

            // Only a running transfer gets a notification and an activeTransfers entry; one in
            // another state, such as waiting or paused, has its listener but does not keep the
            // service running.
            if (observer.getState() == TransferState.IN_PROGRESS) {
                NotificationCompat.Builder progressNotification = buildNotification(fileTransfer, true);
                // With 3,000,000 of 12,000,000 bytes sent, the ratio 0.25 gives 25.
                int progress = (int) (observer.getBytesTransferred() / (float) observer.getBytesTotal() * 100);
                progressNotification.setProgress(100, progress, false);
                progressNotification.setOngoing(true);

                if (progressNotifications.isEmpty()) {
                    progressNotifications.put(fileTransfer.transfer_id, new Pair<>(notificationId, progressNotification));
                    notificationManager.notify(notificationId, progressNotification.build());
                } else {
                    progressNotifications.put(fileTransfer.transfer_id, new Pair<Integer, NotificationCompat.Builder>(fileTransfer.transfer_id, progressNotification));
                    notificationManager.notify(fileTransfer.transfer_id, progressNotification.build());
                }
                activeTransfers.add(fileTransfer);
            }
        }
    }

    /**
     * Fills the note's URL and file fields from the transfer row and posts it with
     * uploaderCallback, whose onNoteSuccess leads to processResult. A null note is reloaded
     * through the row's note id, and nothing is sent when there is no row or no stored note.
     */
    public void sendNoteWithFileUrl(FileTransfer fileTransfer, Note note) {
        if (fileTransfer == null) {
            return;
        }

        if (note == null) {
            note = noteRepository.getNoteByLocalId(fileTransfer.note_id);
        }
        if (note == null) {
            return;
        }

        User user = userRepository.getUserById(note.systemCreatedBy);
        // The URL is the fixed host prefix followed by the S3 key, so it points at the object
        // uploadFile created.
        note.fileUrl = String.format("https://media-bucket.example/%s", fileTransfer.key);
        note.multiMediaPath = fileTransfer.mmPath;
        note.file_name = fileTransfer.fileName;
        Log.d(TAG, "sendNoteWithFileUrlToServer: " + note.mmsize);
        // A JSONException while building the request is logged and reported; the transfer row is
        // not removed here.
        try {
            MediaUploaderModel model = new MediaUploaderModel();
            model.uploadNoteAttachment(note, user, uploaderCallback);
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Cancels the notification under notificationId, leaves the foreground state and stops the
     * service; stopSelf without a start id stops it whatever start requests came later.
     */
    private void stopUploadService(boolean noteUploadFailed) {
        notificationManager.cancel(notificationId);
        stopForeground(false);
        stopSelf();
    }

    /**
     * Runs once the server has settled the note. It deletes the transfer row found by the note's
     * local id and shows "Upload completed" under the notification id recorded for it. It then
     * stops the service when no watched transfers remain.
     */
    private void removeCompletedTransfer(Note note) {
        FileTransfer transfer = fileTransferRepository.getFileTransferByNoteId(note.local_id);
        if (transfer == null) {
            return;
        }
        fileTransferRepository.deleteFileTransfer(transfer);

        // A transfer with no map entry, such as one resumed while not running, has no notification
        // to update.
        if (progressNotifications.get(transfer.transfer_id) != null) {
            NotificationCompat.Builder progressNotification = progressNotifications.get(transfer.transfer_id).second;
            progressNotification.setContentTitle("Upload completed");
            progressNotification.setContentText(transfer.fileName);
            progressNotification.setOngoing(false);
            progressNotification.setProgress(0, 0, false);
            notificationManager.notify(progressNotifications.get(transfer.transfer_id).first, progressNotification.build());
        }

        activeTransfers.remove(transfer);

        if (activeTransfers.isEmpty()) {
            stopUploadService(false);
        }
    }
    /**
     * Logout stops the service at once; transfers and their rows are left as they are.
     */
    public void onEvent(LogOutEvent Event) {
        stopUploadService(true);
    }

    /**
     * A reply with success 0 is handled by its response_code; any other reply carries the stored
     * notes. Every exception, not only JSON ones, ends in the outer catch and is logged.
     */
    private void processResult(String jsonResponse, User user, Note note) {
        UoloLogger.info(TAG, "processResult " + jsonResponse);
        try {
            JSONObject jObj = new JSONObject(jsonResponse);
            int responseCode = jObj.getInt("response_code");
            int success = jObj.getInt("success");
            if (success == 0) {
                if (responseCode == NoteUtils.RESPONSE_TOKEN_EXPIRED) {
                    // An expired token only triggers a token request and a prompt to retry; the
                    // note is not resent here.
                    AppNoteUtils.requestNewToken(user);
                    //XXX hardcoded
                    Toast.makeText(this, "Unable to upload. Please try again", Toast.LENGTH_SHORT).show();
                } else if (responseCode == NoteUtils.RESPONSE_DUPLICATE_REQUEST) {
                    // The duplicate request is built from the server's requestid and sent over the
                    // WebSocket client as a request event of type 2.
                    String request = AppNoteUtils.buildDuplicateNoteRequest(user, note, jObj.getString("requestid"));
                    if (request != null && !request.isEmpty()) {
                        //TODO maybe avoid to instantiate here
                        UoloWebSocketClient client = UoloWebSocketClient.getInstance((Application) this.getApplicationContext());
                        WebSocketRequestEvent event = new WebSocketRequestEvent(2, request);
                        client.onWebSocketRequest(event);
                        UoloLogger.info(TAG, request);
                    }
                } else if (responseCode == NoteUtils.INCORRECT_DATA || responseCode == NoteUtils.WRONG_REQUEST) {
                    UoloLogger.info(TAG, "wrong request s cenario");
                    // handle wrong scenario
                    String requestid = jObj.getString("requestid");
                    try {
                        // The note named by requestid is marked failed with the server's errmsg,
                        // or an empty string when there is none.
                        NoteUtils.markNoteAsFailed(noteRepository, requestid, jObj.has("errmsg") ? jObj.getString("errmsg") : "");
                        Crashlytics.logException(new Exception(
                                NoteUtils.logExceptionOnCrashlytics(
                                        App.getInstance(), new Exception("INCORRECT_DATA or WRONG_REQUEST"), jsonResponse + " Request::-" + new Gson().toJson(note).toString()
                                ).toString()));
                    } catch (Exception ex) {
                        UoloLogger.errorWithException(TAG, "exception", ex);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, jsonResponse).toString()));
                    }
                } else {
                    // Any other failure code resends the note named by requestid under a new id
                    // while its retry_count is at most 3.
                    String requestid = jObj.getString("requestid");
                    UoloLogger.info(TAG, "test note request id: " + requestid);
                    if (noteRepository.getNoteById(requestid) != null) {
                        Note noteToResend = noteRepository.getNoteById(requestid);
                        // A retry_count of 0 to 3 takes this branch and leaves one higher, so a
                        // note at 3 becomes 4 and its next failure takes the else branch.
                        if (noteToResend.retry_count <= 3) {
                            //1. delete current note
                            UoloLogger.info(TAG, "No of Retry: " + noteToResend.retry_count + " " + noteToResend.message);
                            // The note is deleted under its old id and inserted again below under
                            // the new one.
                            noteRepository.deleteNote(noteToResend);
                            //2. create new note here to resend with new id
                            String newMsgId = String.valueOf(new Date().getTime());
                            noteToResend.local_id = newMsgId;
                            noteToResend.id = newMsgId;
                            noteToResend.retry_count = noteToResend.retry_count + 1;

                            if (jObj.has("errmsg")) {
                                noteToResend.errormessage = jObj.getString("errmsg");
                            }

                            // These three codes end retrying: the count is forced to 4, the
                            // transfer is removed and the UI is told through a scheduled-note
                            // update for 513 and 504, or a new-note event for 611.
                            if (responseCode == 611 || responseCode == 513 || responseCode == 504) {
                                noteToResend.retry_count = 4; //Setting it to 4 so that this note will not be again retried
                                UoloLogger.info(TAG, "SETTING RETRY COUNT " + noteToResend.retry_count);
                                // 3. add back new note to database
                                noteRepository.insertNote(noteToResend);
                                //4. Cancel existing media upload data if any
                                removeCompletedTransfer(note);
                                //5.handle UI
                                if (responseCode == 513 || responseCode == 504) {
                                    EventBus.getDefault().post(new ScheduledNoteUpdate(noteToResend));
                                } else {
                                    EventBus.getDefault().post(new NewMyNoteEvent(noteToResend, true, MediaUploaderService.class.getSimpleName()));
                                }
                            } else {
                                // 3. add back new note to database
                                noteRepository.insertNote(noteToResend);
                            }
                        } else {
                            // With retries used up, the note keeps the uploaded file's size and
                            // local path from the note in hand, is stored again and its transfer
                            // is removed.
                            noteToResend.mmsize = note.mmsize;
                            noteToResend.mmpath_local = note.mmpath_local;
                            noteRepository.insertNote(noteToResend);
                            removeCompletedTransfer(note);
                            if (responseCode == 513) {
                                EventBus.getDefault().post(new ScheduledNoteUpdate(noteToResend));
                            } else {
                                EventBus.getDefault().post(new NewMyNoteEvent(noteToResend, true, FileUploadService.class.getSimpleName()));
                            }
                        }
                    }
                }
            } else {
                // The response is read first as a list of notes; a JSONException there makes it be
                // read as a single scheduled note under response.notes.
                List<Note> receivedNote = null;
                try {
                    receivedNote = NoteUtils.getNotes(App.getInstance(), jObj.getJSONObject("response"), false);
                } catch (JSONException ex) {
                    try {
                        UoloLogger.error(TAG, "scheduled note found " + ex.toString());
                        Note newReceivedNote = NoteUtils.parseScheduledNote(App.getInstance(), jObj.getJSONObject("response").getJSONObject("notes"), false);
                        // The local note is found by the server's local_id and replaced with
                        // schedule state 2 plus the server's id and media fields, then its
                        // transfer is removed.
                        Note localStoredNote = noteRepository.getNoteByLocalId(newReceivedNote.local_id);
                        if (localStoredNote != null) {
                            noteRepository.deleteNote(localStoredNote);

                            localStoredNote.schedulestate = 2;
                            localStoredNote.id = newReceivedNote.id;
                            localStoredNote.mmpath = newReceivedNote.mmpath;
                            localStoredNote.mmsize = newReceivedNote.mmsize;
                            noteRepository.insertNote(localStoredNote);
                            removeCompletedTransfer(note);
                            UoloLogger.info(TAG, "scheduled note updated with state success");
                            EventBus.getDefault().post(new ScheduledNoteUpdate(localStoredNote));
                        }
                    } catch (Exception e) {
                        UoloLogger.info(TAG, ex.toString());
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, jsonResponse)));
                    }
                }

                if (receivedNote != null) {
                    for (Note compNote : receivedNote) {
                        // When the server copy has no local path, the uploaded note's path is kept
                        // so the local video stays linked.
                        if (compNote.mmpath_local == null || compNote.mmpath_local.isEmpty()) {
                            compNote.mmpath_local = note.mmpath_local;
                        }
                        UoloLogger.info(TAG, "id: " + compNote.id);
                        UoloLogger.info(TAG, "local_id: " + compNote.local_id);
                        UoloLogger.info(TAG, "new Note Type ::" + compNote.note_type);
                        // The local placeholder, found by getNoteById with the server's local_id,
                        // is deleted before the server copy is inserted.
                        if (compNote.local_id != null && !compNote.local_id.isEmpty()) {
                            Note localStoredNote = noteRepository.getNoteById(compNote.local_id);
                            if (localStoredNote != null) {
                                UoloLogger.info(TAG, "Delete local note: " + localStoredNote.id + " " + localStoredNote.title);
                                UoloLogger.info(TAG, "Video local path: " + compNote.mmpath_local);
                                noteRepository.deleteNote(localStoredNote);
                            }
                        }
                        // Server-confirmed notes are stored as sent and read.
                        compNote.state = 1;
                        compNote.read_status = 1;
                        if (compNote.mtype == 2) {
                            // For mtype 2 the channel id joins creator and recipient; "u1" and
                            // "u2" give "u1,u2".
                            String channelId = compNote.systemCreatedBy + "," + compNote.recipient_id;
                            compNote.channel_id = channelId;
                        }
                        noteRepository.insertNote(compNote);
                        removeCompletedTransfer(note);
                        EventBus.getDefault().post(new NewMyNoteEvent(compNote, FileUploadService.class.getSimpleName()));
                    }
                }
            }
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending compressions from calling onCompressed or
        // onCompressionFailed after destruction.
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Gives the percentage for the progress event. A current value below 1 counts as 1, and a
     * total below 1 gives 0. With total 2048, current 0 gives 100/2048 = 0 and current 1024 gives
     * 50. The product is computed in long, so large files do not overflow int.
     */
    private int calculatePercentage(long total, long current) {
        if (current < 1) {
            current = 1;
        }
        if (total < 1) {
            return 0;
        }
        int completionPercentage = (int) ((current * 100) / total);
        Log.d(TAG, "completionPercentage: " + completionPercentage);
        return completionPercentage;
    }

    /**
     * Reacts to a canceled transfer by deleting its row and its note, cancelling its notification
     * and map entry, and posting a failure event. The row goes before the note check, so a missing
     * note still clears the row.
     */
    private void cancelTransfer(int transferId) {

       FileTransfer fileTransfer = fileTransferRepository.getFileTransferByTransferId(transferId);
        if (fileTransfer == null) {
            return;
        }
        Note note = noteRepository.getNoteByLocalId(fileTransfer.note_id);
        fileTransferRepository.deleteFileTransfer(fileTransfer);
        if (note == null) {
            return;
        }
        noteRepository.deleteNote(note);

        if (progressNotifications.get(transferId) != null) {
            notificationManager.cancel(progressNotifications.get(transferId).first);
        }
        progressNotifications.remove(transferId);
        activeTransfers.remove(fileTransfer);

        // The stop decision here looks at the notification map rather than activeTransfers.
        if (progressNotifications.isEmpty()) {
            stopUploadService(false);
        }

        eventBus.post(new FileUploadFailedModel(true));
    }

    /**
     * Receives callbacks per transfer id; each method looks the row up by that id.
     */
    private class TransferUploadListener implements TransferListener {
        public TransferUploadListener(UploaderCallback uploaderCallback) {
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(TAG, "onStateChanged: " + id + ", " + state);
            // Every state is saved first, so resumeTransfer later sees the last one, and a saved
            // COMPLETED makes it post the note directly.
            fileTransferRepository.updateFileTransferStatus(id, state.name());
            switch (state) {
                case COMPLETED:

                    FileTransfer fileTransfer = fileTransferRepository.getFileTransferByTransferId(id);
                    if (progressNotifications.get(fileTransfer.transfer_id) != null) {
                        // The notification is rebuilt without the cancel button and kept under the
                        // same notification id, so it replaces the progress one.
                        NotificationCompat.Builder progressNotification = buildNotification(fileTransfer, false);

                        Pair<Integer, NotificationCompat.Builder> builderPair = progressNotifications.get(fileTransfer.transfer_id);
                        if (builderPair != null) {
                            progressNotifications.put(id, new Pair<>(builderPair.first, progressNotification));
                            progressNotification.setContentTitle("Finishing Upload");
                            progressNotification.setContentText(fileTransfer.fileName);
                            progressNotification.setOngoing(false);
                            progressNotification.setProgress(0, 0, false);
                            notificationManager.notify(builderPair.first, progressNotification.build());
                        }
                    }

                    // Passing null makes the note be reloaded from the row's note id.
                    sendNoteWithFileUrl(fileTransfer, null);

                    break;

                case CANCELED:

                    // Cancellation posts a failure event and clears the row, note and notification
                    // through cancelTransfer.
                    eventBus.post(new FileUploadFailedModel(true));
                    cancelTransfer(id);

                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
            // The event uses integer arithmetic through calculatePercentage while the notification
            // uses a float ratio; 512 of 2048 bytes gives 25 in both.
            eventBus.post(new FileUploadCompleteProgressModel(calculatePercentage(bytesTotal, bytesCurrent)));

            int progress = (int) ((bytesCurrent / (float) bytesTotal) * 100);

            if (progressNotifications.get(id) != null) {
                NotificationCompat.Builder progressNotification = progressNotifications.get(id).second;
                progressNotification.setProgress(100, progress, false);
                progressNotification.setOngoing(true);
                notificationManager.notify(progressNotifications.get(id).first, progressNotification.build());
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e(TAG, "onError: " + id, ex);
            Crashlytics.logException(ex);

            FileTransfer fileTransfer = fileTransferRepository.getFileTransferByTransferId(id);
            if (progressNotifications.get(id) != null) {
                // The failed notification is rebuilt without the cancel button under the
                // notification id already recorded for this transfer.
                NotificationCompat.Builder progressNotification = buildNotification(fileTransfer, false);
                Pair<Integer, NotificationCompat.Builder> builderPair = progressNotifications.get(fileTransfer.transfer_id);

                if (builderPair != null) {
                    progressNotifications.put(id, new Pair<>(builderPair.first, progressNotification));
                    progressNotification.setContentTitle("Upload failed! Please try again");
                    progressNotification.setContentText(fileTransfer.fileName);
                    progressNotification.setOngoing(false);
                    progressNotification.setProgress(0, 0, false);
                    notificationManager.notify(builderPair.first, progressNotification.build());
                }
            }

            // Removing the transfer here lets the service stop once no other watched transfer
            // remains.
            activeTransfers.remove(fileTransfer);

            if (activeTransfers.isEmpty()) {
                stopUploadService(false);
            }

            Note note = noteRepository.getNoteByLocalId(fileTransfer.note_id);
            // The note is marked failed with the exception's message, and the status is then set
            // to "ERROR", replacing whatever onStateChanged saved.
            NoteUtils.markNoteAsFailed(noteRepository, note.id, ex.getMessage());
            fileTransferRepository.updateFileTransferStatus(id, "ERROR");

            eventBus.post(new FileUploadFailedModel(true));
        }
    }
}
