/*
 * Turns the extras Bundle of an incoming push message into an event name and a JSONObject payload.
 * The constructor reads "event" first and then picks one branch by exact string match. Each branch
 * either parses the "data" extra as JSON or builds a small object from other extras. When "event"
 * is missing, the constructor returns early with event and payload null, so callers of getEvent
 * and getPayload must handle null. Parse errors are caught inside the branches rather than thrown.
 */
package com.drarobex.notes.communication;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentServiceEvent {
    private String event;
    private String from;
    private JSONObject payload;
    private String collapseKey;
    /**
     * Raw data string, filled only by the app_install branch. That branch leaves payload null, so
     * getPayload returns null for this event.
     */
    public String data;

    public GCMIntentServiceEvent(Bundle extras) {
        event = extras.getString("event", null);
        if (event == null) {
            UoloLogger.error("GCMIntentService", "null event");
            return;
        }
        UoloLogger.info("GCMIntentService", "event: " + event);
        from = extras.getString("from", null);
        collapseKey = extras.getString("collapse_key");


        if (event.equals("app_install")) {
            data = extras.getString("data");
            UoloLogger.info("GCMIntentService", "Packages :: " + payload);
        } else if (event.equals("user_engage")) {
            try {
                String data = extras.getString("data");
                payload = new JSONObject(data);
            } catch (Exception e) {
                payload = new JSONObject();
            }
        } else if (event.equals("")) {
            try {
                String title = extras.getString("title");
                String message = extras.getString("message");
                payload = new JSONObject();
                payload.put("title", title);
                payload.put("message", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals("new_story")) {

            // new_story and new_discussion both parse data as JSON. If parsing fails, the error is
            // only logged and payload stays null.
            try {
                payload = new JSONObject(extras.getString("data"));
                UoloLogger.info("GCMIntentService", "NEW_STORY_DATA -- " + payload);
            } catch (Exception e) {
                UoloLogger.error("GCMIntentService", e.toString());
            }

        } else if (event.equals("new_discussion")) {

            try {
                payload = new JSONObject(extras.getString("data"));
                UoloLogger.info("GCMIntentService", "NEW_DISCUSSION_DATA --" + payload);
            } catch (Exception e) {
                UoloLogger.error("GCMIntentService", e.toString());
            }

        } else if (event.equals("ping")) {
            // The payload is set to an empty object before parsing, so a failed parse leaves it
            // empty rather than null. The failure is reported to Crashlytics.
            payload = new JSONObject();
            try {
                payload = new JSONObject(extras.getString("data"));
            } catch (Exception e) {
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

            }
        } else if (event.equals("group_change")) {
            // A missing key extra defaults to an empty string, which is still stored under
            // channelid.
            String key = extras.getString("key", "");
            payload = new JSONObject();
            try {
                payload.put("channelid", key);
            } catch (JSONException e) {
                UoloLogger.errorWithException("GCMIntentService", "JSONException", e);
            }
        } else if (event.equals("new_version")) {
            String version = extras.getString("version", "0");
            int versionCode = 0;
            // If isNumeric rejects the string, versionCode stays 0. A missing version extra
            // defaults to "0", which gives 0. An accepted "12" gives a payload of {"version":12}.
            if (ValidationUtils.isNumeric(version))
                versionCode = Integer.valueOf(version);
            try {
                payload = new JSONObject();
                payload.put("version", versionCode);
            } catch (JSONException e) {
                UoloLogger.errorWithException("GCMIntentService", "JSONException", e);
            }
        } else if (event.equals("force_upgrade")) {
            // Same as new_version except that the version is read from the data extra rather than
            // the version extra.
            String version = extras.getString("data", "0");
            int versionCode = 0;
            if (ValidationUtils.isNumeric(version))
                versionCode = Integer.valueOf(version);
            try {
                payload = new JSONObject();
                payload.put("version", versionCode);
            } catch (JSONException e) {
                UoloLogger.errorWithException("GCMIntentService", "JSONException", e);
            }
        } else if (event.equals("refresh_me")) {
            payload = new JSONObject();
        } else if (event.equals("refresh_allgroups")) {
            payload = new JSONObject();
        } else if (event.equals("refresh_users")) {
            payload = new JSONObject();
        } else if (event.equals("server_force_log_out")) {
            payload = new JSONObject();
        } else if (event.equals("refresh_notes")) {
            payload = new JSONObject();
        } else {
            payload = new JSONObject();
        }

    }


    public String getEvent() {
        return event;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
