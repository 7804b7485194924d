/*
 * Saves and reads ExtraDetails rows matched by their type column. Saving overwrites the first row
 * of the same type or inserts a new one, then posts a WelcomeImageEvent on the default EventBus.
 * Deletion removes the first row of the table, and reads return every row of a given type.
 * Failures are logged and give 0 or null.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.communication.WelcomeImageEvent;
import com.drarobex.notes.commons.database.model.ExtraDetails;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

public class ExtraDetailRepository {
    private DatabaseHelper databaseHelper;
    private Dao<ExtraDetails, Long> extraDetailsDao;
    Context context;
    private DatabaseManager databaseManager = new DatabaseManager();


    public ExtraDetailRepository(Context context) {
        this.databaseHelper = databaseManager.getHelper(context);
        this.context = context;
        try {
            // If the DAO cannot be fetched, the error is logged and extraDetailsDao stays null.
            this.extraDetailsDao = this.databaseHelper.getExtraDetailsDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("ExtraDetailRepository", "SQLException", e);
        }
    }

    /**
     * Empties the ExtraDetails table; the helper is released only when clearTable returns true.
     */
    public boolean clearExtraDetails() {
        boolean status = databaseHelper.clearTable(ExtraDetails.class);
        if (status) {
            databaseManager.releaseHelper();
        }
        return status;
    }

    /**
     * Saving type 2 when a type-2 row exists copies value, type and extrainfo onto that row, which
     * keeps its own id; otherwise the argument is inserted as a new row. The event is posted on
     * both paths and 1 is returned. Only an SQLException gives 0, and then no event is posted.
     */
    public int saveExtraDetails(ExtraDetails extraDetails) {
        try {
            QueryBuilder<ExtraDetails, Long> queryBuilder = this.extraDetailsDao.queryBuilder();
            Where<ExtraDetails, Long> extraDetailsStringWhere = queryBuilder.where();
            extraDetailsStringWhere.eq("type", extraDetails.type);
            ExtraDetails extraDetails1 = queryBuilder.queryForFirst();
            if (extraDetails1 == null){
                UoloLogger.info("ExtraDetailRepository", "Creating new one");
                this.extraDetailsDao.create(extraDetails);
            } else {
                UoloLogger.info("ExtraDetailRepository", "Updating first one");
                extraDetails1.value = extraDetails.value;
                extraDetails1.type = extraDetails.type;
                extraDetails1.extrainfo = extraDetails.extrainfo;
                this.extraDetailsDao.update(extraDetails1);
            }
            EventBus.getDefault().post(new WelcomeImageEvent());
            return 1;
        } catch (SQLException e) {
            UoloLogger.errorWithException("ExtraDetailRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * Takes the first row of the whole table, whatever its type, and deletes it; returns 1 whether
     * or not a row was found, and 0 only on SQL failure.
     */
    public int deleteExtraDetails() {
        try {
            QueryBuilder<ExtraDetails, Long> queryBuilder = this.extraDetailsDao.queryBuilder();
            ExtraDetails extraDetails1 = queryBuilder.queryForFirst();
            if (extraDetails1 == null){
                UoloLogger.info("ExtraDetailRepository", "No one found");
            } else {
                UoloLogger.info("ExtraDetailRepository", "deleting the one");
                this.extraDetailsDao.delete(extraDetails1);
            }
            return 1;
        } catch (SQLException e) {
            UoloLogger.errorWithException("ExtraDetailRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * All rows of the given type: an empty list when none match, null when the query throws.
     */
    public List<ExtraDetails> getExtraDetailsByType(int type) {
        QueryBuilder<ExtraDetails, Long> queryBuilder = this.extraDetailsDao.queryBuilder();
        Where<ExtraDetails, Long> extraDetailsStringWhere = queryBuilder.where();
        try {
            extraDetailsStringWhere.eq("type", type);
            return extraDetailsStringWhere.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException("ExtraDetailRepository", "SQLException", e);
        }
        return null;
    }


}
