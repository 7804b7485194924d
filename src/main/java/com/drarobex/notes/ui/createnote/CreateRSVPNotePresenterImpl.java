/*
 * Presenter for the event note screen. It keeps a begin and an end Calendar, filled from a passed
 * message or otherwise set to the next day. It requires the begin to be after the moment the
 * screen opened and the end to be after the begin. Each setter works on a clone, checks it, then
 * writes the formatted date and time back to the view. sendNote turns the time window and
 * description into a JSON message on a new Note. It then posts the note over the web socket or
 * hands it to the media uploader for a scheduled send, stores it locally and closes the screen.
 */
package com.drarobex.notes.ui.createnote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.services.UoloWebSocketClient;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for Composing page
 */

public class CreateRSVPNotePresenterImpl extends CreateNotePresenterImpl implements CreateRSVPNotePresenter {
    private CreateRSVPNoteView rsvpView;
    /**
     * currentTime is captured once in initialize and never refreshed, so the lower bound for the
     * begin is the time the screen opened, not the time of the pick.
     */
    private Calendar beginCalendar, endCalendar, currentTime;
    private Context context;

    public CreateRSVPNotePresenterImpl(CreateNoteView view, Context context) {
        super(view, context);
        // Same object as view, cast so the four date and time setters can be called; a view that
        // is not a CreateRSVPNoteView throws ClassCastException here.
        rsvpView = (CreateRSVPNoteView) view;
        this.context = context;
    }

    @Override
    public void initialize(Bundle bundle) {
        // With no bundle the screen is finished before super.initialize runs, which leaves both
        // calendars and currentTime null.
        if (bundle == null) {
            rsvpView.finishNote();
            return;
        }
        super.initialize(bundle);
        currentTime = Calendar.getInstance();
        String receivedMessage = bundle.getString("message");
        // A passed message is parsed as an event to fill in the time window and the description.
        if(receivedMessage != null) {
            RSVPNoteObject rsvpNote = new RSVPNoteObject(this.context, "temp_uid", receivedMessage);
            this.beginCalendar = rsvpNote.getBeginCalendar();
            this.endCalendar = rsvpNote.getEndCalendar();
            String description = rsvpNote.getDescription();
            messageEditText.setText(description);
        }

        // Defaults for a new event: if the screen opens at 10:37 on the 5th, the begin becomes
        // 10:00 on the 6th and the end 11:00 on the 6th. Only the minute is zeroed; seconds and
        // milliseconds keep their current values.
        if(beginCalendar == null) {
            beginCalendar = Calendar.getInstance();
            beginCalendar.add(Calendar.HOUR_OF_DAY, 24);
            beginCalendar.set(Calendar.MINUTE, 0);
        }
        if(endCalendar == null) {
            endCalendar = Calendar.getInstance();
            endCalendar.add(Calendar.HOUR_OF_DAY, 25);
            endCalendar.set(Calendar.MINUTE, 0);
        }

        UoloLogger.info("CreateRSVPNotePresenter", "set Display date");
        rsvpView.setStartDateText(DateUtils.formatFullDate(beginCalendar));
        rsvpView.setEndDateText(DateUtils.formatFullDate(endCalendar));
        rsvpView.setStartTimeText(DateUtils.formatTime(beginCalendar));
        rsvpView.setEndTimeText(DateUtils.formatTime(endCalendar));
    }

    @Override
    public void sendNote() {
        // The draft is saved before the recipient check, so it is kept even when the send is
        // refused.
        rsvpView.saveDraft();
        String messageText = rsvpView.getNoteTitle();
        String newChannelId = getRecipients();
        if (newChannelId == null || newChannelId.isEmpty()) {
            UoloLogger.error("CreateRSVPNotePresenter", "null recipients");
            rsvpView.showMessage("Please select at least 1 group");
            return;
        }

        Note note = new Note();
        long uniqueTimeMillis = new Date().getTime();
        // The current time in milliseconds is used as both the local id and the id.
        note.local_id = String.valueOf(uniqueTimeMillis);
        note.id = note.local_id;
        note.composer_id = composerId;
        note.message = buildEventJson();
        note.title = messageText;
        note.tags = getTagsString();
        note.mtype = 1;
        note.mmtype = 1;
        note.mmsize = 0;
        note.mmpath = "";
        note.note_type = 4;
        note.src = 1;
        note.capture_ts = new Date();
        note.recipient_id = "";

        // A group note uses the recipient list as its channel. An individual chat joins composerId
        // and the recipients with a comma, so composer u1 and recipient u2 give "u1,u2", and
        // recipient_id is also set.
        if (!isIndividualChat) {
            note.channel_id = getRecipients();
            note.mtype = 1;

        } else {
            note.channel_id = composerId + "," + getRecipients();
            note.recipient_id = getRecipients();

            note.mtype = 2;
        }
        note.state = 0;
        note.systemCreatedAt = note.capture_ts;
        note.systemCreatedBy = composerId;

        // Each comma-separated recipient is trimmed, and its individual channel is ensured before
        // sending.
        String[] recipientIds = getRecipients().split(",");
        for (int i = 0; i < recipientIds.length; i ++) {
            ensureIndividualChannel(recipientIds[i].trim());
        }

        // With no schedule time the note is sent now over the web socket. A JSON error is logged,
        // reported to Crashlytics and returns before the note is stored locally.
        if(scheduleCalendar == null) {
            UoloLogger.error("CreateRSVPNotePresenter", "Posting notes to WebSocketService.");
            JSONObject jobj = null;
            try {
                jobj = NoteUtils.getBaseRequest(user, note, context);
                jobj.put("request", "compose_note/v3.0");
                jobj.put("version", "3.0");
                jobj.put("composer_id", composerId);
                jobj.put("note", NoteUtils.getNoteRequestData(note));
            } catch (JSONException e) {
                UoloLogger.errorWithException("CreateRSVPNotePresenter", "JSONException", e);
                Object ex = NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null);
                Crashlytics.logException(new Exception(ex.toString()));
                return;
            }
            postedAt = new Date();
            // Without a context the request is built but not sent, and the note is still stored
            // below.
            if (context != null) {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(
                        new WebSocketRequestEvent(2, jobj.toString()));
            }
        } else {
            UoloLogger.error("CreateRSVPNotePresenter", "Posting schedule notes to MediaUploaderService.");
            // Scheduled path: the note is marked as scheduled with scheduleCalendar's time and
            // handed to the uploader through the event bus instead of the socket.
            note.state = 1;
            note.schedulestate = 1;
            note.schedulets = scheduleCalendar.getTime();
            eventBus.post(new MediaUploaderEvent(note, 1));
        }

        // Both paths reach this point, so the note is added to the local list whether it is sent
        // now or scheduled.
        note.read_status = 1;
        noteRepository.insertNote(note); // to message list
        // When allContacts is set, the view shows the send result and stays open. Otherwise the
        // screen ends with the note id and RESULT_OK for an immediate send, or RESULT_CANCELED for
        // a scheduled one.
        if(allContacts != null) {
            Toast.makeText(context,
                    "Your Event Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();
            rsvpView.showScheduleResult(200, 1, getRecipients());
            return;
        } else {
            rsvpView.finishWithResult(scheduleCalendar == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, 1, note.id);
        }
    }

    @Override
    public Calendar getBeginCalendar() {
        return this.beginCalendar;
    }

    @Override
    public Calendar getEndCalendar() {
        return this.endCalendar;
    }

    /**
     * Changes only the day and keeps the begin's time of day. The change is made on a clone, so a
     * rejected pick leaves the stored value untouched. The new begin must be strictly after
     * currentTime. If it lands at or after the end, the end moves to one hour after the begin. For
     * example, with begin 10:00 and end 11:00 on the 6th, picking the 8th gives begin 10:00 and
     * end 11:00 on the 8th.
     */
    @Override
    public void setBeginDate(int year, int month, int dayOfMonth) {
        Calendar calendar = (Calendar)beginCalendar.clone();
        calendar.set(year, month, dayOfMonth);
        if(currentTime.compareTo(calendar)>=0) {
            rsvpView.showMessage("Time Traveling is not for all. Event must start after current time");
            return;
        }
        beginCalendar = calendar;
        if(beginCalendar.compareTo(endCalendar) >= 0) {
            endCalendar = (Calendar)beginCalendar.clone();
            endCalendar.add(Calendar.HOUR, 1);
            rsvpView.setEndDateText(DateUtils.formatFullDate(endCalendar));
            rsvpView.setEndTimeText(DateUtils.formatTime(endCalendar));
        }

        rsvpView.setStartDateText(DateUtils.formatFullDate(beginCalendar));
        rsvpView.setStartTimeText(DateUtils.formatTime(beginCalendar));
    }

    /**
     * Keeps the end's time of day and accepts the new day only if the end stays strictly after the
     * begin. An equal or earlier result shows a message and changes nothing; this method never
     * moves the begin.
     */
    @Override
    public void setEndDate(int year, int month, int dayOfMonth) {
        Calendar calendar = (Calendar)endCalendar.clone();
        calendar.set(year, month, dayOfMonth);
        if(calendar.compareTo(beginCalendar)<=0) {
            rsvpView.showMessage("Time Traveling is not for all. End Date must be later than begin date");
            return;
        }
        endCalendar = calendar;
        rsvpView.setEndDateText(DateUtils.formatFullDate(endCalendar));
        rsvpView.setEndTimeText(DateUtils.formatTime(endCalendar));
    }

    /**
     * Works like setBeginDate but sets the hour and minute on the begin's current day, leaving
     * seconds unchanged. Picking 9:00 on the same day when currentTime is 9:30 is rejected.
     */
    @Override
    public void setBeginTime(int hour, int minute) {
        Calendar calendar = (Calendar)beginCalendar.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if(currentTime.compareTo(calendar)>=0) {
            rsvpView.showMessage("Time Traveling is not for all. Event must start after current time");
            return;
        }
        beginCalendar = calendar;
        if(beginCalendar.compareTo(endCalendar) >= 0) {
            endCalendar = (Calendar)beginCalendar.clone();
            endCalendar.add(Calendar.HOUR, 1);
            rsvpView.setEndDateText(DateUtils.formatFullDate(endCalendar));
            rsvpView.setEndTimeText(DateUtils.formatTime(endCalendar));
        }
        rsvpView.setStartDateText(DateUtils.formatFullDate(beginCalendar));
        rsvpView.setStartTimeText(DateUtils.formatTime(beginCalendar));
    }

    /**
     * The end must be strictly later than the begin: with the begin at 10:00 on the same day,
     * 10:00 is rejected and 10:01 is accepted.
     */
    @Override
    public void setEndTime(int hour, int minute) {
        Calendar calendar = (Calendar)endCalendar.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if(calendar.compareTo(beginCalendar)<=0) {
            rsvpView.showMessage("Time Traveling is not for all. End time must be later than begin time");
            return;
        }
        endCalendar = calendar;
        rsvpView.setEndDateText(DateUtils.formatFullDate(endCalendar));
        rsvpView.setEndTimeText(DateUtils.formatTime(endCalendar));

    }

    /**
     * Writes the time window as yyyy-MM-dd HH:mm:ss strings, together with the view's description
     * and fixed values for allDay, location and response. On a JSON error it logs the error and
     * still returns the partly filled object.
     */
    private String buildEventJson() {
        Date beginTime = beginCalendar.getTime();
        Date endTime = endCalendar.getTime();
        String beginTimeString = DateUtils.formatDate(beginTime, "yyyy-MM-dd HH:mm:ss");
        String endTimeString = DateUtils.formatDate(endTime, "yyyy-MM-dd HH:mm:ss");

        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("beginTime", beginTimeString);
            eventJson.put("endTime", endTimeString);
            eventJson.put("allDay",false);
            eventJson.put("location", "Empty Location");
            eventJson.put("description", rsvpView.getDescription());
            eventJson.put("response", -1);
        } catch (JSONException e) {
            UoloLogger.errorWithException("CreateRSVPNotePresenter", "JSONException", e);
        }

        return eventJson.toString();
    }
}
