/*
 * Extends the shared note presenter with the calls the video screen makes: attach or clear a video
 * URI, save or restore state, pick a video, and check for an empty draft.
 */
package com.drarobex.notes.vidcomprnupload.ui;

import android.os.Bundle;

import com.drarobex.notes.ui.createnote.CreateNotePresenter;

public interface CreateVideoNotePresenter extends CreateNotePresenter {
    void clearAttachment();
    void attachImagePath(String videoURI);
    Bundle saveState(Bundle bundle);
    void restoreState(Bundle bundle);

    void pickVideo();

    boolean isDraftEmpty();

    @Override
    boolean isScheduleLocked();
}
