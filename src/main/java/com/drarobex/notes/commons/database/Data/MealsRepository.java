/*
 * Gives access to the Meal table through a DAO taken from the helper that DatabaseManager returns
 * for the given context. Its only operation clears that table and then releases the helper.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.Meal;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;

public class MealsRepository {
    private Dao<Meal, Integer> mealDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    public MealsRepository(Context context) {
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            mealDao = databaseHelper.getMealDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("MealsRepository", "SQLException", e);
        }
    }

    public boolean dropTable(){
        // The helper is released only when clearTable returns true. On false it stays held, and
        // false is returned.
        boolean val = databaseHelper.clearTable(Meal.class);
        if(val)
            databaseManager.releaseHelper();
        return val;
    }
}
