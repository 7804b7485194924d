package com.drarobex.notes.vidcomprnupload.ui;

import android.net.Uri;

import com.drarobex.notes.ui.createnote.CreateNoteView;

import java.util.ArrayList;

/**
 * The video note composer as its presenter drives it.
 */
public interface CreateVideoNoteView extends CreateNoteView {

    /**
     * Shows the picked video (a local file path) with its caption.
     */
    void showThumbnail(String videoPath, String caption);

    /**
     * Opens the system picker for one video.
     */
    void openVideoPicker();

    /**
     * Starts the upload service that sends media notes.
     */
    void startUploadService();

    /**
     * Hides the preview after the video was removed.
     */
    void clearVideo();

    /**
     * The picked video was refused.
     */
    void showVideoRemoved();

    /**
     * The video shared into the app (EXTRA_STREAM), or null.
     */
    Uri getIntentUri();

    /**
     * The action the screen was opened with (e.g. ACTION_SEND for a share), or null.
     */
    String getIntentAction();

    /**
     * Ends the screen handing back the ids of the notes created.
     */
    void finishWithNoteIds(int resultCode, int successValue, ArrayList<String> noteIds);
}
