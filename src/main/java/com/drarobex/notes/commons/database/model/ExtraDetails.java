/*
 * ORMLite entity for the extradetails table, a list of integer-typed string values with an
 * optional extra string. Rows get a generated rowid, and the type codes mark what each value
 * holds.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "extradetails")
public class ExtraDetails {

    /**
     * Column names for queries; they match the unrenamed type and value fields.
     */
    public static final String EXTRA_DETAIL_COLUMN_TYPE = "type";
    public static final String EXTRA_DETAIL_COLUMN_VALUE = "value";


    public static final int EXTRA_DETAIL_SPLASH_SCREEN_URL = 1;
    public static final int APP_STORE_RESPONSE = 2;

    /**
     * Generated by the database on insert and stored under the column name rowid.
     */
    @DatabaseField(columnName = "rowid", generatedId = true)
    public long extradetailsrowid;

    @DatabaseField
    public int type;

    @DatabaseField
    public String value;

    @DatabaseField
    public String extrainfo;

    public ExtraDetails(int type, String value, String extrainfo) {
        this.type = type;
        this.value = value;
        this.extrainfo = extrainfo;
    }

    /**
     * No-argument constructor that ORMLite uses to build rows read from the table.
     */
    public ExtraDetails() {
    }
}
