/*
 * Opens the app's SQLite database file through OrmLite, creates its full set of tables on a fresh
 * install, and brings an older schema forward step by step in onUpgrade. DAOs are built lazily by
 * the getters and cached in fields, so the upgrade steps and the rest of the app share the same
 * instances. The upgrade steps use those DAOs to run raw ALTER statements. Two flags set while
 * tables are created during an upgrade tell later steps in the same call to skip columns the new
 * table already has. Some steps end by calling syncMissingChannelUsers, which may queue a
 * user-details request through requestUsersDetail.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.drarobex.notes.commons.database.model.AppInstalls;
import com.drarobex.notes.commons.database.model.AssetDiskCache;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.ExtraDetails;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.commons.database.model.Food;
import com.drarobex.notes.commons.database.model.LoginDetails;
import com.drarobex.notes.commons.database.model.Meal;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.TrackingCoordinates;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.model.community.Attachment;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.commons.database.utils.RequestObject;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OrmLite's open helper calls onCreate when the file has no schema yet and onUpgrade when the
 * stored version is lower than the version passed to the constructor; Android runs both inside a
 * transaction.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	/**
	 * Raising this number makes onUpgrade run on existing installs with oldVersion set to the
	 * stored number, so every new migration step must be guarded by a check against the new value.
	 */
	private static final int DATABASE_VERSION = 31;
	/**
	 * Changing the file name opens a different database, which starts empty and goes through
	 * onCreate instead of onUpgrade.
	 */
	public static final String FILE_NAME = "notes_v1.db";

	/**
	 * Each DAO field stays null until its getter is first called; after that the getter returns
	 * the cached instance.
	 */
	private Dao<User, String> userDao = null;
	private Dao<FileTransfer, String> fileTransferDao = null;
	private Dao<AppInstalls, String> appInstallsDao = null;

	private RuntimeExceptionDao<User, String> userRuntimeDao = null;
	private Dao<Student, String> studentDao = null;
	private RuntimeExceptionDao<Student, String> studentRuntimeDao = null;

	private Dao<Note, String> noteDao = null;
	private RuntimeExceptionDao<Note, String> noteRuntimeDao = null;
	private Dao<Community, String> communityDao = null;
	private RuntimeExceptionDao<Community, String> communityRuntimeDao = null;
	private Dao<Template, String> templateDao = null;
	private RuntimeExceptionDao<Template, String> templateRuntimeDao = null;
	private Dao<Attachment, String> attachmentDao = null;
	private RuntimeExceptionDao<Attachment, String> attachmentRuntimeDao = null;
	private Dao<Channel, String> channelDao = null;
	private RuntimeExceptionDao<Channel, String> channelRuntimeDao = null;
	private Dao<AssetDiskCache, String> assetDiskCacheDao = null;
	private RuntimeExceptionDao<AssetDiskCache, String> assetDiskCacheRuntimeDao = null;
	private Dao<ServerRequest, String> serverRequestDao = null;
	private RuntimeExceptionDao<ServerRequest, String> serverRequestRuntimeDao = null;
	private Dao<Attendance, Integer> attendanceDao = null;
    private Dao<PaymentDetails, Integer> paymentDetailsDao = null;
	private Dao<ExtraDetails, Long> extraDetailsDao = null;
	private Dao<LoginDetails, Long> loginDetailsDao = null;
    private Dao<Meal, Integer> mealDao = null;
    private Dao<Food, Integer> foodDao = null;
	private Dao<Route, String> routeDao = null;
	private Dao<TrackingCoordinates, Integer> trackingCoordinatesDao = null;


	/**
	 * Set by the version 19 step when the LoginDetails and ExtraDetails tables are created from
	 * their current entity classes. Steps 21 to 23 read the LoginDetails flag to skip ALTERs for
	 * columns the new table already has. Both flags start false on each helper instance, so they
	 * only matter within a single onUpgrade call.
	 */
	private boolean loginDetailsTableCreated = false;
	private boolean extraDetailsTableCreated = false;
	/**
	 * Used for NoteUtils preference calls and to build the repositories in
	 * syncMissingChannelUsers.
	 */
	Context context;
	/**
	 * Written by syncMissingChannelUsers and read by requestUsersDetail, so requestUsersDetail
	 * depends on the sync having loaded it first.
	 */
	User loggedInUser;
	/**
	 * Set on the first call to syncMissingChannelUsers and not cleared anywhere in this class, so
	 * later calls on the same instance return at once.
	 */
	private boolean isFetchingMissingChannels = false;

	public DatabaseHelper(Context context) {
		// The null argument means the default cursor factory is used; the version decides whether
		// onCreate or onUpgrade runs when the database is first opened.
		super(context, FILE_NAME, null, DATABASE_VERSION);
		this.context = context;
		UoloLogger.info("DatabaseHelper","Setting loginDetails Flag");
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			UoloLogger.info(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Channel.class);
			TableUtils.createTable(connectionSource, Note.class);
			TableUtils.createTable(connectionSource, Student.class);
			TableUtils.createTable(connectionSource, AssetDiskCache.class);
            TableUtils.createTable(connectionSource, ServerRequest.class);
            TableUtils.createTable(connectionSource, Attendance.class);
            TableUtils.createTable(connectionSource, Meal.class);
            TableUtils.createTable(connectionSource, Food.class);
            TableUtils.createTable(connectionSource, Route.class);
            TableUtils.createTable(connectionSource, TrackingCoordinates.class);
            TableUtils.createTable(connectionSource, PaymentDetails.class);
			TableUtils.createTable(connectionSource, ExtraDetails.class);
			TableUtils.createTable(connectionSource, LoginDetails.class);
			TableUtils.createTable(connectionSource, AppInstalls.class);
			TableUtils.createTable(connectionSource, Community.class);
			TableUtils.createTable(connectionSource, Template.class);
			TableUtils.createTable(connectionSource, Attachment.class);
			TableUtils.createTable(connectionSource, FileTransfer.class);
			UoloLogger.info("DatabaseHelper", "onCreate TestModel2345679");
		} catch (SQLException e) {
			UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
			// Rethrowing fails the open and rolls back the surrounding transaction, so no
			// half-created schema is left behind and no version is recorded.
			throw new RuntimeException(e);
		}
		UoloLogger.info(DatabaseHelper.class.getName(), "created new entries in onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
						  int newVersion) {
		if (oldVersion < 2) {
			try {
				TableUtils.createTable(connectionSource, Student.class);
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
				throw new RuntimeException(e);
			}
		}
		if (oldVersion < 3) {
			try {
				TableUtils.createTable(connectionSource, AssetDiskCache.class);
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
				throw new RuntimeException(e);
			}
		}

		if(oldVersion < 4) {
			try {
				UoloLogger.info("DatabaseHelper", "updating to version 4");
				// The getter caches the DAO in its field, so this local copy and later getNoteDao
				// calls share one instance.
				Dao<Note, String> noteDao = getNoteDao();
				// SQLite's ALTER TABLE adds one column per statement, so each new column needs its
				// own executeRaw call. If one statement fails, the rest of the block is skipped.
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN total_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN read_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN positive_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN neutral_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN negative_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN response_text TEXT");
			} catch(SQLException e) {
				// This catch logs the error without rethrowing, so the upgrade carries on to
				// version 5 even if the notes columns were not added.
				UoloLogger.errorWithException("DatabaseHelper", "SQLException", e);
				UoloLogger.error("DatabaseHelper", "ERROROROROOR. ABORT!");
				UoloLogger.wtfWithException("DatabaseHelper", "This Shoudln't have happened", e);
			}
		}

		if(oldVersion < 5) {

			UoloLogger.info("DatabaseHelper", "updating to version 5");
			try {
                TableUtils.createTable(connectionSource, ServerRequest.class);
            }

			catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
				throw new RuntimeException(e);
			}
		}
        if(oldVersion < 6) {

            UoloLogger.info("DatabaseHelper", "updating to version 6. Adding Smart Parent Tables");
            try {
                TableUtils.createTable(connectionSource, Attendance.class);
                TableUtils.createTable(connectionSource, Meal.class);
                TableUtils.createTable(connectionSource, Food.class);
                TableUtils.createTable(connectionSource, Route.class);
                TableUtils.createTable(connectionSource, TrackingCoordinates.class);
            }

            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
                throw new RuntimeException(e);
            }
        }

        if(oldVersion < 7) {
            UoloLogger.info("DatabaseHelper", "updating to version 7. Adding email to User table");
            try {
                Dao<User, String> userDao = getUserDao();
                // A failure here is only logged, unlike the create-table steps above.
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN email INTEGER");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
            }
        }
        if(oldVersion < 8) {
            UoloLogger.info("DatabaseHelper", "updating to version 8. Adding has_watermark to Note table");
            try {
                Dao<Note, String> noteDao = getNoteDao();
                // The notes and channels changes use separate try blocks, so a failure on one
                // table does not stop the ALTERs on the other.
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN has_watermark BOOL");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
            UoloLogger.info("DatabaseHelper", "Adding watermark_enabled, watermark_text to Channel table");
            try {
                Dao<Channel, String> channelDao = getChannelDao();
                channelDao.executeRaw("ALTER TABLE `channels` ADD COLUMN watermark_enabled BOOL");
                channelDao.executeRaw("ALTER TABLE `channels` ADD COLUMN watermark_text TEXT");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
        }

        if(oldVersion < 9) {
            UoloLogger.info("DatabaseHelper", "updating to version 9. Adding upvote fields to Note table");
            try {
                Dao<Note, String> noteDao = getNoteDao();
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN user_upvote_response INTEGER");
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN upvote_count INTEGER");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
            UoloLogger.info("DatabaseHelper", "Adding show_group_details to Channel table");
            try {
                Dao<Channel, String> channelDao = getChannelDao();
                channelDao.executeRaw("ALTER TABLE `channels` ADD COLUMN show_members BOOL");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
        }
        if(oldVersion < 10) {
            UoloLogger.info("DatabaseHelper", "updating to version 10. Adding child_references to User table");
            try {
                Dao<User, String> userDao = getUserDao();
                // All four user columns share one try block, so a failure on the first statement
                // leaves the other three columns unadded.
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN child_references TEXT");
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN pid TEXT");
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN class_id TEXT");
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN class_name TEXT");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
            }
            UoloLogger.info("DatabaseHelper", "adding note_msg_id in notes table");
            try {
                Dao<Note, String> noteDao = getNoteDao();
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN note_msg_id TEXT");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
        }

        if(oldVersion < 11) {
            UoloLogger.info("DatabaseHelper", "updating to version 11. Adding child_references to User table");
            try {
                Dao<User, String> userDao = getUserDao();
                userDao.executeRaw("ALTER TABLE `users` ADD COLUMN individual_channels TEXT");
            }
            catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create database", e);
            }
        	UoloLogger.info("DatabaseHelper", "updating to version 11. Adding child_references to User table");
            try {
                Dao<Note, String> noteDao = getNoteDao();
                // The three notes columns share a try block separate from the users change above,
                // so each table succeeds or fails on its own.
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN recipient_read_ts TIMESTAMP");
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN read_users TEXT");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN read_users_lastsync_ts TEXT");
            } catch (SQLException e) {
                UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
            }
		}
        if (oldVersion<12){
			try {
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN is_user_questioned INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN user_questioned_count INTEGER");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN file_name TEXT");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN extension_type TEXT");
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
			}
		}
		if (oldVersion<13)
		{
			try {
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN retry_count INTEGER");
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
			}
		}
		if (oldVersion<14){
			try {
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `users` ADD COLUMN wmtext_individual TEXT");
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
			}
		}
		if (oldVersion<15){
			try {
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN bitmap_resolution TEXT");
			} catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't alter database", e);
			}
		}
        if(oldVersion<16)
		{
			try {
				UoloLogger.info("DatabaseHelper", "Adding PaymentDetails table");
				// Unlike the early create-table steps, a failure here is logged only and the
				// upgrade continues.
				TableUtils.createTable(connectionSource, PaymentDetails.class);
				UoloLogger.info("DatabaseHelper", "Adding PaymentDetails table is successfull");
			}
			catch (SQLException e) {
				UoloLogger.errorWithException(DatabaseHelper.class.getName(), "can't create PaymentDetails Table", e);
			}
		}
		if(oldVersion<17){
			try {
				UoloLogger.info("DatabaseHelper", "Adding fb_share_status column to notes table");
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN fb_share_status INTEGER");
				UoloLogger.info("DatabaseHelper", "Adding fb_share_status column is successfull");
			} catch (SQLException e) {
				UoloLogger.error("DatabaseHelper", "Fialed to alter notes table to add fb_share_status" + e.getMessage());
			}

		}
		if(oldVersion<18){
			try {
				UoloLogger.info("DatabaseHelper", "Adding fbshortlink column to notes table");
				Dao<Note, String> noteDao = getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN fbshortlink TEXT");
				UoloLogger.info("DatabaseHelper", "Adding fbshortlink column is successfull");
			} catch (SQLException e) {
				UoloLogger.error("DatabaseHelper", "Fialed to alter notes table to add fbshortlink" + e.getMessage());
			}

		}


		if(oldVersion<19)
		{
			try {
				Dao<Channel, String>channelDao=getChannelDao();
				// The ALTER runs first in this shared try block. If it throws, the two table
				// creations, the Food and Meal rebuild and the login-details flag are all skipped,
				// and loginDetailsTableCreated stays false, so step 21 will then try to alter
				// logindetails.
				channelDao.executeRaw("ALTER TABLE `channels` ADD COLUMN isgroupdelted BOOLEAN");
				TableUtils.createTable(connectionSource, ExtraDetails.class);
				extraDetailsTableCreated=true;
				TableUtils.createTable(connectionSource, LoginDetails.class);
				loginDetailsTableCreated=true;
				// Passing true ignores errors from the drop, so a missing table does not abort the
				// step. Any existing Food and Meal rows are lost when the tables are recreated.
				TableUtils.dropTable(connectionSource, Food.class,true);
				TableUtils.dropTable(connectionSource, Meal.class,true);
				TableUtils.createTable(connectionSource, Food.class);
				TableUtils.createTable(connectionSource, Meal.class);
				// Stores a flag in NoteUtils for the code that reads the new login details; it is
				// set only when every statement above succeeded.
				NoteUtils.setLoginDetailsFlag(context,true);



			}
			catch (SQLException e){
				UoloLogger.error("DatabaseHelper", e.getMessage());
			}


		}
		if(oldVersion<20)
		{
			try {
				Dao<User, String>userDao=getUserDao();
				Dao<Note, String> noteDao = getNoteDao();
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN barcode LONG");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN blood_group TEXT");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN dob TEXT");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN parent_name TEXT");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN div_info TEXT");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN address TEXT");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN isverified BOOLEAN");
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN validity TEXT");
                TableUtils.createTable(connectionSource, AppInstalls.class);
			}
			catch (SQLException e){
				UoloLogger.error("DatabaseHelper", e.getMessage());
			}
		}
		if (oldVersion<21)
		{
			try{
				// The LoginDetails DAO can be built even if the table was just created in step 19,
				// because the getter only builds the DAO object.
				Dao<LoginDetails, Long>loginDetailsDao=getLoginDetailsDao();
				// A table created during this upgrade already has the new columns
				if (!loginDetailsTableCreated){
					loginDetailsDao.executeRaw("ALTER TABLE `logindetails` ADD COLUMN loggingallowed INTEGER");
					loginDetailsDao.executeRaw("ALTER TABLE `logindetails` ADD COLUMN voicenoteduration INTEGER");
				}
			}
			catch (SQLException e){
				UoloLogger.error("DatabaseHelper",e.getMessage());
			}
		}
		if (oldVersion<22){
			try{
				Dao<LoginDetails, Long>loginDetailsDao=getLoginDetailsDao();
				// This assigns the noteDao field directly rather than a local variable, which
				// gives the same cached instance getNoteDao would return.
				noteDao=getNoteDao();
				if (!loginDetailsTableCreated){
					loginDetailsDao.executeRaw("ALTER TABLE `logindetails` ADD COLUMN pdfmaxsize INTEGER");
				}
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN errormessage TEXT");
				// The sync reads the logged-in user, so it only runs when a user id is stored;
				// otherwise there is nothing to fetch.
				if (!TextUtils.isEmpty(NoteUtils.getLoggedInUserId(context))) {
					UoloLogger.info("DatabaseHelper", " User logged in, so making entry in server repository");
					syncMissingChannelUsers();
				} else {
					UoloLogger.info("DatabaseHelper", "user loggedout no need to set any fetchINDIECHANNELS entry");
				}
			}
			catch (SQLException e){
				UoloLogger.error("DatabaseHelper",e.getMessage());
			}
			
		}
		if (oldVersion<23){
			try{
				Dao<LoginDetails, Long>loginDetailsDao=getLoginDetailsDao();
				noteDao=getNoteDao();
				// These statements repeat step 22's columns, each in its own inner try. For a
				// database already at 22, only this step runs: both ALTERs fail because the
				// columns exist, the inner catches log that, and control still reaches the sync
				// below.
				if (!loginDetailsTableCreated){
					try{loginDetailsDao.executeRaw("ALTER TABLE `logindetails` ADD COLUMN pdfmaxsize INTEGER");
					UoloLogger.info("DatabaseHelper","pdfmaxsize coulmn added");
					}
					catch (Exception e){
                        UoloLogger.info("DatabaseHelper","pdfmaxsize Middle exception "+e.getMessage());
					}
				}
					try
					{noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN errormessage TEXT");

					UoloLogger.info("DatabaseHelper","errormessage column added");
					}
					catch (Exception e){
                        UoloLogger.info("DatabaseHelper","errormessage Middle exception "+e.getMessage());
					}

				// When an upgrade starts below 22, steps 22 and 23 both reach this call. The
				// second call returns at once because isFetchingMissingChannels was set by the
				// first.
				if (!TextUtils.isEmpty(NoteUtils.getLoggedInUserId(context))) {
					UoloLogger.info("DatabaseHelper", " User logged in, so making entry in server repository");
					syncMissingChannelUsers();
				} else {
					UoloLogger.info("DatabaseHelper", "user loggedout no need to set any fetchINDIECHANNELS entry");
				}
				
			}
			catch (SQLException e){
				UoloLogger.info("DatabaseHelper","did not update properly");
				UoloLogger.info("DatabaseHelper", e.getMessage());
			}
		}
		if (oldVersion<24)
		{
			try{
				// All three columns share one try block, so if adding hmessage fails, schedulets
				// and schedulestate are not added either. This step catches any Exception rather
				// than only SQLException.
				noteDao=getNoteDao();
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN hmessage TEXT");
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN schedulets DATE");
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN schedulestate INTEGER");
				UoloLogger.info("DatabaseHelper","schedulets column added");

			}
			catch (Exception e){
				UoloLogger.info("DatabaseHelper","schedulets Middle exception "+e.getMessage());
			}
		}
		if (oldVersion<25)
		{
			try{
					channelDao=getChannelDao();
                    noteDao=getNoteDao();
                    userDao=getUserDao();
                    // These ALTERs touch three tables in one try block.
                    // NoteUtils.markEmptyChannels runs only when all three succeed.
                    channelDao.executeRaw("ALTER TABLE `channels` ADD COLUMN nomsgtext BOOLEAN");
                    UoloLogger.info("DatabaseHelper","nomsgtext column added in channel");
					noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN mmpathcdn TEXT");
					UoloLogger.info("DatabaseHelper","mmpathcdn column added in notes");
					userDao.executeRaw("ALTER TABLE `users` ADD COLUMN isclientadmin BOOLEAN");
                    UoloLogger.info("DatabaseHelper","isclientadmin column added in user");
					NoteUtils.markEmptyChannels(context);

			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","mmpathcdn Middle exception "+e.getMessage());
			}
		}
        if (oldVersion<26)
        {
            try{
                // Both tables are built from their current entity classes. If Community fails,
                // Template is not attempted.
                TableUtils.createTable(connectionSource, Community.class);
				TableUtils.createTable(connectionSource, Template.class);
            }
            catch (Exception e){
                e.printStackTrace();
                UoloLogger.info("DatabaseHelper","mmpathcdn Middle exception "+e.getMessage());
            }
        }
		if (oldVersion<27)
		{
			try{
				// Attachment is created before the community ALTER. If table creation throws, the
				// ctype column is not added, and the failure is both logged and reported to
				// Crashlytics.
				TableUtils.createTable(connectionSource, Attachment.class);
				communityDao=getCommunityDao();
				communityDao.executeRaw("ALTER TABLE `community` ADD COLUMN ctype int");
			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","Attachment table creation exception "+e.getMessage());
				Crashlytics.logException(e);
			}
		}

		if (oldVersion<28)
		{
			try{
				userDao=getUserDao();
				// Like steps 27 to 31, a failure here is reported to Crashlytics as well as
				// logged, and the upgrade continues.
				userDao.executeRaw("ALTER TABLE `users` ADD COLUMN uid TEXT");
			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","Users table creation exception "+e.getMessage());
				Crashlytics.logException(e);
			}
		}

		if (oldVersion<29)
		{
			try{
				noteDao=getNoteDao();
                noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN isNotify BOOLEAN");
			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","Notes table creation exception "+e.getMessage());
				Crashlytics.logException(e);
			}
		}

		if (oldVersion<30)
		{
			try{
				noteDao=getNoteDao();
				noteDao.executeRaw("ALTER TABLE `notes` ADD COLUMN note_received_ts LONG");
			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","Notes table creation exception "+e.getMessage());
				Crashlytics.logException(e);
			}
		}

		if (oldVersion<31)
		{
			try{
				// This is the latest step and matches DATABASE_VERSION. A new step would follow
				// this block with the next number.
				TableUtils.createTable(connectionSource,FileTransfer.class);
			}
			catch (Exception e){
				e.printStackTrace();
				UoloLogger.info("DatabaseHelper","Notes table creation exception "+e.getMessage());
				Crashlytics.logException(e);
			}
		}
		// Runs after every upgrade, whether or not any step failed, so the sync flag is set even
		// when some columns were not added.
		NoteUtils.setSyncFlag(context,true);
	}

	/**
	 * Close the database connections and clear the cached user DAO.
	 */
	@Override
	public void close() {
		// Only userDao is reset here; the other cached DAO fields keep their instances after
		// close.
		super.close();
		userDao = null;
	}

	/**
	 * Deletes every row of the given entity's table but keeps the table itself. It reports an
	 * SQLException by returning false instead of throwing, so callers must check the result.
	 */
	public boolean clearTable(Class classZ) {
		try {
			TableUtils.clearTable(connectionSource, classZ);
			return true;
		} catch (SQLException e) {
			UoloLogger.errorWithException("DatabaseHelper", "SQLException", e);
			return false;
		}
	}

	/**
	 * Builds the DAO through OrmLite on the first call and returns the cached field after that;
	 * every getter below follows the same pattern. The upgrade steps call these getters, so a DAO
	 * may already exist before any other code asks for it.
	 */
	public Dao<User, String> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<FileTransfer, String> getFileTransferDao() throws SQLException {
		if (fileTransferDao == null) {
			fileTransferDao = getDao(FileTransfer.class);
		}
		return fileTransferDao;
	}
	public Dao<AppInstalls, String> getAppInstallsDao() throws SQLException {
		if (appInstallsDao == null) {
			appInstallsDao = getDao(AppInstalls.class);
		}
		return appInstallsDao;
	}
	public Dao<Student, String> getStudentDao() throws SQLException {
		if (studentDao == null) {
			studentDao = getDao(Student.class);
		}
		return studentDao;
	}

	public Dao<Note, String> getNoteDao() throws SQLException {
		if (noteDao == null) {
			noteDao = getDao(Note.class);
		}
		return noteDao;
	}

	public Dao<Community, String> getCommunityDao() throws SQLException {
		if (communityDao == null) {
			communityDao = getDao(Community.class);
		}
		return communityDao;
	}

	public Dao<Attachment, String> getAttachmentDao() throws SQLException {
		if (attachmentDao == null) {
			attachmentDao = getDao(Attachment.class);
		}
		return attachmentDao;
	}

	public Dao<Template, String> getTemplateDao() throws SQLException {
		if (templateDao == null) {
			templateDao = getDao(Template.class);
		}
		return templateDao;
	}

	public Dao<Channel, String> getChannelDao() throws SQLException {
		if (channelDao == null) {
			channelDao = getDao(Channel.class);
		}
		return channelDao;
	}

	public Dao<AssetDiskCache, String> getAssetDiskCacheDao() throws SQLException {
		if (assetDiskCacheDao == null) {
			assetDiskCacheDao = getDao(AssetDiskCache.class);
		}
		return assetDiskCacheDao;
	}

	public Dao<ServerRequest, String> getServerRequestDao() throws SQLException {
		if (serverRequestDao == null) {
			serverRequestDao = getDao(ServerRequest.class);
		}
		return serverRequestDao;
	}

	public Dao<Attendance, Integer> getAttendanceDao() throws SQLException {
		if (attendanceDao == null) {
			attendanceDao = getDao(Attendance.class);
		}
		return attendanceDao;
	}

    public Dao<Meal, Integer> getMealDao() throws SQLException {
        if (mealDao == null) {
            mealDao = getDao(Meal.class);
        }
        return mealDao;
    }

    public Dao<Food, Integer> getFoodDao() throws SQLException {
        if (foodDao == null) {
            foodDao = getDao(Food.class);
        }
        return foodDao;
    }
	public Dao<Route, String> getRouteDao() throws SQLException {
		if (routeDao == null) {
			routeDao = getDao(Route.class);
		}
		return routeDao;
	}

	public Dao<TrackingCoordinates, Integer> getTrackingCoordinatesDao() throws SQLException {
		if (trackingCoordinatesDao == null) {
			trackingCoordinatesDao = getDao(TrackingCoordinates.class);
		}
		return trackingCoordinatesDao;
	}
    public Dao<PaymentDetails, Integer> getPaymentDetailsDao() throws SQLException {
        if (paymentDetailsDao == null) {
            paymentDetailsDao = getDao(PaymentDetails.class);
        }
        return paymentDetailsDao;
    }
	public Dao<ExtraDetails, Long> getExtraDetailsDao() throws SQLException {
		if (extraDetailsDao == null) {
			extraDetailsDao = getDao(ExtraDetails.class);
		}
		return extraDetailsDao;
	}
	/**
	 * Used in steps 21 to 23 to alter logindetails, and its result is then cached like the other
	 * DAOs.
	 */
	public Dao<LoginDetails, Long> getLoginDetailsDao() throws SQLException {
		if (loginDetailsDao == null) {
			loginDetailsDao = getDao(LoginDetails.class);
		}
		return loginDetailsDao;

	}
	/**
	 * Loads the logged-in user and splits its comma-separated individual_channels, keeping each id
	 * that has no local channel. For example, with "a,b,c" where only b is stored, a and c are
	 * passed on. An empty field splits into one empty string, which requestUsersDetail drops,
	 * ending with its empty-array log.
	 */
	public void syncMissingChannelUsers() {
		if (isFetchingMissingChannels) {
			return;
		}
		isFetchingMissingChannels = true;
		try {
			ChannelRepository channelRepository = new ChannelRepository(context);
			UserRepository userRepository = new UserRepository(context);
			loggedInUser = userRepository.getUserById(NoteUtils.getLoggedInUserId(context));
			List<String> userIds = new ArrayList<>();
			// A missing user or a null individual_channels field throws here. The exception is
			// caught below and reported instead of failing the database upgrade that called this.
			for (String uid : loggedInUser.individual_channels.split(",")) {
				if (!channelRepository.existsChannel(uid)) {
					userIds.add(uid);
				}
			}
			// Skipping the request when every channel already exists avoids queuing an empty
			// server request.
			if (userIds.size() > 0) {
				requestUsersDetail(userIds);
			}
		}
		catch (Exception e){
			// Wraps the details built by NoteUtils in a new Exception so the report carries that
			// context instead of only the original stack trace.
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context,e,null).toString()));
		}
	}


	/**
	 * Builds a JSON request from NoteUtils' base request plus a request name and the user id
	 * array, then stores it as a ServerRequest row through the repository instead of calling the
	 * server directly.
	 */
	private void requestUsersDetail(List<String> userIds) {
		try {
			// loggedInUser is only set by syncMissingChannelUsers, so this returns early if the
			// user could not be loaded.
			if (loggedInUser == null) {
				UoloLogger.error(TAG, "loggedin user is null");
				return;
			}
			JSONArray userIdsArray = new JSONArray();
			for (String uid : userIds) {
				// Null and empty ids come from stray commas or an empty individual_channels field,
				// so they are skipped before the array is checked for size.
				if (uid == null || uid.isEmpty()) {
					continue;
				}
				userIdsArray.put(uid);
			}
			if (userIdsArray.length() == 0) {
				UoloLogger.error(TAG, "empty json array");
				return;
			}
			// A JSONException while building the request is reported here, separately from the
			// outer catch, which handles other failures such as the repository insert.
			try {
				JSONObject baseRequestObject = NoteUtils.getBaseRequest(loggedInUser, context);
				baseRequestObject.put("request", "usersdetail/v3.0");
				baseRequestObject.put("userids", userIdsArray);
				ServerRequestRepository serverRequestRepository = new ServerRequestRepository(context);
				serverRequestRepository.insertRequest(new ServerRequest(new RequestObject(baseRequestObject.toString())));
				UoloLogger.error(TAG, "get missing users record created");
			} catch (JSONException e) {
				UoloLogger.errorWithException(TAG, "JSONException", e);
				Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context,e,null).toString()));
			}
		}
		catch (Exception e){
			UoloLogger.info(TAG,e.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context,e,null).toString()));
		}
	}


}
