/*
 * Actions the note details screen asks of its presenter: loading a note from extras, handling taps
 * and answering forward checks.
 */
package com.drarobex.notes.ui.notedetail;

import android.os.Bundle;

public interface NoteDetailsPresenter {

    void loadNote(Bundle extras);

    void releasePresenter();

    void onScheduleClick();

    void onImageClick();

    void onRsvpResponseClick();

    int getNoteType();
    void onForwardClick();
    boolean isForwardRestricted();
}
