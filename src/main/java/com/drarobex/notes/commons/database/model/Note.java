/*
 * ORMLite entity for the notes table that is also Parcelable, so a Note can be stored and passed
 * between Android components. The parcel constructor and writeToParcel handle the same fields in
 * the same order. capture_ts, schedulets and the other Date fields, plus multiMediaPath, are not
 * written to the parcel, so a Note rebuilt from one has them null. The int constants name codes
 * for the note's integer fields.
 */
package com.drarobex.notes.commons.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "notes")
public class Note implements Parcelable {
    /**
     * Schedule codes run from -1 for failure to 2 for success, with 3 and 4 for updates.
     */
    public static final int STATE_SCHEDULE_FAIL = -1;
    public static final int STATE_NOT_SCHEDULED = 0;
    public static final int STATE_SCHEDULE_REQUESTED = 1;
    public static final int STATE_SCHEDULE_SUCCESS = 2;
    public static final int UPVOTE_NO_RESPONSE = 0;
    public static final int UPVOTE_POSITIVE = 1;
    /**
     * Several constants share values, for example STATE_DELIVERED and STATE_SCHEDULE_REQUESTED are
     * both 1. A stored int means something only with the field it belongs to.
     */
    public static final int QUESIIONED = 1;
    public static final int NOT_QUESIIONED = 0;
    public static final int STATE_UPDATE_PENDING = 3;
    public static final int STATE_UPDATE_POSTED = 4;
    public static final int STATE_DELIVERED = 1;
    public static final int STATE_DRAFT = 0;
    public static final int STATE_RECEIVED = 2;
    public static final int GROUP_NOTE = 1;
    public static final int INDIE_NOTE = 2;

    /**
     * No dataType given, so ORMLite's default Date mapping applies here, not the epoch-millisecond
     * long used by the DATE_LONG fields.
     */
    @DatabaseField
    public Date schedulets;

    /**
     * String primary key supplied by the caller.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String local_id;

    /**
     * composer_id, message and channel_id are NOT NULL columns; inserting a Note with any of them
     * null fails.
     */
    @DatabaseField(canBeNull = false)
    public String composer_id;

    @DatabaseField
    public String title;

    @DatabaseField(canBeNull = false)
    public String message;

    @DatabaseField
    public String tags;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date capture_ts;

    /**
     * Defaults of 2 for read_status and state and 1 for note_type apply to notes made with new
     * Note(). A note from a parcel takes the parcelled values.
     */
    @DatabaseField
    public int read_status = 2;

    @DatabaseField
    public int note_type = 1;

    @DatabaseField(canBeNull = false)
    public String channel_id;

    @DatabaseField
    public String recipient_id;

    @DatabaseField
    public int mtype;

    @DatabaseField
    public int note_status;

    @DatabaseField
    public int mmtype;

    @DatabaseField
    public String mmpath;

    @DatabaseField
    public String mmpathcdn;

    @DatabaseField
    public String mmpath_local;

    @DatabaseField
    public long mmsize;

    @DatabaseField
    public int src;

    @DatabaseField
    public int state = 2;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date note_delivery_ts;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date note_read_ts;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date recipient_read_ts;

    @DatabaseField
    public String divid;

    @DatabaseField
    public boolean systemIsDeleted;

    @DatabaseField
    public String systemCreatedBy;

    @DatabaseField
    public String systemUpdatedBy;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date systemCreatedAt;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date systemUpdatedAt;

    @DatabaseField
    public int total_count;

    @DatabaseField
    public int read_count;

    @DatabaseField
    public int positive_count;

    @DatabaseField
    public int neutral_count;

    @DatabaseField
    public int negative_count;

    @DatabaseField
    public String response_text;

    @DatabaseField
    public boolean has_watermark = false;

    /**
     * Holds UPVOTE_NO_RESPONSE or UPVOTE_POSITIVE.
     */
    @DatabaseField
    public int user_upvote_response = 0; // 0 = none, 1 = positive

    @DatabaseField
    public int upvote_count = 0; // user count

    @DatabaseField
    public String note_msg_id;

    @DatabaseField
    public String read_users;

    @DatabaseField
    public String read_users_lastsync_ts;

    /**
     * Holds NOT_QUESIIONED (0) or QUESIIONED (1).
     */
    @DatabaseField
    public int is_user_questioned = 0;

    @DatabaseField
    public int user_questioned_count;

    @DatabaseField
    public String extension_type;

    @DatabaseField
    public String file_name;

    @DatabaseField
    public int retry_count;

    @DatabaseField
    public String bitmap_resolution;

    @DatabaseField
    public int fb_share_status;

    @DatabaseField
    public String fbshortlink;

    @DatabaseField
    public boolean isNotify;

    /**
     * Plain long, unlike the DATE_LONG Date fields.
     */
    @DatabaseField
    public long note_received_ts;

    @DatabaseField
    public String errormessage;

    /**
     * Starts at STATE_NOT_SCHEDULED (0).
     */
    @DatabaseField
    public int schedulestate = 0;

    @DatabaseField
    public String hmessage;

    /**
     * Not annotated, so neither is a column. fileUrl travels in the parcel, but multiMediaPath
     * does not.
     */
    public String multiMediaPath;
    public String fileUrl;

    public Note() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    protected Note(Parcel in) {
        id = in.readString();
        local_id = in.readString();
        composer_id = in.readString();
        title = in.readString();
        message = in.readString();
        tags = in.readString();
        read_status = in.readInt();
        channel_id = in.readString();
        recipient_id = in.readString();
        mtype = in.readInt();
        note_status = in.readInt();
        note_type = in.readInt();
        mmtype = in.readInt();
        mmpath = in.readString();
        mmpathcdn = in.readString();
        mmpath_local = in.readString();
        mmsize = in.readLong();
        src = in.readInt();
        state = in.readInt();
        divid = in.readString();
        // Booleans travel as one byte, and any nonzero byte reads back as true.
        systemIsDeleted = in.readByte() != 0;
        systemCreatedBy = in.readString();
        systemUpdatedBy = in.readString();
        total_count = in.readInt();
        read_count = in.readInt();
        positive_count = in.readInt();
        neutral_count = in.readInt();
        negative_count = in.readInt();
        response_text = in.readString();
        has_watermark = in.readByte() != 0;
        user_upvote_response = in.readInt();
        upvote_count = in.readInt();
        note_msg_id = in.readString();
        read_users = in.readString();
        read_users_lastsync_ts = in.readString();
        is_user_questioned = in.readInt();
        user_questioned_count = in.readInt();
        extension_type = in.readString();
        file_name = in.readString();
        retry_count = in.readInt();
        bitmap_resolution = in.readString();
        fb_share_status = in.readInt();
        fbshortlink = in.readString();
        isNotify = in.readByte() != 0;
        note_received_ts = in.readLong();
        errormessage = in.readString();
        schedulestate = in.readInt();
        hmessage = in.readString();
        fileUrl = in.readString();
    }

    /**
     * Writes each field in the order the parcel constructor reads it; booleans are written as 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(local_id);
        parcel.writeString(composer_id);
        parcel.writeString(title);
        parcel.writeString(message);
        parcel.writeString(tags);
        parcel.writeInt(read_status);
        parcel.writeString(channel_id);
        parcel.writeString(recipient_id);
        parcel.writeInt(mtype);
        parcel.writeInt(note_status);
        parcel.writeInt(note_type);
        parcel.writeInt(mmtype);
        parcel.writeString(mmpath);
        parcel.writeString(mmpathcdn);
        parcel.writeString(mmpath_local);
        parcel.writeLong(mmsize);
        parcel.writeInt(src);
        parcel.writeInt(state);
        parcel.writeString(divid);
        parcel.writeByte((byte) (systemIsDeleted ? 1 : 0));
        parcel.writeString(systemCreatedBy);
        parcel.writeString(systemUpdatedBy);
        parcel.writeInt(total_count);
        parcel.writeInt(read_count);
        parcel.writeInt(positive_count);
        parcel.writeInt(neutral_count);
        parcel.writeInt(negative_count);
        parcel.writeString(response_text);
        parcel.writeByte((byte) (has_watermark ? 1 : 0));
        parcel.writeInt(user_upvote_response);
        parcel.writeInt(upvote_count);
        parcel.writeString(note_msg_id);
        parcel.writeString(read_users);
        parcel.writeString(read_users_lastsync_ts);
        parcel.writeInt(is_user_questioned);
        parcel.writeInt(user_questioned_count);
        parcel.writeString(extension_type);
        parcel.writeString(file_name);
        parcel.writeInt(retry_count);
        parcel.writeString(bitmap_resolution);
        parcel.writeInt(fb_share_status);
        parcel.writeString(fbshortlink);
        parcel.writeByte((byte) (isNotify ? 1 : 0));
        parcel.writeLong(note_received_ts);
        parcel.writeString(errormessage);
        parcel.writeInt(schedulestate);
        parcel.writeString(hmessage);
        parcel.writeString(fileUrl);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this creator by the exact field name CREATOR to rebuild Notes and Note arrays.
     * Both overrides pass to the helper methods above them.
     */
    public static final Creator<Note> CREATOR = new Creator<Note>() {
        public Note createNote(Parcel in) {
            return new Note(in);
        }

        public Note[] createNoteArray(int size) {
            return new Note[size];
        }

        @Override
        public Note createFromParcel(Parcel in) {
            return createNote(in);
        }

        @Override
        public Note[] newArray(int size) {
            return createNoteArray(size);
        }
    };
}
