/*
 * Callbacks the voice-note presenter uses to drive its screen: recording state, timer and
 * amplitude display, control enabling, checklist text, delete visibility and starting the upload
 * service.
 */
package com.drarobex.notes.ui.createnote;

public interface CreateVoiceNoteView extends CreateNoteView {

    void setAmplitude(float currVolume);

    void setState(int state);

    void setControlsEnabled(boolean state);

    void addCheckItem(CharSequence item);

    void setSendEnabled(boolean state);

    void setWaveformVisibility(int visibility);

    void setDeleteVisibility(int state);

    void setTimerText(CharSequence time);

    void startUploadService();

    void showPauseState();

    void updateUi();
}
