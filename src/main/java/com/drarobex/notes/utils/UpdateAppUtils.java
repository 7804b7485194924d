/*
 * Keeps, in private SharedPreferences, the newest app version announced to this install, a
 * separate data version, and the user's answer about updating with the time it was given. A static
 * instance is set by initialize and read by getInstance, which returns null until initialize has
 * run.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Date;

public class UpdateAppUtils {
	private static UpdateAppUtils instance;
	private SharedPreferences preferences;
	private Context context;
	
	public UpdateAppUtils(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("update_preferences", Context.MODE_PRIVATE);
	}
	
	public static UpdateAppUtils initialize(Context context) {
		instance = new UpdateAppUtils(context);
		return instance;
	}
	
	public static UpdateAppUtils getInstance() {
		return instance;
	}

	/**
	 * Returns true only when version is above both this build and the stored value. It then stores
	 * the version and clears the saved response and its time, so the new announcement is asked
	 * afresh. With 2400 passed and 2350 saved, 2400 is stored; a second call with 2400 returns
	 * false.
	 */
	public boolean updateVersion(int version) {
		// Save version if needed; 2302 is the version code of this build.
		UoloLogger.info("UpdateAppUtils", "currentversion: " + 2302);
		if(2302 >= version)
			return false;
		
		int savedVersion = this.preferences.getInt("version", 0);
		UoloLogger.info("UpdateAppUtils", "saved version: " + savedVersion);
		if(version <= savedVersion)
			return false;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", version);
		editor.putInt("user_response", 0);
		editor.putLong("response_time", 0);
		
		editor.commit();
		return true;
		
	}
	
	/**
	 * Applies the same check as updateVersion but against its own key, and it leaves the user
	 * response and response time untouched.
	 */
	public boolean updateVersionData(int version) {
		// Save version if needed; 2302 is the version code of this build.
		UoloLogger.info("UpdateAppUtils", "currentversion: " + 2302);
		if(2302 >= version)
			return false;
		
		int savedVersion = this.preferences.getInt("version_data", 0);
		UoloLogger.info("UpdateAppUtils", "saved version: " + savedVersion);
		if(version <= savedVersion)
			return false;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version_data", version);
		
		editor.commit();
		return true;
		
	}

	public int getVersionData() {
		return this.preferences.getInt("version_data", 0);
	}
	
	public int getVersion() {
		return this.preferences.getInt("version", 0);
	}
	
	public long getResponseTime() {
		return this.preferences.getLong("response_time", 0);
	}
	
	public int getUserResponse() {
		return this.preferences.getInt("user_response", 0);
	}
	
	public boolean saveUserResponse(int response, Date time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("user_response", response);
		editor.putLong("response_time", time.getTime());
		
		editor.commit();
		return true;
	}
}
