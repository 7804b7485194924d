/*
 * Stores the user's app rating and the time of that response in a private SharedPreferences file.
 * initialize replaces the shared instance, and getInstance returns null before the first call. The
 * public constructor also builds separate instances over the same file, so all instances read and
 * write the same values.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class RateAppUtils {

    private Context context;
    private SharedPreferences preferences;
    private static RateAppUtils instance;

    public RateAppUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("rate_preferences", Context.MODE_PRIVATE);
    }

    public static RateAppUtils initialize(Context context) {
        RateAppUtils.instance = new RateAppUtils(context);
        return instance;
    }

    public static RateAppUtils getInstance() {
        return instance;
    }

    public int getUserRating() {
        // Gives 0 when no rating has been saved, and again after clearRating.
        return preferences.getInt("user_rating", 0);
    }

    public long getResponseTime() {
        return preferences.getLong("response_time", 0);
    }

    /**
     * Stores the time as epoch milliseconds; responseTime must not be null because getTime is
     * called on it.
     */
    public void saveRating(int rating, Date responseTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_rating", rating);
        editor.putLong("response_time", responseTime.getTime());
        editor.commit();
    }

    public void clearRating() {
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this preferences file, not just the two rating keys.
        editor.clear();
        editor.commit();
    }
}
