/*
 * Records tracking points per user, route and date. It provides a duplicate check over six columns
 * and a lookup of the latest point by lastTime. Insert and the lookups log a SQLException and
 * return 0, false or null. deleteAllCoordinates empties the table by loading every row and
 * deleting that collection through the DAO. dropTable instead clears the table through the helper
 * and then releases the helper from DatabaseManager.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drarobex.notes.commons.database.model.TrackingCoordinates;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TrackingCoordinatesRepository {
    private Dao<TrackingCoordinates, Integer> coordinatesDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    public TrackingCoordinatesRepository(Context context) {
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            coordinatesDao = databaseHelper.getTrackingCoordinatesDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("TrackingCoordinatesRepository", "SQLException", e);
        }
    }

    public int insertCoordinates(TrackingCoordinates trackingCoordinates) {
        try {
            return coordinatesDao.create(trackingCoordinates);
        } catch (SQLException e) {
            UoloLogger.errorWithException("TrackingCoordinatesRepository", "SQLException", e);
            return 0;
        }
    }

    /**
     * All six values must match. A point with the same position and time but another route is not
     * reported as existing.
     */
    public boolean existsCoordinates(String userId, String routeId, String date, String lastTime, String langitude, String latitude) {
        List<TrackingCoordinates> coordinatesList = new ArrayList<>();
        QueryBuilder<TrackingCoordinates, Integer> qb = coordinatesDao.queryBuilder();
        try {

            qb.where().eq("userId", userId).and()
                    .eq("routeId", routeId).
                    and().eq("date", date).and().eq("lastTime", lastTime)
                    .and().eq("langitude", langitude).and().eq("latitude", latitude);
            PreparedQuery<TrackingCoordinates> bq = qb.prepare();
            coordinatesList = coordinatesDao.query(bq);
            if (coordinatesList.isEmpty())
                return false;
            else
                return true;

        } catch (SQLException e) {
            UoloLogger.errorWithException("TrackingCoordinatesRepository", "SQLException", e);
            return false;
        }
    }
    public TrackingCoordinates getLatestCoordinates(String userId, String routeId, String date) {
        List<TrackingCoordinates> coordinatesList = new ArrayList<>();
        QueryBuilder<TrackingCoordinates, Integer> qb = coordinatesDao.queryBuilder();
        try {

            // Sorting lastTime descending with limit 1 picks the row with the greatest lastTime
            // for that user, route and date. The comparison follows how the column is stored.
            qb.limit((long) 1).orderBy("lastTime",false).where().eq("userId", userId).and()
                    .eq("routeId", routeId).
                    and().eq("date", date);
            PreparedQuery<TrackingCoordinates> bq = qb.prepare();
            coordinatesList = coordinatesDao.query(bq);
            if (!coordinatesList.isEmpty())
                return coordinatesList.get(0);
            else
                return null;

        } catch (SQLException e) {
            UoloLogger.errorWithException("TrackingCoordinatesRepository", "SQLException", e);
            return null;
        }
    }

    public void deleteAllCoordinates() {
        List<TrackingCoordinates> coordinatesList = new ArrayList<>();
        try {
            // All rows are loaded first and then deleted as one collection, so the whole table is
            // held in memory at once. The delete is skipped when nothing is stored.
            coordinatesList = coordinatesDao.queryForAll();
            if (!coordinatesList.isEmpty())
                coordinatesDao.delete(coordinatesList);

        } catch (SQLException e) {
            UoloLogger.errorWithException("TrackingCoordinatesRepository", "SQLException", e);
        }
    }
    public boolean dropTable() {
        // The helper is released only when clearTable reports success.
        boolean val = databaseHelper.clearTable(TrackingCoordinates.class);
        if (val)
            databaseManager.releaseHelper();
        return val;
    }
}
