/*
 * ORMLite entity for the appinstalls table, recording a package name, an integer add-or-remove
 * code and a long timestamp per row.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "appinstalls")
public class AppInstalls {
	/**
	 * Two int codes declared with this entity; nothing in this class enforces which values
	 * addOrRemove holds.
	 */
	public static final int APP_INSTALLED = 1;
	public static final int APP_UN_INSTALLED = 2;
	@DatabaseField
	public String packagename;
	@DatabaseField
	public int addOrRemove;
	@DatabaseField
	public long timestamp;
}
