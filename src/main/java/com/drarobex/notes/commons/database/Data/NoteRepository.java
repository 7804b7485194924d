package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

/**
 * Note table access through ORMLite. Like the other repositories, each method catches its own
 * SQL errors and reports failure by its return value (0 or null).
 */
public class NoteRepository {

    private static final String TAG = "NoteRepository";

    private Dao<Note, String> noteDao;
    private DatabaseManager databaseManager = new DatabaseManager();

    public NoteRepository(Context context) {
        try {
            this.noteDao = databaseManager.getHelper(context).getNoteDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException NoteRepository", e);
        }
    }

    /**
     * Null when no note has this id.
     */
    public Note getNoteById(String id) {
        try {
            return noteDao.queryForId(id);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNoteById", e);
        }
        return null;
    }

    public int updateNote(Note note) {
        try {
            return noteDao.update(note);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException updateNote", e);
        }
        return 0;
    }

    /**
     * Notes of the channel created before the given time.
     */
    public long countOldNotes(String channelId, Date before) {
        try {
            return noteDao.queryBuilder().where().eq("channel_id", channelId)
                    .and().lt("systemCreatedAt", before).countOf();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException countOldNotes", e);
        }
        return 0;
    }
}
