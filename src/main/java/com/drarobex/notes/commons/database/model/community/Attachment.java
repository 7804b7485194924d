/*
 * Maps one row of the ORMLite table "attachment" onto public fields, keyed by the string id; the
 * other columns are plain values left null or zero until set.
 */
package com.drarobex.notes.commons.database.model.community;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "attachment")
public class Attachment {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String type;
    @DatabaseField
    public String ext;

    @DatabaseField
    public int size;

    @DatabaseField
    public String name;

    @DatabaseField
    public String localpath;

    @DatabaseField
    public int attachtype;

    @DatabaseField
    public String relpath;

    @DatabaseField
    public String mmpath;

    /**
     * Returns the primary key, so a printed attachment shows its id.
     */
    @Override
    public String toString() {
        return id;
    }
}
