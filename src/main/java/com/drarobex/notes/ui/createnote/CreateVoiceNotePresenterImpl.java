/*
 * Drives a voice-note composer: it records microphone audio to an .m4a file, plays back that
 * recording or an audio file supplied from outside, and turns the file into a Note that is posted
 * to the upload event bus and stored in the note repository. init must run first, since it creates
 * the main-thread Handler, the repositories and the user lookup that later calls use. A recording
 * starts in clearAttachment and ends in isContentEmpty; playback goes through initMediaPlayer,
 * playRecording and stopPlayback; sendNote or uploadVoiceNote finish the flow. The flags
 * recording, playing and hasRecording, together with audioFilePath, carry state between these
 * steps and the delayed runnables.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.services.MediaRequestObject;
import com.drarobex.notes.utils.ViewAnimationUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class CreateVoiceNotePresenterImpl extends CreateNotePresenterImpl implements CreateVoiceNotePresenter {

    /**
     * Built on the main looper in init, so every posted runnable (timer, amplitude meter, delayed
     * start, progress poll) runs on the UI thread, and cleanup can cancel all of them with one
     * call.
     */
    Handler handler;
    MediaRecorder recorder;
    MediaPlayer player;
    User user2;
    UserRepository userRepository;
    NoteRepository noteRepository2;
    /**
     * Seconds shown by the recording timer; clearAttachment resets it to 0 before each new
     * recording.
     */
    int elapsedSeconds = 0;
    boolean timeUp = false;
    boolean recording = false;
    String TAG = "CreateVoiceNotePresenterImpl";
    /**
     * Path of the current audio. createOutputFile sets it for a new recording, and init or
     * attachImagePath set it for a chosen file. It becomes "" after a send, so a later cleanup
     * finds nothing to delete.
     */
    String audioFilePath = null;
    /**
     * Size in kilobytes by integer division, e.g. 153600 bytes gives 150; isContentEmpty and
     * initMediaPlayer refresh it, and buildNote copies it into the note.
     */
    long fileSizeKb = 0;
    boolean playing = false;
    String userId2 = null;
    String channelId2 = null;
    String senderId = null;
    boolean hasRecording = false;
    /**
     * True only when the path came from the init arguments; deleteRecordedMedia then forgets the
     * path instead of deleting the file.
     */
    boolean externalFile = false;
    ArrayList<String> channelIds2 = new ArrayList<String>();
    CreateVoiceNoteView view;
    Context context;
    /**
     * Recording limit in milliseconds, passed to MediaRecorder.setMaxDuration; timerTask divides
     * it by 1000 to detect time-up.
     */
    public int maxDurationMs;
    /**
     * Ticks once per second while recording. With maxDurationMs 60000 it shows 0 through 60. After
     * 60 is shown, timeUp becomes true, so the next tick re-enables the controls, asks the view to
     * update and stops reposting itself.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (!timeUp) {
                view.setTimerText(NoteUtils.getDisplayableTime(elapsedSeconds, false));
                handler.postDelayed(this, 1000);
                // The comparison happens before the increment, so the limit value itself is still
                // displayed before time-up.
                timeUp = elapsedSeconds == maxDurationMs / 1000;
                elapsedSeconds++;
            } else {
                UoloLogger.error(TAG, "Timer updater..");
                view.setControlsEnabled(true);
                view.updateUi();
            }
        }
    };

    /**
     * When playback reaches the end, the UI returns to the recorded state showing the full
     * duration, and the player is rebuilt from the file so the next play starts fresh.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            view.setState(3);
            view.setControlsEnabled(true);
            int duration = 0;
            try {
                // If getDuration throws, the error is logged and 0 is shown instead.
                duration = player.getDuration() / 1000;
            } catch (Exception e) {
                UoloLogger.errorWithException(TAG, "Exception", e);
            }
            playing = false;
            view.setTimerText(NoteUtils.getDisplayableTime(duration, false));
            initMediaPlayer();
        }
    };

    private int playbackSeconds = 0;
    /**
     * Polls the playback position every 100 ms while playing is true and shows it as "00:ss",
     * padding single digits, e.g. 7 seconds becomes "00:07". It stops reposting once stopPlayback
     * or the completion listener clears playing.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                playbackSeconds = player.getCurrentPosition() / 1000;
                view.setTimerText("00:" + ((playbackSeconds < 10) ? "0" + playbackSeconds : playbackSeconds));
                handler.postDelayed(this, 100);
            }
        }
    };



    public CreateVoiceNotePresenterImpl(CreateVoiceNoteView view, Context context) {
        super(view, context);
        this.view = view;
        this.context = context;
        // NoteUtils supplies the limit in seconds, e.g. 30 becomes 30000 ms.
        maxDurationMs=NoteUtils.getVoiceNoteDuration(this.context) * 1000;
        UoloLogger.info(TAG, "voiceduration " + maxDurationMs);
    }

    @Override
    public void init(Bundle args) {
        // Either id may be absent; an empty value leaves channelIds2 or senderId untouched below.
        userId2 = args.getString("user_id");
        channelId2 = args.getString("channel_id");


        eventBus = EventBus.getDefault();

        // The handler is created here rather than in the constructor, so init must run before any
        // recording, playback or cleanup call posts to it or clears it.
        handler = new Handler(Looper.getMainLooper());

        userRepository = new UserRepository(context);
        user2 = userRepository.getUserById(userId2);

        noteRepository2 = new NoteRepository(context);

        if (!TextUtils.isEmpty(channelId2)) {
            channelIds2.add(channelId2);
        }
        if (!TextUtils.isEmpty(userId2)) {
            senderId = userId2;
        }
        // A path passed in the arguments means an existing audio file. It is loaded into the
        // player, and the UI goes straight to the recorded state with its duration shown, skipping
        // recording.
        audioFilePath = args.getString("mmpath_local");
        if(!TextUtils.isEmpty(audioFilePath)){
            externalFile=true;
            initMediaPlayer();
            recording = false;
            playing = false;
            hasRecording = true;
            view.addCheckItem("Recorded");
            view.setState(3);
            view.setDeleteVisibility(0);
            int duration = player.getDuration() / 1000;
            view.setTimerText("00:" + ((duration < 10) ? "0" + duration : duration));
            UoloLogger.error(TAG, "init voice player");
        }
        view.startUploadService();
    }



    /**
     * Starts a fresh recording. It resets the timer and the UI, replaces any previous recorder,
     * and prepares a new one that writes to a newly created file. The recorder starts after one
     * second, and the amplitude meter begins after two.
     */
    @Override
    public void clearAttachment() {
        externalFile=false;
        timeUp = false;
        view.setState(2);
        view.addCheckItem("Initializing...");
        view.setTimerText("");
        view.setSendEnabled(false);
        //disable player controls
        view.setControlsEnabled(false);
        elapsedSeconds = 0;

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        recorder = new MediaRecorder();
        // The MediaRecorder setters must follow its state order: audio source before output
        // format, then output file and encoder after the format. Another order makes the recorder
        // throw IllegalStateException.
        recorder.setMaxDuration(maxDurationMs);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // createOutputFile also stores the new path in audioFilePath, which playback, sending and
        // deletion use later.
        recorder.setOutputFile(createOutputFile());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Set before prepare so the amplitude loop keeps running; the failure branch below resets
        // it.
        recording = true;

        try {
            recorder.prepare();
        } catch (IOException e) {
            // On failure, every step set up above is undone. deleteRecordedMedia removes the empty
            // file just created, because externalFile was cleared at the top.
            UoloLogger.error(TAG, "prepare() failed");
            recorder.release();
            recorder = null;
            recording = false;
            deleteRecordedMedia();
            view.addCheckItem("Tap & Speak");
            view.setControlsEnabled(true);
            view.showMessage("Unable to start recording");
            return;
        }

        // start recording after a one-second delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    recorder.start();
                    handler.post(timerTask);
                    view.addCheckItem("Listening...");
                    view.setWaveformVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));

                }
            }
        }, 1000);

        // The amplitude meter first runs after two seconds, then every 50 ms while recording is
        // true, and it also enables send. A reading of 1050 gives log10(1000) = 3, scaled by 5 dp
        // in pixels; readings up to 51 clamp to log10(1) = 0. The loop ends when the recorder is
        // released or recording is cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    float currVolume = (float) Math.log10(Math.max(1, recorder.getMaxAmplitude() - 50)) * ViewAnimationUtils.dpToPx(context, 5);
                    view.setSendEnabled(true);
                    view.setAmplitude(currVolume);
                    if (recording) {
                        handler.postDelayed(this, 50);
                    }
                }
            }
        }, 2000);

    }

    /**
     * Checks that the audio file exists, makes sure an individual channel exists for each
     * comma-separated, trimmed recipient, and builds the note. The note goes to the upload bus
     * before it is stored locally.
     */
    @Override
    public void sendNote() {
        if(TextUtils.isEmpty(audioFilePath)){
            UoloLogger.error(TAG,"Audio File path empty..");
            view.showMessage("No audio attachment found");
            return;
        }
        File file = new File(audioFilePath);
        if(!file.exists()){
            UoloLogger.error(TAG,"Audio File not Exists..");
            view.showMessage("No audio attachment found");
            return;
        }
        UoloLogger.error(TAG,"Audio file exists");
        String recipients = getRecipients();
        //Ensure individual channels
        String[] split = recipients.split(",");
        for (int i = 0; i < split.length; i++) {
            ensureIndividualChannel(split[i].trim());
        }

        Note note = buildNote();

        // A chosen schedule time marks the note as scheduled instead of sent now.
        if (scheduleCalendar != null) {
            note.state = 1;
            note.schedulestate = 1;
            note.schedulets = scheduleCalendar.getTime();
        }

        // Replaces the kilobyte value from buildNote with the file length in bytes.
        note.mmsize = file.length();

        //send upload message to event bus
        eventBus.post(new MediaUploaderEvent(
                        note,
                        1
                )
        );

        noteRepository2.insertNote(note);

        // Clearing the path keeps a later cleanup or discard from deleting the file the upload
        // still needs, because deleteRecordedMedia returns early on an empty path.
        audioFilePath = "";

        // A non-null allContacts leads to a toast and the schedule result with status 200.
        // Otherwise the screen finishes with -1 for an immediate send or 0 for a scheduled one,
        // plus the note id.
        if (allContacts != null) {
            Toast.makeText(
                    context,
                    "Your Voice Note has been sent to all selected contacts.",
                    Toast.LENGTH_LONG
            ).show();
            view.showScheduleResult(
                    200,
                    1,
                    getRecipients()
            );
        } else {
            view.finishWithResult(
                    (scheduleCalendar == null) ? -1 : 0,
                    1,
                    note.id
            );
        }
    }

    /**
     * Stops an active recording: it cancels the timer, stops and releases the recorder, marks that
     * a recording exists, and then stores the file size in kilobytes.
     */
    @Override
    public void isContentEmpty() {
        recording = false;
        hasRecording = true;
        view.setState(3);
        handler.removeCallbacks(timerTask);
        if (recorder != null) {
            UoloLogger.error(TAG, "Recorder stopped");
            try {
                // MediaRecorder.stop throws when no audio was captured, e.g. when called within
                // the first second before start ran; release in finally frees the recorder either
                // way.
                recorder.stop();
            }catch (Exception ex){
                UoloLogger.errorWithException(TAG,"Exception",ex);
            } finally {
                recorder.release();
            }
            recorder = null;
            view.setControlsEnabled(true);
        }

        // Without a path or an existing file, the size keeps its previous value.
        if(audioFilePath==null)
            return;
        File file = new File(audioFilePath);
        if(!file.exists())
            return;
        fileSizeKb = file.length() / 1024;
    }

    /**
     * Rebuilds the player from the current file on each call so playback starts at the beginning,
     * then starts the progress poll after 100 ms.
     */
    @Override
    public void playRecording() {
        initMediaPlayer();
        playing = true;
        player.start();
        handler.postDelayed(progressTask, 100);
    }

    @Override
    public void stopPlayback() {
        try{
            // playing is cleared first, so progressTask stops reposting even when the player is
            // missing or stop throws; the full duration is then shown again.
            playing = false;
            view.setState(4);
            if (player==null){
                UoloLogger.error(TAG,"MediaPlayer empty instance..");
                return;
            }
            int duration = player.getDuration() / 1000;
            view.setTimerText("00:" + ((duration < 10) ? "0" +duration : duration));
            player.stop();
            player.release();
        }catch (Exception ex){
            UoloLogger.errorWithException(TAG, "Exception", ex);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Replaces the player with a new one for audioFilePath and attaches the completion listener; a
     * missing file leaves the old player in place.
     */
    @Override
    public void initMediaPlayer() {
        try {
            UoloLogger.error(TAG, "initMediaPlayer");
            File file = new File(audioFilePath);
            if(!file.exists())
                return;
            // Keeps the size current for chosen files, which never pass through isContentEmpty.
            fileSizeKb = file.length() / 1024;
            if (player != null) {
                player.release();
            }
            // MediaPlayer.create returns null when the file cannot be prepared. Setting the
            // listener then throws, the exception is logged, and player stays null, which
            // attachImagePath checks.
            player = MediaPlayer.create(context, Uri.fromFile(file));
            player.setOnCompletionListener(completionListener);
        } catch (Exception exception) {
            UoloLogger.info(TAG, exception.toString());

        }
    }

    /**
     * Follows the same flow as sendNote, except that the note's mmsize keeps the kilobyte value
     * from buildNote instead of the byte length.
     */
    @Override
    public void uploadVoiceNote() {
        if(TextUtils.isEmpty(audioFilePath)){
            UoloLogger.error(TAG,"Audio File path empty..");
            view.showMessage("No audio attachment found");
            return;
        }
        File file = new File(audioFilePath);
        if(!file.exists()){
            UoloLogger.error(TAG,"Audio File not Exists..");
            view.showMessage("No audio attachment found");
            return;
        }

        UoloLogger.error(TAG,"Audio file exists");
        String recipients = getRecipients();
        //Ensure individual channels
        String[] split = recipients.split(",");
        for (int i = 0; i < split.length; i++) {
            ensureIndividualChannel(split[i].trim());
        }

        Note note = buildNote();

        if (scheduleCalendar != null) {
            note.state = 1;
            note.schedulestate = 1;
            note.schedulets = scheduleCalendar.getTime();
        }

        //send upload message to event bus
        eventBus.post(new MediaUploaderEvent(
                        note,
                        1
                )
        );

        noteRepository2.insertNote(note);

        // As in sendNote, clearing the path keeps cleanup from deleting the uploaded file.
        audioFilePath = "";

        if (allContacts != null) {
            Toast.makeText(
                    context,
                    "Your Voice Note has been sent to all selected contacts.",
                    Toast.LENGTH_LONG
            ).show();
            view.showScheduleResult(
                    200,
                    1,
                    getRecipients()
            );
        } else {
            view.finishWithResult(
                    (scheduleCalendar == null) ? -1 : 0,
                    1,
                    note.id
            );
        }

    }

    /**
     * Gets the default bus if init has not run yet, and registers only when not already
     * registered, so repeated calls add no second registration.
     */
    @Override
    public void registerEventBus() {
        if(eventBus==null)
            eventBus = EventBus.getDefault();
        if(!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Cancels every pending runnable and stops and frees playback. It then either asks whether to
     * discard an unfinished recording or deletes the recorded file; after a send the path is
     * empty, so nothing is deleted.
     */
    @Override
    public void cleanup() {
        handler.removeCallbacksAndMessages(null);
        if (playing) {
            stopPlayback();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (recording) {
            showDiscardRecordingDialog();
        } else {
            deleteRecordedMedia();
        }
    }

    @Override
    public boolean hasRecording() {
        return hasRecording;
    }

    @Override
    public void onEvent(MediaRequestObject event) {

    }

    @Override
    public MediaRecorder getRecorder() {
        return recorder;
    }

    /**
     * Stops the recorder only when one is running; the view shows the pause state either way.
     */
    @Override
    public void pauseRecording() {
        if (isRecording()) {
            isContentEmpty();
        }
        view.showPauseState();
    }

    /**
     * Loads a chosen audio file for playback. If no player can be built, the previous path is
     * restored, so audioFilePath keeps pointing at the earlier audio.
     */
    @Override
    public void attachImagePath(String imagePath) {
        Log.d(TAG, "setExternalAudioFile: "+imagePath);
        File file = new File(imagePath);
        if(!file.exists()){
            Toast.makeText(context,"Unable to select the audio file",Toast.LENGTH_SHORT).show();
            return;
        }

        String previousPath = audioFilePath;
        audioFilePath=imagePath;
        // initMediaPlayer reads audioFilePath, so the new path has to be set first.
        initMediaPlayer();
        if (player == null) {
            audioFilePath = previousPath;
            Toast.makeText(context,"Unable to select the audio file",Toast.LENGTH_SHORT).show();
            return;
        }
        recording = false;
        playing = false;
        hasRecording = true;
        view.addCheckItem("Recorded");
        view.setState(3);
        view.setDeleteVisibility(0);
        int duration = player.getDuration() / 1000;
        view.setTimerText("00:" + ((duration < 10) ? "0" + duration : duration));
        UoloLogger.error(TAG, "init voice player");
    }

    /**
     * Offered only when there is audio. Discarding stops playback, deletes the file or forgets an
     * external one, and resets the UI to "Tap & Speak".
     */
    @Override
    public void showDiscardDialog() {
        if(TextUtils.isEmpty(audioFilePath))
            return;

        CustomDialog dialog;
        dialog = new CustomDialog(context);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this note?");
        dialog.setPositiveButton("Keep Note", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopPlayback();
                deleteRecordedMedia();
                view.addCheckItem("Tap & Speak");
                view.setTimerText("");
                view.setDeleteVisibility(4);
                System.gc();

            }
        });
        view.showCustomDialog(dialog);
    }

    /**
     * Group changes are blocked for a notecast, while audio plays, and while a recorder exists;
     * the recorder stays non-null from clearAttachment until isContentEmpty releases it.
     */
    @Override
    public void openGroupPicker() {
        if (isNotecast) {
            view.showMessage("Notecast group can not be associated with any other groups");
            return;
        }
        if (isPlaying()) {
            UoloLogger.error(TAG, "Can't select group while Media Playing..");
            view.showMessage("Stop the Audio player and select Group");
            return;
        }
        if (recorder != null) {
            UoloLogger.error(TAG, "Can't select group while Recording..");
            view.showMessage("Stop the Voice Recorder and select Group");
            return;
        }
        super.openGroupPicker();
    }

    @Override
    public void deleteRecordedMedia() {
        // Cleared first, so hasRecording is false even when there is no path.
        hasRecording=false;
        if(TextUtils.isEmpty(audioFilePath))
            return;

        File file = new File(audioFilePath);
        // Playback is stopped before the file is touched.
        if (player!=null){
            try {
                if(player.isPlaying()){
                    stopPlayback();
                }
            }catch (Exception ex){
                UoloLogger.errorWithException(TAG,"Exception",ex);
            }
        }
        view.setState(0);
        boolean delete=false;
        // A file that came in through init is only forgotten; a file this presenter recorded is
        // deleted from disk.
        if(externalFile){
            audioFilePath="";
            return;

        }else if(file.exists() ){
            delete = file.delete();
        }

        Log.d(TAG, "deleteRecordedMedia: "+delete);
    }

    /**
     * Discard runs stopPlayback, then isContentEmpty to stop and release the recorder, then
     * deleteRecordedMedia. This order stops the recorder before its output file is deleted.
     */
    @Override
    public void showDiscardRecordingDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this note?");
        dialog.setPositiveButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopPlayback();
                isContentEmpty();
                deleteRecordedMedia();
                view.addCheckItem("Tap & Speak");
                view.setTimerText("");
                view.setDeleteVisibility(4);
            }
        });
        dialog.setNegativeButton("Keep Editing", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.showCustomDialog(dialog);
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Builds the name from AUD_ plus the current time in milliseconds with an .m4a suffix under
     * Constants.audioDir, and also stores it in audioFilePath. It creates the directory and an
     * empty file; a creation error is only logged, and the path is still returned.
     */
    private String createOutputFile() {
        audioFilePath =  Constants.audioDir + File.separator + "AUD_" + System.currentTimeMillis() + ".m4a";
        File file = new File(Constants.audioDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File audioFile = new File(audioFilePath);
        if(!audioFile.exists()){
            try {
                audioFile.createNewFile();
            }catch (IOException exc){
                UoloLogger.errorWithException(TAG,"IOException",exc);
            }
        }
        return audioFilePath;
    }

    /**
     * The note id and local id are the creation time in milliseconds as text. For an individual
     * chat the channel is the sender followed by the recipients, e.g. sender "u1" and recipients
     * "u2" give "u1,u2", with mtype 2; otherwise the channel is the recipients and mtype is 1.
     */
    private Note buildNote() {
        String s = String.valueOf((new Date()).getTime());

        Note note = new Note();
        note.local_id = s;
        note.id = note.local_id;
        note.composer_id = userId2;
        note.message = "";
        note.title = this.titleEditText.getText().toString();
        note.tags = "";
        note.mtype = 1;
        note.mmtype = 3;
        note.mmpath_local = audioFilePath;
        note.mmsize = fileSizeKb ;
        note.note_type = 6;
        note.src = 1;
        note.state = 0;
        note.read_status = 1;
        note.capture_ts = new Date();
        if (!isIndividualChat) {
            note.channel_id = getRecipients();
            note.mtype = 1;
        } else {
            note.channel_id = senderId + "," + getRecipients();
            note.recipient_id = getRecipients();
            note.mtype = 2;
        }
        UoloLogger.error(TAG," Recipients : "+getRecipients());
        // Needs the user found in init; the creation time reuses capture_ts.
        note.systemCreatedBy = user2.id;
        note.systemCreatedAt = note.capture_ts;
        note.has_watermark = false;
        return note;
    }
}
