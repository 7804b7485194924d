/*
 * Keeps ServerRequest rows keyed by a String id. It offers create, update and delete by id,
 * lookups by id or by the request column, and existence checks on either. The single-row calls
 * catch any Exception, log it and return 0 or null, while the counting and filtering calls catch
 * only SQLException. DatabaseManager supplies the helper that yields the DAO in the constructor,
 * and dropTable releases that helper after the table is cleared.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.List;

public class ServerRequestRepository {
    private Dao<ServerRequest, String> serverRequestDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager = new DatabaseManager();

    public ServerRequestRepository(Context context) {
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            serverRequestDao = databaseHelper.getServerRequestDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
        }
    }

    public int insertRequest(ServerRequest serverRequest) {
        try {
            // Returns 1 when the row is created. Any failure is logged and reported as 0, which
            // callers cannot tell apart from no row being added.
            return serverRequestDao.create(serverRequest);
        } catch (Exception e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return 0;
        }
    }

    public int updateRequest(ServerRequest serverRequest) {
        try {
            return serverRequestDao.update(serverRequest);
        } catch (Exception e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return 0;
        }
    }

    public int deleteRequestById(String requestId) {
        try {
            // Returns the number of rows removed, so an unknown id gives 0, just as an error does.
            return serverRequestDao.deleteById(requestId);
        } catch (Exception e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return 0;
        }
    }

    public ServerRequest getRequestById(String requestId) {
        try {
            // queryForId returns null when no row has this id, the same value an error produces.
            return serverRequestDao.queryForId(requestId);
        } catch (Exception e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return null;
        }
    }

    public List<ServerRequest> getAllRequests() {
        try {
            // Returns null on error but an empty list for an empty table, so callers must test for
            // both.
            return serverRequestDao.queryForAll();
        } catch (Exception e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return null;
        }
    }

    public boolean dropTable() {
        boolean val = databaseHelper.clearTable(ServerRequest.class);
        if (val)
            databaseManager.releaseHelper();
        return val;
    }

    public boolean existsById(String id) {
        QueryBuilder<ServerRequest, String> qb = serverRequestDao.queryBuilder();
        Where<ServerRequest, String> where = qb.where();
        try {
            where.eq("id", id);
            long count = qb.countOf();
            if (count > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return false;
        }
    }

    public boolean existsByRequest(String request) {
        QueryBuilder<ServerRequest, String> qb = serverRequestDao.queryBuilder();
        Where<ServerRequest, String> where = qb.where();
        try {
            where.eq("request", request);
            long count = qb.countOf();
            if (count > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
            return false;
        }
    }

    public void deleteByRequest(String value) {

        DeleteBuilder<ServerRequest, String> deleteBuilder = serverRequestDao.deleteBuilder();
        Where<ServerRequest, String> where = deleteBuilder.where();
        try {
            where.eq("request", value);
            // Removes every row whose request equals the value and logs how many were removed.
            // Zero matches is not treated as an error.
            int delete = deleteBuilder.delete();
            UoloLogger.info("ServerRequestRepository", "deleteByRequestName" + value + " " + delete);

        } catch (SQLException e) {
            UoloLogger.errorWithException("ServerRequestRepository", "SQLException", e);
        }
    }

    public List<ServerRequest> getByRequest(String requestName) {
        QueryBuilder<ServerRequest, String> qb = serverRequestDao.queryBuilder();
        Where<ServerRequest, String> where = qb.where();
        try {
            where.eq("request", requestName);
            PreparedQuery<ServerRequest> preparedQuery = qb.prepare();
            return serverRequestDao.query(preparedQuery);
        } catch (SQLException e) {
            // Unlike most methods here, errors are printed rather than logged, and null is
            // returned instead of a list.
            e.printStackTrace();
            return null;
        }
    }
}
