package com.drarobex.notes.ui.notedetail.readuserdetails;

import android.text.TextUtils;

import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One reader of a note, from an entry of the "details" array of a notes_stat reply (stored in
 * Note.read_users): the reader's user id, read time when the server sends one, and the local user
 * row when it is known on this device.
 */
public class ReadUser {

    private final String userId;
    private final Date readTime;
    private final String displayName;
    private final String profilePicUrl;

    /**
     * The entry must carry "userid" (a JSONException is thrown otherwise). user may be null when
     * the reader is not stored locally; the display name then falls back to the user id.
     */
    public ReadUser(JSONObject details, User user) throws JSONException {
        this.userId = details.getString("userid");
        this.readTime = parseReadTime(details.optString(NoteUtils.JSON_READ_TS, ""));

        String name = "";
        if (user != null) {
            name = ((user.fname == null ? "" : user.fname) + " " + (user.lname == null ? "" : user.lname)).trim();
            profilePicUrl = user.profile_pic_url;
        } else {
            profilePicUrl = null;
        }
        this.displayName = name.isEmpty() ? userId : name;
    }

    private static Date parseReadTime(String readTs) {
        if (TextUtils.isEmpty(readTs)) {
            return null;
        }
        try {
            return DateUtils.parseDateTime(readTs);
        } catch (Exception e) {
            UoloLogger.error("ReadUser", "unreadable read time: " + readTs);
            return null;
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Never null: the reader's full name, or the user id when the user is not stored locally.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null when the server did not send a read time.
     */
    public Date getReadTime() {
        return readTime;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
