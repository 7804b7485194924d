/*
 * Gives access to the Food table through a DAO taken from the helper that DatabaseManager returns
 * for the given context. Its only operation clears that table and then releases the helper.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.Food;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;

public class FoodsRepository {
    private Dao<Food, Integer> foodDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    public FoodsRepository(Context context) {
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            foodDao = databaseHelper.getFoodDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("FoodRepository", "SQLException", e);
        }
    }

    public boolean dropTable(){
        // The helper is released only when clearTable returns true. On false it stays held, and
        // false reaches the caller.
        boolean val = databaseHelper.clearTable(Food.class);
        if(val)
            databaseManager.releaseHelper();
        return val;
    }
}
