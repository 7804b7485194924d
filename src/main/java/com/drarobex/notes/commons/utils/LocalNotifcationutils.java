package com.drarobex.notes.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarobex.notes.commons.database.model.NoteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifcationutils {
	static String logTag = "LocalNotificationUtils";
	/**
	 * Any missing key, non-array "alarmtimes" or malformed entry throws. The error is logged and
	 * commit is skipped, so none of the values are written.
	 */
	public static void saveNotificationSettings(JSONObject jsonObject, Context context) {

		try {

		UoloLogger.debug(logTag,jsonObject.toString());
		SharedPreferences.Editor prefs=NoteUtils.getPrefs(context).edit();
		putJsonString(prefs, jsonObject, "notifymsg");
		putJsonString(prefs, jsonObject, "eodmsg");
		putJsonString(prefs, jsonObject, "timegap");
		putJsonString(prefs, jsonObject, "notessetting");
		putJsonString(prefs, jsonObject, "localnotifyswitch");
		putJsonString(prefs, jsonObject, "notessettingsvalue");
		putJsonString(prefs, jsonObject, "snoozetimes");
		putJsonString(prefs, jsonObject, "alarmtimes");
		putJsonString(prefs, jsonObject, "firenotif");
		putJsonString(prefs, jsonObject, "clicknotif");
		putJsonString(prefs, jsonObject, "cancelnotif");


		//save the alarm time of the first flagged entry
		JSONArray alarmTimesArray=jsonObject.getJSONArray("alarmtimes");
		putAlarmTime(alarmTimesArray, prefs, "eodtime", "iseod");
		// commit writes synchronously and returns whether it succeeded.
		prefs.commit();


	} catch (Exception ex) {
		UoloLogger.debug(logTag,"got parse exception from json data sent by server:StackTrace"+ex.toString());
	}

	}
	/**
	 * Throws JSONException when the key is missing. Non-string values are stored as text, so the
	 * number 5 becomes "5" and an array becomes its JSON text.
	 */
	public static void putJsonString(SharedPreferences.Editor prefs,JSONObject jsonObject,String type) throws JSONException{
		String val=jsonObject.getString(type).toString();
		prefs.putString(type, val);
		UoloLogger.debug(logTag,"saving prefs..key:"+type+"value:"+val);
	}


	//method is separate from above as it only stores the time of the first entry whose flag is true
	public static void putAlarmTime(JSONArray arr,SharedPreferences.Editor prefs,String timeKey,String fireNotifKey) throws JSONException{
		// Stores minutes since midnight, so hour "18" and minutes "30" give 1110. If no entry is
		// flagged, timeKey keeps its old value. A missing flag or non-numeric time throws, which
		// the caller catches.
		for (int i = 0; i < arr.length(); i++)
		{
		    JSONObject jsonObj = arr.getJSONObject(i);
		    Boolean isNotify=Boolean.valueOf(jsonObj.getBoolean(fireNotifKey));
		    if(isNotify){
		    	int timeVal=Integer.parseInt(jsonObj.getString("hour"))*60+Integer.parseInt(jsonObj.getString("minutes"));
		    	prefs.putInt(timeKey,timeVal);
		    	return;
		    }
		}
	}
	
	/**
	 * Only the stored "1" maps to "true", and any other value maps to "false". A missing
	 * preference defaults to "1".
	 */
	public static String getNotesSettingsValueText(Context context) {
		//returns the server's default local notes setting as "true" or "false"

		String defaultLocalNotesSettings = NoteUtils.getPrefs(context).getString("notessettingsvalue", "1");
		String databaseTrueString = "1";
		String trueString = "true";
		String falseString = "false";

		//convert string value passed by server to string
		if (defaultLocalNotesSettings.equals(databaseTrueString)) {
			defaultLocalNotesSettings = trueString;
		} else {
			defaultLocalNotesSettings = falseString;
		}
		return defaultLocalNotesSettings;
	}

	/**
	 * Notifications are only disabled when "notessetting" is "1" and either the user chose "false"
	 * or made no choice ("-1") with a server default of "false". Every other combination returns
	 * true.
	 */
	public static boolean isLocalNotificationEnabled(Context context) {

		SharedPreferences prefs = NoteUtils.getPrefs(context);
		String enableFlag = prefs.getString("notessetting", "0");
		String localNotesUserSettings = prefs.getString("local_notes_user_setting", "-1");
		String defaultLocalNotesSettings = getNotesSettingsValueText(context);

		UoloLogger.debug(logTag, "switch availbale:" + enableFlag+",user choice:"+localNotesUserSettings+",Default value:"+defaultLocalNotesSettings);

		// if user has switched off the switches and the notif switch is on,
		// disable all notifications
		if (enableFlag.equals("1") && localNotesUserSettings.equals("false")) {
			return false;
		}

		// if user has not changed switch setting yes, and default is set to
		// false, disable
		else if (enableFlag.equals("1") && localNotesUserSettings.equals("-1")
				&& defaultLocalNotesSettings.equals("false")) {
			return false;
		}

		else
			return true;
	}

}
