/*
 * Wraps a DAO for payment records with create, update, delete and lookup calls. Each call prints
 * the stack trace on SQLException and returns 0 or null instead of throwing. Lookups by id or by
 * transaction id return the first match, and the listing returns every payment newest first by
 * created_at. dropTable clears the table and then releases the helper from DatabaseManager.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drarobex.notes.commons.database.model.PaymentDetails;

import java.sql.SQLException;
import java.util.List;

public class PaymentDetailsRepository {
    private Dao<PaymentDetails, Integer> paymentDetailsDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    public PaymentDetailsRepository(Context context) {
        try {
            this.databaseManager = new DatabaseManager();
            this.databaseHelper = databaseManager.getHelper(context);
            paymentDetailsDao = databaseHelper.getPaymentDetailsDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a new payment; returns the number of rows added, or 0 on SQLException.
     */
    public int addPayment(PaymentDetails paymentDetails) {
        try {
            return paymentDetailsDao.create(paymentDetails);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int updatePayment(PaymentDetails paymentDetails) {
        try {
            // Returns the rows changed as counted by the DAO. An object whose id matches no row
            // gives 0, the same as a failure.
            return paymentDetailsDao.update(paymentDetails);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int deletePayment(PaymentDetails paymentDetails) {
        try {
            return paymentDetailsDao.delete(paymentDetails);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<PaymentDetails> getAllPayments() {
        try {
            QueryBuilder<PaymentDetails, Integer> queryBuilder = paymentDetailsDao.queryBuilder();
            // Passing false makes the sort descending, so the most recent created_at comes first.
            queryBuilder.orderBy("created_at", false);
            List<PaymentDetails> query = paymentDetailsDao.query(queryBuilder.prepare());
            // An empty table yields null rather than an empty list, as an error does, so callers
            // must null-check instead of testing isEmpty.
            if (!query.isEmpty()) {
                return query;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public boolean dropTable(){
        boolean val = databaseHelper.clearTable(PaymentDetails.class);
        if(val)
            databaseManager.releaseHelper();
        return val;
    }

    public PaymentDetails getPaymentById(String id) {
        try {
            // queryForEq matches the column exactly. If several rows match, only the first one
            // returned is used.
            List<PaymentDetails> query = paymentDetailsDao.queryForEq("id", id);
            if (!query.isEmpty()) {
                return query.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public PaymentDetails getPaymentByTransactionId(String transactionId) {
        try {
            // Follows the same first-match rule as getPaymentById, on the transaction_id column.
            // No match and a database error both give null.
            List<PaymentDetails> query = paymentDetailsDao.queryForEq("transaction_id", transactionId);
            if (!query.isEmpty()) {
                return query.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
