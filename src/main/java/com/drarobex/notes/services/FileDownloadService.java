/*
 * Runs a foreground service that downloads a note's media file from an S3 bucket through the
 * transfer utility, records each transfer as a FileTransfer row, and on completion writes the
 * local path back into the note. Commands arrive as intents: "download" starts a new transfer,
 * "stop" shuts the service down, and a missing operation or a null intent resumes rows saved
 * earlier. One listener class handles every transfer. It drives progress notifications, EventBus
 * progress events and completion through the shared maps notificationBuilders and
 * notesByTransferId and the activeTransfers list. When activeTransfers empties the service stops,
 * and a stop requested while resumeTransfers is looping is deferred until the loop ends.
 */
package com.drarobex.notes.services;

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
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.S3Util;
import com.drarobex.notes.vidcomprnupload.ui.VideoDownloadResponseObject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileDownloadService extends Service {

    /**
     * Action of the broadcast that buildTransferNotification attaches to the Cancel button; it
     * goes to CancelUploadReceiver together with EXTRA_TRANSFER_ID.
     */
    public static String cancelDownloadAction = "CANCEL_DOWNLOAD";

    private static final String TAG = "FileDownloadService";
    /**
     * Milliseconds modulo 10000, so 0 to 9999; a start at a time ending in 1234567 ms gives 4567.
     * This id holds the foreground notification and is reused by the first transfer that gets a
     * notification.
     */
    private int notificationId = (int) (System.currentTimeMillis() % 10000);
    private NotificationManager notificationManager;
    /**
     * Keyed by transfer id; each pair holds a notification id and its builder. The entry added
     * while the map is empty takes notificationId, so its progress replaces the foreground
     * notification. Every later entry uses its own transfer id as its notification id.
     */
    private HashMap<Integer, Pair<Integer, NotificationCompat.Builder>> notificationBuilders = new HashMap<>();
    private TransferUtility transferUtility;
    private FileTransferRepository fileTransferRepository;
    private NoteRepository noteRepository;
    /**
     * Transfers this instance is tracking. When the list becomes empty the service stops, through
     * stopWhenIdle, onError or cancelTransfer.
     */
    private List<FileTransfer> activeTransfers = new ArrayList<>();
    /**
     * Lets onProgressChanged attach the note to its EventBus events; an id missing here yields a
     * null note in the event.
     */
    private HashMap<Integer, Note> notesByTransferId = new HashMap<>();
    /**
     * While resumeTransfers runs, a stop is postponed until its loop ends.
     */
    private boolean resumingTransfers = false;
    /**
     * Set by stopWhenIdle when a stop arrives during resumeTransfers; the method acts on it once
     * its loop ends.
     */
    private boolean stopAfterResume = false;


    /**
     * Static accessor so the inner listener logs under the same tag.
     */
    static String getTag() {
        return TAG;
    }


    /**
     * Runs once per instance before the first onStartCommand, so notificationManager is ready when
     * startDownloadForeground uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        transferUtility = new S3Util().getTransferUtility(this);
        fileTransferRepository = new FileTransferRepository(getApplicationContext());
        noteRepository = new NoteRepository(getApplicationContext());
    }


    /**
     * Every start, including a stop request, first calls startDownloadForeground, so a start
     * through startForegroundService reaches startForeground in time. A null intent, as after the
     * system restarts the service, and an intent without transferOperation both resume saved
     * transfers. Any other operation value does nothing more.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownloadForeground();

        if (intent != null) {
            String transferOperation = intent.getStringExtra("transferOperation");
            Note note = intent.getParcelableExtra("note");

            if ("stop".equals(transferOperation)) {
                stopDownloadService(true);
                // The stop path returns before the download and resume checks.
                return super.onStartCommand(intent, flags, startId);
            }

            // Start the download
            if ("download".equals(transferOperation)) {
                startDownload(note);
            }

            if (transferOperation == null) {
                resumeTransfers();
            }
        } else {
            resumeTransfers();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The channel is created again on each call; re-creating an existing id does not change its
     * importance. The notification shows an indeterminate bar and is posted under notificationId,
     * so a later notify with that id replaces it.
     */
    private void startDownloadForeground(){
        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            String channelId = "FileDownloadServiceId";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel  mChannel = new NotificationChannel(channelId, "File Downloading", importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);


            // Create Notification builder with channel
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("Downloading Videos")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, true)
                    .setPriority(NotificationManager.IMPORTANCE_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE);

        } else {
            mBuilder = new NotificationCompat.Builder(this,"FileDownloadServiceId")
                    .setContentTitle("Downloading Videos")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setProgress(100, 0, true);
        }

        // start service with notification
        startForeground(notificationId, mBuilder.build());
    }


    /**
     * The transfer id is the PendingIntent request code, so each transfer gets its own cancel
     * intent, and FLAG_CANCEL_CURRENT discards an earlier one for the same id. Builders made with
     * isCancelable false carry the final completed or failed message, so that message has no
     * Cancel action.
     */
    private NotificationCompat.Builder buildTransferNotification(FileTransfer fileTransfer, boolean isCancelable) {

        Intent cancelDownloadIntent = new Intent(this, CancelUploadReceiver.class);
        cancelDownloadIntent.setAction(cancelDownloadAction);
        cancelDownloadIntent.putExtra("EXTRA_TRANSFER_ID", fileTransfer.transfer_id);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(this, fileTransfer.transfer_id, cancelDownloadIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            String channelId = "FileDownloadServiceId";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel  mChannel = new NotificationChannel(channelId, "File Downloading", importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);

            // Create Notification builder with channel
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("File Download")
                    .setContentText("Download in progress")
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, true)
                    .setPriority(NotificationManager.IMPORTANCE_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE);

        } else {
            // Create Notification builder with channel
            mBuilder = new NotificationCompat.Builder(this,"FileDownloadServiceId")
                    .setContentTitle("File Download")
                    .setContentText("Download in progress")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setProgress(100, 0, true)
                    .setSmallIcon(R.drawable.ic_notification);
        }

        // set cancel intent in case canceling is allowed
        if (isCancelable) {
            mBuilder.setAutoCancel(true);
            mBuilder.addAction(com.veldeto.smartparent.R.drawable.icon_cancel, "Cancel", cancelIntent);
        }


        return mBuilder;
    }

    public void resumeTransfers() {
        // With no pending rows the service stops and removes its notification; the loop then runs
        // over nothing.
        List<FileTransfer> pendingUploads = fileTransferRepository.getPendingDownloads();

        if (pendingUploads.isEmpty()) {
            stopDownloadService(true);
        }

        // Bracketing the loop with this flag means a stopWhenIdle call made by onDownloadComplete
        // or startDownload inside it only sets stopAfterResume.
        resumingTransfers = true;
        for (FileTransfer fileTransfer : pendingUploads) {
            if (null == fileTransfer) {
                continue;
            }

            Note note = noteRepository.getNoteById(fileTransfer.note_id);

            // A row whose note no longer exists is deleted; rows of other types are left
            // untouched.
            if (null == note) {
                fileTransferRepository.deleteFileTransfer(fileTransfer);
                continue;
            }

            if ("download".equals(fileTransfer.type)) {
                resumeTransfer(fileTransfer, note);
            }
        }
        resumingTransfers = false;
        // A deferred stop is carried out only if the loop left nothing in activeTransfers. The
        // notification is then kept unless no builder uses notificationId.
        if (stopAfterResume) {
            stopAfterResume = false;
            if (activeTransfers.isEmpty()) {
                stopDownloadService(false);
            }
        }
    }

    /**
     * There are four outcomes. A row already marked COMPLETED is finished without asking the
     * utility. A missing or FAILED transfer has its row dropped and is started again under a new
     * id. Any other transfer gets a listener, and only an IN_PROGRESS one also gets a notification
     * and is tracked in activeTransfers and notesByTransferId.
     */
    private void resumeTransfer(final FileTransfer fileTransfer, Note note) {
        if (TransferState.COMPLETED.name().equals(fileTransfer.status)) {
            onDownloadComplete(note, fileTransfer);
            return;
        }

        final TransferObserver observer = transferUtility.getTransferById(fileTransfer.transfer_id);
        if (observer != null) {
            if (observer.getState() == TransferState.FAILED) {
                fileTransferRepository.deleteFileTransfer(fileTransfer);
                startDownload(note);
                return;
            }

            observer.setTransferListener(new TransferDownloadListener());

            // add notification in case its ongoing
            if (observer.getState() == TransferState.IN_PROGRESS) {
                // Prepare notification builder
                NotificationCompat.Builder builder = buildTransferNotification(fileTransfer, true);

                // Percentage from bytes: 25,000,000 of 100,000,000 gives 25.
                builder.setProgress(100, (int) ((float) observer.getBytesTransferred() / observer.getBytesTotal() * 100), false);
                builder.setOngoing(true);

                // Same id rule as startDownload: the first entry in an empty map takes the
                // foreground notificationId.
                if (notificationBuilders.isEmpty()) {
                    notificationBuilders.put(fileTransfer.transfer_id, new Pair<>(notificationId, builder));
                    notificationManager.notify(notificationId, builder.build());
                } else {
                    notificationBuilders.put(fileTransfer.transfer_id, new Pair<>(fileTransfer.transfer_id, builder));
                    notificationManager.notify(fileTransfer.transfer_id, builder.build());
                }

                activeTransfers.add(fileTransfer);
                notesByTransferId.put(observer.getId(), note);
            }
        } else {
            fileTransferRepository.deleteFileTransfer(fileTransfer);
            startDownload(note);
        }
    }

    /**
     * The foreground notification is cancelled when asked, or when no builder uses notificationId;
     * otherwise its completed or failed message stays. stopForeground(false) detaches the service
     * without removing the notification.
     */
    private void stopDownloadService(boolean deleteNotification) {
        if (deleteNotification || !notificationIdInUse()) {
            notificationManager.cancel(notificationId);
        }

        stopForeground(false);

        stopSelf();
    }

    /**
     * Scans every stored pair; true only when the first transfer added to an empty map still holds
     * notificationId.
     */
    private boolean notificationIdInUse() {
        for (Pair<Integer, NotificationCompat.Builder> pair : notificationBuilders.values()) {
            if (pair.first == notificationId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while transfers are active; during resumeTransfers the stop is deferred through
     * stopAfterResume instead of run.
     */
    private void stopWhenIdle(boolean deleteNotification) {
        if (!activeTransfers.isEmpty()) {
            return;
        }
        if (resumingTransfers) {
            stopAfterResume = true;
        } else {
            stopDownloadService(deleteNotification);
        }
    }

    /**
     * Starts the download of the note's media file
     */
    private void startDownload(Note note) {
        // The CDN path wins when non-empty; otherwise mmpath is used even if empty. A null result
        // stops an idle service and removes its notification.
        String mmpathCDN = null;
        if(note.mmpathcdn != null && !note.mmpathcdn.isEmpty()){
            mmpathCDN = note.mmpathcdn;
        }else{
            mmpathCDN = note.mmpath;
        }

        if(mmpathCDN == null){
            stopWhenIdle(true);
            return;
        }

        // The key is the path with the bucket URL prefix removed; a path without that prefix is
        // used whole.
        String sFileKey = mmpathCDN.replace("https://media-bucket.example/","");

        String sRootPath = Constants.videosDir;
        UoloLogger.info(TAG," out put root path " + sRootPath);
        File sDirectory = new File(sRootPath);
        // Only the key's base name is kept, so key "videos/2/clip.mp4" maps to videosDir plus
        // "/clip.mp4". Two keys with the same base name share one local file.
        String sFileName = Constants.videosDir + File.separator + FilenameUtils.getName(sFileKey);

        UoloLogger.info(TAG," sFileName " + sFileName);
        File mFile = new File(sFileName);
        // The directory is made before createNewFile, which fails when the parent is missing; such
        // a failure is only logged and the download still starts.
        if(!sDirectory.exists()){
            sDirectory.mkdirs();
        }

        try {
            mFile.createNewFile();
        } catch (IOException e) {
            UoloLogger.errorWithException(TAG,"IOException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e, null).toString()));
        }

        try {
            TransferObserver observer = transferUtility.download("media-bucket",sFileKey,mFile);
            // Attached at once, or a quick transfer ends before anyone listens. The callbacks come
            // on the main thread, after this method has stored the row they find by transfer id.
            observer.setTransferListener(new TransferDownloadListener());

            // The row keeps the transfer id and its state at creation, which resumeTransfers uses
            // to pick the transfer up after a restart.
            FileTransfer fileTransfer = new FileTransfer();
            fileTransfer.key = sFileKey;
            fileTransfer.note_id = note.id;
            fileTransfer.fileName = FilenameUtils.getName(sFileKey);
            fileTransfer.type = "download";
            fileTransfer.mmPath = sFileName;
            fileTransfer.transfer_id = observer.getId();
            fileTransfer.status = observer.getState().name();

            fileTransferRepository.addFileTransfer(fileTransfer);
            // Registered so progress events for this transfer carry the note.
            notesByTransferId.put(observer.getId(), note);


            // Prepare notification builder
            NotificationCompat.Builder builder = buildTransferNotification(fileTransfer, true);

            // The first transfer in an empty map takes over the foreground notification id; later
            // ones use their transfer id.
            if (notificationBuilders.isEmpty()) {
                notificationBuilders.put(fileTransfer.transfer_id, new Pair<>(notificationId, builder));
                notificationManager.notify(notificationId, builder.build());
            } else {
                notificationBuilders.put(fileTransfer.transfer_id, new Pair<>(fileTransfer.transfer_id, builder));
                notificationManager.notify(fileTransfer.transfer_id, builder.build());
            }

            activeTransfers.add(fileTransfer);
        }catch (Exception e){
            // The path is passed to the Crashlytics report along with the exception.
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e, mmpathCDN).toString()));
        }

    }

    /**
     * The note is updated only when mmPath is non-empty: timestamp now, local path, read_status 1,
     * then saved. For note_type 8 it also posts a VideoDownloadResponseObject with 1 and 0. The
     * row is then deleted and the stored builder switched to "Download completed". The final
     * stopWhenIdle(false) keeps that message visible.
     */
    private void onDownloadComplete(Note note,  FileTransfer fileTransfer) {

        if(!TextUtils.isEmpty(fileTransfer.mmPath)) {
            java.util.Date date = new java.util.Date();
            if(note.systemUpdatedAt!=null){
                UoloLogger.info(TAG, "updating :: " + note.systemUpdatedAt.toString());
            }
            note.systemUpdatedAt = date;
            UoloLogger.info(TAG, "updating :: " + note.systemUpdatedAt.toString());

            note.mmpath_local = fileTransfer.mmPath;

            note.read_status = 1;
            UoloLogger.info(TAG, "updating :: " + note.read_status);
            noteRepository.updateNote(note);
            UoloLogger.info(TAG, ""+note.note_type);
            if (note.note_type == 8) {
                EventBus.getDefault().post(new VideoDownloadResponseObject(note, 1, 0));
            }
        }

        fileTransferRepository.deleteFileTransfer(fileTransfer);
        if (notificationBuilders.get(fileTransfer.transfer_id) != null) {
            NotificationCompat.Builder mBuilder = notificationBuilders.get(fileTransfer.transfer_id).second;
            mBuilder.setContentTitle("Download completed")
                    .setContentText(fileTransfer.fileName)
                    .setOngoing(false)
                    .setProgress(0, 0, false);
            notificationManager.notify(notificationBuilders.get(fileTransfer.transfer_id).first, mBuilder.build());
        }

        // Check if there are any other file to be downloaded
        activeTransfers.remove(fileTransfer);
        stopWhenIdle(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One class serves every transfer; each callback finds its row, builder and note by transfer
     * id.
     */
    private class TransferDownloadListener implements TransferListener {
        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(getTag(), "onStateChanged: " + id + ", " + state);

            // The state is written before the row is read back, so a row removed earlier, for
            // example by cancelTransfer, ends the callback here.
            fileTransferRepository.updateFileTransferStatus(id, state.name());
            FileTransfer fileTransfer = fileTransferRepository.getFileTransferByTransferId(id);
            if (null == fileTransfer) {
                return;
            }

            switch (state) {
                case COMPLETED:
                    // The builder is swapped for a non-cancelable one under the same notification
                    // id, and onDownloadComplete then updates that one.
                    if (notificationBuilders.get(fileTransfer.transfer_id) != null) {
                        NotificationCompat.Builder mBuilder = buildTransferNotification(fileTransfer, false);
                        Pair<Integer, NotificationCompat.Builder> pair = notificationBuilders.get(fileTransfer.transfer_id);

                        if (pair != null) {
                            pair = new Pair<>(pair.first, mBuilder);
                            notificationBuilders.put(id, pair);
                            mBuilder.setContentTitle("Download completed")
                                    .setContentText(fileTransfer.fileName)
                                    .setOngoing(false)
                                    .setProgress(0, 0, false);
                            notificationManager.notify(pair.first, mBuilder.build());
                        }
                    }

                    Note note = noteRepository.getNoteById(fileTransfer.note_id);
                    if(note != null) {
                        onDownloadComplete(note, fileTransfer);
                    }
                    break;

                // CANCELED falls through to PAUSED's break; the remaining states only have their
                // state stored above.
                case CANCELED:
                    cancelTransfer(fileTransfer);
                case PAUSED:
                    break;
                case WAITING:
                    break;
                case IN_PROGRESS:
                    break;
                case FAILED:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {

            Log.d(getTag(), String.format("onProgressChanged: %d, total: %d, current: %d", id, total, current));

            // Example: 30,000 of 120,000 bytes gives 25.
            int percentage = (int) ((float) current / total * 100);

            // Posted on every progress callback with code 3, even when the id has no notification.
            EventBus.getDefault().post(new VideoDownloadResponseObject(notesByTransferId.get(id), 3, percentage));

            // A cancelled transfer's builder is gone, so its notification is not posted again.
            if (notificationBuilders.get(id) != null) {
                NotificationCompat.Builder builder = notificationBuilders.get(id).second;
                builder.setProgress(100, percentage, false);
                builder.setOngoing(true);
                notificationManager.notify(notificationBuilders.get(id).first, builder.build());
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e(getTag(), "onError: " + id, ex);
            Crashlytics.logException(ex);
            FileTransfer fileTransfer = fileTransferRepository.getFileTransferByTransferId(id);
            if (notificationBuilders.get(id) != null) {
                NotificationCompat.Builder mBuilder = buildTransferNotification(fileTransfer, false);

                Pair<Integer, NotificationCompat.Builder> pair = notificationBuilders.get(fileTransfer.transfer_id);

                if (pair != null) {
                    pair = new Pair<>(pair.first, mBuilder);
                    notificationBuilders.put(id, pair);
                    mBuilder.setContentTitle("Download failed! Please try again")
                            .setContentText(fileTransfer.fileName)
                            .setOngoing(false)
                            .setProgress(0, 0, false);
                    notificationManager.notify(pair.first, mBuilder.build());
                }
            }
            // Check if there are any other file to be downloaded
            activeTransfers.remove(fileTransfer);
            if (activeTransfers.isEmpty()) {
                stopDownloadService(false);
            }

            fileTransferRepository.updateFileTransferStatus(id, "ERROR");
        }
    }

    /**
     * Enqueue download of file on service.
     *
     * @param context context
     * @param note note
     */
    public static void enqueueDownload(Context context, Note note) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra("transferOperation", "download");
        intent.putExtra("note", note);

        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Cancel file transfer
     * @param fileTransfer fileTransfer
     */
    private void cancelTransfer(FileTransfer fileTransfer) {
        // A notificationBuilders entry for the transfer id may be absent. The row is deleted, so a
        // restart will not resume it.
        activeTransfers.remove(fileTransfer);
        fileTransferRepository.deleteFileTransfer(fileTransfer);

        // Removing the entry also stops onProgressChanged from updating this transfer's
        // notification.
        Pair<Integer, NotificationCompat.Builder> pair = notificationBuilders.remove(fileTransfer.transfer_id);
        if (pair != null) {
            notificationManager.cancel(pair.first);
        }
        // The service stops only when no other transfer remains; its notification is cancelled
        // only if no builder uses notificationId.
        if (activeTransfers.isEmpty()) {
            stopDownloadService(false);
        }
    }
}
