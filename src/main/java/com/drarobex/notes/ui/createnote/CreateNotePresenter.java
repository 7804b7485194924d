/*
 * Declares the calls a note-creation screen makes on its presenter: setup from a bundle, sending,
 * scheduling, recipient selection, the discard prompt, activity results, and release of
 * repositories and the event-bus registration.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;

public interface CreateNotePresenter
{
    void initialize(Bundle savedInstanceState);

    void showDiscardDialog();

    boolean isScheduleLocked();


    void setScheduleDate(Calendar scheduleDate);

    void sendNote();

    void setRecipientSummary(ArrayList<String> channelIds, ArrayList<String> channelNames);

    void openGroupPicker();

    void releaseRepositories();

    void onActivityResult(int requestCode, int result_code, Intent data);

    boolean isFacebookSharingEnabled();

    void unregisterEventBus();
}
