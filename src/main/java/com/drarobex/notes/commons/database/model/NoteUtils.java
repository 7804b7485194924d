/*
 * Converts between the server's JSON payloads and the app's local models, and keeps the app's
 * settings in shared preferences. Decoders such as decodeLoginData, parseUser, parseChannel and
 * parseNote turn JSON objects into User, Channel, Note and Student objects. During login they also
 * save login details through LoginDetailsRepository and ExtraDetailRepository, and
 * updateLoginDetails(Context) then copies the saved record into the "app_pref" preferences file.
 * The getBaseRequest variants read the token, login id and device id back from that file, so login
 * details must be stored before any request is built. The module checks re-parse the user's stored
 * module list on each call, and a static list of undelivered message ids is shared through a
 * getter and a setter.
 */
package com.drarobex.notes.commons.database.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.drarobex.notes.commons.communication.QuizServiceStartEvent;
import com.drarobex.notes.commons.database.Data.AppInstallsRepository;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.ExtraDetailRepository;
import com.drarobex.notes.commons.database.Data.LoginDetailsRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.AnalyticsEvent;
import com.drarobex.notes.commons.database.loginmodel.LoginDetailsDto;
import com.drarobex.notes.commons.database.model.quiz.Question;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.database.model.quiz.QuizUploaderObject;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.DeviceDetailsUtils;
import com.drarobex.notes.commons.utils.LocalNotifcationutils;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The string constants serve as JSON keys, request names and preference
 * keys for the decoders, request builders and preference helpers below, so changing a value
 * changes both what is sent and what is read back.
 */
public class NoteUtils {

	/**
	 * Labels for what started a sync. Unlike most constants here they are not final, so any code
	 * can reassign them.
	 */
	public static String appOpen = "appopen";
	public static String swipeToRefresh = "pull";
	public static String syncButton = "sync";
	public static String moreFlag = "moreflag";
	public static String onConnect = "onnetwork";
	public static String periodic = "periodic";
	public static String serviceRestart = "restart";
	public static String gcmNewNotes = "gcmnewnotes";
	public static String gcmRefresh = "gcmrefresh";
	/**
	 * Sent as the version field by every getBaseRequest variant and by getBaseRequestByContext.
	 */
	public static final String VERSION = "3.0";
	public static final int WRONG_REQUEST = 501;
	public static final int AUTH_FAILED = 502;
	public static final int INCORRECT_DATA = 503;
	public static final int WRONG_GROUP_CODE = 504;
	public static final int RESPONSE_UNAUTHOROIZED = 403;
	public static final int RESPONSE_TOKEN_EXPIRED = 502;
	public static final int RESPONSE_DUPLICATE_REQUEST = 603;
	// status codes for OTP generation and verification
	public static final int STATUS_RECOVERY_USER_NOT_FOUND = 600;
	public static final int STATUS_RECOVERY_TRY_LIMIT_EXCEEDED = 601;
	public static final int STATUS_OTP_KEY_MISMATCH = 607;
	public static final int STATUS_OTP_OTP_MISMATCH = 608;
	public static final int NO_MORE_NOTES = 0;
	public static final int MORE_NOTES = 1;
	/**
	 * Written as the src field by getBaseRequest(User, Context) and getBaseRequestByContext; the
	 * UserObject and Note variants leave src out.
	 */
	public static final int REQUEST_SOURCE_VALUE = 1;
	/**
	 * Stored under ALLOW_EXIT_GROUP by setExitGroupAllowed. getAllowExitGroup falls back to
	 * EXIT_GROUP_NOT_ALLOWED when nothing is stored.
	 */
	public static final int EXIT_GROUP_ALLOWED = 1;
	public static final int EXIT_GROUP_NOT_ALLOWED = 0;
	/**
	 * Placeholder divid that every decoder uses when the divid key is missing or not an integer.
	 * isSmartParentEnabled treats "0" as having no division.
	 */
	public static final String NO_DIVID = "0";
	public static final String JSON_DIV_NAME = "divname";
	public static final String JSON_WORD_EXCEL = "isattachmentallowed";
	public static final int DELETE_SCHEDULE_NOTE_FAILED = 512;
	public static final int DELAYED_COMPOSE_NOTE = 611;
	public static final int INVALID_SCHEDULE_NOTE = 513;
	public static final int DELETE_NOTE_BATCH_COUNT = 50;
	/**
	 * Role ids are compared with User.roleid as strings. decodeLoginData checks ROLE_TEACHER to
	 * leave the logged-in user out of the student list.
	 */
	public static final int ROLE_PARENT = 6;
	public static final int ROLE_TEACHER = 7;
	public static final int ROLE_STUDENT = 8;

	public static final String LOCATION_PROVIDER_NETWORK = "N";
	public static final String LOCATION_PROVIDER_GPS = "G";


	/**
	 * Direction values accepted by animateView; any other value does nothing.
	 */
	public static final int animateLeftDirection = 1;
	public static final int animateRightDirection = 2;

	/**
	 * Request names carry their API version after a slash. The event name is sent by every
	 * settings, acknowledgement and link-click builder in this class.
	 */
	public static final String JSON_REQUEST_PING = "ping/v3.0";
	public static final String JSON_REQUEST_EVENT = "event/v3.0";

	public static final String JSON_REQUEST_SUBMIT_QUIZ = "submit_quiz";


	/**
	 * JSON keys start here. Some pairs hold the same string, such as JSON_LAST_SYNC_TS and
	 * JSON_LASTSYNCTS, JSON_ROLEID and JSON_ROLE_ID, or JSON_MSG_READ_TS and JSON_MSGREADTS, so
	 * either constant of a pair reads the same field.
	 */
	public static final String JSON_REQUEST = "request";
	public static final String JSON_REQUEST_ID = "requestid";
	public static final String JSON_REQUEST_SOURCE = "source";
	public static final String JSON_NEW_TOKEN = "newtoken";
	public static final String JSON_REQUEST_SRC = "src";
	public static final String JSON_REQUEST_VERSION = "version";
	public static final String JSON_USERID = "userid";
	public static final String JSON_USERID_JOIN = "userid_join";
	public static final String JSON_COMPOSER_ID = "composer_id";
	public static final String JSON_GROUPS = "groups";
	public static final String JSON_MEMBERS = "members";
	public static final String JSON_ADMINS = "admins";
	public static final String JSON_ADMIN_GROUPS = "admingroups";
	public static final String JSON_COUNT = "count";
	public static final String JSON_USER = "user";
	public static final String JSON_NOTES_ACK = "notes_ack";
	public static final String JSON_IS_CLIENT_ADMIN = "isclientadmin";
	public static final String JSON_NEW_STORY = "new_story";
	public static final String JSON_KEY = "key";
	public static final String JSON_VALUE = "value";
	public static final String JSON_DATA = "data";
	public static final String JSON_USERS = "users";
	public static final String JSON_VERSION = "version";
	public static final String JSON_VERSION_VALUE_UPDATE_API = "3.1";
	public static final String JSON_VERSION_VALUE = "3.0";
	public static final String JSON_NAME = "name";
	public static final String JSON_STATUS = "status";
	public static final String JSON__ID = "_id";
	public static final String JSON_MODULE_ID = "moduleid";
	public static final String JSON_MODULES = "modules";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_USERNAME = "username";
	public static final String JSON_FNAME = "fname";
	public static final String JSON_LNAME = "lname";
	public static final String JSON_ISVERIFIED = "isverified";
	public static final String JSON_VALIDITY = "validity";
	public static final String JSON_IS_DELETED = "isdeleted";
	public static final String JSON_BLOOD_GROUP = "bloodgroup";
	public static final String JSON_BARCODE = "barcodeid";
	public static final String JSON_DOB = "dob";
	public static final String JSON_DESCRIPTION = "description";
	public static final String JSON_ROLEID = "roleid";
	public static final String JSON_ROLE = "role";
	public static final String JSON_STATE = "state";
	public static final String JSON_CHANNEL_ID = "channelid";
	public static final String JSON_EVENT_ID = "eventid";
	public static final String JSON_TYPE = "type";
	public static final String JSON_ROLE_ID = "roleid";
	public static final String JSON_LOCATION_TYPE = "locationtype";
	public static final String JSON_LOCATION = "location";
	public static final String JSON_UNIQUE_CODE = "uniquecode";
	public static final String JSON_LAST_SYNC_TS = "lastsyncts";
	public static final String JSON_LASTSYNCTS = "lastsyncts";
	public static final String JSON_TOTAL = "total";
	public static final String JSON_READ_COUNT = "readcount";
	public static final String JSON_POSITIVE = "positive";
	public static final String JSON_NEUTRAL = "neutral";
	public static final String JSON_NEGATIVE = "negative";
	public static final String JSON_RESPONSE_TEXT = "resptxt";
	public static final String JSON_READ_TS = "readts";
	public static final String JSON_CAPTURE_TIME = "capturetime";
	/**
	 * Audit fields found on users, channels and notes. The four time fields are parsed with
	 * DateUtils.parseDateTime and are left unset when the value is empty or cannot be parsed.
	 */
	public static final String JSON_SYSTEM_CREATED_BY = "systemCreatedBy";
	public static final String JSON_SYSTEM_UPDATED_BY = "systemUpdatedBy";
	public static final String JSON_SYSTEM_CREATED_AT = "systemCreatedAt";
	public static final String JSON_SYSTEM_UPDATED_AT = "systemUpdatedAt";
	public static final String JSON_SYSTEM_IS_DELETED = "systemIsDeleted";
	/**
	 * schedulets is the schedule key that parseNotePartial reads and getNoteJson writes.
	 * parseNote, parseScheduledNote and getNoteRequestData use scheduledts (JSON_SCHEDULE_TS)
	 * instead.
	 */
	public static final String JSON_SYSTEM_SCHEDULE_AT = "schedulets";
	public static final String JSON_PID = "pid";
	public static final String JSON_CLASS_NAME = "classname";
	public static final String JSON_PARENT_NAME = "parentname";
	public static final String JSON_CELL = "cell";
	public static final String JSON_SMS = "sms";
	public static final String JSON_EMAIL_VERIFIED = "emailverified";
	public static final String JSON_MOBILE_1 = "mobile1";
	public static final String JSON_MOBILE_2 = "mobile2";
	public static final String JSON_RESPONSE = "response";
	public static final String JSON_RESPONSE_CODE = "response_code";
	public static final String JSON_STATUS_CODE = "statusCode";
	public static final String JSON_SUCCESS = "success";
	public static final String JSON_AUTO_APPROVAL = "autoapproval";
	/**
	 * There are two spellings of the profile picture key; the decoders in this class read only
	 * profilepicpath.
	 */
	public static final String JSON_PROFILE_PIC_PATH = "profilepicpath";
	public static final String JSON_PROFILE_PICT_PATH = "profilepictpath";

	public static final String JSON_MORE = "more";
	public static final String JSON_UID = "uid";
	public static final String JSON_CLASS_ID = "classid";
	public static final String JSON_CLASS_ORDER = "corder";
	public static final String JSON_USER_REFERENCES = "userreferences";
	public static final String JSON_CHILD_LIST = "childlist";

	public static final String JSON_GTYPE = "gtype";

	public static final String JSON_USER_EDIT_ID = "user_edit_id";
	public static final String JSON_USER_REMOVE_ID = "user_remove_id";
	public static final String JSON_USER_ADMIN_ID = "user_admin_id";
	public static final String VIEW_STATS = "View Stats";

	/**
	 * Note fields. lid is the note's local id, which getBaseRequest with a Note also reuses as the
	 * request id.
	 */
	public static final String JSON_ID = "id";
	public static final String JSON_LOCAL_ID = "lid";
	public static final String JSON_GROUP = "group";
	public static final String JSON_MSG = "msg";
	public static final String JSON_HAS_WATERMARK = "haswm";
	public static final String JSON_TITLE = "title";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_MSG_TYPE = "msgtype";
	public static final String JSON_MMTYPE = "mmtype";
	public static final String JSON_MMPATH = "mmpath";
	public static final String JSON_MMPATH_LOCAL = "mmpath_local";
	public static final String JSON_MMSIZE = "mmsize";
	public static final String JSON_SRC = "src";
	public static final String JSON_GROUP_ID = "group_id";
	public static final String JSON_LOGIN_ID = "login_id";
	public static final String JSON_TOKEN = "token";
	public static final String JSON_PWD = "pwd";
	public static final String JSON_RECIEVER_ID = "recieverid";
	public static final String JSON_NOTE_IDS = "noteids";
	public static final String JSON_DELIVERED_TS = "deliveredts";
	public static final String JSON_SCHEDULED_NOTES = "schedulednotes";
	public static final String JSON_HMSG = "hmsg";
	public static final String JSON_NOTES_MSG_ID = "notesmsgid";
	public static final String JSON_NOTE_TYPE = "notetype";
	/**
	 * parseNote reads notetype. getNoteRequestData and getNoteJson write note_type.
	 * parseNotePartial accepts either one and prefers notetype.
	 */
	public static final String JSON_NOTE__TYPE = "note_type";


	/**
	 * Many of the following strings serve both as keys in the login-details JSON and as preference
	 * keys. The setters store each server value under the same name it arrived with.
	 */
	public static final String ALLOW_EXIT_GROUP = "exitgroupallowed";

	public static final String JSON_DIVID = "divid";
	public static final String JSON_DIVINFO = "divinfo";
	public static final String JSON_EXISTS = "exists";
	public static final String JSON_STATS = "stats";
	public static final String JSON_USERS_DETAIL = "usersdetail/v3.0";
	public static final String JSON_USER_DETAILS = "userdetails";
	public static final String JSON_SUBSCRIBERS = "subscribers";
	public static final String JSON_GEO_LOCATION_DATA = "geolocdata";
	public static final String JSON_SETTINGS = "settings";

	public static final String JSON_CHANGE_PASSWORD = "chngpwd";
	public static final String JSON_LOGIN_DETAILS = "logindetails";
	public static final String JSON_SPLASHSCREENS = "splashscreens";
	public static final String JSON_MSG_READ_TS = "msgreadts";
	public static final String JSON_MSGREADTS = "msgreadts";
	/**
	 * indvidrecpid fills Note.recipient_id in parseNote; parseNotePartial reads receiveruserids
	 * instead.
	 */
	public static final String JSON_INDIVIDUAL_RECIPIENT_ID = "indvidrecpid";
	public static final String JSON_INDIVIDUAL_RECIPIENT_READ_TS = "indvidrecpreadts";
	public static final String JSON_OPINION = "opinion";
	public static final String JSON_OPINION_COUNT = "opinioncount";
	public static final String JSON_OUES = "ques";
	public static final String JSON_OUESCOUNT = "quescount";
	public static final String JSON_DEVICE_UNIQUE_ID = "deviceuniqid";
	public static final String JSON_JOIN_GROUP = "join_group/v3.0";
	public static final String JSON_CREATE_GROUP = "create_group/v3.0";
	public static final String JSON_IS_EXITED = "isexited";
	public static final String JSON_GROUP_CODE = "groupcode";
	public static final  String JSON_SHOW_MEMBERS = "showmembers";
	public static final String JSON_LEAVE_GROUP = "leave_group/v3.0";
	public static final String JSON_GROUP_DETAILS = "group_details/v3.0";
	public static final String JSON_DELETE_GROUP = "remove_exited_group/v3.0";
	public static final String JSON_SHARE_LOCATION = "share_location";
	public static final String JSON_RETRIEVE_NOTES = "retrieve_notes";
	public static final String JSON_NOTES = "notes";
	public static final String JSON_NOTE = "note";
	public static final String JSON_USER_IDS = "userids";
	public static final String JSON_SYNC_USER = "synctsuser";
	public static final String JSON_SYNC_GROUP = "synctsgroup";
	public static final String JSON_SYNC_TS = "syncts";
	public static final String JSON_MY_GROUPS = "mygroups/v3.0";
	public static final String JSON_EDIT_USER = "edit_user/v3.0";
	public static final String JSON_UPDATE_NOTES = "update_notes/v3.1";
	public static final String JSON_UPDATE_DEVICE_DETAILS = "updatedevicedetail/v3.0";
	public static final String JSON_APP_INSTALLS_DATA = "appinstalls/v3.0";
	public static final String JSON_EDIT_PROFILE_INFO = "edit_profileinfo";
	public static final String JSON_LINK_CLICK = "click_link";

	public static final String JSON_DETAILS = "details";

	/**
	 * SMS_SIGNATURE is read from a user's divinfo JSON. Only the signature's length is kept,
	 * stored under SMS_SIGNATURE_LENGTH.
	 */
	public static final String SMS_SIGNATURE = "smssignature";
	public static final String SMS_SIGNATURE_LENGTH = "smsignaturelength";
	public static final String JSON_NOTIFICATION = "notification";
	public static final String JSON_RECEIVER_GROUP_IDS = "receivergroupids";
	public static final String JSON_RECEIVER_USER_IDS = "receiveruserids";
	/**
	 * Device type marker that getDeviceInfoForLogin sends under the type key.
	 */
	public static final String JSON_TYPE_G = "g";

	/**
	 * Values for the request field. The part after the slash is the API version the server expects
	 * for that call.
	 */
	public static final String REQUEST_COMPOSE_NOTE = "compose_note/v3.0";
	public static final String REQUEST_DUPLICATE_NOTES = "duplicate_note/v3.0";
	public static final String REQUEST_SCHEDULE_NOTE = "schedule_note/v3.0";
	public static final String REQUEST_COMPOSE_NOTE_VERSION = "3.0";
	public static final String REQUEST_EDIT_PERSON = "editperson/v3.0";
	public static final String REQUEST_EDIT_PERSON_VERSION = "3.0";
	public static final String REQUEST_NOTES = "notes/v3.2";
	public static final String REQUEST_NEW_NOTES_VERSION = "3.2";
	public static final String REQUEST_NOTES_VERSION = "3.0";
	public static final String REQUEST_MAKE_ADMIN = "make_admin/v3.0";
	public static final String REQUEST_REFRESH_ME = "refresh_me/v3.0";
	public static final String REQUEST_UPDATE_GROUP = "update_group/v3.0";
	public static final String REQUEST_GET_UPDATED_USERS = "get_updated_users/v3.0";
	public static final String REQUEST_GET_UPDATED_GROUPS = "get_updated_groups/v3.0";
	public static final String REQUEST_CHANGE_PASSWORD = "change_password/v3.0";
	public static final String REQUEST_NEW_TOKEN="new_token/v3.0";
	public static final String GET_INDIE_CHANNELS = "getindiechannels";
	public static final String FETCH_LOGIN_DETAILS_ON_UPGRADE = "upgradelogindetails";

	public static final String LAST_PERIODIC_CALL_TS = "lastperiodiccallts";
	public static final String SYNCH_ME_FLAG = "synchmeflag";
	public static final String	JSON_PDF_MAX_SIZE = "pdfmaxsize";
	public static final String JSON_VOICE_NOTE_DURATION = "voicenoteduration";
	public static final String JSON_LOGGING_ENABLED = "loggingallowed";

	public static final String GROUP_ACTIVITY = "Group Activity";
	public static final String COMPOSE_NOTE = "Compose Note";
	public static final String NOTE_LIST_ACTIVITY = "NoteListActivity";

	public static final String PREVIEW_IMAGE_ACTIVITY = "Preview Image Activity";

	public static final String NOTE_DETAIL_ACTIVITY = "Note Details Activity";
	public static final String GROUP_INFO_ACTIVITY = "Group Info Activity";
	public static final String PICK_CONTACTS = "Contact Pick";
	public static final String PROFILE_PIC_CHANGE = "Chnage Profile Picture";
	public static final String CHANGE_PASSWORD = "Change Password";
	public static final String LOGOUT = "Logout";

	public static final String NOTE_ID = "noteid";
	public static final String NOTE_LOCAL_ID = "lid";

	public static final String JSON_FUZE_NOTIF = "fuze-notif";
	public static final String JSON_COMMUNITY_NOTIF = "community-notif";
	public static final String JSON_WELCOME_SCREEN = "welcome-screen";
	/**
	 * The server sends one of the three ints below. Only WELCOME_SCREEN_FLAG_ON makes
	 * isWelcomeScreenEnabled true, and it is also the value returned when nothing is stored.
	 */
	public static final String WELCOME_SCREEN_FLAG = "userwelcomescreen";
	public static final String TRACK_NOTIFICATION = "tnf";
	public static final int WELCOME_SCREEN_FLAG_DIV_OFF = 0;
	public static final int WELCOME_SCREEN_FLAG_USER_OFF = 1;
	public static final int WELCOME_SCREEN_FLAG_ON = 2;
	public static final String WELCOME_SCREEN_SETTINGS = "welcome_screen_Setting";

	public static final String FUZE_MESSAGE_DEFAULT = "Igniting Imagination ...";

	/**
	 * getTrackNotificationFlag defaults to TRACK_NOTIFICATION_ON when the server never sent tnf.
	 */
	public static final int TRACK_NOTIFICATION_ON = 1;
	public static final int TRACK_NOTIFICATION_OFF= 0;
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MAX_PASSWORD_LENGTH = 16;
	public static final String APP_STORE_RESPONSE = "app_store_response";
	public static final String APP_TITLE = "app_title";
	public static final String APP_SHORT_DESC = "app_short_desc";
	public static final String APP_LONG_DESC = "app_long_desc";
	public static final String APP_STAR_RATING = "app_star_rating";
	public static final String APP_NO_OF_USERS = "app_no_of_users";
	public static final String APP_NO_OF_VIEWS = "app_no_of_views";
	public static final String APP_LINK = "app_link";
	public static final String APP_TAGS = "app_tags";
	public static final String APP_SMALL_IMG_URL = "app_small_img_url";

	public static final String JSON_USER_ID = "user_id";
	public static final String JSON_READ_ASSIGNMENT_MODULE = "read";
	public static final String REQUEST_LOGOUT = "logout/v3.0";
	public static final String JSON_LOGGED_IN_USER = "logged_in_user";
	public static final String JSON_MMPATHCDN = "mmpathcdn";
	public static final String GROUP_IDS = "group_ids";
	public static final String REQUEST_GET_MULTIPLE_GROUPS = "multiple_groups_details/v3.0";
	/**
	 * Module ids, kept as strings. The is*Enabled checks compare them with the moduleid of each
	 * object in the JSON array stored in User.modules.
	 */
	public static final String MODULE_SMART_PARENT = "38";
	public static final String MODULE_WELCOME_SCREEN = "50";
	public static final String MODULE_INDIVIDUAL_CHAT = "40";
	public static final String MODULE_PAYMENTS = "45";
	public static final String MODULE_VOICE_NOTE = "41";
	public static final String MODULE_FACEBOOK = "44";
	public static final String MODULE_WATERMARK_FOR_ONE_TO_ONE = "45";
	public static final String MODULE_CREATE_GROUP = "46";
	public static final String MODULE_PDF_NOTE = "43";
	public static final String MODULE_JOIN_GROUP = "47";
	public static final String JSON_TIMEZONE = "timezone";
	public static final String MODULE_FEED = "56";
	/**
	 * Unread counters are stored as strings. FEED_DEFAULT_COUNT is the fallback for both the feed
	 * counter and the community counter.
	 */
	public static final String JSON_FEED_UNREAD_COUNT="newstorycount";
	public static final String FEED_DEFAULT_COUNT = "0";
	public static final String FEED_UNREAD_COUNT = "feed_unred_count";
	public static final String FIRST_NOTE_TS = "firstnotets";

	public static final String MODULE_COMMUNITY = "57";
	public static final String COMMUNITY_UNREAD_COUNT = "communtiy_unread_count";

	/**
	 * decodeLoginData reads this key from the login data object and stores the value under the
	 * same name. getFuzeMessage falls back to FUZE_MESSAGE_DEFAULT.
	 */
	public static final String FUZE_MESSAGE = "fuzemsg";
	public static final String FB_SHARE_STATUS = "sharedonfb";

	public static final String FB_SHARE_LINK = "shorturl";

	public static final String JSON_TIMEZONE_DIFF = "timezonediff";
	public static final String SYNC_ALARM_FREQUENCY = "alarmfrequency";

	/**
	 * Value getSyncAlarmFrequency returns when the server never sent alarmfrequency.
	 */
	public static final int SYNC_ALARM_FREQUENCY_MINUTES = 30;
	public static final String EVENT_REQUEST = "event/v3.0";

	public static final String sAttendance_slug = "ATTENDANCE_MODULE_SLUG";
	public static final String JSON_SHOW_STORY_NOTIFICATION = "show";
	public static final String JSON_SHOW_STORY_DESC = "desc";
	public static final String JSON_SHOW_STORY_TITLE = "title";
	public static final String JSON_SHOW_STORY_IMG = "img";
	public static final String JSON_SHOW_STORY_READ_LATER = "readlater";

	public static final String STORY_NOTIFICATION_REMINDER_COUNT = "story_reminder_count";



	public static final String MODULE_APP_STORE = "53";

	/**
	 * Keys of each entry that packageInstallData builds.
	 */
	public static final String PACKAGE_NAME = "packagename";
	public static final String PACKAGE_INSTALLED = "installed";
	public static final String JSON_COMMTYPE = "commtype";
	public static final String JSON_STORY_NOTIFICATION_INFO = "storyinfo";
	public static final String REQUEST_APP_LISTING = "applisting";
	public static final String JSON_WATERMARK_TEXT = "wmtxt";
	public static final String JSON_WATERMARK_ENABLED = "wmenabled";
	public static final String JSON_WATERMARK_TEXT_FOR_ONE_TO_ONE = "wmtextfor1x1chat";
	public static final String MODULE_ATTENDANCE = "37";
	public static final String MODULE_LIVE_TRACKING = "24";
	public static final String MODULE_EDIARY = "25";
	public static final String MODULE_VIDEO = "51";
	public static final String TYPE_SETTINGS = "settings";

	public static final String JSON_CITY = "city";
	public static final String JSON_ADDRESS = "address";
	public static final String JSON_CBOT = "cbot";
	public static final String JSON_CBOTURL = "cboturl";

	public static final String PACKAGE_INSTALLS_REQUEST = "packageinstalls/v3.0";
	public static final String JSON_EXTENSION_TYPE = "extension";
	public static final String JSON_FILE_NAME = "filename";


	public static final String  SUBMIT_QUIZ_REQUEST = "quiz_submit_data/v3.0";
	public static final String UPGRADE_APP_REQUEST = "upgrade_app/v3.0";
	public static final String DELETE_SCHEDULED_NOTES_REQUEST = "delete_scheduled_notes/v3.0";
	/**
	 * Quiz upload keys used by getQuizDataToUpload. Several share strings with other constants:
	 * QUIZ_HITS and QUESTION_HIT are both hits, and QUIZ_NOTE_ID equals NOTE_ID.
	 */
	public static final String QUIZ_ID = "quizid";
	public static final String QUIZ_NOTE_ID = "noteid";
	public static final String QUIZ_HITS = "hits";
	public static final String QUIZ_TS = "lastupdatedserverat";
	public static final String QUIZ_REMAINING_TIME = "remainingtime";
	public static final String QUIZ_SUBMIT_STATUS = "quizstatus";
	public static final String QUESTIONS_INFO = "questioninsfo";
	public static final String QUESTION_ID = "id";
	public static final String SELECTED_OPTION = "selectedoption";
	public static final String QUESTION_HIT = "hits";
	public static final String QUESTION_TIME_TAKEN = "timetaken";
	/**
	 * Key under which quiz notes carry their body; parseNote checks for it before reading msg.
	 */
	public static final String QUIZ = "message";
	public static final String  CORRECT_OPTION= "correctoption";


	public static final String JSON_FUZE = "fuze";
	public static final String NOTES_REQUEST_MORE_FLAG = "more";



	public static final String SUPPORT_EMAIL = "feedbackemailid";
	/**
	 * Fallback returned by getSupportEmailAddr until a login response stores feedbackemailid.
	 */
	public static final String DEFAULT_SUPPORT_EMAIL = "support@helpdesk.example";

	/**
	 * Largest batch that getSplitUserIdList puts into one JSON array.
	 */
	public static final int SPLIT_USER_IDS_LIMIT = 500;
	public static final String PREV_REQUEST_ID = "previousrequestid";

	public static final String JSON_DESC ="desc";
	public static final String TEXT_NOTE_MAX_LENGTH = "maxmsglength";
	public static final String JSON_ANDROID_APP_VERSION = "android_app_version";
	public static final String JSON_DEVICE_ID = "deviceid";
	public static final String JSON_DEVICE_INFO = "deviceinfo";
	public static final String JSON_MAIL_ID = "mailid";
	public static final String JSON_OLD_ID = "oldid";
	public static final String JSON_NEW_ID = "newid";
	public static final String IS_USER_SWIPED_AT_LEAST_ONCE = "isuserswipedatleastonce";
	public static final String ERROR_MESSAGE = "errmsg";


	public static final String NOTES_STAT_V3_0="notes_stat/v3.0";
	public static final String JSON_NOTES_STAT="notes_stat";

	public static final String COMMUNITY_NOTIFICAITON = "community_notification";
	public static final String FUZE_NOTIFICAITON = "fuze_notification";

	public static final String JSON_ATTENDANCE_FLAG = "attendance";

	public static final String JSON_BEGIN_TIME = "beginTime";
	public static final String JSON_END_TIME = "endTime";
	public static final String JSON_ALL_DAY = "allDay";

	public static final String JSON_FILE_URL = "fileUrl";
	public static final String JSON_URL = "url";
	public static final String JSON_MULTIMEDIA_PATH = "multiMediaPath";
	public static final String JSON_SCHEDULE_TS = "scheduledts";
	public static final String JSON_IS_SCHEDULED = "isschedulednote";
	public static final String JSON_IS_QUICK_NOTE = "isquicknote";
	public static final String JSON_IS_FCM ="isFcm";

	public static final String JSON_VIDEO_MAX_DURATION = "videoduartion";
	public static final String	JSON_ONE_TO_ONE = "onetoone";

	public static final String websocketAdress = "wss://chat.example:443/wss2/";

	public static final String JSON_ONLINE_CLASS = "onlineclass";

	public static final String JSON_LOGINID = "loginid";

	/**
	 * Process-wide list shared through getMsgNotDeliveredIds and setMsgNotDeliveredIds. The getter
	 * returns this list object itself, and the setter replaces the reference.
	 */
	private static List<NotDeliveredMsgIdModel> msgNotDeliveredIds = new ArrayList<>();




	/**
	 * Returns 1 only when type is 1, and 0 for every other type. getNoteRequestData sends the
	 * result as isquicknote.
	 */
	public static int isItQuickNote(int type) {

		  int isQuickNote = 0;

		  return type==1?type:isQuickNote;

	}

	
	/**
	 * Builds one category-1 ExtraDetails per splashscreens entry in data.logindetails, with a null
	 * div name, and saves nothing. Returns null when data or data.users is missing, and an empty
	 * list when logindetails is absent. A missing splashscreens array throws JSONException to the
	 * caller.
	 */
	public static List<ExtraDetails> decodeExtraDetails(@NonNull JSONObject response) throws JSONException {
		List<ExtraDetails> mExtraDetails = new ArrayList<>();
		if (!response.has(JSON_DATA)) {
			return null;
		}

		JSONObject data = response.getJSONObject(JSON_DATA);

		if (!data.has(JSON_USERS)) {
			return null;
		}

		if (data.has(JSON_LOGIN_DETAILS)) {
			JSONObject logindetails = data.getJSONObject(JSON_LOGIN_DETAILS);

			// The array is copied by hand and assigned to permissions after Gson fills the DTO.
			// This overwrites whatever Gson mapped for that field, so the loop below always walks
			// the splashscreens entries.
			JSONArray permissions = logindetails.getJSONArray(JSON_SPLASHSCREENS);
			String[] parr = new String[permissions.length()];
			for (int i = 0; i < permissions.length(); i++) {
				parr[i] = permissions.getString(i);
			}
			LoginDetailsDto loginDetailsDto = new Gson().fromJson(logindetails.toString(), LoginDetailsDto.class);
			loginDetailsDto.permissions = parr;

			int num_permission = loginDetailsDto.getPermissions().length;

			for (int i = 0; i < num_permission; i++) {
				String permission = loginDetailsDto.getPermissions()[i];
				int cat_id = 1;
				ExtraDetails extraDetails = new ExtraDetails(cat_id, permission,null);
				mExtraDetails.add(extraDetails);
			}

		} else {
			UoloLogger.info("NoteUtils", "no login details found " + data.toString());
		}
		return mExtraDetails;
	}

	/**
	 * Applies data.logindetails from a server response without decoding a user. It stores each
	 * server setting in preferences, saves the login record and the splash-screen details, and
	 * then refreshes the cached preference copies. Every exception, including a missing data
	 * object, localnotify object or splashscreens array, is logged and swallowed. Any steps
	 * already completed stay in effect.
	 */
	public static void updateLoginDetails(@NonNull JSONObject response,Context context) {
		try {
			JSONObject data = response.getJSONObject(JSON_DATA);
			if (data.has(JSON_LOGIN_DETAILS)) {
				UoloLogger.info("NoteUtils", "Updating Login Details");
				JSONObject logindetails = data.getJSONObject(JSON_LOGIN_DETAILS);
				// localnotify is read before anything else is stored, so a response without it
				// leaves all login details and settings unchanged.
				LocalNotifcationutils.saveNotificationSettings(logindetails.getJSONObject("localnotify"), context);
				LoginDetailsDto loginDetailsDto = new Gson().fromJson(logindetails.toString(), LoginDetailsDto.class);
				JSONArray permissions = logindetails.getJSONArray(JSON_SPLASHSCREENS);
				String[] parr = new String[permissions.length()];
				for (int i = 0; i < permissions.length(); i++) {
					parr[i] = permissions.getString(i);
				}
				loginDetailsDto.permissions = parr;
				if (logindetails.has(JSON_LOGINID)) {
					loginDetailsDto.loginId = logindetails.getString(JSON_LOGINID);
				}
				if (logindetails.has(JSON_DEVICE_UNIQUE_ID)) {
					loginDetailsDto.deviceUniqueId = logindetails.getString(JSON_DEVICE_UNIQUE_ID);
				}
				if (logindetails.has(JSON_TOKEN)) {
					loginDetailsDto.token = logindetails.getString(JSON_TOKEN);
				}
				if (logindetails.has(JSON_WATERMARK_TEXT)) {
					loginDetailsDto.displayName = logindetails.getString(JSON_WATERMARK_TEXT);
				}
				if (logindetails.has(JSON_USERNAME)) {
					loginDetailsDto.username = logindetails.getString(JSON_USERNAME);
				}
				if (logindetails.has(JSON_CHANGE_PASSWORD)) {
					// The chngpwd integer is kept in the DTO's userRole field. decodeLoginData
					// later copies it back into user.changePassword.
					loginDetailsDto.userRole = logindetails.getInt(JSON_CHANGE_PASSWORD);
				}
				if (logindetails.has(JSON_LOGGING_ENABLED)) {
					loginDetailsDto.loggingAllowed= logindetails.getInt(JSON_LOGGING_ENABLED);
				}
				if (logindetails.has(JSON_VOICE_NOTE_DURATION)) {
					loginDetailsDto.voiceNoteDuration= logindetails.getInt(JSON_VOICE_NOTE_DURATION);
				}
				if (logindetails.has(JSON_PDF_MAX_SIZE)) {
					loginDetailsDto.pdfMaxSize= logindetails.getInt(JSON_PDF_MAX_SIZE);
				}


				// These settings go straight to preferences rather than into the DTO, each only
				// when its key is present. An absent key keeps the value already stored.
				if (logindetails.has(JSON_VIDEO_MAX_DURATION)) {
					setVideoMaxDuration(context,logindetails.getInt(JSON_VIDEO_MAX_DURATION));
				}

				if(logindetails.has(JSON_WORD_EXCEL))
				{
					setWordExcelFlag(context,logindetails.getInt(JSON_WORD_EXCEL));
				}
				if(logindetails.has(SUPPORT_EMAIL))
				{
					setSupportEmailAddr(context,logindetails.getString(SUPPORT_EMAIL));
				}

				if (logindetails.has(ALLOW_EXIT_GROUP)) {
					setExitGroupAllowed(context, logindetails.getInt(ALLOW_EXIT_GROUP));
				}

				if (logindetails.has(TEXT_NOTE_MAX_LENGTH)) {
					setMaxTextLength(context, logindetails.getInt(TEXT_NOTE_MAX_LENGTH));
				}

				if (logindetails.has(WELCOME_SCREEN_FLAG)) {
					setWelcomeScreenFlag(context, logindetails.getInt(WELCOME_SCREEN_FLAG));
				}

				if (logindetails.has(TRACK_NOTIFICATION)) {
					setTrackNotificationFlag(context, logindetails.getInt(TRACK_NOTIFICATION));
				}

				if (logindetails.has(SYNC_ALARM_FREQUENCY)) {
					setSyncAlarmFrequency(context, logindetails.getInt(SYNC_ALARM_FREQUENCY));
				}

				if (logindetails.has(JSON_CBOT)) {
					setChatbotEnabled(context, logindetails.getInt(JSON_CBOT));
				}

				if (logindetails.has(JSON_CBOTURL)) {
					setChatbotUrl(context, logindetails.getString(JSON_CBOTURL));
				}
				UoloLogger.info("NoteUtils", "JSON :: " + logindetails.names());
				UoloLogger.info("NoteUtils", "lOGGING ALLOWED FLAG " + loginDetailsDto.loggingAllowed);
				// The record must be saved before updateLoginDetails(context) at the end, because
				// that method reads it back from the repository to fill the preference copies.
				LoginDetailsRepository loginDetailsRepository = new LoginDetailsRepository(context);
				loginDetailsRepository.saveLoginDetails(new LoginDetails(loginDetailsDto));

				ExtraDetailRepository extraDetailsRepository = new ExtraDetailRepository(context);

				// Stored splash screens are cleared only when the list is empty. A non-empty list
				// is saved entry by entry, and divname becomes a required key in that case.
				if (loginDetailsDto.getPermissions().length == 0) {
					extraDetailsRepository.deleteExtraDetails();
				}

				for (String permission : loginDetailsDto.getPermissions()) {
					int cat_id = 1;
					ExtraDetails dummy = new ExtraDetails(cat_id, permission, logindetails.getString(JSON_DIV_NAME));
					extraDetailsRepository.saveExtraDetails(dummy);
				}
				updateLoginDetails(context);

			} else {
				UoloLogger.info("NoteUtils", "no login details found " + data.toString());
			}
		} catch (Exception e) {
			UoloLogger.info("NoteUtils", "Error Occured while parsing the loginDetails data onUpgrade " + e.toString());
		}
	}

	/**
	 * Decodes the login response into a list. The logged-in user comes first, followed by one User
	 * per child account from decodeChildUsersData. Along the way it stores login details, server
	 * settings, the fuze message and the SMS signature length, and merges every child's admin and
	 * subscribed channels into the parent. Returns null when data or data.users is missing. Any
	 * other missing required key throws JSONException partway through, after some settings may
	 * already be stored.
	 */
	public static List<User> decodeLoginData(@NonNull JSONObject response, Context context) throws ParseException, JSONException {
		if (!response.has(JSON_DATA)) {
			return null;
		}
		JSONObject data = response.getJSONObject(JSON_DATA);

		if (!data.has(JSON_USERS)) {
			return null;
		}
		JSONArray users_arr = data.getJSONArray(JSON_USERS);


		List<User> realms = new ArrayList<User>();

		// users[0] is the logged-in user; its id, fname, lname and uid are required.
		JSONObject json_users = users_arr.getJSONObject(0);
		LoginDetailsDto loginDetailsDto = null;
		User user = new User();

		user.id = json_users.getString(JSON_ID);
		user.fname = json_users.getString(JSON_FNAME);
		user.lname = json_users.getString(JSON_LNAME);

		user.uid = json_users.getString(JSON_UID);

		if (json_users.has(JSON_IS_CLIENT_ADMIN))
			user.isclientadmin = json_users.getBoolean(JSON_IS_CLIENT_ADMIN);

		// divinfo is kept as a raw string and is also parsed to find the SMS signature. A parse
		// failure is ignored and leaves the stored length unchanged; an empty signature stores 0.
		if (json_users.has(JSON_DIVINFO)) {
			user.div_info = json_users.getString(JSON_DIVINFO);
			try {
				JSONObject divInfo = new JSONObject(user.div_info);

				if (divInfo.has(SMS_SIGNATURE)) {
					String smssign = divInfo.getString(SMS_SIGNATURE);
					if (!TextUtils.isEmpty(smssign)) {
						setSmsSignatureLength(context, smssign.length());
					} else {
						setSmsSignatureLength(context, 0);
					}
				}
			}catch (Exception e){

			}

		}

		if (json_users.has(JSON_PARENT_NAME))
			user.parent_name = json_users.getString(JSON_PARENT_NAME);
		if (json_users.has(JSON_BLOOD_GROUP))
			user.blood_group = json_users.getString(JSON_BLOOD_GROUP);
		if (json_users.has(JSON_BARCODE))
			user.barcode = json_users.getLong(JSON_BARCODE);
		if (json_users.has(JSON_DOB))
			user.dob = json_users.getString(JSON_DOB);
		if (json_users.has(JSON_ADDRESS))
			user.address = json_users.getString(JSON_ADDRESS);
		if (json_users.has(JSON_ISVERIFIED))
			user.isverified = json_users.getBoolean(JSON_ISVERIFIED);
		if (json_users.has(JSON_VALIDITY))
			user.validity = json_users.getString(JSON_VALIDITY);

		// The class name is read only when divinfo is present. optString with a null fallback
		// leaves it null when classname is absent.
		if (json_users.has(JSON_DIVINFO)) {
			user.class_name = json_users.optString(JSON_CLASS_NAME, null);
		}
		UoloLogger.info("NoteUtils", "classname::" + json_users.optString(JSON_CLASS_NAME));


		// Same login-details handling as updateLoginDetails(JSONObject, Context), except that any
		// failure here propagates to the caller instead of being logged.
		if (data.has(JSON_LOGIN_DETAILS)) {
			JSONObject logindetails = data.getJSONObject(JSON_LOGIN_DETAILS);
			LocalNotifcationutils.saveNotificationSettings(logindetails.getJSONObject("localnotify"), context);
			loginDetailsDto = new Gson().fromJson(logindetails.toString(), LoginDetailsDto.class);
			JSONArray permissions = logindetails.getJSONArray(JSON_SPLASHSCREENS);
			String[] parr = new String[permissions.length()];
			for (int i = 0; i < permissions.length(); i++) {
				parr[i] = permissions.getString(i);
			}
			loginDetailsDto.permissions = parr;
			if (logindetails.has(JSON_LOGINID)) {
				loginDetailsDto.loginId = logindetails.getString(JSON_LOGINID);
			}
			if (logindetails.has(JSON_DEVICE_UNIQUE_ID)) {
				loginDetailsDto.deviceUniqueId = logindetails.getString(JSON_DEVICE_UNIQUE_ID);
			}
			if (logindetails.has(JSON_TOKEN)) {
				loginDetailsDto.token = logindetails.getString(JSON_TOKEN);
			}
			if (logindetails.has(JSON_WATERMARK_TEXT)) {
				loginDetailsDto.displayName = logindetails.getString(JSON_WATERMARK_TEXT);
			}
			if (logindetails.has(JSON_USERNAME)) {
				loginDetailsDto.username = logindetails.getString(JSON_USERNAME);
			}
			if (logindetails.has(JSON_CHANGE_PASSWORD)) {
				loginDetailsDto.userRole = logindetails.getInt(JSON_CHANGE_PASSWORD);
			}
			if (logindetails.has(JSON_LOGGING_ENABLED)) {
				loginDetailsDto.loggingAllowed= logindetails.getInt(JSON_LOGGING_ENABLED);
			}
			if (logindetails.has(JSON_VOICE_NOTE_DURATION)) {
				loginDetailsDto.voiceNoteDuration= logindetails.getInt(JSON_VOICE_NOTE_DURATION);
			}
			if (logindetails.has(JSON_PDF_MAX_SIZE)) {
				loginDetailsDto.pdfMaxSize= logindetails.getInt(JSON_PDF_MAX_SIZE);
			}


			if (logindetails.has(JSON_VIDEO_MAX_DURATION)) {
				setVideoMaxDuration(context,logindetails.getInt(JSON_VIDEO_MAX_DURATION));
			}

			if(logindetails.has(JSON_WORD_EXCEL))
			{
				setWordExcelFlag(context,logindetails.getInt(JSON_WORD_EXCEL));
			}
			if(logindetails.has(SUPPORT_EMAIL))
			{
				setSupportEmailAddr(context,logindetails.getString(SUPPORT_EMAIL));
			}

			if (logindetails.has(ALLOW_EXIT_GROUP)) {
				setExitGroupAllowed(context, logindetails.getInt(ALLOW_EXIT_GROUP));
			}

			if (logindetails.has(TEXT_NOTE_MAX_LENGTH)) {
				setMaxTextLength(context, logindetails.getInt(TEXT_NOTE_MAX_LENGTH));
			}

			if (logindetails.has(WELCOME_SCREEN_FLAG)) {
				setWelcomeScreenFlag(context, logindetails.getInt(WELCOME_SCREEN_FLAG));
			}

			if (logindetails.has(TRACK_NOTIFICATION)) {
				setTrackNotificationFlag(context, logindetails.getInt(TRACK_NOTIFICATION));
			}

			if (logindetails.has(SYNC_ALARM_FREQUENCY)) {
				setSyncAlarmFrequency(context, logindetails.getInt(SYNC_ALARM_FREQUENCY));
			}

			if (logindetails.has(JSON_CBOT)) {
				setChatbotEnabled(context, logindetails.getInt(JSON_CBOT));
			}

			if (logindetails.has(JSON_CBOTURL)) {
				setChatbotUrl(context, logindetails.getString(JSON_CBOTURL));
			}
			UoloLogger.info("NoteUtils", " JSON :: "+ logindetails.names());
			UoloLogger.info("NoteUtils", " LOGING ALLOWED "+ loginDetailsDto.loggingAllowed);

			LoginDetailsRepository loginDetailsRepository = new LoginDetailsRepository(context);
			loginDetailsRepository.saveLoginDetails(new LoginDetails(loginDetailsDto));



			ExtraDetailRepository extraDetailsRepository = new ExtraDetailRepository(context);
			
			
			if(loginDetailsDto.getPermissions().length==0 )
			{
				extraDetailsRepository.deleteExtraDetails();
			}
			

			for (String permission : loginDetailsDto.getPermissions()) {
				int cat_id = 1;
				ExtraDetails dummy = new ExtraDetails(cat_id, permission, logindetails.getString(JSON_DIV_NAME));
				extraDetailsRepository.saveExtraDetails(dummy);
			}
			updateLoginDetails(context);

		} else {
			UoloLogger.info("NoteUtils", "no login details found " + data.toString());
		}


		// fuzemsg is read from the data object, not from logindetails.
		if (data.has(FUZE_MESSAGE)) {
			setFuzeMessage(context, data.getString(FUZE_MESSAGE));
		} else {
			UoloLogger.info("NoteUtils", "no fuze message found " + data.toString());
		}

		// A token on the user entry takes priority. Otherwise the token, password flag, username
		// and one-to-one watermark text come from the login details, and the optional user keys
		// further down may overwrite the last three.
		if (json_users.has(JSON_TOKEN)) {
			user.authtoken = json_users.getString(JSON_TOKEN);
		} else {
			if (loginDetailsDto != null) {
				user.authtoken = loginDetailsDto.getToken();
				user.changePassword = loginDetailsDto.getUserRole();
				user.username = loginDetailsDto.getUsername();
				user.wmtext_individual = loginDetailsDto.getDisplayName();
			}
		}
		// roleid is read with get and String.valueOf, so a numeric role id and a string role id
		// give the same text: 7 and "7" both become "7".
		user.roleid = String.valueOf(json_users.get(JSON_ROLEID));
		if (json_users.has(JSON_EMAIL))
			user.email = json_users.getString(JSON_EMAIL);
		if (json_users.has(JSON_USERNAME))
			user.username = json_users.getString(JSON_USERNAME);

		// START HANDLING FOR MODULES
		JSONArray modules = data.getJSONArray(JSON_MODULES);
		// The module array is required and is stored as its JSON text; every is*Enabled check
		// re-parses this string.
		String modulesString = modules.toString();
		user.modules = modulesString;
		// mobile1 and the admingroups and groups arrays are required for the logged-in user.
		user.mobile1 = json_users.getString(JSON_MOBILE_1);
		if (json_users.has(JSON_MOBILE_2)) {
			user.mobile2 = json_users.getString(JSON_MOBILE_2);
			UoloLogger.info("NoteUtils", "User has mobile2 : " + user.mobile2);
		} else {
			UoloLogger.info("NoteUtils", "User do not have mobile2, mobile1=" + user.mobile1);
			UoloLogger.info("NoteUtils", data.toString() + " mobile2");
		}
		// Admin groups arrive as objects, and only their id is kept. The ids are joined with a
		// trailing comma, so ids 12 and 15 give "12,15,". The raw array is also kept for the child
		// merge below.
		JSONArray admin_channels_arr = json_users.getJSONArray(JSON_ADMIN_GROUPS);
		user.json_admin_channels = admin_channels_arr;
		String adminChannels = "";
		for (int i = 0; i < admin_channels_arr.length(); i++) {
			JSONObject admin_channel = admin_channels_arr.getJSONObject(i);
			adminChannels += admin_channel.getString(JSON_ID) + ",";
		}
		user.adminChannels = adminChannels;
		UoloLogger.info("NoteUtils", "admin groups: " + user.adminChannels);
		// Subscribed groups arrive as plain id strings and are joined the same way, with a
		// trailing comma.
		JSONArray subscribed_channels_arr = json_users.getJSONArray(JSON_GROUPS);
		user.json_subscribed_channels = subscribed_channels_arr;
		String subscribedChannels = "";
		for (int i = 0; i < subscribed_channels_arr.length(); i++) {
			subscribedChannels += subscribed_channels_arr.getString(i) + ",";
		}
		user.subscribedChannels = subscribedChannels;

		// A missing or non-integer divid falls back to NO_DIVID instead of failing the whole
		// login.
		try {
			user.divid = String.valueOf(json_users.getInt(JSON_DIVID));
		} catch (JSONException e) {
			user.divid = NO_DIVID;
		}
		user.systemIsDeleted = json_users.getBoolean(JSON_SYSTEM_IS_DELETED);
		user.systemCreatedBy = json_users.getString(JSON_SYSTEM_CREATED_BY);
		user.systemUpdatedBy = json_users.getString(JSON_SYSTEM_UPDATED_BY);

		// An empty timestamp is skipped, and a value DateUtils cannot parse leaves the field
		// unset.
		String systemCreatedAt = json_users.getString(JSON_SYSTEM_CREATED_AT);
		if (!systemCreatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemCreatedAt);
			if (parsedDate != null) {
				user.systemCreatedAt = parsedDate;
			}
		}

		String systemUpdatedAt = json_users.getString(JSON_SYSTEM_UPDATED_AT);
		if (!systemUpdatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
			if (parsedDate != null) {
				user.systemUpdatedAt = parsedDate;
			}
		}
		user.profile_pic_url = json_users.getString(JSON_PROFILE_PIC_PATH);
		user.emailverfied = json_users.getBoolean(JSON_EMAIL_VERIFIED);
		if (json_users.has(JSON_CHANGE_PASSWORD)) {
			user.changePassword = json_users.getInt(JSON_CHANGE_PASSWORD);
		}
		
		if (json_users.has(JSON_WATERMARK_TEXT_FOR_ONE_TO_ONE)) {
			user.wmtext_individual = json_users.getString(JSON_WATERMARK_TEXT_FOR_ONE_TO_ONE);
		}

		if(json_users.has(JSON_USER_REFERENCES)){
			user.child_references = json_users.getString(JSON_USER_REFERENCES);
		}

		if(json_users.has(JSON_PID)){
			user.pid = json_users.getString(JSON_PID);
		}
		realms.add(user);

		// Each child's channels are merged into the parent. getListOfIds turns the parent's comma
		// string into a set, and only ids not already in it are appended. For example, parent
		// groups "a,b," and a child with ["b","c"] give "a,b,c,", and "c" is also added to the
		// parent's JSON array.
		List<User> kids = decodeChildUsersData(users_arr);
		String ids ="";
		for (int i = 0; i < kids.size(); i++) {
			User kid = kids.get(i);

			realms.add(kid);
			ids+=kid.id + ",";

			for (int k = 0; k < kid.json_admin_channels.length(); k++) {
				String admin_channel_id = kid.json_admin_channels.getJSONObject(k).getString(JSON_ID);
				if(!getListOfIds(user.adminChannels).contains(admin_channel_id)){
					user.adminChannels+=admin_channel_id + ",";
				}
			}

			for (int k = 0; k < kid.json_subscribed_channels.length(); k++) {
				String subscribed_channel_id = kid.json_subscribed_channels.getString(k);
				if(!getListOfIds(user.subscribedChannels).contains(subscribed_channel_id)){
					user.subscribedChannels+= subscribed_channel_id + ",";
					user.json_subscribed_channels.put(subscribed_channel_id);
				}
			}
		}



		// The parent's child_references becomes the child ids collected above, such as "k1,k2,",
		// replacing any userreferences value read earlier. realms.get(0) is the parent.
		realms.get(0).child_references = ids;


		List<Student> students;

		// for teachers the logged-in user itself is left out of the student list
		if(user.roleid.equals(String.valueOf(ROLE_TEACHER))) {
			// subList(1, size) skips the parent at index 0, so a teacher with no children gets an
			// empty list. Every other role includes its own entry.
			students = getStudentList(realms.subList(1,realms.size()));
		} else {
			students = getStudentList(realms);
		}

		user.students = students;

		// child_list is the JSON text of an array holding the students' non-empty pids; students
		// without a pid are left out.
		JSONArray jsonArray = new JSONArray();
		for (Student student : user.students
			 ) {
			if(student.pid !=null && !student.pid.isEmpty()){
				jsonArray.put(student.pid);
			}


		}

		user.child_list = jsonArray.toString();
		UoloLogger.info("NoteUtils", "children "+user.child_list);

		return realms;
	}

	/**
	 * Decodes users[1..] of the login array into User objects, skipping index 0. Unlike the
	 * parent, most profile keys are required here (divinfo, parentname, bloodgroup, barcodeid,
	 * dob, address, isverified, validity, classname), so one incomplete child makes the whole call
	 * throw JSONException. Returns an empty list when the array holds only the parent.
	 */
	public static List<User> decodeChildUsersData(JSONArray users) throws ParseException, JSONException {
		List<User> realms = new ArrayList<User>();

		// the first entry is the logged-in user, the rest are the children
		for (int i = 1; i < users.length(); i++) {
			JSONObject json_users = users.getJSONObject(i);

			User user = new User();


			user.id = json_users.getString(JSON_ID);
			user.fname = json_users.getString(JSON_FNAME);
			user.lname = json_users.getString(JSON_LNAME);
			user.roleid = String.valueOf(json_users.get(JSON_ROLEID));
			user.div_info = json_users.getString(JSON_DIVINFO);
			user.parent_name = json_users.getString(JSON_PARENT_NAME);
			user.blood_group = json_users.getString(JSON_BLOOD_GROUP);
			user.barcode = json_users.getLong(JSON_BARCODE);
			user.dob = json_users.getString(JSON_DOB);
			user.address = json_users.getString(JSON_ADDRESS);
			user.isverified = json_users.getBoolean(JSON_ISVERIFIED);
			user.validity = json_users.getString(JSON_VALIDITY);
			user.class_name = json_users.getString(JSON_CLASS_NAME);
			UoloLogger.info("NoteUtils","classname::"+json_users.getString(JSON_CLASS_NAME));
			// uid is optional for children, although decodeLoginData requires it for the parent.
			if (json_users.has(JSON_UID))
				user.uid = json_users.getString(JSON_UID);
			if (json_users.has(JSON_EMAIL))
				user.email = json_users.getString(JSON_EMAIL);
			if (json_users.has(JSON_USERNAME))
				user.username = json_users.getString(JSON_USERNAME);
			if (json_users.has(JSON_PID))
				user.pid = json_users.getString(JSON_PID);
			user.mobile1 = json_users.getString(JSON_MOBILE_1);
			if (json_users.has(JSON_MOBILE_2))
				user.mobile2 = json_users.getString(JSON_MOBILE_2);
			JSONArray admin_channels_arr = json_users.getJSONArray(JSON_ADMIN_GROUPS);
			user.json_admin_channels = admin_channels_arr;
			String adminChannels = "";
			for (int j = 0; j < admin_channels_arr.length(); j++) {
				JSONObject admin_channel = admin_channels_arr.getJSONObject(j);
				adminChannels += admin_channel.getString(JSON_ID) + ",";
			}
			user.adminChannels = adminChannels;
			UoloLogger.info("NoteUtils", "admin groups: " + user.adminChannels);
			JSONArray subscribed_channels_arr = json_users.getJSONArray(JSON_GROUPS);
			user.json_subscribed_channels = subscribed_channels_arr;
			String subscribedChannels = "";
			for (int j = 0; j < subscribed_channels_arr.length(); j++) {
				subscribedChannels += subscribed_channels_arr.getString(j) + ",";
			}
			user.subscribedChannels = subscribedChannels;

			try {
				user.divid = String.valueOf(json_users.getInt(JSON_DIVID));
			} catch (JSONException e) {
				user.divid = NO_DIVID;
			}
			user.systemIsDeleted = json_users.getBoolean(JSON_SYSTEM_IS_DELETED);
			user.systemCreatedBy = json_users.getString(JSON_SYSTEM_CREATED_BY);
			user.systemUpdatedBy = json_users.getString(JSON_SYSTEM_UPDATED_BY);

			String systemCreatedAt = json_users.getString(JSON_SYSTEM_CREATED_AT);
			if (!systemCreatedAt.isEmpty()) {
				Date parsedDate = DateUtils.parseDateTime(systemCreatedAt);
				if (parsedDate != null) {
					user.systemCreatedAt = parsedDate;
				}
			}

			String systemUpdatedAt = json_users.getString(JSON_SYSTEM_UPDATED_AT);
			if (!systemUpdatedAt.isEmpty()) {
				Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
				if (parsedDate != null) {
					user.systemUpdatedAt = parsedDate;

				}
			}
			user.profile_pic_url = json_users.getString(JSON_PROFILE_PIC_PATH);
			user.emailverfied = json_users.getBoolean(JSON_EMAIL_VERIFIED);
			realms.add(user);

		}
		return realms;
	}

	/**
	 * Returns null unless success is exactly 1; otherwise it parses response.user with parseUser.
	 * A missing success key throws.
	 */
	public static User decodeUserData(@NonNull JSONObject response) throws ParseException, JSONException {
		if (response.getInt(JSON_SUCCESS) != 1) {
			return null;
		}

		JSONObject data = response.getJSONObject(JSON_RESPONSE);

		JSONObject json_users = data.getJSONObject(JSON_USER);

		return parseUser(json_users);
	}

	/**
	 * Reads another user's profile with a smaller set of required keys than the login decoders:
	 * id, fname, lname, emailverified, roleid, mobile1, the audit fields and profilepicpath. The
	 * channel strings are filled only when their arrays are present, and unlike decodeLoginData
	 * the raw arrays are not kept.
	 */
	public static User parseUser(JSONObject json_users) throws ParseException, JSONException {
		UoloLogger.info("NoteUtils", "json_user" + json_users.toString());
		User user = new User();
		if (json_users.has(JSON_USERNAME))
			user.username = json_users.getString(JSON_USERNAME);
		user.id = json_users.getString(JSON_ID);
		user.fname = json_users.getString(JSON_FNAME);
		user.lname = json_users.getString(JSON_LNAME);
		if (json_users.has(JSON_STATUS))
			user.status = json_users.getInt(JSON_STATUS);

		user.emailverfied = json_users.getBoolean(JSON_EMAIL_VERIFIED);
		// getInt is used here, unlike the plain get in the login decoders, so a role id that
		// cannot be read as a number throws.
		user.roleid = String.valueOf(json_users.getInt(JSON_ROLEID));
		if (json_users.has(JSON_ADMIN_GROUPS)) {
			JSONArray admin_channels_arr = json_users.getJSONArray(JSON_ADMIN_GROUPS);
			String adminChannels = "";
			for (int i = 0; i < admin_channels_arr.length(); i++) {
				JSONObject admin_channel = admin_channels_arr.getJSONObject(i);
				adminChannels += admin_channel.getString(JSON_ID) + ",";
			}
			user.adminChannels = adminChannels;
			UoloLogger.info("NoteUtils", "other user adminChannels: " + user.adminChannels);
		}
		if (json_users.has(JSON_GROUPS)) {
			JSONArray subscribed_channels_arr = json_users.getJSONArray(JSON_GROUPS);
			String subscribedChannels = "";
			for (int i = 0; i < subscribed_channels_arr.length(); i++) {
				subscribedChannels += subscribed_channels_arr.getString(i) + ",";
			}
			user.subscribedChannels = subscribedChannels;
		}
		user.mobile1 = json_users.getString(JSON_MOBILE_1);
		if (json_users.has(JSON_MOBILE_2)) {
			user.mobile2 = json_users.getString(JSON_MOBILE_2);
		}

		try {
			user.divid = String.valueOf(json_users.getInt(JSON_DIVID));
		} catch (JSONException e) {
			user.divid = NO_DIVID;
		}
		user.systemIsDeleted = json_users.getBoolean(JSON_SYSTEM_IS_DELETED);
		user.systemCreatedBy = json_users.getString(JSON_SYSTEM_CREATED_BY);
		user.systemUpdatedBy = json_users.getString(JSON_SYSTEM_UPDATED_BY);

		String systemCreatedAt = json_users.getString(JSON_SYSTEM_CREATED_AT);
		if (!systemCreatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemCreatedAt);
			if (parsedDate != null) {
				user.systemCreatedAt = parsedDate;
			}
		}

		String systemUpdatedAt = json_users.getString(JSON_SYSTEM_UPDATED_AT);
		if (!systemUpdatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
			if (parsedDate != null) {
				user.systemUpdatedAt = parsedDate;
			}
		}
		if (json_users.has(JSON_IS_CLIENT_ADMIN))
			user.isclientadmin = json_users.getBoolean(JSON_IS_CLIENT_ADMIN);
		user.profile_pic_url = json_users.getString(JSON_PROFILE_PIC_PATH);
		return user;
	}

	/**
	 * All six keys are required, and any missing one throws JSONException.
	 */
	public static Student parseStudent(JSONObject json_student) throws JSONException {
		Student student = new Student();
		student.pid = json_student.getString(JSON_PID);
		student.fname = json_student.getString(JSON_FNAME);
		student.lname = json_student.getString(JSON_LNAME);
		student.profile_pic_url = json_student.getString(JSON_PROFILE_PIC_PATH);
		student.class_id = json_student.getString(JSON_CLASS_ID);
		student.class_name = json_student.getString(JSON_CLASS_NAME);
		return student;
	}

	/**
	 * One malformed element aborts the whole list by throwing.
	 */
	public static List<Student> getStudentList(JSONArray json_students) throws JSONException {
		List<Student> realms = new ArrayList<Student>();
		for (int i = 0; i < json_students.length(); i++) {
			JSONObject json_users = json_students.getJSONObject(i);
			Student student = parseStudent(json_users);
			realms.add(student);
		}

		return realms;
	}
	
	
	/**
	 * Copies the fields a student view needs from an already decoded User.
	 */
	public static Student parseStudent(User user) {

		Student student = new Student();
		student.pid = user.pid;
		student.fname = user.fname;
		student.lname = user.lname;
		student.profile_pic_url = user.profile_pic_url;
		student.class_id = user.class_id;
		student.class_name = user.class_name;
		return student;
	}

	/**
	 * Builds one Student per User, in list order. decodeLoginData passes the children, plus the
	 * parent unless the parent is a teacher.
	 */
	public static List<Student> getStudentList(List<User> users) {
		List<Student> realms = new ArrayList<Student>();
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			Student student = parseStudent(user);
			realms.add(student);
		}

		return realms;
	}
	
	


	/**
	 * Parses each element separately. An element that fails is logged with the whole array and
	 * skipped, so the result can be shorter than the input and its indexes need not match.
	 */
	public static List<User> getUsersDetail(JSONArray arr) throws ParseException {
		List<User> realms = new ArrayList<User>();

		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject json_user = arr.getJSONObject(i);
				User user = parseUser(json_user);
				realms.add(user);
			} catch (JSONException e) {
				UoloLogger.error("NoteUtils", e.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, arr.toString()).toString()));
			}
		}
		return realms;
	}

	/**
	 * Returns null unless success is 1. Any subscriber that fails to parse aborts the whole call,
	 * unlike getUsersDetail.
	 */
	public static List<User> decodeSubsribers(@NonNull JSONObject response) throws ParseException, JSONException {
		if (response.getInt(JSON_SUCCESS) != 1) {
			return null;
		}

		JSONObject data = response.getJSONObject(JSON_RESPONSE);

		JSONArray users_arr = data.getJSONArray(JSON_SUBSCRIBERS);

		List<User> realms = new ArrayList<User>();
		for (int i = 0; i < users_arr.length(); i++) {
			JSONObject json_users = users_arr.getJSONObject(i);

			User user = parseUser(json_users);
			realms.add(user);
		}
		return realms;
	}

	/**
	 * Failures are logged and skipped per element, as in getUsersDetail, so a bad group does not
	 * drop the rest.
	 */
	public static List<Channel> getChannelsDetail(JSONArray arr) throws ParseException {
		List<Channel> realms = new ArrayList<Channel>();

		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject json_group = arr.getJSONObject(i);
				Channel group = parseChannel(json_group);
				realms.add(group);
			} catch (JSONException e) {
				UoloLogger.error("NoteUtils", e.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, arr.toString()).toString()));
			}
		}
		return realms;
	}

	/**
	 * Requires id, commtype, name, gtype, systemCreatedBy, channelid, uniquecode, the members and
	 * admins arrays, the audit fields and profilepicpath. Members and admins become comma strings
	 * with a trailing comma. isexited, desc, the watermark keys and showmembers are optional and
	 * keep the Channel's defaults when absent.
	 */
	public static Channel parseChannel(JSONObject json_group) throws ParseException, JSONException {
		Channel gr = new Channel();

		if (json_group.has(JSON_IS_EXITED)) {
			gr.isgroupdelted = json_group.getBoolean(JSON_IS_EXITED);
		}

		gr.id = json_group.getString(JSON_ID);
		gr.comm_type = json_group.getInt(JSON_COMMTYPE);

		gr.name = json_group.getString(JSON_NAME);
		if (json_group.has(JSON_DESC))
			gr.description = json_group.getString(JSON_DESC);
		gr.type = json_group.getInt(JSON_GTYPE);
		gr.created_by = json_group.getString(JSON_SYSTEM_CREATED_BY);
		gr.channel_id = json_group.getString(JSON_CHANNEL_ID);
		gr.unique_code = json_group.getString(JSON_UNIQUE_CODE);
		JSONArray subscribers_arr = json_group.getJSONArray(JSON_MEMBERS);
		String subscribers = "";
		UoloLogger.info("NoteUtils", "subscribers_arr: " + subscribers_arr.toString());
		for (int i = 0; i < subscribers_arr.length(); i++) {
			subscribers += subscribers_arr.getString(i) + ",";
			UoloLogger.info("NoteUtils", "subscribers: " + subscribers);
		}
		gr.subscribers = subscribers;
		UoloLogger.info("NoteUtils", "channel subscribers: " + gr.subscribers);
		JSONArray admins_arr = json_group.getJSONArray(JSON_ADMINS);
		String admins = "";
		for (int i = 0; i < admins_arr.length(); i++) {
			admins += admins_arr.getString(i) + ",";
		}
		gr.admins = admins;
		try {
			gr.divid = String.valueOf(json_group.getInt(JSON_DIVID));
		} catch (JSONException e) {
			gr.divid = NO_DIVID;
		}
		gr.systemIsDeleted = json_group.getBoolean(JSON_SYSTEM_IS_DELETED);
		gr.systemCreatedBy = json_group.getString(JSON_SYSTEM_CREATED_BY);
		gr.systemUpdatedBy = json_group.getString(JSON_SYSTEM_UPDATED_BY);

		String systemCreatedAt = json_group.getString(JSON_SYSTEM_CREATED_AT);
		if (!systemCreatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemCreatedAt);
			if (parsedDate != null) {
				gr.systemCreatedAt = parsedDate;
			}
		}
		String systemUpdatedAt = json_group.getString(JSON_SYSTEM_UPDATED_AT);
		if (!systemUpdatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
			if (parsedDate != null) {
				gr.systemUpdatedAt = parsedDate;
			}
		}
		gr.profile_pic_url = json_group.getString(JSON_PROFILE_PIC_PATH);

		// the flag may arrive either as 0/1 or as a boolean
		if (json_group.has(JSON_WATERMARK_ENABLED)) {
			// An integer 1 maps to true and any other integer to false. A value of any other type,
			// such as a string, leaves watermark_enabled unchanged.
			Object wmenabled = json_group.get(JSON_WATERMARK_ENABLED);
			if (wmenabled instanceof Integer) {
				gr.watermark_enabled = ((int) wmenabled == 1) ? true : false;

			} else if (wmenabled instanceof Boolean) {
				gr.watermark_enabled = (boolean) wmenabled;
			}
		}

		if (json_group.has(JSON_WATERMARK_TEXT))
			gr.watermark_text = json_group.getString(JSON_WATERMARK_TEXT);

		if (json_group.has(JSON_SHOW_MEMBERS))
		{
			gr.show_members = json_group.getBoolean(JSON_SHOW_MEMBERS);
		}

		return gr;
	}


	/**
	 * The request id is the note's local id, so resending the same note repeats the id. The token,
	 * login id and device id are read from preferences. org.json's put drops a key whose value is
	 * null, so those keys are absent until login details are stored. This variant adds no src
	 * field.
	 */
	public static JSONObject getBaseRequest(User user, Note note, Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();

		baseRequest.put(JSON_TOKEN, getToken(context));
		if (user != null)
			baseRequest.put(JSON_USER_ID, user.id);
		baseRequest.put(JSON_REQUEST_ID, note.local_id);
		baseRequest.put(JSON_LOGIN_ID, getLoginId(context));
		baseRequest.put(JSON_VERSION, VERSION);
		baseRequest.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));
		return baseRequest;

	}

	/**
	 * Wraps the clicked URL as a single key/value entry under data, and sends it as an event
	 * request of type notification.
	 */
	public static JSONObject getClickLinkRequest(User user, String url, Context context) throws JSONException {
		JSONObject baseRequest = getBaseRequest(user, context);
		baseRequest.put(JSON_TYPE, JSON_NOTIFICATION);
		JSONArray value_arr = new JSONArray();
		JSONObject value_obj = new JSONObject();
		value_obj.put(JSON_KEY, JSON_LINK_CLICK);
		value_obj.put(JSON_VALUE, url);
		value_arr.put(value_obj);

		baseRequest.put(JSON_DATA, value_arr);
		baseRequest.put(JSON_REQUEST, JSON_REQUEST_EVENT);

		return baseRequest;
	}

	/**
	 * Same shape as getClickLinkRequest, with the key notes_ack and the boolean value true.
	 */
	public static JSONObject getNotesAckRequest(User user, Context context) throws JSONException {
		JSONObject baseRequest = getBaseRequest(user, context);
		baseRequest.put(JSON_TYPE, JSON_NOTIFICATION);
		JSONArray value_arr = new JSONArray();
		JSONObject value_obj = new JSONObject();
		value_obj.put(JSON_KEY, JSON_NOTES_ACK);
		value_obj.put(JSON_VALUE, true);
		value_arr.put(value_obj);

		baseRequest.put(JSON_DATA, value_arr);
		baseRequest.put(JSON_REQUEST, JSON_REQUEST_EVENT);

		return baseRequest;
	}


	/**
	 * An empty or null value is sent as the integer 1; any other value is sent as the given
	 * string, so the JSON type of the value depends on the input.
	 */
	public static JSONObject getStoryAckRequest(User user, Context context,String value) throws JSONException {
		JSONObject baseRequest = getBaseRequest(user, context);
		baseRequest.put(JSON_TYPE, JSON_NOTIFICATION);
		JSONArray value_arr = new JSONArray();
		JSONObject value_obj = new JSONObject();
		value_obj.put(JSON_KEY, JSON_NEW_STORY);
		value_obj.put(JSON_VALUE, TextUtils.isEmpty(value) ? 1: value);
		value_arr.put(value_obj);
		baseRequest.put(JSON_DATA, value_arr);
		baseRequest.put(JSON_REQUEST, JSON_REQUEST_EVENT);
		return baseRequest;
	}

	/**
	 * Carries only the stored login id and token. A value that was never stored is null, and
	 * org.json's put then leaves that key out.
	 */
	public static JSONObject getLoginIdAndTokenRequest(Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();
		baseRequest.put(JSON_LOGINID, getLoginId(context));
		baseRequest.put(JSON_TOKEN, getToken(context));
		return baseRequest;
	}

	/**
	 * The three wrappers differ only in the settings key they pass to getSettingsEvent.
	 */
	public static JSONObject getWelcomeScreenSettingsEvent(User user, Context context, boolean value) throws JSONException {
		return getSettingsEvent(user, context, value, JSON_WELCOME_SCREEN);
	}

	public static JSONObject getFuzeSettingsEvent(User user, Context context, boolean value) throws JSONException {
		return getSettingsEvent(user, context, value, JSON_FUZE_NOTIF);
	}

	public static JSONObject getCommunitySettingsEvent(User user, Context context, boolean value) throws JSONException {
		return getSettingsEvent(user, context, value, JSON_COMMUNITY_NOTIF);
	}

	/**
	 * Sends the flag as the string "1" or "0" under data, with type settings and the event request
	 * name.
	 */
	public static JSONObject getSettingsEvent(User user, Context context, boolean enabled, String key) throws JSONException {
		JSONObject baseRequest = getBaseRequest(user, context);
		baseRequest.put(JSON_TYPE, TYPE_SETTINGS);
		JSONArray value_arrr = new JSONArray();
		JSONObject value_obj = new JSONObject();
		value_obj.put(JSON_KEY, key);
		value_obj.put(JSON_VALUE, enabled == true ? "1" : "0");
		value_arrr.put(value_obj);
		baseRequest.put(JSON_DATA, value_arrr);
		baseRequest.put(JSON_REQUEST, JSON_REQUEST_EVENT);
		return baseRequest;
	}

	/**
	 * The request id is the current epoch time in milliseconds as a string, so two requests built
	 * in the same millisecond share an id. Unlike the Note and UserObject variants, this one also
	 * sends src.
	 */
	public static JSONObject getBaseRequest(User user, Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();

		baseRequest.put(JSON_TOKEN, getToken(context));
		if (user != null)
			baseRequest.put(JSON_USER_ID, user.id);
		baseRequest.put(JSON_REQUEST_ID, String.valueOf((new java.util.Date()).getTime()));
		baseRequest.put(JSON_LOGIN_ID, getLoginId(context));
		baseRequest.put(JSON_VERSION, VERSION);
		baseRequest.put(JSON_REQUEST_SRC, REQUEST_SOURCE_VALUE);
		baseRequest.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));

		return baseRequest;

	}

	/**
	 * Same fields as getBaseRequest(User, Context), but the user id comes from the stored
	 * logged-in id instead of a User object; it is absent when none is stored.
	 */
	public static JSONObject getBaseRequestByContext(Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();

		baseRequest.put(JSON_TOKEN, getToken(context));
		baseRequest.put(JSON_USER_ID, getLoggedInUserId(context));
		baseRequest.put(JSON_REQUEST_ID, String.valueOf((new java.util.Date()).getTime()));
		baseRequest.put(JSON_LOGIN_ID, getLoginId(context));
		baseRequest.put(JSON_VERSION, VERSION);
		baseRequest.put(JSON_REQUEST_SRC, REQUEST_SOURCE_VALUE);
		baseRequest.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));

		return baseRequest;

	}


	/**
	 * Marks a note as deleted with resptxt "1" and isdeleted 1. If a put fails, the error is
	 * logged and the partly filled object is still returned.
	 */
	public static JSONObject getDeleteNoteJsonObject(String id) {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_ID, id);
			json.put(JSON_RESPONSE_TEXT, "1");
			json.put(JSON_IS_DELETED, 1);
			return json;
		} catch (Exception ex) {
			UoloLogger.info("NoteUtils", ex.toString());
		}
		return json;
	}


	/**
	 * Each map entry becomes one key/value object under data. The order follows HashMap iteration,
	 * not the order in which entries were added.
	 */
	public static JSONObject getEventRequest(User user, Context context, HashMap<String, String> hmEventdata) throws JSONException {
		JSONObject reqObj = getBaseRequest(user, context);
		reqObj.put(JSON_TYPE, TYPE_SETTINGS);
		reqObj.put(JSON_REQUEST, JSON_REQUEST_EVENT);
		JSONArray jsondataArr = new JSONArray();

		Iterator iterator = hmEventdata.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			JSONObject dataObj = new JSONObject();
			dataObj.put(JSON_KEY, key);
			dataObj.put(JSON_VALUE, hmEventdata.get(key));
			jsondataArr.put(dataObj);
		}
		reqObj.put(JSON_DATA, jsondataArr);
		UoloLogger.info("NoteUtils", jsondataArr.toString());
		return reqObj;
	}


	/**
	 * Same as getBaseRequest(User, Context), minus the src field, for callers holding a
	 * UserObject.
	 */
	public static JSONObject getBaseRequest(UserObject user, Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();

		baseRequest.put(JSON_TOKEN, getToken(context));
		if (user != null)
			baseRequest.put(JSON_USER_ID, user.getUserId());
		baseRequest.put(JSON_REQUEST_ID, String.valueOf((new java.util.Date()).getTime()));
		baseRequest.put(JSON_LOGIN_ID, getLoginId(context));

		baseRequest.put(JSON_VERSION, VERSION);
		baseRequest.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));

		return baseRequest;
	}

	/**
	 * Note-keyed variant for UserObject callers; the request id is the note's local id.
	 */
	public static JSONObject getBaseRequest(UserObject user, Note note, Context context) throws JSONException {
		JSONObject baseRequest = new JSONObject();

		baseRequest.put(JSON_TOKEN, getToken(context));
		if (user != null)
			baseRequest.put(JSON_USER_ID, user.getUserId());
		baseRequest.put(JSON_REQUEST_ID, note.local_id);
		baseRequest.put(JSON_LOGIN_ID, getLoginId(context));


		baseRequest.put(JSON_VERSION, VERSION);
		baseRequest.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));

		return baseRequest;

	}

	/**
	 * Builds the JSON array from the comma string only once and caches it on the user. Later
	 * changes to subscribedChannels do not show up here until json_subscribed_channels is set back
	 * to null.
	 */
	public static JSONArray getSubscribedChannels(User user) {
		if (user.json_subscribed_channels == null) {
			String[] ids = TextUtils.split(user.subscribedChannels, ",");
			user.json_subscribed_channels = new JSONArray(new ArrayList<String>(Arrays.asList(ids)));
		}
		return user.json_subscribed_channels;
	}

	/**
	 * Splits the comma list afresh on every call; nothing is cached on the channel.
	 */
	public static JSONArray getSubscribers(Channel channel) {
		String[] ids = TextUtils.split(channel.subscribers, ",");
		for (int i = 0; i < ids.length; i++) {
			UoloLogger.info("NoteUtils", "subscriber id: " + ids[i]);
		}
		JSONArray subscribers = new JSONArray(new ArrayList<String>(Arrays.asList(ids)));
		UoloLogger.info("NoteUtils", "subscriber jsonarr: " + subscribers.toString());
		return subscribers;
	}


	/**
	 * Parses the notes array and, when present, the schedulednotes array into one list, with
	 * regular notes first. isScheduledNote is passed on as parseNote's isRead flag, which decides
	 * whether a read timestamp marks a note as read. A null from getNotesFromJSON is turned back
	 * into a JSONException, so callers see a parse failure rather than a null list.
	 */
	public static List<Note> getNotes(Context context, JSONObject response, boolean isScheduledNote) throws JSONException {
		JSONArray notes_arr = response.getJSONArray(JSON_NOTES);

		List<Note> realms = new ArrayList<Note>();

		List<Note> parsedNotes = getNotesFromJSON(notes_arr, context, isScheduledNote);
		if (parsedNotes == null) {
			throw new JSONException("notes could not be parsed");
		}
		realms.addAll(parsedNotes);

		if (response.has(JSON_SCHEDULED_NOTES)) {
			JSONArray schedule_notes_array = response.getJSONArray(JSON_SCHEDULED_NOTES);
			List<Note> parsedScheduledNotes = getNotesFromJSON(schedule_notes_array, context, isScheduledNote);
			if (parsedScheduledNotes == null) {
				throw new JSONException("scheduled notes could not be parsed");
			}
			realms.addAll(parsedScheduledNotes);
		}
		return realms;
	}

	/**
	 * A failure in any element discards the whole batch: the error is reported with the full array
	 * and null is returned.
	 */
	public static List<Note> getNotesFromJSON(JSONArray notes_arr, Context context, boolean isRead) {
		try {
			List<Note> realms = new ArrayList<Note>();

			for (int i = 0; i < notes_arr.length(); i++) {

				JSONObject json_note = notes_arr.getJSONObject(i);

				Note note = parseNote(context, json_note, isRead);

				realms.add(note);
			}
			return realms;
		} catch (Exception e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, e, notes_arr.toString()).toString()));
			return null;
		}
	}


	/**
	 * Builds a Note from a full server note. Required keys include id, msgtype, src, state,
	 * systemCreatedBy, tags, title, notetype, mmtype, mmpath, mmsize, capturetime and the audit
	 * fields, and a missing one throws. Scheduled notes list their groups in a groups array; all
	 * other notes need a single group value.
	 */
	public static Note parseNote(Context context, JSONObject json_note, boolean isRead) throws ParseException, JSONException {
		Note note = new Note();

		note.id = json_note.getString(JSON_ID);

        if (json_note.has(JSON_NOTES_MSG_ID)) {
            note.note_msg_id = json_note.getString(JSON_NOTES_MSG_ID);
        }
		if (json_note.has(JSON_LOCAL_ID)) {
			note.local_id = json_note.getString(JSON_LOCAL_ID);
		}


        // The presence of the message key marks a quiz note. Its body is taken from that key, and
        // msg is then never read.
        if(json_note.has(QUIZ)){
            note.message = json_note.getString(QUIZ);
            UoloLogger.info("NoteUtils", "Found Quiz Login :: " + json_note.getString(QUIZ)+" note id::"+note.id);
        }
        // A parsed schedule time marks the note as read (read_status 1) and sets schedulestate to
        // 2. An unparseable time leaves both untouched, but the groups array is still required.
        if(json_note.has(JSON_SCHEDULE_TS)) {
        	UoloLogger.info("NoteUtils", "Debug Schedule Note found");
			String systemSchedulestAt = json_note.getString(JSON_SCHEDULE_TS);
			if (!systemSchedulestAt.isEmpty()) {
				Date parsedDate = DateUtils.parseDateTime(systemSchedulestAt);
				if (parsedDate != null) {
					note.schedulets = parsedDate;
					note.read_status = 1;
					note.schedulestate = 2;
				}
			}
			// Group ids are joined with a trailing comma, so groups with ids 3 and 8 give "3,8,".
			JSONArray channelsInfo = json_note.getJSONArray(JSON_GROUPS);
			note.channel_id = "";
			for(int i = 0;i<channelsInfo.length();i++){
				JSONObject channelInfo = channelsInfo.getJSONObject(i);
				note.channel_id = note.channel_id + channelInfo.getString(JSON_ID)+",";
			}
		} else {
			note.channel_id = json_note.getString(JSON_GROUP);
		}
		note.mtype = json_note.getInt(JSON_MSG_TYPE);
		note.src = json_note.getInt(JSON_SRC);
		note.state = json_note.getInt(JSON_STATE);

		// recipient_id starts as an empty string, so it is not null when indvidrecpid is absent.
		note.recipient_id = "";

		if(json_note.has(JSON_INDIVIDUAL_RECIPIENT_ID)){
			note.recipient_id = json_note.getString(JSON_INDIVIDUAL_RECIPIENT_ID);
		}

		note.composer_id = json_note.getString(JSON_SYSTEM_CREATED_BY);
		note.tags = json_note.getString(JSON_TAGS);
		note.title = json_note.getString(JSON_TITLE);
		if (!json_note.has(QUIZ))
			note.message = json_note.getString(JSON_MSG);
		if (json_note.has(JSON_HMSG) && !TextUtils.isEmpty(json_note.getString(JSON_HMSG)))
			note.hmessage = json_note.getString(JSON_HMSG);

		// The share status and link are read together. If the link is missing, the status read
		// just before it is kept, and the failure is only logged.
		try {
			note.fb_share_status = json_note.getInt(FB_SHARE_STATUS);
			note.fbshortlink = json_note.getString(FB_SHARE_LINK);
			UoloLogger.info("NoteUtils", "Facebook share status found " + note.id + " " + note.message + " " + note.fb_share_status + " LINK " + note.fbshortlink + " id " + note.id);
		} catch (Exception e) {
			UoloLogger.info("NoteUtils", "Facebook share status not found " + note.id + " " + note.message + " " + e.toString());
		}

		// note_type defaults to 1. get throws when notetype is absent, so the key itself is
		// required; a value that is not an integer is reported and the default is kept.
		note.note_type = 1;
		if (json_note.get(JSON_NOTE_TYPE) != null) {
			try {
				note.note_type = json_note.getInt(JSON_NOTE_TYPE);
			} catch (JSONException e) {
				UoloLogger.error("NoteUtils", e.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, json_note.toString()).toString()));
			}
		}

		note.mmtype = json_note.getInt(JSON_MMTYPE);
		note.mmpath = json_note.getString(JSON_MMPATH);
		if(json_note.has(JSON_MMPATHCDN)){
			note.mmpathcdn = json_note.getString(JSON_MMPATHCDN);
		}
		if (json_note.has(JSON_FILE_NAME)) {
			note.file_name = json_note.getString(JSON_FILE_NAME);
		}
		if (json_note.has(JSON_EXTENSION_TYPE)) {
			note.extension_type = json_note.getString(JSON_EXTENSION_TYPE);
		}

		// mmsize is set only when the value is an Integer. A number too large for an int arrives
		// as a Long, and a string value also leaves the size unset. get throws when the key is
		// absent.
		if (json_note.get(JSON_MMSIZE) instanceof Integer)
			note.mmsize = json_note.getInt(JSON_MMSIZE);

		try {
			note.divid = String.valueOf(json_note.getInt(JSON_DIVID));
		} catch (JSONException e) {
			note.divid = NO_DIVID;
		}

		if (json_note.has(JSON_SYSTEM_IS_DELETED)) {
			note.systemIsDeleted = json_note.getBoolean(JSON_SYSTEM_IS_DELETED);
		}

		String systemCreatedAt = json_note.getString(JSON_SYSTEM_CREATED_AT);
		if (!systemCreatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemCreatedAt);
			if (parsedDate != null) {
				note.systemCreatedAt = parsedDate;
			}
		}
		String systemUpdatedAt = json_note.getString(JSON_SYSTEM_UPDATED_AT);
		if (!systemUpdatedAt.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
			if (parsedDate != null) {
				note.systemUpdatedAt = parsedDate;
			}
		}

		// capturetime must be present, although an empty value is accepted and leaves capture_ts
		// unset.
		String captureTime = json_note.getString(JSON_CAPTURE_TIME);
		if (!captureTime.isEmpty()) {
			Date parsedDate = DateUtils.parseDateTime(captureTime);
			if (parsedDate != null) {
				note.capture_ts = parsedDate;
			}
		}
		// A read timestamp counts only when isRead is true. read_status is set before the time is
		// parsed, so an unparseable time still marks the note read but leaves note_read_ts and
		// schedulestate unchanged.
		if (json_note.has(JSON_MSG_READ_TS)) {
			String readTs = json_note.getString(JSON_MSG_READ_TS);
			if (!readTs.isEmpty()) {
				if (isRead) {
					note.read_status = 1;
					Date parsedDate = DateUtils.parseDateTime(readTs);
					if (parsedDate != null) {
						note.note_read_ts = parsedDate;
						note.schedulestate = 2;

					}
				}
			}
		}
		note.systemCreatedBy = json_note.getString(JSON_SYSTEM_CREATED_BY);
		note.systemUpdatedBy = json_note.getString(JSON_SYSTEM_UPDATED_BY);
		if (json_note.has(JSON_RESPONSE_TEXT)) {
			note.response_text = json_note.getString(JSON_RESPONSE_TEXT);
		}
		if (json_note.has(JSON_HAS_WATERMARK)) {
			note.has_watermark = json_note.getBoolean(JSON_HAS_WATERMARK);
		}

		if(json_note.has(JSON_OPINION)){
            note.user_upvote_response = json_note.getInt(JSON_OPINION);
        }

        if(json_note.has(JSON_OPINION_COUNT)){
            note.upvote_count = json_note.getInt(JSON_OPINION_COUNT);
            UoloLogger.info("NoteUtils", "opinioncount: "+note.upvote_count);
        }

		if(json_note.has(JSON_INDIVIDUAL_RECIPIENT_READ_TS)){
			String indieChatReadTS = json_note.getString(JSON_INDIVIDUAL_RECIPIENT_READ_TS);
			if(!indieChatReadTS.isEmpty()){
				Date parsedDate = DateUtils.parseDateTime(indieChatReadTS);
				if(parsedDate != null){
					note.recipient_read_ts = parsedDate;
				}
			}
		}

		if(json_note.has(JSON_OUES)){
            note.is_user_questioned = json_note.getInt(JSON_OUES);
            UoloLogger.info("NoteUtils", "is_user_questioned: "+note.is_user_questioned);
        }

        if(json_note.has(JSON_OUESCOUNT)){
            note.user_questioned_count = json_note.getInt(JSON_OUESCOUNT);
            UoloLogger.info("NoteUtils", "user_questioned_count: "+note.user_questioned_count);
        }

		 if(note.schedulets != null) {
      		UoloLogger.info("NoteUtils", "Debug scheduled note storing " + new Gson().toJson(note));
        }


		return note;
	}


	/**
	 * Reads only the id, local id, media path and size, and the schedule time. mmsize must exist,
	 * because get throws without it. Any failure is reported and null is returned. Unlike
	 * parseNote, a schedule time here does not change read_status or schedulestate.
	 */
	public static Note parseScheduledNote(Context context, JSONObject json_note, boolean isRead) {
		try {
			Note note = new Note();

			note.id = json_note.getString(JSON_ID);

			if (json_note.has(JSON_LOCAL_ID)) {
				note.local_id = json_note.getString(JSON_LOCAL_ID);
			}

			if (json_note.has(JSON_MMPATH)) {
				note.mmpath = json_note.getString(JSON_MMPATH);
			}

			if (json_note.get(JSON_MMSIZE) instanceof Integer)
				note.mmsize = json_note.getInt(JSON_MMSIZE);

			if (json_note.has(JSON_SCHEDULE_TS)) {
				String systemSchedulestAt = json_note.getString(JSON_SCHEDULE_TS);
				if (!systemSchedulestAt.isEmpty()) {
					Date parsedDate = DateUtils.parseDateTime(systemSchedulestAt);
					if (parsedDate != null) {
						note.schedulets = parsedDate;
					}
				}

			}
			return note;
		} catch (Exception e) {
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, e, json_note.toString()).toString()));
			return null;
		}
	}

    /**
     * Splits user ids into JSON arrays of at most SPLIT_USER_IDS_LIMIT entries each, keeping their
     * order. For 1203 ids it makes 3 batches: indexes 0–499, 500–999 and 1000–1202. An empty input
     * yields an empty list. A failure is logged and whatever batches were built by then are
     * returned.
     */
    public static List<JSONArray> getSplitUserIdList(JSONArray jsonUserIds) {
        List<JSONArray> users = new ArrayList<JSONArray>();
        try {

            String[] allIds = new String[jsonUserIds.length()];

            for (int i = 0; i < jsonUserIds.length(); i++) {
                allIds[i] = jsonUserIds.getString(i);
            }

            // one batch per SPLIT_USER_IDS_LIMIT ids, rounded up
            int numberOfRequests = ((allIds.length / 500)+ ((allIds.length % 500 == 0)?0:1));

            // count is the start index of the next batch and advances by the limit each round.
            int count = 0;

            for (int j = 0; j < numberOfRequests; j++) {

                // The end index is clamped to the array length, so the last batch is short;
                // copyOfRange would otherwise pad it with nulls.
                int position = count+SPLIT_USER_IDS_LIMIT;
                String ids[] = Arrays.copyOfRange(allIds, count, position > allIds.length ? allIds.length : position);
                JSONArray splitedUserIds = new JSONArray();
                for (String userId : ids) {
                    splitedUserIds.put(userId);
                }

                users.add(splitedUserIds);

                count += SPLIT_USER_IDS_LIMIT;
            }
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteUtils", "Exception", e);
        }
        return users;
    }

	/**
	 * Parses a note in the shape getNoteJson writes, so more keys are optional than in parseNote:
	 * id, composer_id, the media extras and all timestamps may be missing. Still required are
	 * group, msgtype, src, state, tags, title, msg, mmtype and mmsize. Unlike parseNote, a read
	 * timestamp always marks the note read, and receiveruserids fills recipient_id.
	 */
	public static Note parseNotePartial(JSONObject json_note) throws ParseException, JSONException {
		Note note = new Note();

		if (json_note.has(JSON_ID)) {
			note.id = json_note.getString(JSON_ID);
		}
        if (json_note.has(JSON_NOTES_MSG_ID)) {
            note.note_msg_id = json_note.getString(JSON_NOTES_MSG_ID);
        }
		if (json_note.has(JSON_LOCAL_ID)) {
			note.local_id = json_note.getString(JSON_LOCAL_ID);
		}
		note.channel_id = json_note.getString(JSON_GROUP);
		note.mtype = json_note.getInt(JSON_MSG_TYPE);
		note.src = json_note.getInt(JSON_SRC);
		note.state = json_note.getInt(JSON_STATE);

		if (json_note.has(JSON_COMPOSER_ID)) {
			note.composer_id = json_note.getString(JSON_COMPOSER_ID);
		}
		note.tags = json_note.getString(JSON_TAGS);
		note.title = json_note.getString(JSON_TITLE);
		note.message = json_note.getString(JSON_MSG);

		note.note_type = 1;
		// notetype is preferred. note_type, the key written by getNoteRequestData and getNoteJson,
		// is the fallback, and a non-integer value keeps the default 1.
		if (json_note.has(JSON_NOTE_TYPE)) {
			try {
				note.note_type = json_note.getInt(JSON_NOTE_TYPE);
			} catch (JSONException e) {
				UoloLogger.error("NoteUtils", e.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, json_note.toString()).toString()));
			}
		} else if (json_note.has(JSON_NOTE__TYPE)) {
			try {
				note.note_type = json_note.getInt(JSON_NOTE__TYPE);
			} catch (JSONException e) {
				UoloLogger.error("NoteUtils", e.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, json_note.toString()).toString()));
			}
		}

		note.mmtype = json_note.getInt(JSON_MMTYPE);

		if (json_note.has(JSON_MMPATH)) {
			note.mmpath = json_note.getString(JSON_MMPATH);
		}
		if (json_note.has(JSON_FILE_NAME)) {
			note.file_name = json_note.getString(JSON_FILE_NAME);
		}
		if (json_note.has(JSON_EXTENSION_TYPE)) {
			note.extension_type = json_note.getString(JSON_EXTENSION_TYPE);
		}
		if (json_note.has(JSON_MMPATH_LOCAL)) {
			note.mmpath_local = json_note.getString(JSON_MMPATH_LOCAL);
		}
		if (json_note.get(JSON_MMSIZE) instanceof Integer)
			note.mmsize = json_note.getInt(JSON_MMSIZE);

		try {
			note.divid = String.valueOf(json_note.getInt(JSON_DIVID));
		} catch (JSONException e) {
			note.divid = NO_DIVID;
		}
		if (json_note.has(JSON_SYSTEM_IS_DELETED)) {
			note.systemIsDeleted = json_note.getBoolean(JSON_SYSTEM_IS_DELETED);
		}


		if (json_note.has(JSON_SYSTEM_CREATED_AT)) {

			String systemCreatedAt = json_note.getString(JSON_SYSTEM_CREATED_AT);
			UoloLogger.error("NoteUtils", "JSON_SYSTEM_CREATED_AT " + systemCreatedAt);
			if (!systemCreatedAt.isEmpty()) {
				// the value is either epoch millis or a formatted date
				long time = NoteUtils.isNumber(systemCreatedAt);
				if (time != -1) {
					note.systemCreatedAt = new Date(time);
				} else {
					note.systemCreatedAt = DateUtils.parseDateTime(systemCreatedAt);
				}

			}
		}
		// Unlike the other timestamps there is no null check here, so schedulets takes
		// parseDateTime's result as it is.
		if (json_note.has(JSON_SYSTEM_SCHEDULE_AT)) {
			String systemScheduledAt = json_note.getString(JSON_SYSTEM_SCHEDULE_AT);
			UoloLogger.error("NoteUtils", "JSON_SYSTEM_SCHEDULE_AT " + systemScheduledAt);
			if (!systemScheduledAt.isEmpty()) {
				note.schedulets = DateUtils.parseDateTime(systemScheduledAt);
			}
		}
		if (json_note.has(JSON_SYSTEM_UPDATED_AT)) {
			String systemUpdatedAt = json_note.getString(JSON_SYSTEM_UPDATED_AT);
			UoloLogger.error("NoteUtils", "JSON_SYSTEM_UPDATED_AT " + systemUpdatedAt);
			if (!systemUpdatedAt.isEmpty()) {
				Date parsedDate = DateUtils.parseDateTime(systemUpdatedAt);
				if (parsedDate != null) {
					note.systemUpdatedAt = parsedDate;
					Log.e("NoteUtils", "received Date: " + systemUpdatedAt + " ----> parsed date: " + parsedDate.toString());
				}
			}
		}


		if (json_note.has(JSON_CAPTURE_TIME)) {
			String captureTime = json_note.getString(JSON_CAPTURE_TIME);
			if (!captureTime.isEmpty()) {
				Date parsedDate = DateUtils.parseDateTime(captureTime);
				if (parsedDate != null) {
					note.capture_ts = parsedDate;
				}
			}
		}

		if (json_note.has(JSON_MSG_READ_TS)) {
			String readTs = json_note.getString(JSON_MSG_READ_TS);
			if (!readTs.isEmpty()) {
				note.read_status = 1;
				Date parsedDate = DateUtils.parseDateTime(readTs);
				if (parsedDate != null) {
					note.note_read_ts = parsedDate;
				}
			}
		}

		if (json_note.has(JSON_SYSTEM_CREATED_BY)) {
			note.systemCreatedBy = json_note.getString(JSON_SYSTEM_CREATED_BY);
		} else {
			UoloLogger.info("NoteUtils", "system created by is null " + json_note.toString());
		}
		if (json_note.has(JSON_SYSTEM_UPDATED_BY)) {
			note.systemUpdatedBy = json_note.getString(JSON_SYSTEM_UPDATED_BY);
		}
		if (json_note.has(JSON_RESPONSE_TEXT)) {
			note.response_text = json_note.getString(JSON_RESPONSE_TEXT);
		}
		if (json_note.has(JSON_HAS_WATERMARK)) {
			note.has_watermark = json_note.getBoolean(JSON_HAS_WATERMARK);
		}
		if(json_note.has(JSON_OPINION)){
            note.user_upvote_response = json_note.getInt(JSON_OPINION);
        }
        if(json_note.has(JSON_OPINION_COUNT)){
            note.upvote_count = json_note.getInt(JSON_OPINION_COUNT);
            UoloLogger.info("NoteUtils", "opinioncount: "+note.upvote_count);
        }
		if(json_note.has(JSON_RECEIVER_USER_IDS))
		{
			note.recipient_id = json_note.getString(JSON_RECEIVER_USER_IDS);
		}
		if(json_note.has(JSON_OUES)){
            note.is_user_questioned = json_note.getInt(JSON_OUES);
        }
        if(json_note.has(JSON_OUESCOUNT)){
            note.user_questioned_count = json_note.getInt(JSON_OUESCOUNT);
        }

		return note;
	}


	/**
	 * Builds the body for sending a new note. mmsize is turned into whole kilobytes by integer
	 * division: 5000 bytes gives 4, and anything under 1024 gives 0. The capture time is formatted
	 * to the second, while the schedule time is formatted to the minute. The receiver key depends
	 * on mtype: 1 sends channel_id as receivergroupids, and any other value sends recipient_id as
	 * receiveruserids.
	 */
	public static JSONObject getNoteRequestData(Note note) throws JSONException {
		JSONObject json_note = new JSONObject();

		// A schedule time also adds the scheduled flag. Without one, both keys are left out
		// entirely.
		if (note.schedulets != null) {
			json_note.put(JSON_SCHEDULE_TS, DateUtils.formatDate(note.schedulets, "yyyy-MM-dd HH:mm"));
			json_note.put(JSON_IS_SCHEDULED, true);
		}

		json_note.put(JSON_LOCAL_ID, note.local_id);
		json_note.put(JSON_COMPOSER_ID, note.composer_id);
		json_note.put(JSON_MSG, note.message);
		json_note.put(JSON_TITLE, note.title);
		json_note.put(JSON_TAGS, note.tags);

		json_note.put(JSON_MSG_TYPE, note.mtype);
		json_note.put(JSON_NOTE__TYPE, note.note_type);
		json_note.put(JSON_IS_QUICK_NOTE, isItQuickNote(note.note_type));
		json_note.put(JSON_MMTYPE, note.mmtype);
		json_note.put(JSON_MMPATH, note.mmpath);
		// size is sent in KB
		json_note.put(JSON_MMSIZE, Math.round(note.mmsize / 1024L));
		json_note.put(JSON_SRC, note.src);
		json_note.put(FB_SHARE_STATUS, note.fb_share_status);
		json_note.put(JSON_STATE, note.state);
		json_note.put(JSON_CAPTURE_TIME, DateUtils.formatDate(note.capture_ts, "yyyy-MM-dd HH:mm:ss"));
		// Both the zone id and DateUtils' short zone name are sent, under timezone and
		// timezonediff.
		json_note.put(JSON_TIMEZONE, DateUtils.getTimeZoneId());
		json_note.put(JSON_TIMEZONE_DIFF, DateUtils.getTimeZoneShortName());

		if (note.mtype == 1)
			json_note.put(JSON_RECEIVER_GROUP_IDS, note.channel_id);
		else
			json_note.put(JSON_RECEIVER_USER_IDS, note.recipient_id);
		json_note.put(JSON_HAS_WATERMARK, note.has_watermark);
		// The file name and extension are left out when null or empty, while fileUrl and
		// multiMediaPath are left out only when null.
		if (!(note.file_name == null || note.file_name.isEmpty())) {
			json_note.put(JSON_FILE_NAME, note.file_name);
		}
		if (!(note.extension_type == null || note.extension_type.isEmpty())) {
			json_note.put(JSON_EXTENSION_TYPE, note.extension_type);
		}

        if(note.fileUrl!=null){
            json_note.put(JSON_FILE_URL,note.fileUrl);
        }

        if(note.multiMediaPath!=null){
            json_note.put(JSON_MULTIMEDIA_PATH,note.multiMediaPath);
        }
		UoloLogger.info("NoteUtils"," note json :: "+json_note);

		return json_note;
	}


	/**
	 * Serialises a note in the shape parseNotePartial reads: id and lid only when set, the raw
	 * mmsize in bytes, the local media path, and the creator fields. The schedule time uses the
	 * schedulets key with seconds, matching parseNotePartial rather than getNoteRequestData.
	 */
	public static JSONObject getNoteJson(Note note) throws JSONException {
		JSONObject json_note = new JSONObject();
		if (note.id != null) {
			json_note.put(JSON_ID, note.id);
		}
		if (note.local_id != null) {
			json_note.put(JSON_LOCAL_ID, note.local_id);
		}

		json_note.put(JSON_COMPOSER_ID, note.composer_id);
		json_note.put(JSON_GROUP, note.channel_id);
		json_note.put(JSON_MSG, note.message);
		json_note.put(JSON_TITLE, note.title);
		json_note.put(JSON_TAGS, note.tags);

		json_note.put(JSON_MSG_TYPE, note.mtype);
		json_note.put(JSON_NOTE__TYPE, note.note_type);
		json_note.put(JSON_MMTYPE, note.mmtype);
		json_note.put(JSON_MMPATH, note.mmpath);
		json_note.put(JSON_MMPATH_LOCAL, note.mmpath_local);
		json_note.put(JSON_MMSIZE, note.mmsize);
		json_note.put(JSON_SRC, note.src);
		json_note.put(JSON_STATE, note.state);
		json_note.put(JSON_CAPTURE_TIME, DateUtils.formatDate(note.capture_ts, "yyyy-MM-dd HH:mm:ss"));

		if (note.mtype == 1)
			json_note.put(JSON_RECEIVER_GROUP_IDS, note.channel_id);
		else
			json_note.put(JSON_RECEIVER_USER_IDS, note.recipient_id);
		json_note.put(JSON_HAS_WATERMARK, note.has_watermark);
		if (!(note.file_name == null || note.file_name.isEmpty())) {
			json_note.put(JSON_FILE_NAME, note.file_name);
		}
		if (!(note.extension_type == null || note.extension_type.isEmpty())) {
			json_note.put(JSON_EXTENSION_TYPE, note.extension_type);
		}

		json_note.put(JSON_SYSTEM_CREATED_BY, note.systemCreatedBy);
		json_note.put(JSON_SYSTEM_CREATED_AT, DateUtils.formatDate(note.systemCreatedAt, "yyyy-MM-dd HH:mm:ss"));
		if (note.schedulets != null) {
			json_note.put(JSON_SYSTEM_SCHEDULE_AT, DateUtils.formatDate(note.schedulets, "yyyy-MM-dd HH:mm:ss"));
		}

		return json_note;

	}

	/**
	 * Full merge: the new note keeps its own id when it has one.
	 */
	public static Note syncNote(@NonNull Note new_note, @NonNull Note old_note) {
		return syncNote(new_note, old_note, false);
	}

	/**
	 * Merges a freshly parsed note (new_note) into the stored copy's bookkeeping (old_note), then
	 * changes and returns new_note. Text fields from the server are kept. Missing ids and media
	 * are filled from the stored note, and everything after the media step is taken from it. With
	 * isPartial, the stored id always replaces the incoming one.
	 */
	public static Note syncNote(@NonNull Note new_note, @NonNull Note old_note, boolean isPartial) {
		if (!validateString(new_note.id) || isPartial) {
			new_note.id = old_note.id;
		}
		if (!validateString(new_note.composer_id)) {
			new_note.composer_id = old_note.composer_id;
		}
		if (!validateString(new_note.channel_id)) {
			new_note.channel_id = old_note.channel_id;

		}

		// Media is copied only when the new note has no path and the stored note does. The type
		// and size move together with the path so the three stay consistent.
		if (!validateString(new_note.mmpath)) {
			if (validateString(old_note.mmpath)) {
				new_note.mmpath = old_note.mmpath;
				new_note.mmtype = old_note.mmtype;
				new_note.mmsize = old_note.mmsize;
			}

		}

		// From here on the stored values always win, including channel_id even when the new note
		// had one, as well as the schedule state, counters, opinions and audit fields.
		new_note.channel_id = old_note.channel_id;

		new_note.schedulestate= old_note.schedulestate;
		new_note.schedulets = old_note.schedulets;
		new_note.note_delivery_ts = old_note.note_delivery_ts;
		new_note.divid = old_note.divid;
		new_note.systemCreatedBy = old_note.systemCreatedBy;
		new_note.systemUpdatedBy = old_note.systemUpdatedBy;
		new_note.systemUpdatedAt = old_note.systemUpdatedAt;
		new_note.systemCreatedAt = old_note.systemCreatedAt;
		new_note.systemIsDeleted = old_note.systemIsDeleted;
		new_note.total_count = old_note.total_count;
		new_note.read_count = old_note.read_count;
		new_note.positive_count = old_note.positive_count;
		new_note.neutral_count = old_note.neutral_count;
		new_note.negative_count = old_note.negative_count;
		new_note.response_text = old_note.response_text;
		new_note.has_watermark = old_note.has_watermark;
		new_note.user_upvote_response = old_note.user_upvote_response;
		new_note.upvote_count = old_note.upvote_count;
		new_note.is_user_questioned = old_note.is_user_questioned;
		new_note.user_questioned_count = old_note.user_questioned_count;
        new_note.note_msg_id = old_note.note_msg_id;
        new_note.extension_type = old_note.extension_type;

        // keep the quiz progress and answers already stored locally
        if(old_note.note_type==9){
            // For quiz notes (type 9), the higher status of the two copies is kept. Once the
            // stored quiz has reached QUIZ_COMPLETED, the stored selected options are copied into
            // the new quiz question by question. Any failure is reported and new_note.message
            // stays as received, because it is replaced only at the last step.
            try{
                Quiz newQuizmsg = new Gson().fromJson(new_note.message,Quiz.class);
                Quiz oldQuizmsg = new Gson().fromJson(old_note.message,Quiz.class);
                newQuizmsg.setQuizstatus(Math.max(newQuizmsg.getQuizstatus(),oldQuizmsg.getQuizstatus()));
                if (oldQuizmsg.getQuizstatus() >= Quiz.QUIZ_COMPLETED) {
                    for (int i = 0; i < oldQuizmsg.getQuestioncount(); i++) {
                        newQuizmsg.getQuestion(i).setSelectedoption(oldQuizmsg.getQuestion(i).getSelectedoption());
                    }
                }
                new_note.message = new Gson().toJson(newQuizmsg);
            }catch (Exception ex){
                UoloLogger.error("NoteUtils",ex.toString());
                Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null,ex,new_note.message+"\n+New Message "+old_note.message)));
            }
        }


		return new_note;
	}


	/**
	 * @param s : Value to be tested against
	 * @return true for valid values and false for null and invalid values
	 */
	public static boolean validateString(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * Returns null when the ids differ. Otherwise it overwrites new_user's name, channel strings,
	 * phone numbers, update time and profile picture URL with the stored user's values and returns
	 * new_user. new_user.id must not be null.
	 */
	public static User syncUser(@NonNull User new_user, @NonNull User old_user) {
		if (!new_user.id.equals(old_user.id))
			return null;

		new_user.fname = old_user.fname;
		new_user.lname = old_user.lname;
		new_user.subscribedChannels = old_user.subscribedChannels;
		new_user.adminChannels = old_user.adminChannels;
		new_user.mobile1 = old_user.mobile1;
		new_user.mobile2 = old_user.mobile2;
		new_user.systemUpdatedAt = old_user.systemUpdatedAt;
		new_user.profile_pic_url = old_user.profile_pic_url;
		new_user.subscribedChannels = new_user.subscribedChannels;
		return new_user;
	}

	/**
	 * True only when all of these hold: divid is not null, empty, "0" or "-1"; the module list
	 * contains MODULE_SMART_PARENT; and it also contains at least one of MODULE_ATTENDANCE,
	 * MODULE_EDIARY or MODULE_LIVE_TRACKING. A module list that does not parse is reported and
	 * gives false.
	 */
	public static final boolean isSmartParentEnabled(User user) {
		String divId = user.divid;

		if ((divId == null) || divId.isEmpty() || divId.equals(String.valueOf("0")) || (divId.equals(String.valueOf("-1"))))
			return false;

		String moduleString = user.modules;
		if ((moduleString == null) || (moduleString.isEmpty())) {
			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			boolean isSmartParentPresent = false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_SMART_PARENT)) {
					isSmartParentPresent = true;
					break;
				}

			}
			if (!isSmartParentPresent) {
				return false;
			}
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_ATTENDANCE) || moduleID.equals(MODULE_EDIARY) || moduleID.equals(MODULE_LIVE_TRACKING)) {
					return true;
				}

			}
			return false;

		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
		}
		return false;
	}

	/**
	 * True only for WELCOME_SCREEN_FLAG_ON. Since that is also the default, it stays true until
	 * the server stores another value.
	 */
	public static boolean isWelcomeScreenEnabled(Context context) {
		return (getWelcomeScreenFlag(context) == WELCOME_SCREEN_FLAG_ON);
	}

	/**
	 * Scans User.modules for one module id and returns true on the first match. A null, empty or
	 * unparseable list gives false. The user must not be null.
	 */
	public static boolean isExitGroupEnabled(User user) {
		String moduleString = user.modules;
		UoloLogger.info("NoteUtils", "Module String : " + moduleString);
		if ((moduleString == null) || (moduleString.isEmpty())) {
			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_WELCOME_SCREEN)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	/**
	 * Same scan for MODULE_INDIVIDUAL_CHAT; the user must not be null.
	 */
	public static boolean isIndividualChatEnabled(User user) {
		String moduleString = user.modules;
		if ((moduleString == null) || (moduleString.isEmpty())) {
			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_INDIVIDUAL_CHAT)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	/**
	 * From here on, the module checks return false for a null user and for a null or empty module
	 * string. Each call re-parses the JSON.
	 */
	public static boolean isVoiceChatEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isVoiceChatEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_VOICE_NOTE)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isFeedEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isFeedEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_FEED)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isCommunityEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isFeedEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_COMMUNITY)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isPaymentsEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isPaymentsEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_PAYMENTS)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isAppStoreTabEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isAppStoreTabEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				UoloLogger.debug("NoteUtils","MOdule ID test"+moduleID);
				if (moduleID.equals(MODULE_APP_STORE)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			// Unlike the other checks, a parse failure here is only logged locally and is not sent
			// to Crashlytics.
			UoloLogger.error("NoteUtils", "Exception" +e);
			return false;
		}
	}

	/**
	 * Always stores the freshly computed flag under app_store_flag, then reports whether it
	 * differs from currentFlag. Calling it twice with the same outdated currentFlag therefore
	 * reports the change both times.
	 */
	public static boolean isAppStoreFlagChanged(User user,boolean currentFlag,Context context){
		boolean newFlag = isAppStoreTabEnabled(user);
		updateAppStoreFlag(newFlag,context);
		if(currentFlag!=newFlag){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Written with commit, so the value is on disk when the call returns.
	 */
	public static void updateAppStoreFlag(boolean flag,Context context){
		SharedPreferences.Editor mEditor = getPrefsEditor(context);
		mEditor.putBoolean("app_store_flag", flag);
		mEditor.commit();
	}

	public static boolean isCreateGroupEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isCreateGroupEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_CREATE_GROUP)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isFacebookEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isPaymentsEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_FACEBOOK)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isPDFAttachmentEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isPDFAttachmentEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_PDF_NOTE)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	public static boolean isWatermarkForOneToOneEnabled(User user) {
		if (user == null) {
			UoloLogger.error("NoteUtils", " isPDFAttachmentEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {
			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_WATERMARK_FOR_ONE_TO_ONE)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isJoinGroupEnabled(User user) {

		if (user == null) {
			UoloLogger.error("NoteUtils", " isJoinGroupEnabled : mUser is Null");
			return false;
		}
		String moduleString = user.modules;
		if (TextUtils.isEmpty(moduleString)) {

			return false;
		}
		try {
			JSONArray jsonObject = new JSONArray(moduleString);
			if (jsonObject.length() == 0)
				return false;
			for (int i = 0; i < jsonObject.length(); i++) {
				String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
				if (moduleID.equals(MODULE_JOIN_GROUP)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
			return false;
		}
	}

	/**
	 * Builds an unsaved placeholder group. The given name becomes the id and the unique code, the
	 * display name is fixed to "New Group", type is 1, and the creator is the only subscriber,
	 * with no trailing comma.
	 */
	public static Channel createGroup(String group_name, String userID) {
		Channel gr = new Channel();
		gr.id = group_name;
		gr.name = "New Group";
		gr.type = 1;
		gr.created_by = userID;
		gr.subscribers = userID;
		gr.unique_code = gr.id;
		gr.systemIsDeleted = false;
		gr.systemCreatedBy = userID;
		gr.systemCreatedAt = new Date();
		gr.systemUpdatedBy = userID;
		gr.systemUpdatedAt = new Date();
		return gr;
	}

	/**
	 * Builds a type-2 one-to-one channel keyed by the other user's id, named after them and using
	 * their picture. The subscribers are the two ids joined by a comma, and the division comes
	 * from self. Returns null when either user is null.
	 */
	public static Channel createIndividualChannel(User self, User other) {
		if (self == null || other == null) {
			UoloLogger.error("NoteUtils", "self or other user is null");
			return null;
		}
		Channel gr = new Channel();
		gr.id = other.id;
		gr.name = other.fname + " " + other.lname;
		gr.type = 2;
		gr.created_by = self.id;
		gr.subscribers = self.id + "," + other.id;
		gr.admins = "";
		gr.unique_code = gr.id;
		gr.divid = self.divid;
		gr.systemIsDeleted = false;
		gr.systemCreatedBy = self.id;
		gr.systemCreatedAt = new Date();
		gr.systemUpdatedBy = self.id;
		gr.systemUpdatedAt = new Date();
		gr.profile_pic_local_path = other.profile_pic_local_path;
		gr.profile_pic_url = other.profile_pic_url;
		return gr;
	}


	/**
	 * Recomputes two flags in the separate "testpref" preferences file from a module JSON array.
	 * Both are first reset to false, then set to true if MODULE_SMART_PARENT or MODULE_PAYMENTS
	 * appears. A null, empty or zero-length list returns before the reset and leaves the old
	 * flags. An unparseable list throws JSONException.
	 */
	public static void changeNurtureAndPaymentFlag(String mModuleString, Context context) throws JSONException {

		SharedPreferences mPrefs = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPrefs.edit();
		if ((mModuleString == null) || (mModuleString.isEmpty())) {

			return;
		}
		JSONArray jsonObject = new JSONArray(mModuleString);
		if (jsonObject.length() == 0)
			return;
		mEditor.putBoolean("nurturePresenceFlag",false);
		mEditor.putBoolean("paymentPresenceFlag",false);
		mEditor.apply();

		for (int i = 0; i < jsonObject.length(); i++) {
			String module_id = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
            if (module_id.equals(NoteUtils.MODULE_SMART_PARENT)) {
                mEditor.putBoolean("nurturePresenceFlag",true);
                mEditor.apply();
            }
            if(module_id.equals(NoteUtils.MODULE_PAYMENTS)){
                mEditor.putBoolean("paymentPresenceFlag",true);
                mEditor.apply();
            }
		}


	}


	/**
	 * Copies the saved LoginDetails record into app_pref, where getToken, getLoginId and
	 * getDeviceUniqueId read it. It turns UoloLogger file logging on only when loggingallowed is
	 * 1. Both login decoders call this right after saving, so the preference copy matches the
	 * repository.
	 */
	public static void updateLoginDetails(Context context) {

		SharedPreferences mPrefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		LoginDetails loginDetails = new LoginDetailsRepository(context).getLoginDetails();
		SharedPreferences.Editor mEditor = mPrefs.edit();
		UoloLogger.info("NoteUtils","DEVICE_UNIQUE_ID "+ loginDetails.deviceuniqid);
		UoloLogger.info("NoteUtils","LOGIN_ID "+ loginDetails.loginid);
		UoloLogger.info("NoteUtils","TOKEN present "+ !TextUtils.isEmpty(loginDetails.token));
		UoloLogger.info("NoteUtils","USER_NAME "+ loginDetails.username);
		UoloLogger.info("NoteUtils","LOGGING_aLLOWED "+ loginDetails.loggingallowed);
		mEditor.putString(JSON_DEVICE_UNIQUE_ID, loginDetails.deviceuniqid);
		mEditor.putString(JSON_LOGIN_ID, loginDetails.loginid);
		mEditor.putString(JSON_TOKEN, loginDetails.token);
		mEditor.putString("usernamev3", loginDetails.username);
		mEditor.putInt(JSON_LOGGING_ENABLED, loginDetails.loggingallowed);
		mEditor.putInt(JSON_VOICE_NOTE_DURATION, loginDetails.voicenoteduration);
		mEditor.putInt(JSON_PDF_MAX_SIZE, loginDetails.pdfmaxsize);
		UoloLogger.info("NoteUtils", "voiceduration updated :: " + loginDetails.voicenoteduration);
		UoloLogger.info("NoteUtils", "PDFMAX SIZE updated :: " + loginDetails.pdfmaxsize);

		if(loginDetails.loggingallowed==1)
		{
			UoloLogger.fileLoggingEnabled = true;
		}else{
			UoloLogger.fileLoggingEnabled=false;
		}
		mEditor.commit();

	}

	// Shared Preferences related methods

	public static SharedPreferences.Editor getPrefsEditor(Context context) {
		// Every preference helper in this class uses the private app_pref file, except
		// changeNurtureAndPaymentFlag.
		SharedPreferences mPrefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		return mPrefs.edit();
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously and blocks the caller until the file is written.
	 */
	public static void commitEditor(SharedPreferences.Editor editor) {
		editor.commit();
	}

	/**
	 * Read back by getLoginDetailsFlag, which returns false when the flag was never stored.
	 */
	public static void setLoginDetailsFlag(Context context, boolean givenValue) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(FETCH_LOGIN_DETAILS_ON_UPGRADE, givenValue);
		commitEditor(prefsEditor);
		UoloLogger.info("NoteUtils", "LOGIN DETAILS FLAG IS SET TO " + givenValue);
	}

	public static void setIndieChannelsFlag(Context context, boolean givenValue) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(GET_INDIE_CHANNELS, givenValue);
		commitEditor(prefsEditor);
		UoloLogger.info("NoteUtils", "GET_INDIE_CHANNELS IS SET TO " + givenValue);
	}


	/**
	 * Stores the id read by getLoggedInUserId, getBaseRequestByContext, sendEventHit and
	 * getUserName's fallback.
	 */
	public static void updateLoggedInUserId(Context context, String userId) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(JSON_LOGGED_IN_USER, userId);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "LOGIN DETAILS FLAG IS SET TO " + userId);

	}

	public static boolean getLoginDetailsFlag(Context context) {
		boolean result = getPrefs(context).getBoolean(FETCH_LOGIN_DETAILS_ON_UPGRADE, false);
		UoloLogger.info("NoteUtils", "fetch login details flag is " + result);
		return result;
	}

	public static boolean getIndieChannelsFlag(Context context) {
		boolean result = getPrefs(context).getBoolean(GET_INDIE_CHANNELS, false);
		UoloLogger.info("NoteUtils", "fetch GET_INDIE_CHANNELS flag is " + result);
		return result;
	}

	public static String getLoggedInUserId(Context context) {
		return getPrefs(context).getString(JSON_LOGGED_IN_USER, null);
	}
	public static String getSupportEmailAddr(Context context) {
		return getPrefs(context).getString(SUPPORT_EMAIL, DEFAULT_SUPPORT_EMAIL);

	}

	/**
	 * Returns EXIT_GROUP_NOT_ALLOWED when the server never sent the setting.
	 */
	public static int getAllowExitGroup(Context context) {
		return getPrefs(context).getInt(ALLOW_EXIT_GROUP, EXIT_GROUP_NOT_ALLOWED);
	}

	public static void setSupportEmailAddr(Context context, String emailAddr) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(SUPPORT_EMAIL, emailAddr);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " updated support email address " + emailAddr);
	}

	public static void setExitGroupAllowed(Context context, int exitGroupAllowed) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(ALLOW_EXIT_GROUP, exitGroupAllowed);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " updated support email address " + exitGroupAllowed);
	}

	public static void setFeedUnreadCount(Context context, String feedUnreadCount) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(FEED_UNREAD_COUNT, feedUnreadCount);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setFeedUnreadCount " + feedUnreadCount);
	}
	
	public static void setCommunityUnreadCount(Context context, String communityUnreadCount) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(COMMUNITY_UNREAD_COUNT, communityUnreadCount);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setFeedUnreadCount " + communityUnreadCount);
	}

	public static void setFirstNoteTS(Context context, long firstTS) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putLong(FIRST_NOTE_TS, firstTS);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setFirstNoteTS " + firstTS);
	}

	/**
	 * Returns 0 when the value was never stored.
	 */
	public static long getFirstNoteTS(Context context) {
		return getPrefs(context).getLong(NoteUtils.FIRST_NOTE_TS, 0);

	}

	public static void setMaxTextLength(Context context, int maxTextLength) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(TEXT_NOTE_MAX_LENGTH, maxTextLength);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setMaxTextLength " + maxTextLength);
	}

	public static void setVideoMaxDuration(Context context, int maxDuration) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(JSON_VIDEO_MAX_DURATION, maxDuration);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setMaxDuration :: " + maxDuration);
	}

	public static void setWordExcelFlag(Context context, int flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(JSON_WORD_EXCEL, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setWordExcelFlag :: " + flag);
	}

	/**
	 * Returns 0 when the value was never stored; the server value is stored as given.
	 */
	public static int getWordExcelFlag(Context context) {
		return getPrefs(context).getInt(JSON_WORD_EXCEL,0);
	}

	/**
	 * Returns 1 when the value was never stored.
	 */
	public static int getVideoMaxDuration(Context context) {
		return getPrefs(context).getInt(JSON_VIDEO_MAX_DURATION,1);
	}


	public static void setWelcomeScreenFlag(Context context, int flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(NoteUtils.WELCOME_SCREEN_FLAG, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setMaxTextLength " + flag);

	}
	public static void setTrackNotificationFlag(Context context, int flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(NoteUtils.TRACK_NOTIFICATION, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setTrackNotification " + flag);

	}

	/**
	 * Returns 1 (TRACK_NOTIFICATION_ON) when the value was never stored.
	 */
	public static int getTrackNotificationFlag(Context context) {
		return getPrefs(context).getInt(NoteUtils.TRACK_NOTIFICATION,1);
	}

	public static void setSyncAlarmFrequency(Context context, int flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(SYNC_ALARM_FREQUENCY, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setSyncAlarmFrequency " + flag);
	}

	public static void setChatbotEnabled(Context context, int flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(NoteUtils.JSON_CBOT,flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setChatbotEnabled " + flag);
	}

	/**
	 * Enabled only when the stored value is exactly 1; the default is 0.
	 */
	public static boolean isChatbotEnabled(Context context) {
		return  (getPrefs(context).getInt(NoteUtils.JSON_CBOT,0)==1);
	}

	public static void setChatbotUrl(Context context, String flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(NoteUtils.JSON_CBOTURL, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setChatbotUrl " + flag);
	}

	/**
	 * Returns an empty string when no URL was stored.
	 */
	public static String getChatbotUrl(Context context) {
		return  getPrefs(context).getString(NoteUtils.JSON_CBOTURL,"");
	}


	/**
	 * Returns SYNC_ALARM_FREQUENCY_MINUTES (30) when the server never sent a value.
	 */
	public static int getSyncAlarmFrequency(Context context) {
		return getPrefs(context).getInt(NoteUtils.SYNC_ALARM_FREQUENCY,SYNC_ALARM_FREQUENCY_MINUTES);
	}

	public static void setFuzeMessage(Context context, String flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(NoteUtils.FUZE_MESSAGE, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setFuzeMessage " + flag);

	}

	public static String getFuzeMessage(Context context) {
		return getPrefs(context).getString(NoteUtils.FUZE_MESSAGE,FUZE_MESSAGE_DEFAULT);
	}

	/**
	 * Reads the current count, adds one, then stores and returns the result, so the first call
	 * returns 1.
	 */
	public static int incrementStoryReminderCount(Context context) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		int count = getStoryReminderCount(context) + 1;
		prefsEditor.putInt(STORY_NOTIFICATION_REMINDER_COUNT,count );
		prefsEditor.commit();
		return count;
	}

	public static int getStoryReminderCount(Context context) {
		return getPrefs(context).getInt(NoteUtils.STORY_NOTIFICATION_REMINDER_COUNT,0);			
	}				

	public static int getWelcomeScreenFlag(Context context) {
		return getPrefs(context).getInt(NoteUtils.WELCOME_SCREEN_FLAG, WELCOME_SCREEN_FLAG_ON);
	}

	public static void setSmsSignatureLength(Context context, int smsLength) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(SMS_SIGNATURE_LENGTH, smsLength);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " setSmsSignatureLength " + smsLength);
	}

	/**
	 * Returns 300 when the server never sent maxmsglength.
	 */
	public static int getMaxTextLength(Context context) {
		int result = getPrefs(context).getInt(TEXT_NOTE_MAX_LENGTH, 300);
		UoloLogger.info("NoteUtils", " getMaxTextLength " + result);
		return result;
	}

	public static int getSmsSignatureLength(Context context) {
		int result = getPrefs(context).getInt(SMS_SIGNATURE_LENGTH, 0);
		UoloLogger.info("NoteUtils", " getSmsSignatureLength " + result);
		return result;
	}

	/**
	 * Overwrites the token that every base request reads, and that putLoginParametersIfNotPresent
	 * puts into the request bodies it is given.
	 */
	public static void updateToken(Context context, String token) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(JSON_TOKEN, token);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "Updated token in sharedPrefs");
	}

	public static void updateUserName(Context context, String name) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString("usernamev3", name);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "Updated username in sharedPrefs " + name);
	}

	/**
	 * Stores the swiped flag; getIsUserSwipedAtLeastOnce reads it back and returns false by
	 * default.
	 */
	public static void isUserSwipedAtLeastOnce(Context context,boolean isSwiped) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(IS_USER_SWIPED_AT_LEAST_ONCE,isSwiped);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "Updated swiped in sharedPrefs " + isSwiped);
	}

	/**
	 * Null until login details have been stored.
	 */
	public static String getLoginId(Context context) {
		return getPrefs(context).getString(JSON_LOGIN_ID, null);
	}
	public static boolean getIsUserSwipedAtLeastOnce(Context context) {
		return getPrefs(context).getBoolean(NoteUtils.IS_USER_SWIPED_AT_LEAST_ONCE,false);

	}

	public static String getDeviceUniqueId(Context context) {
		return getPrefs(context).getString(JSON_DEVICE_UNIQUE_ID, null);
	}

	public static String getFeedUnreadCount(Context context) {
		return getPrefs(context).getString(FEED_UNREAD_COUNT, FEED_DEFAULT_COUNT);
	}

	public static String getCommunityUnreadCount(Context context) {
		return getPrefs(context).getString(COMMUNITY_UNREAD_COUNT, FEED_DEFAULT_COUNT);
	}

	public static void setWelcomeScreenSetting(Context context, boolean flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(WELCOME_SCREEN_SETTINGS, flag);
		prefsEditor.commit();
	}

	/**
	 * The welcome, fuze and community notification settings all default to true.
	 */
	public static boolean getWelcomeScreenSetting(Context context) {
		return getPrefs(context).getBoolean(NoteUtils.WELCOME_SCREEN_SETTINGS, true);
	}

	public static void setFuzeNotificaiton(Context context, boolean flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(FUZE_NOTIFICAITON, flag);
		prefsEditor.commit();
	}

	public static boolean getFuzeNotificaiton(Context context) {
		return getPrefs(context).getBoolean(NoteUtils.FUZE_NOTIFICAITON, true);
	}

	public static void setCommunityNotification(Context context, boolean flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(COMMUNITY_NOTIFICAITON, flag);
		prefsEditor.commit();
	}

	public static boolean getCommunityNotification(Context context) {
		return getPrefs(context).getBoolean(NoteUtils.COMMUNITY_NOTIFICAITON, true);
	}

	/**
	 * Returns 0 when the value was never stored, which leaves file logging off.
	 */
	public static int getLoggingAllowedFlag(Context context) {
		return getPrefs(context).getInt(JSON_LOGGING_ENABLED, 0);
	}

	public static String getToken(Context context) {
		return getPrefs(context).getString(JSON_TOKEN, null);
	}

	/**
	 * Falls back to the repository user for the logged-in id and writes the result back. Storing
	 * null removes the key, so a missing user is looked up again on the next call.
	 */
	public static String getUserName(Context context) {
		String result = getPrefs(context).getString("usernamev3", null);
		if (result == null) {
			String loggedInUserId = getLoggedInUserId(context);
			User user = new UserRepository(context).getUserById(loggedInUserId);
			result = (user != null ? user.username : null);
			updateUserName(context, result);
		}
		return result;
	}

	/**
	 * Returns plain file names, not paths, from Constants.welcomeImagesDir. Returns an empty list
	 * when that path is not a directory, and null when listing throws.
	 */
	public static List<String> getWelcomeImages() {
		List<String> images = new ArrayList<String>();
		try {
			File dir = new File(Constants.welcomeImagesDir);
			if (dir.isDirectory()) {
				String[] path = dir.list();
				for (String file : path) {
					images.add(file);
				}
			}

		} catch (Exception e) {
			UoloLogger.info("NoteUtils", e.toString());
			return null;
		}
		return images;

	}

	/**
	 * Returns the stored category-1 splash screens whose image has not been downloaded yet. An
	 * entry is dropped when the last path segment of its value names a file in the welcome images
	 * directory; for example, "a/b/splash1.png" is checked as "splash1.png". If getWelcomeImages
	 * returned null, each check throws, is reported, and the entry is kept.
	 */
	public static List<ExtraDetails> getExtraDetailsSplashScreens(Context context){
		if(context == null){
			UoloLogger.info("NoteUtils","Context is Null");
			return null;
		}
		ExtraDetailRepository repository = new ExtraDetailRepository(context);
		List<ExtraDetails> result =repository.getExtraDetailsByType(1);
		List<String> welcomeImages = getWelcomeImages();
		Iterator<ExtraDetails> i = result.iterator();
		// drop splash screens whose image file is already downloaded
		while (i.hasNext())
		{
			ExtraDetails object = i.next();
			String[] array = object.value.split("/");
			try {
				UoloLogger.info("NoteUtils", welcomeImages.contains(array[array.length - 1]) + " " + welcomeImages + " " + array[array.length - 1]);
				if (welcomeImages.contains(array[array.length - 1])) {
					i.remove();
				}
			} catch (Exception ex) {
				UoloLogger.error("NoteUtils",ex.toString());
				Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context,ex,null).toString()));
			}
		}
		UoloLogger.info("NoteUtils", "Welcome Images Size: " + result.size());
		return result;
	}

	/**
	 * Collects the device id, account name and build details, plus the user's old and new gcm ids,
	 * sending empty strings for missing ids. The app version is a fixed integer in the code and is
	 * not read from the package. A JSON failure is reported and the partly filled object is
	 * returned.
	 */
	public static JSONObject getDeviceInfoForLogin(Context context, User user) {
		JSONObject deviceinfo = new JSONObject();
		try {

			String deviceid = DeviceDetailsUtils.getDeviceId(context);
			String mailid = DeviceDetailsUtils.getAccountName(context);
			String model = Build.MODEL;
			String build = Build.PRODUCT;
			String osversion = Build.VERSION.RELEASE;
			String sdkversion = Integer.toString(Build.VERSION.SDK_INT);

			deviceinfo.put(JSON_DEVICE_ID, deviceid);
			deviceinfo.put(JSON_MAIL_ID, mailid);
			deviceinfo.put("model", model);
			deviceinfo.put("osversion", osversion);
			deviceinfo.put("sdkversion", sdkversion);
			deviceinfo.put("build", build);


			if (TextUtils.isEmpty(user.old_gcm_id))
				deviceinfo.put(JSON_OLD_ID, "");
			else
				deviceinfo.put(JSON_OLD_ID, user.old_gcm_id);

			if (TextUtils.isEmpty(user.gcm_id))
				deviceinfo.put(JSON_NEW_ID, "");
			else
				deviceinfo.put(JSON_NEW_ID, user.gcm_id);

			deviceinfo.put(JSON_TYPE, JSON_TYPE_G);

			deviceinfo.put(JSON_ANDROID_APP_VERSION, 2302);

		} catch (JSONException e) {
			UoloLogger.error("NoteUtils", e.toString());
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, e, user.id).toString()));
		}

		return deviceinfo;
	}

	/**
	 * Parses a request body string. The stored login id and device id are filled in only when
	 * missing, while the token is always replaced by the stored one when they differ. Returns the
	 * re-serialised JSON, or the original string unchanged if anything fails, such as a body that
	 * is not a JSON object.
	 */
	public static String putLoginParametersIfNotPresent(Context context, String content) {
		UoloLogger.info("NoteUtils", "trying to put loginDetails");
		String result = content;
		try {
			JSONObject json_dict = new JSONObject(content);
			if (!json_dict.has(JSON_LOGIN_ID)) {
				UoloLogger.info("NoteUtils", "LOGIN_ID is not found LoginId:" + getLoginId(context));
				json_dict.put(JSON_LOGIN_ID, getLoginId(context));
			} else {
				UoloLogger.info("NoteUtils", "LOGIN_ID is present " + json_dict.getString(JSON_LOGIN_ID));
			}

			if (!json_dict.has(JSON_DEVICE_UNIQUE_ID)) {
				UoloLogger.info("NoteUtils", "JSON_DEVICE_UNIQUE_ID is not found JSON_DEVICE_UNIQUE_ID:" + getDeviceUniqueId(context));
				json_dict.put(JSON_DEVICE_UNIQUE_ID, getDeviceUniqueId(context));
			} else {
				UoloLogger.info("NoteUtils", "JSON_DEVICE_UNIQUE_ID is present " + json_dict.getString(JSON_DEVICE_UNIQUE_ID));
			}

			// always send the latest stored token
			String token = getToken(context);
			if (json_dict.has(JSON_TOKEN)) {
				String token_found = json_dict.getString(JSON_TOKEN);
				if (token.compareTo(token_found) != 0) {
					json_dict.put(JSON_TOKEN, token);
				}
			} else {
				json_dict.put(JSON_TOKEN, token);
			}

			result = json_dict.toString();
		} catch (Exception e) {
			UoloLogger.info("RequestObject", e.toString());
			return content;
		}
		UoloLogger.info("NoteUtils", "trying to put loginDetails - done");
		return result;
	}

	/**
	 * Returns null when no installs are stored and on any error. data holds the installs as a JSON
	 * array serialised to a string, not as a nested array.
	 */
	public static JSONObject getAppInstallsRequest(User user, Context context) {
		try {
			JSONObject finalRequestObject = getBaseRequest(user, context);
			finalRequestObject.put(JSON_REQUEST, JSON_APP_INSTALLS_DATA);
			List<AppInstalls> appinstalls = new AppInstallsRepository(context).getAllInstalls();
			if (appinstalls == null) {
				return null;
			} else if (appinstalls.size() == 0) {
				return null;

			}

			finalRequestObject.put(JSON_DATA, new JSONArray(new Gson().toJson(appinstalls)).toString());
			UoloLogger.info("NoteUtils", "AppInstallRequest :: " + finalRequestObject.optString(JSON_DATA));
			return finalRequestObject;

		} catch (Exception e) {
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, new Exception("AppInstall Request Failed :: "+e.toString()), null).toString()));
		}
		return null;
	}

	/**
	 * Uses the same request name as getAppInstallsRequest; data is the string returned by
	 * packageInstallData. A failure returns an empty JSONObject, not null.
	 */
	public static JSONObject getPackageInstallsRequest(User user, Context context,String packages) {
		try {
			JSONObject finalRequestObject = getBaseRequest(user, context);
			finalRequestObject.put(JSON_REQUEST, JSON_APP_INSTALLS_DATA);
			finalRequestObject.put(JSON_DATA, packageInstallData(packages,context));
			UoloLogger.info("NoteUtils", "getPackageInstallsRequest :: " + finalRequestObject.optString(JSON_DATA));
			return finalRequestObject;

		} catch (Exception e) {
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, new Exception("AppInstall Request Failed :: "+e.toString()), null).toString()));
		}
		return new JSONObject();
	}

	/**
	 * Returns null when data has no eventid, and an empty JSONObject when building fails, so
	 * callers must handle both results.
	 */
	public static JSONObject getPingRequest(User user, Context context, JSONObject data) {

		try {
			UoloLogger.info("NoteUtilsPING Response",data.toString());
			if (!data.has(JSON_EVENT_ID)) {
				return null;
			}
			JSONObject finalRequestObject = getBaseRequest(user, context);
			finalRequestObject.put(JSON_REQUEST, JSON_REQUEST_PING);
			finalRequestObject.put(JSON_DATA, data);
			UoloLogger.info("NoteUtils", "getPingRequest :: " + data.toString());
			return finalRequestObject;

		} catch (Exception e) {
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, new Exception("Ping Request Failed :: "+e.toString()), null).toString()));
		}
		return new JSONObject();
	}


	/**
	 * Asks the PackageManager for the package; a NameNotFoundException means it is not installed.
	 */
	public  static boolean isPackageInstalled(String packagename,Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Splits a comma list, trims each name and records whether that package is installed. For
	 * example, "a.b, c.d" gives two entries in that order. Any failure returns the text of an
	 * empty JSON object rather than an array.
	 */
	public static String packageInstallData(String packages,Context context) {
		try {
			JSONArray dataArr = new JSONArray();
			int count = 0;

			for(String packagename : packages.split(","))
			{
				dataArr.put(count,new JSONObject().put(PACKAGE_NAME, packagename.trim()).put(PACKAGE_INSTALLED, isPackageInstalled(packagename.trim(),context)));
				count++;
			}

			UoloLogger.info("NoteUtils","Packages Install status "+dataArr.toString());
			return dataArr.toString();
		} catch (Exception e) {
			Crashlytics.logException(new Exception(logExceptionOnCrashlytics(context, e, null).toString()));
			return  new JSONObject().toString();
		}
	}

    /**
     * Same module scan, this time for MODULE_VIDEO.
     */
    public static boolean isVideosEnabled(User user) {
        if (user == null) {
            UoloLogger.error("NoteUtils", " isPaymentsEnabled : mUser is Null");
            return false;
        }
        String moduleString = user.modules;
        if (TextUtils.isEmpty(moduleString)) {

            return false;
        }
        try {
            JSONArray jsonObject = new JSONArray(moduleString);
            if (jsonObject.length() == 0)
                return false;
            for (int i = 0; i < jsonObject.length(); i++) {
                String moduleID = jsonObject.getJSONObject(i).getString(JSON_MODULE_ID);
                if (moduleID.equals(MODULE_VIDEO)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            UoloLogger.error("NoteUtils", e.toString());
            Crashlytics.logException(new Exception(logExceptionOnCrashlytics(null, e, user.id).toString()));
            return false;
        }
    }



    /**
     * Any direction other than the two constants does nothing.
     */
    public static void animateView(final View view, int direction){

        switch (direction){
            case animateLeftDirection:
                animateLeft(view);
                break;
            case animateRightDirection:
                animateRight(view);
                break;
            default:
        }

    }

    /**
     * Cancels any running animation first, so a repeated call restarts from the offset. The view
     * then slides in from 100 pixels to the right while fading in over 500 ms.
     */
    public static void animateRight(final View view) {

        view.animate().cancel();
        view.setTranslationX(100);
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).translationX(0f).setDuration(500);
    }

    /**
     * Mirror of animateRight, starting 100 pixels to the left.
     */
    public static void animateLeft(final View view) {
        view.animate().cancel();
        view.setTranslationX(-100);
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).translationX(0f).setDuration(500);
    }

	/**
	 * Returns "mp4" only when the URI text ends with mp4, and an empty string otherwise; no
	 * content resolver is consulted.
	 */
	public static String getMimeType(Uri uri) {
		if (uri.toString().endsWith("mp4")) {
			return "mp4";
		}
		return "";
	}

	public static void setSyncFlag(Context context, boolean flag) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(SYNCH_ME_FLAG, flag);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "s " + flag);
	}
	/**
	 * Sync timestamps are stored as strings, and their getters return null when nothing was
	 * stored.
	 */
	public static void setLastTimeSyncFlag(Context context, String ts) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(JSON_SYNC_TS, ts);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " set last sync timeStamp " + ts);
	}

	public static void setLastTimeSyncUser(Context context, String ts) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(JSON_SYNC_USER, ts);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " set last sync timeStamp " + ts);
	}

	public static void setLastTimeSyncGroup(Context context, String ts) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(JSON_SYNC_GROUP, ts);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", " set last sync timeStamp " + ts);
	}

	/**
	 * getLastAlarmForMsgNotDelivered returns 0 when nothing was stored.
	 */
	public static void setLastAlarmForMsgNotDelivered(Context context, long lastTimeAlarmTestTs) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putLong("msg_not_delivered", lastTimeAlarmTestTs);
		prefsEditor.commit();
		UoloLogger.info("NoteUtils", "  "+ lastTimeAlarmTestTs);

	}

	public static long getLastAlarmForMsgNotDelivered(Context context) {
		long lastTimeAlarmTestTs = getPrefs(context).getLong("msg_not_delivered", 0);
		UoloLogger.info("NoteUtils", "  "+ lastTimeAlarmTestTs);
		return lastTimeAlarmTestTs;
	}

	public static boolean getSyncFlag(Context context) {
		boolean result = getPrefs(context).getBoolean(SYNCH_ME_FLAG, false);
		UoloLogger.info("NoteUtils", "fetch login details flag is " + result);
		return result;
	}

	public static String getLastTimeSyncNotes(Context context) {
		String result = getPrefs(context).getString(JSON_SYNC_TS, null);
		UoloLogger.info("NoteUtils", " get last sync timeStamp " + result);
		return result;
	}
	public static String getLastTimeSyncUser(Context context) {
		String result = getPrefs(context).getString(JSON_SYNC_USER, null);
		UoloLogger.info("NoteUtils", " get last sync timeStamp " + result);
		return result;
	}

	public static String getLastTimeSyncGroup(Context context) {
		String result = getPrefs(context).getString(JSON_SYNC_GROUP, null);
		UoloLogger.info("NoteUtils", " get last sync timeStamp " + result);
		return result;
	}

	public static int getVoiceNoteDuration(Context context) {
		int result = getPrefs(context).getInt(JSON_VOICE_NOTE_DURATION, 30);
		UoloLogger.info("NoteUtils", "fetch voice flag duration "+ result);
		return result;
	}

	/**
	 * Writes straight to app_pref. The long overloads use the same key space, so a key should be
	 * read with the type it was written with; SharedPreferences throws ClassCastException
	 * otherwise.
	 */
	public static void storeString(Context context, String key, String value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit();
		prefs.putString(key, value);
		prefs.commit();
		UoloLogger.info("NoteUtils", " Strored in SharedPreferences" + key + " - " + value);
	}

	public static String getStoredString(Context context, String key,String defValue) {
		String res = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getString(key,defValue);
		UoloLogger.info("NoteUtils", "Getting from SharedPrefences " + key + " - " + res);
		return res;

	}

	public static void storeString(Context context, String key, long value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit();
		prefs.putLong(key, value);
		prefs.commit();
		UoloLogger.info("NoteUtils", " Strored in SharedPreferences" + key + " - " + value);
	}

	public static long getStoredString(Context context, String key,long defValue) {
		long res = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getLong(key,defValue);
		UoloLogger.info("NoteUtils", "Getting from SharedPrefences " + key + " - " + res);
		return res;

	}

	/**
	 * A stored 0 is returned as 1, and the default is also 1.
	 */
	public static int getPdfMaxSize(Context context) {
		int result = getPrefs(context).getInt(JSON_PDF_MAX_SIZE, 1);
		if (result == 0) {
			result++;
		}
		UoloLogger.info("NoteUtils", "fetch pdf max size "+result);
		return result;
	}

	/**
	 * Splits the count into minutes (divide by 60) and seconds (the remainder), padding each to
	 * two digits: 125 gives "02:05" and 9 gives "00:09". With isValueRequired, " sec" is added
	 * when the text starts with "00" and " min" otherwise, so 9 gives "00:09 sec". Minutes of 100
	 * or more print with three digits.
	 */
	public static String getDisplayableTime(int globalCounterMilliseconds, boolean isValueRequired) {
		String result = "";
		int mins = globalCounterMilliseconds / 60;
		int secs = Math.min(60, globalCounterMilliseconds % 60);

		if (mins == 0) {
			result = "00" + ":" + (secs > 9 ? secs : "0" + secs);
		} else {
			result += (mins > 9 ? (mins + ":") : ("0" + mins + ":")) + (secs > 9 ? (secs + "") : ("0" + secs));
		}
		if (isValueRequired) {
			if (result.charAt(0) == result.charAt(1) && result.charAt(0) == '0') {
				result += " " + "sec";
			} else {
				result += " " + "min";
			}
		}
		return result;
	}

	/**
	 * Posts on the default EventBus. Posting failures are reported to Crashlytics and never
	 * rethrown.
	 */
	public static void sendScreenHit(String screenName) {
		try {
			EventBus.getDefault().post(new AnalyticsEvent(screenName, 2));
		}catch (Exception ex){
			Crashlytics.logException(ex);
		}
	}


	/**
	 * Adds the stored logged-in user id to the event; failures are reported and logged, not
	 * thrown.
	 */
	public static void sendEventHit(String category, String action, String item, String customLabel, Context context) {
		try {
			EventBus.getDefault().post(new AnalyticsEvent(category, action ,item,customLabel,NoteUtils.getLoggedInUserId(context),1));
		}catch (Exception ex){
			Crashlytics.logException(ex);
			UoloLogger.info("NoteUtils",ex.toString());
		}
	}

	/**
	 * Renders the full stack trace as text. If that fails, it falls back to both objects' toString
	 * values, and it catches Errors as well as Exceptions.
	 */
	public static String getStackTrace(Exception ex){
		try {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			return errors.toString();
		}catch (Exception e){
			return e.toString() +" - "+ ex.toString();
		}catch (Error e){
			return e.toString() +" - "+ ex.toString();
		}
	}

	public static String getStackTrace(Error ex){
		try {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			return errors.toString();
		}catch (Exception e){
			return e.toString() +" - "+ ex.toString();
		}catch (Error e){
			return e.toString() +" - "+ ex.toString();
		}
	}

	/**
	 * Wraps ex in a new Exception whose message carries the device unique id, login id, full stack
	 * trace and the message, or "No Data" when the message is empty. With a null context both ids
	 * are empty strings. If building the text fails, ex is returned as it is.
	 */
	public static Exception logExceptionOnCrashlytics(Context context, Exception ex, String message) {
		try {
			String deviceUniqueId = context == null ? "" : NoteUtils.getDeviceUniqueId(context);
			String loginId = context == null ? "" : NoteUtils.getLoginId(context);
			String errors = getStackTrace(ex);
			String extra = TextUtils.isEmpty(message) ? "No Data" : message;
			return new Exception("DeviceUniqueId - " + deviceUniqueId + "\nLoginId - " + loginId + "\n" + errors + "\n" + extra);
		} catch (Exception e) {
			return ex;
		}
	}

	/**
	 * Error variant of the method above. If building the text fails, it returns an Exception built
	 * from both stack traces.
	 */
	public static Exception logExceptionOnCrashlytics(Context context, Error ex, String message) {
		try {
			String deviceUniqueId = context == null ? "" : NoteUtils.getDeviceUniqueId(context);
			String loginId = (context == null) ? "" : NoteUtils.getLoginId(context);
			String errors = getStackTrace(ex);
			String extra = TextUtils.isEmpty(message) ? "No Data" : message;
			return new Exception("DeviceUniqueId - " + deviceUniqueId + "\nLoginId - " + loginId + "\n"+errors +"\n" + extra);
		} catch (Exception e) {
			return new Exception(getStackTrace(ex) +" "+ getStackTrace(e));
		}
	}

	/**
	 * Records errMsg, or an empty string when it is null or empty, sets retry_count to 4 on the
	 * stored note and saves it. A missing note is only logged, and repository failures are
	 * reported, not thrown.
	 */
	public static void markNoteAsFailed(NoteRepository repo, String noteId, String errMsg) {
		try {
			Note note = repo.getNoteById(noteId);
			if (note != null) {
				if (!TextUtils.isEmpty(errMsg)) {
					note.errormessage = errMsg;
				}else{
					note.errormessage = "";
				}
				note.retry_count = 4;
				repo.updateNote(note);
			} else {
				UoloLogger.error("NoteUtils","Note is null "+ noteId);
			}
		}catch (Exception ex){
			UoloLogger.error("NoteUtils",ex.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(null,ex,null).toString()));
		}
	}

	/**
	 * Returns the parsed long, or -1 when str is not a whole number that fits in a long, so -1
	 * doubles as the failure marker.
	 */
	public static long isNumber(String str) {
		long result = -1;
		try {
			result = Long.parseLong(str);
		} catch (Exception e) {
			UoloLogger.info("NoteUtils", e.toString());
		}
		return result;
	}

    /**
     * For quiz notes (type 9), builds the upload body from the quiz JSON held in the message. It
     * holds the quiz id, hits, remaining time, last local update time, the status capped at
     * QUIZ_COMPLETED, and one entry per question with its selected option, hits and time taken.
     * Returns null for other note types and when a put fails. The Gson parse sits outside the try,
     * so a malformed message throws to the caller.
     */
    public static JSONObject getQuizDataToUpload(Note note) {

        if(note.note_type==9) {
            Quiz newQuizmsg = new Gson().fromJson(note.message, Quiz.class);
            UoloLogger.info("NoteUtils",note.message);
            try {
                JSONObject quizdata = new JSONObject();
                quizdata.put(NoteUtils.JSON_ID,note.id);
                quizdata.put(NoteUtils.QUIZ_ID,newQuizmsg.getId());
                quizdata.put(NoteUtils.QUIZ_HITS,newQuizmsg.getHits());
                quizdata.put(NoteUtils.QUIZ_REMAINING_TIME, newQuizmsg.getRemainingtime());
                quizdata.put(NoteUtils.QUIZ_TS, newQuizmsg.getLastupdatedat());
                // The cap applies only to the sent value; the quiz stored in the note is not
                // changed.
                quizdata.put(NoteUtils.QUIZ_SUBMIT_STATUS, Math.min(Quiz.QUIZ_COMPLETED, newQuizmsg.getQuizstatus()));
                JSONArray questionDataArr = new JSONArray();
                for (int i = 0; i < newQuizmsg.getQuestioncount(); i++) {
                    JSONObject questionData = new JSONObject();
                    UoloLogger.info("NoteUtils",String.valueOf(newQuizmsg.getQuestions().get(i).getSelectedoption()));
                    questionData.put(NoteUtils.QUESTION_ID, newQuizmsg.getQuestion(i).getId());
                    questionData.put(NoteUtils.SELECTED_OPTION, newQuizmsg.getQuestion(i).getSelectedoption());
                    // The correct option is sent only when the question has answers, and then only
                    // the first option of the first answer.
                    if(newQuizmsg.getQuestion(i).getAnswer()!=null&&newQuizmsg.getQuestion(i).getAnswer().length>0) {
                        questionData.put(NoteUtils.CORRECT_OPTION,newQuizmsg.getQuestion(i).getAnswer()[0].getCorrectoption()[0]);
                    }
                    questionData.put(NoteUtils.QUESTION_HIT, newQuizmsg.getQuestion(i).getHits());
                    questionData.put(NoteUtils.QUESTION_TIME_TAKEN, newQuizmsg.getQuestion(i).getTimetaken());
                    questionDataArr.put(questionData);
                }
                quizdata.put(NoteUtils.QUESTIONS_INFO, questionDataArr);
                UoloLogger.info("NoteUtils",quizdata.toString());
                return quizdata;
            } catch (JSONException e) {
                UoloLogger.info("NoteUtils",e.toString());
                Crashlytics.logException(e);

            }
        }
        return null;
    }

    /**
     * Posts a QuizServiceStartEvent carrying a quiz submit request for the note, but only when the
     * quiz's local update time is later than its last server update time. Otherwise, and for
     * non-quiz notes, nothing happens. The note id serves as both the request id and the message.
     */
    public static void throwQuizUpdate(Note note, Context context) {

        if(note.note_type==9){
            Quiz lastDate = new Gson().fromJson(note.message,Quiz.class);
            // upload only when the local quiz is newer than the server copy
            if(lastDate.getLastupdatedserverat()< lastDate.getLastupdatedat()){
                UoloLogger.info("NoteUtils","serverDate :: "+new Date(lastDate.getLastupdatedserverat()).toString());
                UoloLogger.info("NoteUtils","lastDate :: "+new Date(lastDate.getLastupdatedat()).toString());
                UoloLogger.info("NoteUtils","update quiznote is called "+note.id);
                ServerRequest request = new ServerRequest();
                request.id = note.id;
                request.request = NoteUtils.SUBMIT_QUIZ_REQUEST;
                request.message = note.id;
                UoloLogger.info("NoteUtils","posted quizrequest "+note.id);
                EventBus.getDefault().post(new QuizServiceStartEvent(new QuizUploaderObject(request,context)));
            }
        }
    }

	/**
	 * Logs three quiz fields; nothing else is read or changed.
	 */
	public static void printQuiz(Quiz quiz){
		UoloLogger.info("NoteUtils", "quizData remainingtime "+quiz.getRemainingtime());
		UoloLogger.info("NoteUtils", "quizData quiztype "+quiz.getQuiztype());
		UoloLogger.info("NoteUtils", "quizData quizstatus "+quiz.getQuizstatus());
	}

	/**
	 * Builds a relative label from the minutes since created. Under 5 minutes gives "Just Now".
	 * Under 60 gives minutes, such as "12 mins ago". Under 1440 gives whole hours, so 130 minutes
	 * gives "2 hrs ago". Under 2880 gives "Yesterday", and anything older gives the day, month and
	 * time. A null date gives "Long Ago".
	 */
	public static String getChatDisplayableTime(Date created) {
		String result = "Long Ago";

		if (created != null) {
			long min = DateUtils.durationSince(created, TimeUnit.MINUTES);
			if (min < 5) {
				result = "Just Now";
			} else if (min >= 5 && min < 60) {
				result =  String.valueOf(min) + " mins ago";
			} else if (min >= 60 && min < 1440) {
				result =  String.valueOf(min / 60) + " hrs ago";
			} else if (min >= 1440 && min < 2880) {
				result =  "Yesterday";
			}else{
				result =  DateUtils.formatDate(created, "d-MMM") +", " + DateUtils.formatDate(created, "hh:mm a");
			}
		}

		return result;
	}

	/**
	 * Reformats a yyyy-MM-dd text to "d MMM, yyyy"; anything unparseable, including null, gives
	 * "---".
	 */
	public static String getDisplayableDOB(String getDOB) {
		String result = "---";
		UoloLogger.info("NoteUtils", getDOB);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			result = DateUtils.formatDate(simpleDateFormat.parse(getDOB),"d MMM, yyyy");

		} catch (Exception e) {
			UoloLogger.info("NoteUtils", e.toString());
		}
		return result;
	}

	/**
	 * Parses yyyy-MM-dd in the default time zone and returns null on failure.
	 */
	public static Date getDateFromDOB(String getDOB) {
		Date result = null;
		UoloLogger.info("StudentProfile", getDOB);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {
			result = simpleDateFormat.parse(getDOB);
		} catch (Exception e) {
			UoloLogger.info("NoteUtils", e.toString());
		}
		UoloLogger.info("StudentProfile", String.valueOf(result));
		return result;
	}

	/**
	 * Splits a comma list into a set, dropping empty pieces such as the one after a trailing
	 * comma. Duplicates collapse and order is lost.
	 */
	public static Set<String> getListOfIds(String id_list) {
		String[] ids = TextUtils.split(id_list, ",");
		Set<String> splitSet = new HashSet<>();

		for( String id : ids){
			if(id!=null && !id.isEmpty()){
				splitSet.add(id);
			}
		}
		return splitSet;
	}

	/**
	 * Recomputes nomsgtext for every channel and saves each one. The flag stays true only if it
	 * was already true and the channel has no notes older than now; every other channel is set to
	 * false, so a false flag never becomes true here.
	 */
	public static void markEmptyChannels(Context context) {
		ChannelRepository channelRepository = new ChannelRepository(context);
		NoteRepository noteRepository = new NoteRepository(context);
		List<Channel> allChannels = channelRepository.getAllChannels();
		for( Channel mChannel : allChannels){

			if(mChannel.nomsgtext && noteRepository.countOldNotes(mChannel.id,new Date()) == 0){
				mChannel.nomsgtext = true;
			}else{
				mChannel.nomsgtext = false;
			}

			channelRepository.updateChannel(mChannel);
		}

	}

	/**
	 * Returns the shared list itself, so changes a caller makes are seen by every other caller.
	 */
	public static List<NotDeliveredMsgIdModel> getMsgNotDeliveredIds() {

		return msgNotDeliveredIds;
	}

	/**
	 * Replaces the shared list reference; passing null makes the getter return null.
	 */
	public static void setMsgNotDeliveredIds(List<NotDeliveredMsgIdModel> msgNotDeliveredIds) {
		NoteUtils.msgNotDeliveredIds = msgNotDeliveredIds;
	}
}
