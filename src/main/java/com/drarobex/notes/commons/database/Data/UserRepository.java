/*
 * Persists users keyed by a String id. It supports create and update, a partial update of the
 * profile picture columns, a batch upsert, and lookups by one or many ids. Failures are logged and
 * reported as 0, null or false rather than thrown, and batch calls carry on past a failing user.
 * The DAO comes from the helper that DatabaseManager gives for the context. resetDatabase only
 * releases that helper, while dropTable clears the User table and releases it on success.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserRepository {
    private Dao<User, String> userDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager = new DatabaseManager();

    public UserRepository(Context context) {
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            userDao = databaseHelper.getUserDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
        }
    }

    public void resetDatabase() {
        databaseManager.releaseHelper();
    }

    public int insertUser(User user) {
        try {
            UoloLogger.info("UserRepository", "create new entry");
            return userDao.create(user);
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
            return 0;
        }
    }

    /**
     * synchronized serialises updates made through this instance only. Other UserRepository
     * objects are not locked by it.
     */
    public synchronized int updateUser(User user) {
        try {

            UoloLogger.info("UserRepository", "subsch " + user.subscribedChannels);
            UoloLogger.info("UserRepository", "individual Channels :" + user.individual_channels);
            UoloLogger.info("UserRepository", "update user: " + user.username + " " + user.mobile1);
            return userDao.update(user);
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
            return 0;
        }
    }

    public User getUserById(String id) {
        // A null or empty id never reaches the DAO and yields null, the same as a missing row or a
        // failed query.
        if (id == null || id.isEmpty())
            return null;
        try {
            return userDao.queryForId(id);

        } catch (SQLException | IllegalStateException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
        } catch (Exception e) {
            UoloLogger.errorWithException("UserRepository", "Exception", e);
        }
        return null;
    }

    public int updateUserObject(UserObject userObject) {
        try {
            // toUser is called twice, so the logged value and the saved row come from separate
            // conversions of the same object.
            UoloLogger.info("UserRepository", userObject.toUser().subscribedChannels);
            return userDao.update(userObject.toUser());
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
            return 0;
        }
    }

    public int updateProfilePic(User user) {
        // Without an id or a local path, nothing is written and 0 comes back. profile_pic_url is
        // written as given, even when it is null.
        if (user.id == null || user.id.isEmpty() || user.profile_pic_local_path == null || user.profile_pic_local_path.isEmpty())
            return 0;

        UpdateBuilder<User, String> updateBuilder = userDao.updateBuilder();

        try {
            updateBuilder.where().eq("id", user.id);
            updateBuilder.updateColumnValue("profile_pic_local_path", user.profile_pic_local_path);
            updateBuilder.updateColumnValue("profile_pic_url", user.profile_pic_url);
            updateBuilder.update();
            // 1 means the update ran, not that a row matched. An id with no stored user also gives
            // 1.
            return 1;
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
        }
        return 0;
    }

    public void upsertUsers(@NonNull List<User> users) {
        for (int i = 0; i < users.size(); i++) {
            try {
                // idExists picks update for known ids and create for new ones. A SQLException on
                // one user is logged and the loop moves on, so only part of the list may be saved.
                if (userDao.idExists(users.get(i).id)) {
                    userDao.update(users.get(i));
                } else
                    userDao.create(users.get(i));

                UoloLogger.info("UserRepository", "added user: " + users.get(i).username + " " + users.get(i).id);
            } catch (SQLException e) {
                UoloLogger.errorWithException("UserRepository", "SQLException", e);
            }
        }
    }

    public boolean dropTable() {
        boolean val = databaseHelper.clearTable(User.class);
        if (val)
            databaseManager.releaseHelper();
        return val;
    }

    public boolean existsById(String id) {
        QueryBuilder<User, String> qb = userDao.queryBuilder();
        Where<User, String> where = qb.where();
        try {
            where.eq("id", id);
            // Any count above zero for this id means the user exists. An error gives false.
            long count = qb.countOf();
            if (count > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            UoloLogger.errorWithException("UserRepository", "SQLException", e);
            return false;
        }
    }

    public List<User> getUsersByIds(@NonNull List<String> pids) {
        List<User> matchingUsers = new ArrayList<User>();
        // Null or empty ids and ids with no stored user are skipped, so the result can be shorter
        // than pids. Order follows pids, and a repeated id appears once per occurrence.
        for (String id : pids) {
            try {
                if (id != null && !id.isEmpty()) {
                    User matchedUser = userDao.queryForId(id);
                    if (matchedUser != null) {
                        matchingUsers.add(matchedUser);
                    }
                }
            } catch (SQLException e) {
                UoloLogger.errorWithException("UserRepository", "SQLException", e);
            }
        }
        return matchingUsers;
    }
}
