/*
 * Sets out what the voice-note screen asks of its presenter: recording and playback control, an
 * attached audio file, discarding and upload, on top of the shared note presenter.
 */
package com.drarobex.notes.ui.createnote;

import android.media.MediaRecorder;
import android.os.Bundle;

import com.drarobex.notes.services.MediaRequestObject;

/**
 * Voice-note presenter contract: recording, playback, an attached audio file and its upload, on
 * top of CreateNotePresenter.
 */
public interface CreateVoiceNotePresenter extends CreateNotePresenter {

    void init(Bundle args);

    void clearAttachment();

    void isContentEmpty();

    void playRecording();

    void stopPlayback();

    boolean isPlaying();

    void initMediaPlayer();

    void uploadVoiceNote();

    void cleanup();

    boolean hasRecording();

    void onEvent(MediaRequestObject event);

    /**
     * The activity treats a null recorder as no recording session having started.
     */
    MediaRecorder getRecorder();

    void pauseRecording();

    void attachImagePath(String imagePath);

    void deleteRecordedMedia();

    void showDiscardRecordingDialog();

    boolean isRecording();
}
