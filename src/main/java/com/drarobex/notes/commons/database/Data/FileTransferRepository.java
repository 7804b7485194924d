/*
 * Tracks file upload and download records, found by transfer id or by note id. Rows whose status
 * is "ERROR" are left out of both counts, both pending lists and the active-download check. So
 * setting that status through updateFileTransferStatus takes a transfer out of the active set
 * without deleting it. Failures print a stack trace and return null, false, 0 or an empty list.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FileTransferRepository {
    private DatabaseHelper databaseHelper;
    private Dao<FileTransfer, String> fileTransferDao;
    private DatabaseManager databaseManager;

    public FileTransferRepository(Context applicationContext) {
        databaseManager = new DatabaseManager();
        databaseHelper = databaseManager.getHelper(applicationContext);
        try {
            this.fileTransferDao = this.databaseHelper.getFileTransferDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("FileTransferRepository", "SQLException", e);
        }
    }

    /**
     * Empties the FileTransfer table and releases the helper only when clearTable succeeds.
     */
    public boolean clearUsers() {
        boolean status = databaseHelper.clearTable(FileTransfer.class);
        if (status) {
            databaseManager.releaseHelper();
        }
        return status;
    }

    /**
     * Returns the number of rows created, or 0 on SQL failure.
     */
    public int addFileTransfer(FileTransfer fileTransfer) {
        try {
            UoloLogger.info("FileTransferRepository", "create new entry");
            return this.fileTransferDao.create(fileTransfer);
        } catch (SQLException e) {
            UoloLogger.errorWithException("FileTransferRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * Deletes by the object's id; both a missing row and a failure return 0.
     */
    public int deleteFileTransfer(FileTransfer fileTransfer) {
        try {
            return this.fileTransferDao.delete(fileTransfer);
        } catch (SQLException e) {
            UoloLogger.errorWithException("FileTransferRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * First row with this transfer_id, or null when none exists or the query fails.
     */
    public FileTransfer getFileTransferByTransferId(int transferId) {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        Where<FileTransfer, String> queuedFileTransferStringWhere = queryBuilder.where();
        try {
            queuedFileTransferStringWhere.eq("transfer_id", transferId);
            PreparedQuery<FileTransfer> preparedQuery = queryBuilder.prepare();
            return this.fileTransferDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First row for the note, or null; when a note has several transfers, the database decides
     * which one comes first.
     */
    public FileTransfer getFileTransferByNoteId(String noteId) {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        Where<FileTransfer, String> queuedFileTransferStringWhere = queryBuilder.where();
        try {
            queuedFileTransferStringWhere.eq("note_id", noteId);
            PreparedQuery<FileTransfer> preparedQuery = queryBuilder.prepare();
            return this.fileTransferDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True if the note has any download whose status is not "ERROR"; a note whose only download is
     * in "ERROR" gives false, as does a failed query.
     */
    public boolean hasActiveDownload(String noteId) {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        Where<FileTransfer, String> queuedFileTransferStringWhere = queryBuilder.where();
        try {
            queuedFileTransferStringWhere.eq("note_id", noteId)
                    .and().eq("type", "download").and().ne("status", "ERROR");
            FileTransfer fileTransfer =  queryBuilder.queryForFirst();
            if (fileTransfer != null) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Counts download rows not in "ERROR"; 0 when there are none and also on failure.
     */
    public long countDownloads() {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        Where<FileTransfer, String> queuedFileTransferStringWhere = queryBuilder.where();
        try {
            queuedFileTransferStringWhere.eq("type", "download")
                    .and().ne("status", "ERROR");
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Same count for upload rows, again leaving out "ERROR" and returning 0 on failure.
     */
    public long countUploads() {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        Where<FileTransfer, String> queuedFileTransferStringWhere = queryBuilder.where();
        try {
            queuedFileTransferStringWhere.eq("type", "upload")
                    .and().ne("status", "ERROR");
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Returns an empty list instead of null on failure, so callers can iterate over the result
     * directly.
     */
    public List<FileTransfer> getPendingUploads() {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        try {
            queryBuilder.where().eq("type", "upload").and().ne("status", "ERROR");
            return fileTransferDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }

    /**
     * Download rows not in "ERROR", with the same empty-list result on failure.
     */
    public List<FileTransfer> getPendingDownloads() {

        QueryBuilder<FileTransfer, String> queryBuilder = this.fileTransferDao.queryBuilder();
        try {
            queryBuilder.where().eq("type", "download").and().ne("status", "ERROR");
            return fileTransferDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }

    /**
     * Sets status on every row with this transfer_id and returns how many rows changed: 0 for an
     * unknown id or on failure. Passing "ERROR" removes the transfer from the pending lists and
     * the counts.
     */
    public int updateFileTransferStatus(int transferId, String status) {
        UpdateBuilder<FileTransfer, String> updateBuilder = this.fileTransferDao.updateBuilder();
        try {
            updateBuilder.where().eq("transfer_id", transferId);
            updateBuilder.updateColumnValue("status", status);
            return updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
