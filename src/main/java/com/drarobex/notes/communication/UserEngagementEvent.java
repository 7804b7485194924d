/*
 * Unpacks a nested JSON push payload into flat string fields. The JSON constructor stores the
 * object and calls parseEventData. That method reads id, title, msg and msgtype from data.msgdata,
 * then the action name and an optional group id from data.action. The no-argument constructor
 * skips parsing, so every getter returns null there.
 */
package com.drarobex.notes.communication;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import org.json.JSONObject;

public class UserEngagementEvent {

    private String id;
    private String message;
    private String title;
    private String mediaPath;
    private String groupId;
    private String actionName;
    private int msgType;

    JSONObject data;

    public UserEngagementEvent(JSONObject data) {

        this.data = data;
        parseEventData();

    }

    public UserEngagementEvent() {
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * All reads sit inside one try in a fixed order. The first missing key, wrong type or null
     * data stops parsing: fields read before it keep their values, and later ones stay null. The
     * failure is logged to Crashlytics instead of being thrown.
     */
    private void parseEventData() {
        try {
            id = data.getJSONObject("data").getJSONObject("msgdata").getString("id");
            title = data.getJSONObject("data").getJSONObject("msgdata").getString("title");
            UoloLogger.info("UserEngagementEvent", title);
            message = data.getJSONObject("data").getJSONObject("msgdata").getString("msg");
            UoloLogger.info("UserEngagementEvent", message);
            msgType = data.getJSONObject("data").getJSONObject("msgdata").getInt("msgtype");
            UoloLogger.info("UserEngagementEvent", "" + msgType);

            UoloLogger.info("UserEngagementEvent", data.getJSONObject("data").toString());


            actionName = data.getJSONObject("data").getJSONObject("action").getString("name");

            mediaPath = null;
            // Only msgtype 2 reads mmpath. Any other type leaves mediaPath null, and a type-2
            // message without mmpath aborts parsing before the group id is read.
            if (msgType == 2) {
                mediaPath = data.getJSONObject("data").getJSONObject("msgdata").getString("mmpath");
            }

            // The group id is optional. Its own try catches a missing info or groupid, so its
            // absence does not reach the outer handler.
            try{
                groupId = data.getJSONObject("data").getJSONObject("action").getJSONObject("info").getString("groupid");
            }catch (Exception e) {
                UoloLogger.info("UserEngagementEvent", "groupId is not there.");
            }

        } catch (Exception e) {

            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));


        }
    }

}
