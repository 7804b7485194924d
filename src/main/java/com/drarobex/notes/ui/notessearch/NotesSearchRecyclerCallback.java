/*
 * Turns actions on items in the search result list into navigation. A tag opens tag filtering for
 * the channel, a note opens its details and a file opens a preview. Item change callbacks open the
 * quiz screen, and RSVP notes can get a reply dialog or be added to the device calendar. Ids come
 * from the presenter, which also owns the adapter that RSVP lookups and row redraws go through.
 * Each launch is passed to the view, which starts the intent.
 */
package com.drarobex.notes.ui.notessearch;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.noteobject.RSVPOptionsAdapter;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;
import com.drarobex.notes.ui.notedetail.NoteDetailsActivity;
import com.drarobex.notes.ui.quiz.QuizActivity;
import com.drarobex.notes.ui.tagfilter.TagFilterActivity;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;

import java.util.Date;

public class NotesSearchRecyclerCallback implements NotesRecyclerViewCallback {

    private NotesSearchByDateActivityView view;
    private NotesSearchByDatePresenter presenter;

    public NotesSearchRecyclerCallback(NotesSearchByDateActivityView view,
                                        NotesSearchByDatePresenter presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    @Override
    public boolean isFileSelected(String tag) {
        // A null or empty tag launches nothing and returns false.
        if (TextUtils.isEmpty(tag)) return false;

        Bundle bundle = new Bundle();
        bundle.putString("channel_id", presenter.getChannelId());
        bundle.putString("tag", tag);
        Intent intent = new Intent(view.getActivity(), TagFilterActivity.class);
        intent.putExtras(bundle);
        view.launchIntent(intent);
        return true;
    }

    @Override
    public void onNoteItemChanged(String folderName, int type) {
        // The folder name is passed as the note id and the type as the quiz mode.
        Intent intent = new Intent(view.getActivity(), QuizActivity.class);
        intent.putExtra("noteid", folderName);
        intent.putExtra("quizmode", type);
        view.launchIntent(intent);
    }

    @Override
    public boolean isRsvpNoteSelected(RSVPNoteObject note) {
        if (note == null) return false;
        // An RSVP note with no attachments shows a message and opens nothing.
        if(note.getAttachmentCount() == 0){
            view.showMessage("Event hasn't been sent yet");
            return false;
        }

        Date today = new Date();
        // Milliseconds until the event begins; the value is negative once it has started.
        long diff = note.getBeginTime().getTime() - today.getTime();
        // The limit is 43,200,000 ms, which fits in an int. An event 13 hours away gives about
        // 46,800,000 and opens the options; one 6 hours away, or already started, returns false.
        if(diff > 1000 *60*60*12){ // more than 12 hours ahead
            showRsvpOptions(note.getFolderName());
            return true;
        }

        return false;
    }

    public void showRsvpOptions(String folderName) {
        // The dialog lists RSVPOptionsAdapter rows. The chosen row index is mapped to a status
        // value, and the dialog is dismissed after any choice.
        MaterialDialog md = new MaterialDialog.Builder(this.view.getViewContext())
                .adapter(new RSVPOptionsAdapter(this.view.getViewContext()),
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                UoloLogger.info("NotesSearchRecyclerCallback", "i: " + String.valueOf(i));
                                // Row 0 sets status 1, row 1 sets status 3 and row 2 sets status
                                // 2; any other index changes nothing.
                                switch (i) {
                                    case 0:
                                        updateRsvp(folderName, 1);
                                        break;
                                    case 1:
                                        updateRsvp(folderName, 3);
                                        break;
                                    case 2:
                                        updateRsvp(folderName, 2);
                                        break;
                                }
                                materialDialog.dismiss();
                            }
                        }).build();
        this.view.showMaterialDialog(md);

    }

    private void updateRsvp(String folderName, int rsvpType) {
        // The adapter returns the note together with its list position, which is needed to redraw
        // only that row.
        Pair<NoteObjectInterface, Integer> rsvpPair = presenter.getAdapter().findNotePosition(folderName);
        if (rsvpPair == null) {
            UoloLogger.error("NotesSearchRecyclerCallback", "null pair");
            return;
        }
        NoteObjectInterface note = rsvpPair.first;
        if (note == null) {
            UoloLogger.error("NotesSearchRecyclerCallback", "null note");
            return;
        }
        // type 4 is an RSVP note
        if(note.getReminderId() != 4) {
            UoloLogger.info("NotesSearchRecyclerCallback", "type: " + String.valueOf(note.getReminderId()));
            UoloLogger.error("NotesSearchRecyclerCallback", "invalid note");
            return;
        }
        RSVPNoteObject rsvp = (RSVPNoteObject) note;
        // Choosing the current status again leaves both the note and the list untouched.
        if(rsvp.getRsvpStatus() == rsvpType) {
            UoloLogger.info("NotesSearchRecyclerCallback", "no change");
            return;
        }
        rsvp.setRsvpStatus(rsvpType);
        // A changed reply also pins the note before its row is redrawn at the stored position.
        rsvp.setPinned(true);
        presenter.getAdapter().notifyItemChanged(rsvpPair.second);
        UoloLogger.info("NotesSearchRecyclerCallback", "notifyItemChanged: " + folderName + " " + rsvpPair.second);
    }

    @Override
    public boolean toggleFileSelection(String folderName) {
        // A missing id is logged and rejected before any intent is built.
        if( folderName == null || folderName.isEmpty()) {
            UoloLogger.error("NotesSearchRecyclerCallback", "note id is not present");
            return false;
        }
        Bundle bundleObject = new Bundle();
        bundleObject.putString("note_id", folderName);

        // The preview screen receives the folder name under note_id.
        Intent goImagePreview = new Intent(view.getActivity(),PreviewActivity.class);
        goImagePreview.putExtras(bundleObject);

        view.launchIntent(goImagePreview);
        return true;
    }

    @Override
    public boolean canOpenFile(String folderName) {
        // Any non-empty name returns true, even when addEventToCalendar finds no matching RSVP
        // note and does nothing.
        if(TextUtils.isEmpty(folderName)) return false;
        addEventToCalendar(folderName);
        return true;
    }

    private void addEventToCalendar(String folderName) {
        NoteObjectInterface note = presenter.getAdapter().findNote(folderName);
        // Only an RSVP note that the adapter finds goes further; any other case returns without a
        // message.
        if(note == null || note.getReminderId() != 4) return;
        RSVPNoteObject rsvp = (RSVPNoteObject) note;
        // Build the Intent

        Bundle extras = new Bundle();
        // Begin and end times are passed as epoch milliseconds, and the note's subtitle becomes
        // the event title.
        extras.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, rsvp.getBeginTime().getTime());
        extras.putLong(CalendarContract.EXTRA_EVENT_END_TIME, rsvp.getEndTime().getTime());
        extras.putString(CalendarContract.Events.TITLE, rsvp.getSubtitle());
        extras.putString(CalendarContract.Events.DESCRIPTION, rsvp.getDescription());
        extras.putString(CalendarContract.Events.EVENT_LOCATION, rsvp.getEventLocation());
        try {
            Intent intent =
                    new Intent(Intent.ACTION_INSERT).
                            setData(CalendarContract.Events.CONTENT_URI).
                            putExtras(extras);
            // When no app handles the insert, a message is shown instead of launching. The
            // catch only covers exceptions thrown while building or launching.
            boolean calendarExists = intent.resolveActivityInfo(view.getViewContext().getPackageManager(), 0) != null;
            if(calendarExists) {
                view.launchIntent(intent);
            } else {
                view.showMessage("Unable to find Calendar app on your phone");
            }
        } catch(Exception e) {
            UoloLogger.error("NotesSearchRecyclerCallback", "Exception"+e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            view.showMessage("Unable to find Calendar app on your phone");
        }
    }

    @Override
    public boolean isNoteSelected(NoteObjectInterface note) {
        // A null note opens nothing; any other note opens its details and returns true.
        if (note == null) return false;
        viewNoteDetails(note);
        return true;
    }

    private void viewNoteDetails(NoteObjectInterface noteObject) {
        UoloLogger.error("NotesSearchRecyclerCallback", "viewNoteDetails");

        Bundle bundle = new Bundle();
        // The details screen receives the folder name as id and the note title as composer, plus
        // the user id and channel name from the presenter.
        bundle.putString("id", noteObject.getFolderName());
        bundle.putString("user_id", presenter.getUserId());
        bundle.putString("composer", noteObject.getTitle());
        bundle.putString("group_name", presenter.getChannelName());
        UoloLogger.info("PDF TEST","inside view note details: ");

        Intent intent = new Intent(view.getActivity(), NoteDetailsActivity.class);
        intent.putExtras(bundle);
        view.launchIntent(intent);
    }

    @Override
    public boolean toggleNoteSelection(NoteObjectInterface note) {
        // Always returns false; nothing is selected or launched.
        return false;
    }

    @Override
    public void openFile(String msg) {
        // Passes the text to the view's message method.
        view.showMessage(msg);
    }
}
