/*
 * Parses an event invitation stored as JSON in the note content: begin and end times, an all-day
 * flag, an optional location and description, and the reply code from the response text. Both
 * constructors run parseJson right after the parent constructor. prepareForSave copies a set reply
 * code back into responseText before the parent's save step. The two display methods build short
 * English date texts from calendars built from the parsed times.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RSVPNoteObject extends GenericNoteObject {

    private Date beginTime;
    private Date endTime;
    private String description;
    private boolean allDay;
    private String location;
    private Calendar beginCalendar;
    private Calendar endCalendar;
    /**
     * Reply code. -1 means either no reply or a response text that is not a number.
     */
    private int rsvpStatus=-1;

    public RSVPNoteObject(Context context, Note note) {
        super(note);

        parseJson();
    }

    /**
     * Builds from raw content text and response text instead of a Note, then parses the same way.
     */
    public RSVPNoteObject(Context context, String mtext, String mresponse) {
        super(mtext, mresponse);

        parseJson();
    }

    /**
     * Reads the keys in order. A missing beginTime, endTime or allDay throws JSONException and
     * stops parsing there, so later fields, rsvpStatus included, keep their earlier values.
     */
    private void parseJson() {
        JSONObject jsonObject;
        try {
            jsonObject=new JSONObject(this.getContent());

            beginTime=DateUtils.parseDateTime(jsonObject.getString("beginTime"));
            // A null parse result leaves the calendar null, and getBeginCalendar then returns
            // null.
            if(beginTime!=null) {
                beginCalendar = Calendar.getInstance();
                beginCalendar.setTime(beginTime);
            }
            endTime = DateUtils.parseDateTime(jsonObject.getString("endTime"));
            if(endTime!=null) {
                endCalendar = Calendar.getInstance();
                endCalendar.setTime(endTime);
            }
            try {
                // Accepts allDay as a boolean or as a number: 1 or 5 give true, and 0 gives false.
                // A value that is neither throws JSONException to the outer catch.
                allDay = jsonObject.getBoolean("allDay");
            }catch (Exception e){
                allDay=jsonObject.getInt("allDay")!=0;
            }
            // Location and description are optional.
            if(jsonObject.has("location")) {
                location = jsonObject.getString("location");
            }
            if(jsonObject.has("description")) {
                description = jsonObject.getString("description");
            }

            if (responseText!=null && !responseText.isEmpty()) {
                try {
                    // For example, response text 2 gives status 2, while abc is logged and gives
                    // -1.
                    rsvpStatus = Integer.valueOf(responseText);
                } catch (NumberFormatException e) {
                    UoloLogger.errorWithException("RSVPNoteObject","NumberFormatException", e);
                    rsvpStatus = -1;
                }
            } else {
                rsvpStatus=-1;
            }

        } catch (JSONException e) {
            // JSON errors are only logged, while date parse errors are also sent to Crashlytics.
            UoloLogger.errorWithException("RSVPNoteObject","NumberFormatException", e);
        } catch (ParseException e) {
            UoloLogger.errorWithException("RSVPNoteObject","ParseException", e);
            Crashlytics.logException(e);
        }

    }

    @Override
    public void prepareForSave() {
        // With -1 the existing responseText is left unchanged rather than cleared.
        if(rsvpStatus!=-1) {
            this.responseText = String.valueOf(rsvpStatus);
        }

        super.prepareForSave();
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getEventLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public int getRsvpStatus() {
        return rsvpStatus;
    }

    public void setRsvpStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }


    /**
     * Gives weekday, day and month of the start, in English short names; a Thursday 5 March start
     * gives Thu, 5 Mar. When the end falls on another calendar day, a dash and the DateUtils time
     * text of the start are appended. Without a begin time it returns --.
     */
    public String getStartDisplay() {

        if(beginCalendar==null){
            if(beginTime==null)
                return "--";
            beginCalendar = Calendar.getInstance();
            beginCalendar.setTime(beginTime);
        }

        String dayOfTheWeek = beginCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);// Thu
        String month = beginCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

        if(endCalendar!=null){
            // Same day means same year and same day of year, so an event that crosses midnight
            // counts as two days.
            boolean similarDates = beginCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR) && beginCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR);
            if(!similarDates) {
                String tm=DateUtils.formatTime(beginCalendar);
                return dayOfTheWeek + ", " + String.valueOf(beginCalendar.get(Calendar.DAY_OF_MONTH)) + " " + month + " - " + tm;
            }
        }

        return dayOfTheWeek + ", " + String.valueOf(beginCalendar.get(Calendar.DAY_OF_MONTH)) + " " + month;

    }

    /**
     * Needs both times and returns -- when either is missing. For an event within one day, it
     * joins the start and end DateUtils time texts with a dash.
     */
    public String getDateRangeText(){

        String startDate,endDate;
        String tm;

        Calendar sCalendar;
        Calendar eCalendar;

        if(beginCalendar==null){
            if(beginTime==null)
                return "--";
            beginCalendar = Calendar.getInstance();
            beginCalendar.setTime(beginTime);
        }

        if(endCalendar==null){
            if(endTime==null)
                return "--";
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(endTime);
        }

        sCalendar=beginCalendar;
        eCalendar=endCalendar;

        startDate=DateUtils.formatTime(sCalendar);
        endDate = DateUtils.formatTime(eCalendar);

        boolean similarDates = sCalendar.get(Calendar.YEAR) == eCalendar.get(Calendar.YEAR) && sCalendar.get(Calendar.DAY_OF_YEAR) == eCalendar.get(Calendar.DAY_OF_YEAR);
        if(!similarDates) {
            endDate = DateUtils.formatTime(eCalendar);
            String dayOfTheWeek = eCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);// Thu
            String month = eCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            startDate=dayOfTheWeek + ", " + String.valueOf(eCalendar.get(Calendar.DAY_OF_MONTH)) + " " + month;
            tm=startDate + " - " + endDate;
        }
        else
            tm = startDate + " - " + endDate;

        return tm;
    }

    /**
     * Null when the begin time was missing or did not parse.
     */
    public Calendar getBeginCalendar() {
        return beginCalendar;
    }
    /**
     * Null when the end time was missing or did not parse.
     */
    public Calendar getEndCalendar() {
        return endCalendar;
    }
}
