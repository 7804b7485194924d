/*
 * ORMLite entity for the channels table, plus in-memory fields the UI fills in. Only fields marked
 * @DatabaseField are columns. selected, profilePicture, latestNote and unreadNotesCount live only
 * on the object and are lost on reload. Rows are keyed by the string id.
 */
package com.drarobex.notes.commons.database.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "channels")
public class Channel {

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Not annotated, so a selection flag is never stored.
	 */
	public boolean selected;
	private Bitmap profilePicture;
	/**
	 * Primary key supplied by the caller; it is not generated.
	 */
	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String channel_id;
	/**
	 * canBeNull = false makes type, name, subscribers, unique_code and created_by NOT NULL
	 * columns, so inserting a Channel with a null in any of them fails.
	 */
	@DatabaseField(canBeNull = false)
	public int type;
	@DatabaseField
	public String divid;
	@DatabaseField(canBeNull = false)
	public String name;
	/**
	 * Held as a single string column, not as a list.
	 */
	@DatabaseField(canBeNull = false)
	public String subscribers;
	@DatabaseField
	public String admins;
	@DatabaseField(canBeNull = false)
	public String unique_code;
	@DatabaseField(canBeNull = false)
	public String created_by;
	@DatabaseField
	public String systemCreatedBy;
	/**
	 * Created and updated times are stored as epoch-millisecond longs.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date systemCreatedAt;
	@DatabaseField
	public String systemUpdatedBy;
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date systemUpdatedAt;
	@DatabaseField
	public boolean systemIsDeleted;
	@DatabaseField
	public String profile_pic_local_path;
	@DatabaseField
	public String profile_pic_url;
	@DatabaseField
	public int comm_type;
	@DatabaseField
	public String description;
	/**
	 * Starts false on a new object, while show_members and nomsgtext start true.
	 */
	@DatabaseField
	public boolean watermark_enabled = false;
	@DatabaseField
	public String watermark_text;
	@DatabaseField
	public boolean show_members = true;
	@DatabaseField
	public boolean auto_approval;

	/**
	 * Filled in by callers for display; not persisted.
	 */
	private Note latestNote;
	private int unreadNotesCount;

	@DatabaseField
	public boolean isgroupdelted = false;
	@DatabaseField
	public boolean nomsgtext = true;
	public Note getLatestNote() {
		return latestNote;
	}

	public void setLatestNote(Note latestNote) {
		this.latestNote = latestNote;
	}

	public int getUnreadNotesCount() {
		return unreadNotesCount;
	}

	public void setUnreadNotesCount(int unreadNotesCount) {
		this.unreadNotesCount = unreadNotesCount;
	}

	public Bitmap getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(Bitmap profilePicture) {
		this.profilePicture = profilePicture;
	}

}
