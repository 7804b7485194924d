/*
 * Wraps the ORMLite DAO for Attachment rows with create, update and lookup by id, returning 0 or
 * null instead of throwing SQL errors. The DAO comes from the DatabaseHelper of a new
 * DatabaseManager in the constructor. The Context is kept so that lookup failures can be reported
 * to Crashlytics through NoteUtils.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Attachment;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;

public class AttachmentRepository {

    private Context context;

    private DatabaseManager databaseManager;
    private DatabaseHelper databaseHelper;
    private Dao<Attachment, String> attachmentDao;


    public AttachmentRepository(Context context) {
        this.context  = context;
        this.databaseManager = new DatabaseManager();
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            attachmentDao = databaseHelper.getAttachmentDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttachmentRepository", "SQLException", e);
        }
    }

    public int create(Attachment attachment) {
        try {
            UoloLogger.info("AttachmentRepository", "Creating the attachment");
            // Returns the rows inserted, 1 on success, or 0 after logging a SQL failure.
            return attachmentDao.create(attachment);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttachmentRepository", "SQLException", e);
            return 0;
        }
    }

    public int update(Attachment attachment) {
        // attachment.id is read before the try block, so a null attachment throws here rather than
        // returning 0.
        UoloLogger.info("AttachmentRepository", "updating community-" + attachment.id);
        try {
            // update matches the row by the entity's id and returns the number of rows changed,
            // which is 0 when no row has that id.
            return attachmentDao.update(attachment);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttachmentRepository", "SQLException", e);
            return 0;
        }
    }

    public Attachment findById(String id) {
        try {
            return attachmentDao.queryForId(id);
        } catch (SQLException e) {
            UoloLogger.errorWithException("AttachmentRepository", "SQLException", e);
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            return null;
        }catch (Exception e) {
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            return null;
        }
    }
}
