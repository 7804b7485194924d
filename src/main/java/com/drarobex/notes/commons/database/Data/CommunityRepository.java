/*
 * Saves and reads Community rows through an ORMLite DAO taken from the helper that this instance's
 * DatabaseManager supplies. Writes return the DAO's row count, or 0 on failure. Reads return null
 * on failure. Clearing the table also releases the helper when it succeeds.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.List;

public class CommunityRepository {

    private Dao<Community, String> communityDao;
    private DatabaseManager databaseManager;
    private DatabaseHelper databaseHelper;
    private Context context;

    public CommunityRepository(Context context) {
        this.context = context;
        databaseManager = new DatabaseManager();
        databaseHelper = databaseManager.getHelper(context);
        try {
            // If the DAO cannot be fetched, the error is logged and communityDao stays null.
            this.communityDao = databaseHelper.getCommunityDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugRepository", "SQLException", e);
        }
    }


    public int addCommunity(Community community) {

        try {
            return this.communityDao.create(community);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugRepository", "SQLException", e);
        }
        return 0;
    }

    public int updateCommunity(Community community) {

        // community.id is read for the log before the try block, so a null argument throws here
        // instead of being caught.
        UoloLogger.info("CommunityDebugRepository", "updating community-" + community.id);
        try {
            return this.communityDao.update(community);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * Rows whose isdeleted column is false: an empty list when none match, null when the query
     * throws.
     */
    public List<Community> getActiveCommunities() {
        try {
            QueryBuilder<Community, String> queryBuilder = communityDao.queryBuilder();
            PreparedQuery<Community> preparedQuery = queryBuilder.where().eq("isdeleted", false).prepare();
            return communityDao.query(preparedQuery);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugRepository", "SQLException", e);
        }
        return null;
    }

    /**
     * Empties the communities table; the helper is released only when clearTable reports success.
     */
    public boolean clearCommunities(){
        boolean status =  databaseHelper.clearTable(Community.class);
        if (status) {
            databaseManager.releaseHelper();
        }
        return status;
    }

    /**
     * Primary-key lookup that returns null when no row has the id or on any exception. Both catch
     * branches report to Crashlytics, and SQL errors are also logged.
     */
    public Community getCommunityById(String communityId) {
        try {
            return this.communityDao.queryForId(communityId);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugRepository", "SQLException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }catch (Exception e){
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
        return null;
    }
}
