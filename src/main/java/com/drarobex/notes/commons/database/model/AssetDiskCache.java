/*
 * ORMLite entity for the asset_disk_cache table: one row per string id, with a size, an integer
 * type and a file path.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "asset_disk_cache")
public class AssetDiskCache {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public boolean active = true;
    @DatabaseField
    public int mmtype;
    @DatabaseField
    public long mmsize;
    @DatabaseField
    public String filepath;
    /**
     * DATE_LONG stores the date as a long of epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date systemCreatedAt;
}
