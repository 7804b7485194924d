/*
 * Stores and queries Channel rows through an ORMLite DAO taken from the DatabaseHelper that this
 * repository's own DatabaseManager supplies at construction. Single-row calls go straight to the
 * DAO. Lookups by many ids send their IN clauses in batches. Admin and subscriber searches build
 * LIKE conditions, either with a QueryBuilder or as raw SQL with bound arguments. Errors are
 * logged, and some are also sent to Crashlytics; callers get a neutral result such as 0, null,
 * false or an empty list instead of an exception, so they must check these values.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.notechannel.ContactsChannel;
import com.drarobex.notes.commons.database.notechannel.NoteChannelInterface;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChannelRepository {

    private DatabaseHelper databaseHelper;
    private Dao<Channel, String> channelDao;
    private Context context;
    /**
     * Each repository owns its own manager, so releaseDatabase and clearChannels release exactly
     * the helper fetched here.
     */
    private DatabaseManager databaseManager = new DatabaseManager();

    public ChannelRepository(Context context) {
        this.context = context;
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            // If fetching the DAO throws, the error is only logged and channelDao stays null.
            this.channelDao = this.databaseHelper.getChannelDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException ChannelRepository", e);
        }
    }

    /**
     * Reads the schema version stored in the SQLite file, through a readable database that the
     * helper opens if needed.
     */
    public int getDatabaseVersion(){
        return this.databaseHelper.getReadableDatabase().getVersion();
    }

    /**
     * Hands the helper back through this instance's manager; the fields still hold the helper and
     * DAO fetched at construction.
     */
    public void releaseDatabase(){
        databaseManager.releaseHelper();
    }

    private static final String TAG = "ChannelRepository";


    /**
     * Returns the DAO's count of rows created, normally 1, or 0 when the insert throws.
     */
    public int addChannel(Channel channel) {

        try {
            return this.channelDao.create(channel);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException create", e);
        }
        return 0;
    }

    /**
     * Reads the stored row first so the nomsgtext flag can be carried over, and changes the passed
     * object in place. With no stored row the object is updated unchanged and the DAO reports 0
     * rows.
     */
    public int updateChannel(Channel channel) {

        try {
            Channel tempChannel = getChannelById(channel.id);
            if (tempChannel != null) {
                //once the stored channel has nomsgtext false, keep it false
                if (!tempChannel.nomsgtext) {
                    channel.nomsgtext = false;
                }
            }
            return this.channelDao.update(channel);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException update", e);
        }
        return 0;
    }

    /**
     * Deletes by the channel's id and returns the number of rows removed, or 0 on error; channel
     * must not be null, because its name is logged first.
     */
    public int deleteChannel(Channel channel) {
        try {
            UoloLogger.info(TAG, "Deleting Channel " + channel.name);
            return this.channelDao.delete(channel);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException delete", e);
        }
        return 0;
    }

    /**
     * Primary-key lookup that returns null both when no row has this id and when the query throws.
     */
    public Channel getChannelById(String groupId) {
        try {
            return this.channelDao.queryForId(groupId);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getById", e);
        }
        return null;
    }

    /**
     * Returns every channel, or an empty list on failure. The exception is logged and sent to
     * Crashlytics, wrapped in the text that NoteUtils builds from the context and the exception.
     */
    public List<Channel> getAllChannels() {
        List<Channel> expenseList = new ArrayList<>();
        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        try {
            // Filling a list made in advance keeps the return value non-null even when the query
            // throws.
            expenseList.addAll(queryBuilder.query());
        } catch (Exception e) {
            UoloLogger.info("ChannelRepository", e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }

        return expenseList;
    }

    public List<String> getAllChannelIds() {
        List<String> channelIds = new ArrayList<>();
        try {
            // The raw query gives each row as a String array whose element 0 is the id column.
            GenericRawResults<String[]> rawResults = this.channelDao.queryRaw("select id from channels");
            UoloLogger.info(TAG, "rawResults: " + rawResults.toString());
            List<String[]> results = rawResults.getResults();
            UoloLogger.info(TAG, "results: " + results.toString());
            for (String[] resultArray : results) {
                UoloLogger.info(TAG, "resultArray: " + resultArray.toString());
                UoloLogger.info(TAG, "result 0: " + resultArray[0]);
                channelIds.add(resultArray[0]);
            }
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
        return channelIds;
    }


    /**
     * Returns null for null or empty input and on any query failure, which also drops batches
     * already loaded. Ids with no row are left out of the result, and rows come back in database
     * order within each batch.
     */
    public List<Channel> getChannelsByIds(List<String> channelIdList) {

        long startTime = new Date().getTime();
        List<Channel> channelList = new ArrayList<>();

        if (channelIdList == null || channelIdList.isEmpty()) {
            UoloLogger.error(TAG, "ids not present");
            return null;
        }
        // A single id skips the query builder and always returns a list, which is empty when the
        // id is unknown.
        if (channelIdList.size() == 1) {
            UoloLogger.info(TAG, "id size: 1");
            Channel channel = this.getChannelById(channelIdList.get(0));
            List<Channel> singleChannelList = new ArrayList<>();
            if (channel != null) {
                UoloLogger.info(TAG, "add channel: " + channel.id);
                singleChannelList.add(channel);
            } else {
                UoloLogger.error(TAG, "channel is null");
            }
            return singleChannelList;
        }
        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelStringWhere = queryBuilder.where();

        List<String> tempIdList = new ArrayList<>();
        // The counter starts at 1 and goes up before each id. So the first batch is sent after 9
        // ids (i reaches 10) and each later batch after 10 more; for 25 ids the batches hold 9, 10
        // and 6 ids.
        int i = 1;
        // query the ids in batches
        for (String id : channelIdList) {
            i++;
            try {
                tempIdList.add(id);
                if (i % 10 == 0) {
                    channelStringWhere.in("id", tempIdList);
                    channelList.addAll(this.channelDao.query(queryBuilder.prepare()));

                    // A fresh builder and Where give the next batch an empty condition instead of
                    // one joined to the previous batch's IN clause.
                    queryBuilder = this.channelDao.queryBuilder();
                    queryBuilder.clear();
                    channelStringWhere = queryBuilder.where();
                    tempIdList.clear();
                }
            } catch (Exception e) {
                UoloLogger.error(TAG, "SQLException getChannelsWithIds1" + e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
                return null;
            }
        }
        // Sends the ids left over that did not fill a batch; skipped when the count ended exactly
        // on a batch boundary.
        if (tempIdList.size() > 0) {
            try {
                channelStringWhere.in("id", tempIdList);
                PreparedQuery<Channel> preparedQuery = queryBuilder.prepare();
                channelList.addAll(this.channelDao.query(preparedQuery));

            } catch (Exception e) {
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
                UoloLogger.errorWithException(TAG, "SQLException getChannelsWithIds2", e);
                return null;
            }
        }
        Date date = new Date();

        long endTime = date.getTime();
        // Milliseconds from entry to the end of the last batch, logged for timing only.
        UoloLogger.info(TAG, "time taken to load groups :: " + (endTime - startTime));

        return channelList;
    }

    /**
     * Unwraps the interface's Channel and hands it to updateChannel, so the nomsgtext rule still
     * applies. Any exception, including one from getChannel, gives 0.
     */
    public int updateChannelFromInterface(NoteChannelInterface channel) {
        try {
            return this.updateChannel(channel.getChannel());
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "SQLException update", e);
        }
        return 0;
    }

    /**
     * Inserts one row at a time. A row that fails is logged and skipped, the rest are still tried,
     * and no count is returned.
     */
    public void insertChannels(List<Channel> channelList) {
        for (int i = 0; i < channelList.size(); i++) {
            try {
                this.channelDao.create(channelList.get(i));
            } catch (SQLException e) {
                UoloLogger.errorWithException(TAG, "SQLException addList", e);
            }
        }
    }

    /**
     * Empties the channels table and passes back clearTable's result; the helper is released
     * through this instance's manager only when that succeeds.
     */
    public boolean clearChannels() {
        boolean status = databaseHelper.clearTable(Channel.class);
        if (status) {
            databaseManager.releaseHelper();
        }

        return status;
    }

    /**
     * True when at least one row has this id; false when none does or the count query throws.
     */
    public boolean existsChannel(String channelId) {
        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelStringWhere = queryBuilder.where();
        try {
            channelStringWhere.eq("id", channelId);
            if (queryBuilder.countOf() > 0) {
                return true;
            }

        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException exists", e);
        }
        return false;
    }

    /**
     * First row whose unique_code equals the argument, or null when none matches or the query
     * fails.
     */
    public Channel getChannelByUniqueCode(String uniqueCode) {
        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelStringWhere = queryBuilder.where();
        try {
            channelStringWhere.eq("unique_code", uniqueCode);
            PreparedQuery<Channel> preparedQuery = queryBuilder.prepare();
            return this.channelDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getChannelByGroupCode", e);
        }
        return null;
    }

    /**
     * Null or empty input throws IllegalArgumentException before anything is built. Each id
     * becomes a LIKE '%id%' test on the admins text, joined by OR: for ["a","b"] the condition is
     * admins LIKE '%a%' OR admins LIKE '%b%'. Returns null on SQL failure.
     */
    public List<Channel> getAdminChannels(List<String> adminIds) {

        if (adminIds == null || adminIds.isEmpty()) {
            throw new IllegalArgumentException("UserIds not present");
        }

        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelWhere = queryBuilder.where();
        try {
            int remaining = adminIds.size();
            for (String adminId : adminIds) {
                channelWhere.like("admins", "%" + adminId + "%");
                // Decrementing before the test puts or() only between clauses, never after the
                // last one.
                if (--remaining > 0) {
                    channelWhere.or();
                }
            }
            PreparedQuery<Channel> preparedQuery = queryBuilder.prepare();
            return this.channelDao.query(preparedQuery);

        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getAdminGroups", e);
        }
        return null;
    }

    /**
     * Builds the same OR chain as raw SQL with ? placeholders and bound arguments, then keeps only
     * rows where both deletion flags are 0. Returns the matching ids, or null on any exception.
     */
    public List<String> getAdminChannelIds(List<String> adminIds) {

        if (adminIds == null || adminIds.isEmpty()) {
            throw new IllegalArgumentException("UserIds not present");
        }

        List<String> queryArgs = new ArrayList<>();
        String rawQuery = "select id from channels where (";
        // Each id except the last is added only if it is non-empty, while the last is always added
        // as the closing clause. For ["a","","b"] the SQL becomes (admins like ? or admins like ?)
        // with arguments %a% and %b%.
        for (int i = 0; i < adminIds.size() - 1; i++) {
            String userId = adminIds.get(i);
            if (!userId.isEmpty()) {
                rawQuery += "admins like ? or ";
                queryArgs.add("%" + userId + "%");
            }

        }
        rawQuery += "admins like ?)";
        queryArgs.add("%" + adminIds.get(adminIds.size() - 1) + "%");
        rawQuery += " and isgroupdelted = 0";
        rawQuery += " and systemIsDeleted = 0";
        UoloLogger.info(TAG, "rawQuery: " + rawQuery);
        try {
            GenericRawResults<String[]> rawResults = this.channelDao.queryRaw(rawQuery, queryArgs.toArray(new String[0]));
            UoloLogger.info(TAG, "rawResults: " + rawResults.toString());
            List<String[]> results = rawResults.getResults();
            UoloLogger.info(TAG, "results: " + results.toString());

            List<String> ans = new ArrayList<>();

            for (String[] resultArray : results) {
                UoloLogger.info(TAG, "resultArray: " + resultArray.toString());
                UoloLogger.info(TAG, "result 0: " + resultArray[0]);
                // Loads each matched row again by id and skips it when isgroupdelted is set; any
                // exception from this lookup lands in the generic catch, and the method then
                // returns null.
                if (this.getChannelById(resultArray[0]).isgroupdelted) {
                    //don't add to the ans
                    continue;
                }
                ans.add(resultArray[0]);
            }
            rawResults.close();
            return ans;
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getAdminGroupIds", e);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception", e);
        }

        return null;
    }


    // TODO: select distinct
    public List<ContactsChannel> getContactsFromAdminChannels(List<String> adminIds) {

        if (adminIds == null || adminIds.isEmpty()) {
            throw new IllegalArgumentException("UserIds not present");
        }

        List<String> queryArgs = new ArrayList<>();
        String rawQuery = "select id, name, subscribers from channels where (";
        for (int i = 0; i < adminIds.size() - 1; i++) {
            String userId = adminIds.get(i);
            if (!userId.isEmpty()) {
                rawQuery += "admins like ? or ";
                queryArgs.add("%" + userId + "%");
            }

        }
        rawQuery += "admins like ?)";
        queryArgs.add("%" + adminIds.get(adminIds.size() - 1) + "%");
        rawQuery += " and type != 3";
        rawQuery += " and isgroupdelted = 0";
        rawQuery += " and systemIsDeleted = 0";
        UoloLogger.info(TAG, "rawQuery: " + rawQuery);
        try {
            GenericRawResults<String[]> rawResults = this.channelDao.queryRaw(rawQuery, queryArgs.toArray(new String[0]));
            UoloLogger.info(TAG, "rawResults: " + rawResults.toString());
            List<String[]> results = rawResults.getResults();
            UoloLogger.info(TAG, "results: " + results.toString());
            List<ContactsChannel> ans = new ArrayList<>();
            for (String[] resultArray : results) {
                // The column order in the select fixes the constructor arguments: id, name,
                // subscribers.
                ans.add(new ContactsChannel(resultArray[0], resultArray[1], resultArray[2]));
            }
            rawResults.close();
            return ans;
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getContactsListFromAdminGroups", e);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception", e);
        }

        return null;
    }

    /**
     * Both ids must be non-empty, or IllegalArgumentException is thrown. Matches rows whose
     * subscribers text contains both ids as substrings and whose type matches 1 through LIKE; null
     * on SQL failure.
     */
    public List<Channel> getCommonChannels(String userId, String contactId) {
        if (userId == null || userId.isEmpty() || contactId == null || contactId.isEmpty()) {
            throw new IllegalArgumentException("One of the user id is empty");
        }

        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelWhere = queryBuilder.where();
        try {
            channelWhere.like("subscribers", "%" + userId + "%");
            channelWhere.and();
            channelWhere.like("subscribers", "%" + contactId + "%");
            channelWhere.and();
            channelWhere.like("type", 1);
            PreparedQuery<Channel> preparedQuery = queryBuilder.prepare();
            return this.channelDao.query(preparedQuery);

        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getCommonGroups", e);
        }
        return null;
    }

    /**
     * Substring match on name, so "math" matches "Applied Mathematics", since SQLite LIKE ignores
     * ASCII case by default; null on failure.
     */
    public List<Channel> searchChannelsByName(String searchText) {

        QueryBuilder<Channel, String> queryBuilder = this.channelDao.queryBuilder();
        Where<Channel, String> channelWhere = queryBuilder.where();
        try {
            channelWhere.like("name", "%" + searchText + "%");
            PreparedQuery<Channel> preparedQuery = queryBuilder.prepare();
            return this.channelDao.query(preparedQuery);

        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getCommonGroups", e);
        }
        return null;
    }


}
