/*
 * ORMLite entity for the filetransfer table, one row per transfer tied to a note by note_id. Rows
 * get a generated id, but equality and hashing use only transfer_id. Two objects with the same
 * transfer_id count as one in sets and maps.
 */
package com.drarobex.notes.commons.database.model;

import androidx.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "filetransfer")
public class FileTransfer {

    /**
     * Boxed Integer, so it stays null until the database assigns it on insert.
     */
    @DatabaseField(generatedId = true)
    public Integer id;

    /**
     * canBeNull = false on this and the following string fields makes them NOT NULL columns.
     */
    @DatabaseField(canBeNull = false)
    public int transfer_id;

    @DatabaseField(canBeNull = false)
    public String key;

    @DatabaseField(canBeNull = false)
    public String type;

    @DatabaseField(canBeNull = false)
    public String fileName;

    @DatabaseField(canBeNull = false)
    public String status;

    @DatabaseField(canBeNull = false)
    public String mmPath;

    @DatabaseField(canBeNull = false)
    public String note_id;

    // override equals method
    @Override
    public boolean equals(@Nullable Object obj) {

        if(obj != null) {
            FileTransfer file = (FileTransfer) obj;
            return this.transfer_id == file.transfer_id;
        } else {
            // Object.equals(null) is false, so null never equals a FileTransfer.
            return super.equals(null);
        }
    }

    @Override
    public int hashCode() {
        // Returns transfer_id to match equals: equal objects share a hash code.
        return transfer_id;
    }

}
