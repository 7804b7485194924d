/*
 * Lists what the presenter needs from its screen: the header avatar and name, the list, the
 * selection bar and its title, messages, a progress dialog, and launching the calendar or the note
 * preview.
 */
package com.drarobex.notes.ui.schedulednotes;

import android.app.Activity;
import android.os.Bundle;

import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;

interface ScheduleNotesView {
        CircularImageView getAvatarView();
        void setChannelName(String channelName);
        void setupList(NoteObjectRecycleAdapter adapter);
        void setSelectionMode(boolean inSelectionMode);

        void setSelectionTitle(String title);
        void showMessage(String message);
        Activity getActivity();

        void openCalendar(Bundle eventBundle);
        void openPreview(Bundle extras);
        void showProgress(boolean pin);

}
