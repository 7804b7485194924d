/*
 * Stores the login details as a single row. Saving overwrites the first existing row in place, or
 * creates one when the table is empty. Reads and token updates also act on the first row that
 * queryForAll returns. The DAO comes from the helper that DatabaseManager returns for the context.
 * dropTable clears the table and releases that helper only when clearing succeeds.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.drarobex.notes.commons.database.model.LoginDetails;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;

public class LoginDetailsRepository {
    private Dao<LoginDetails,Long> loginDetailsDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager = new DatabaseManager();
    public LoginDetailsRepository(Context context) {
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            loginDetailsDao = databaseHelper.getLoginDetailsDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("LoginDetailsRepository", "SQLException", e);
        }
    }

    public boolean dropTable(){
        boolean val = databaseHelper.clearTable(LoginDetails.class);
        if(val)
            databaseManager.releaseHelper();
        return val;
    }

    public int saveLoginDetails(LoginDetails loginDetails) {
        try {
            // Keeps the table at one row. With a count of 1 or more, the first row is overwritten
            // field by field, so its stored id is kept, and update returns the rows changed,
            // normally 1. With a count of 0, the given object is inserted.
            if (loginDetailsDao.countOf() >= 1) {
                UoloLogger.info("LoginDetailsRepository", "Updating LoginDetails entry");
                LoginDetails oldLoginDetails = loginDetailsDao.queryForAll().get(0);

                oldLoginDetails.loginid = loginDetails.loginid;
                oldLoginDetails.token = loginDetails.token;
                oldLoginDetails.deviceuniqid = loginDetails.deviceuniqid;
                oldLoginDetails.username = loginDetails.username;
                oldLoginDetails.loggingallowed = loginDetails.loggingallowed;
                oldLoginDetails.voicenoteduration = loginDetails.voicenoteduration;
                oldLoginDetails.pdfmaxsize = loginDetails.pdfmaxsize;

                return loginDetailsDao.update(oldLoginDetails);

            } else {
                UoloLogger.info("LoginDetailsRepository", "creating new entry");
                return loginDetailsDao.create(loginDetails);
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException("LoginDetailsRepository", "SQLException", e);
            // 0 marks a logged failure, the same value as a save that changed no rows.
            return 0;
        }

    }

    public LoginDetails getLoginDetails() {
        try {
            // On an empty table get(0) throws IndexOutOfBoundsException. The broad catch turns
            // that, like a database error, into null.
            return loginDetailsDao.queryForAll().get(0);
        } catch (Exception e) {
            UoloLogger.info("LoginDetailsRepository", "Error " + e.toString());
            return null;
        }
    }

    public void updateToken(String token) {
        try {
            UoloLogger.info("LoginDetailsRepository", "update authtoken");
            // Only SQLException is caught. With no stored row, the IndexOutOfBoundsException from
            // get(0) reaches the caller.
            LoginDetails oldLoginDetails = loginDetailsDao.queryForAll().get(0);
            oldLoginDetails.token = token;
            loginDetailsDao.update(oldLoginDetails);
        } catch (SQLException e) {
            UoloLogger.errorWithException("LoginDetailsRepository", "SQLException", e);
        }
    }
}
