/*
 * Plays one local audio file per start command and reports progress over the default EventBus.
 * onStartCommand stops any earlier playback, registers for AudioPlayerObject events, reads the
 * tag, note id and file path from the extras, and calls playAudio. While it plays, a Handler loop
 * posts type 3 events with the current position. On completion releasePlayer posts a type 4 event
 * with the duration in seconds and the service stops itself. A type 2 event on the bus also stops
 * it, and onDestroy ends the loop, releases the player and unregisters.
 */
package com.drarobex.notes.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.AudioPlayerObject;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Service that plays an audio file and posts playback progress over the event bus.
 */
public class AudioPlayerService extends Service {

    MediaPlayer mediaPlayer;
    Handler handler;
    /**
     * Guards the progress loop; it is set true when playback is requested and false in
     * releasePlayer.
     */
    boolean isPlaying = false;
    EventBus eventBus;
    String logTag = "AudioPlayerService";
    /**
     * Copied into every posted event along with noteId.
     */
    String playerTag = "";
    String noteId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UoloLogger.error(logTag, "onStartCommand");
        // A handler exists only after an earlier start, so a repeated start first cancels that
        // playback's loop and player.
        if (handler != null) {
            stopPlayback();
        }
        handler = new Handler();
        eventBus = EventBus.getDefault();
        registerEventBus();
        try {
            Bundle playerBundle = intent.getExtras();
            playerTag = playerBundle.getString("tag");
            noteId = playerBundle.getString("note_id");
            UoloLogger.error(logTag, "playerBundle : " + playerBundle);
            String audioFilePath = playerBundle.getString("audiofilepath");
            playAudio(audioFilePath);

        } catch (Exception e) {
            UoloLogger.info("AudioPlayerService", e.toString());
        }
        // Returns the start mode chosen by the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Event bus registeration
     */
    public void registerEventBus() {
        // The isRegistered check keeps repeated starts from registering the service twice.
        if ((eventBus != null)) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
    }

    /**
     * Stops the service when an event of type 2 arrives.
     */
    public void onEvent(AudioPlayerObject audioPlayerObject) {
        if (audioPlayerObject.getType() == 2) {
            stopSelf();
        }
    }

    /**
     * Audio playing from file path.
     * start handler for event bus propagation
     */
    public void playAudio(String audiofilepath) {

        isPlaying = true;

        // A missing file or a null result from MediaPlayer.create ends the call with no player and
        // no progress loop.
        File file = new File(audiofilepath);
        if (!file.exists()) {
            UoloLogger.error(logTag, "audio file  not exists");
            return;
        }
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file));
        if (mediaPlayer == null) {
            Toast.makeText(this, "Not able to play audio file. File might be corrupted", Toast.LENGTH_LONG).show();
            return;
        }
        mediaPlayer.start();
        // On completion the duration event is posted and the service stops, which leads to
        // onDestroy.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releasePlayer();
                stopSelf();


            }
        });
        // The first tick comes after 100 ms and then one every 300 ms, so events arrive near 100,
        // 400 and 700 ms, each with the position in milliseconds; the loop ends once isPlaying is
        // false or the player is null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying && mediaPlayer != null) {
                    int mCurrentPosition=mediaPlayer.getCurrentPosition();
                    AudioPlayerObject audioPlayerObject = new AudioPlayerObject(3, mCurrentPosition);
                    audioPlayerObject.setTag(playerTag);
                    audioPlayerObject.setNoteId(noteId);
                    eventBus.post(audioPlayerObject);
                    handler.postDelayed(this, 300);
                }
            }
        }, 100);
    }

    /**
     * To release the resources of the mediaPlayer
     */
    public void releasePlayer() {
        isPlaying = false;
        if (mediaPlayer == null) {
            stopSelf();
        }
        try {
            // The duration comes in milliseconds and is cut to whole seconds; for example, 65432
            // ms gives 65.
            int duration = (mediaPlayer.getDuration() / 1000);
            AudioPlayerObject audioPlayerObject = new AudioPlayerObject(4, duration);
            audioPlayerObject.setTag(playerTag);
            audioPlayerObject.setNoteId(noteId);
            eventBus.post(audioPlayerObject);

            UoloLogger.error(logTag, "Media Total Duration " + duration);
            // stop, reset and release free the native player, and clearing the field makes later
            // checks see no player.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
        }

    }

    /**
     * Stops progress updates and releases the player.
     */
    public void stopPlayback() {
        // Removing all callbacks ends the progress loop even while isPlaying is still true.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                releasePlayer();
            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
            } finally {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            }
        }


    }

    @Override
    public void onDestroy() {
        UoloLogger.error(logTag, "onDestroy");
        super.onDestroy();
        // Stops playback before unregistering from the bus.
        stopPlayback();
        unregisterEventBus();

    }

    /**
     * To unregister eventbus
     */
    public void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }
}
