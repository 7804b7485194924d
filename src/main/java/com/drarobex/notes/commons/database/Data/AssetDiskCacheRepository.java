/*
 * Records files kept on disk in the AssetDiskCache table. insertFromNote copies a note's id, media
 * type, size and local path into a new entry stamped with the current time. insert, delete and
 * findById wrap the ORMLite DAO taken from the helper in the constructor. SQL errors are
 * swallowed: the int methods return 0, and findById returns null.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.AssetDiskCache;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.Date;

public class AssetDiskCacheRepository {

    private DatabaseManager databaseManager;
    private DatabaseHelper databaseHelper;

    private Dao<AssetDiskCache, String> assetDiskCacheDao;
    public AssetDiskCacheRepository(Context context) {
        this.databaseManager = new DatabaseManager();
        this.databaseHelper = databaseManager.getHelper(context);

        try {
            assetDiskCacheDao = databaseHelper.getAssetDiskCacheDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("AssetDiskCacheRepository", "SQLException", e);
        }

    }

    public int insert(AssetDiskCache disc) {
        try {
            // create returns the number of rows inserted, normally 1. A failure returns 0 without
            // any log entry, unlike delete.
            return assetDiskCacheDao.create(disc);
        } catch (SQLException e) {
        }
        return 0;
    }

    public int insertFromNote(Note note) {
        if (note == null)
            return 0;

        // Notes without a local file have nothing to cache, and return the same 0 as a failed
        // insert.
        if(note.mmpath_local == null || note.mmpath_local.isEmpty())
            return 0;

        AssetDiskCache disc = new AssetDiskCache();
        // The entry reuses the note's id, so findById can later be called with a note id.
        disc.id = note.id;
        disc.mmtype = note.mmtype;
        disc.mmsize = note.mmsize;
        disc.filepath = note.mmpath_local;
        disc.systemCreatedAt = new Date();

        return insert(disc);
    }

    public int delete(AssetDiskCache disc) {
        try {
            // Returns the number of rows removed: 0 both when no row matched and when the delete
            // failed.
            return assetDiskCacheDao.delete(disc);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AssetDiskCacheRepository", "SQLException", e);
        }
        return 0;
    }

    public AssetDiskCache findById(String id) {
        try {
            // queryForId yields null when no row has this id, the same result as a failed query.
            return assetDiskCacheDao.queryForId(id);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AssetDiskCacheRepository", "SQLException", e);
            return null;
        }
    }
}
