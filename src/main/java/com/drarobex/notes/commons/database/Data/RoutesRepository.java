/*
 * Stores and queries route rows identified by the combination of date, userId and routeId. Each
 * query is built with QueryBuilder as an AND of equality tests. Existence checks and single-route
 * lookups run the same filters as the listing and test whether the result is empty. updateRoute
 * rewrites four columns on every row matching those three keys. Database errors are logged and
 * turned into false, null, an empty list or 0 rather than thrown, and dropTable releases the
 * helper from DatabaseManager once the table is cleared.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoutesRepository {
    private Dao<Route, String> routeDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    public RoutesRepository(Context context) {
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            routeDao = databaseHelper.getRouteDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
        }
    }

    public int insertRoute(Route route) {
        try {
            // Returns the rows created, 1 on success. 0 signals a logged SQLException.
            return routeDao.create(route);
        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
            return 0;
        }
    }

    public boolean existsByDateAndUser(String date, String userId) {
        List<Route> routeList = new ArrayList<>();
        QueryBuilder<Route, String> qb = routeDao.queryBuilder();
        try {

            // Both conditions must hold. A row for the same date under another user does not
            // count.
            qb.where().eq("date", date).and()
                    .eq("userId", userId);
            PreparedQuery<Route> bq = qb.prepare();

            routeList = routeDao.query(bq);
            if (routeList.isEmpty())
                return false;
            else
                return true;

        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
            return false;
        }
    }

    public boolean existsByDateUserAndRoute(String date, String userId, String routeId) {
        List<Route> routeList = new ArrayList<>();
        QueryBuilder<Route, String> qb = routeDao.queryBuilder();
        try {

            // Adds routeId to the date and user filter. This can therefore be false for one route
            // while existsByDateAndUser is true for the same day.
            qb.where().eq("date", date).and()
                    .eq("userId", userId).and().eq("routeId", routeId);
            PreparedQuery<Route> bq = qb.prepare();
            routeList = routeDao.query(bq);
            if (routeList.isEmpty())
                return false;
            else
                return true;

        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
            return false;
        }
    }

    public List<Route> getRoutesByDateAndUser(String date, String userId) {
        // This empty list is what callers get when the query throws. An error therefore looks the
        // same as a day with no routes.
        List<Route> routeList = new ArrayList<>();
        QueryBuilder<Route, String> qb = routeDao.queryBuilder();
        try {

            qb.where().eq("date", date).and()
                    .eq("userId", userId);
            PreparedQuery<Route> bq = qb.prepare();
            routeList = routeDao.query(bq);

        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
        }

        return routeList;

    }

    public Route getRoute(String date, String userId, String routeId) {
        List<Route> routeList = new ArrayList<>();
        QueryBuilder<Route, String> qb = routeDao.queryBuilder();
        try {
            qb.where().eq("date", date)
            .and().eq("userId", userId)
                    .and().eq("routeId", routeId);
            PreparedQuery<Route> bq = qb.prepare();
            routeList = routeDao.query(bq);
            // When several rows match all three keys, only the first one the query returns is
            // given back. No match or an error gives null.
            if (!routeList.isEmpty())
                return routeList.get(0);

        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
        }
        return null;
    }

    /**
     * Parameters come in the order routeId, userId, date, unlike the date-first order of the
     * lookup methods. Swapped arguments simply match no rows. Every matching row receives all four
     * values, and the number of rows changed is not returned.
     */
    public void updateRoute(String routeId, String userId, String date, String sId, String pubId, String recordCount, String routeEnd) {
        UpdateBuilder<Route, String> updateBuilder = routeDao.updateBuilder();
        try {
            updateBuilder.where()
                    .eq("routeId", routeId)
                    .and()
                    .eq("userId", userId)
                    .and()
                    .eq("date", date);
            updateBuilder.updateColumnValue("sId", sId);
            updateBuilder.updateColumnValue("pubId", pubId);
            updateBuilder.updateColumnValue("recordCount", recordCount);
            updateBuilder.updateColumnValue("routeEnd", routeEnd);
            updateBuilder.update();
        } catch (SQLException e) {
            UoloLogger.errorWithException("RouteRepository", "SQLException", e);
        }
    }

    public boolean dropTable() {
        boolean val = databaseHelper.clearTable(Route.class);
        if (val)
            databaseManager.releaseHelper();
        return val;
    }
}
