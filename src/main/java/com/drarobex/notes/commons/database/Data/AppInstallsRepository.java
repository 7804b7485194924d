/*
 * Reads and empties the AppInstalls table. The constructor obtains an ORMLite DAO from the
 * DatabaseHelper of a new DatabaseManager. getAllInstalls reports query failures to Crashlytics
 * and returns null. clearTable delegates to the helper and logs the outcome. The Context is kept
 * only to build the Crashlytics report.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.AppInstalls;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.List;

public class AppInstallsRepository {

    private Context context;

    private DatabaseManager databaseManager;
    private DatabaseHelper databaseHelper;
    private Dao<AppInstalls, String> appInstallsDao;

    public AppInstallsRepository(Context context) {
        this.context = context;
        this.databaseManager = new DatabaseManager();
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            // If this throws, appInstallsDao stays null, and a later getAllInstalls fails with a
            // NullPointerException that its SQLException catch does not cover.
            this.appInstallsDao = databaseHelper.getAppInstallsDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("AppInstallsRepository", "SQLException", e);
        }
    }

    public List<AppInstalls> getAllInstalls() {
        try {
            return appInstallsDao.queryForAll();
        } catch (SQLException e) {
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(this.context, e, null).toString()));
            // Failure gives null rather than an empty list, so callers must tell the two apart.
            return null;
        }
    }

    public void clearTable() {
        try {
            // Any exception from the helper is caught and written at info level, and the method
            // returns normally either way.
            databaseHelper.clearTable(AppInstalls.class);
            UoloLogger.info("AppInstallsRepository", "Cleared Table successfully");
        }catch (Exception ex){
            UoloLogger.info("AppInstallsRepository", ex.toString());
        }

    }
}
