/*
 * Converts between dates, durations and English display strings. Parsing goes through one shared
 * formatter fixed to the Asia/Kolkata zone, the display helpers read Calendar fields in the
 * calendar's own zone, and the today and yesterday checks compare against the device clock in the
 * default zone.
 */
package com.drarobex.notes.commons.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Shared by every parseDateTime call; its zone is set again on each call before parsing.
     */
    static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public static Date parseDateTime(String dateTimeString) throws ParseException {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        UoloLogger.info("DateUtils", dateTimeString);
        UoloLogger.info("DateUtils", dateTimeFormat.parse(dateTimeString).toString());
        // The string is parsed twice, once for the log line and once for the result, so a
        // malformed string throws ParseException from the logging call.
        return dateTimeFormat.parse(dateTimeString);
    }

    /**
     * Subtracts epoch milliseconds and lets TimeUnit truncate, so 90,000 ms in MINUTES gives 1; a
     * finish before start gives a negative value.
     */
    public static long durationBetween(Date start, Date finish, TimeUnit unit) {
        return unit.convert(finish.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    public static long durationSince(Date start, TimeUnit unit) {
        return durationBetween(start, new Date(), unit);
    }

    /**
     * Returns null instead of throwing when the pattern is invalid or formatting fails.
     */
    public static String formatDate(Date date, String format) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Joins the short English weekday and month names with the day of month and year, in the shape
     * weekday, month day, year.
     */
    public static String formatFullDate(Calendar cal) {
        String dateTimeString = "";
        dateTimeString += cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        dateTimeString += ", ";
        dateTimeString += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        dateTimeString += " ";
        dateTimeString += String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        dateTimeString += ", ";
        dateTimeString += String.valueOf(cal.get(Calendar.YEAR));
        return dateTimeString;
    }

    /**
     * Starts from weekday, month and day, but replaces that whole prefix with Today or Tomorrow
     * when the date matches; 14:05 today becomes Today followed by at 02:05 PM, while a date next
     * week keeps its weekday and month prefix.
     */
    public static String formatRelativeDateTime(Calendar cal) {
        String dateTimeString = "";
        Calendar todayCal = Calendar.getInstance();
        dateTimeString += cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).substring(0, 3);
        dateTimeString += ", ";
        dateTimeString += cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        dateTimeString += " ";
        dateTimeString += String.valueOf(cal.get(Calendar.DAY_OF_MONTH));


        // Day, month and year are compared.
        if (cal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
            dateTimeString = "Today ";
        } else {
            // Tomorrow is found by adding 24 hours to the current instant and comparing its day,
            // month and year.
            todayCal.setTime(new Date(todayCal.getTimeInMillis() + (24 * 60 * 60 * 1000)));
            if (cal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
                dateTimeString = "Tomorrow ";
            }
        }

        dateTimeString += " at ";
        // Calendar.HOUR runs 0–11, so 0 is shown as 12 for noon and midnight. AM_PM is 1 for PM.
        dateTimeString += String.format("%02d", cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
        dateTimeString += ":";
        dateTimeString += String.format("%02d", cal.get(Calendar.MINUTE));
        dateTimeString += " ";
        dateTimeString += (cal.get(Calendar.AM_PM) == 1 ? "PM" : "AM");
        return dateTimeString;
    }


    public static String formatTime(Calendar cal) {
        String dateTimeString = "";
        dateTimeString += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        dateTimeString += ":";
        dateTimeString += String.format("%02d", cal.get(Calendar.MINUTE));
        return dateTimeString;
    }

    public static String formatDayMonthTime(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM hh:mm a", Locale.ENGLISH);
        return sdf.format(cal.getTime());
    }

    /**
     * Compares year and day of year in the default zone, so the time of day is ignored.
     */
    public static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isYesterday(Date date) {
        Calendar now = Calendar.getInstance();
        // Calendar.add rolls the year back too, so on the first day of a year the previous year's
        // last day counts as yesterday.
        now.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    public static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        String ID = tz.getID();
        UoloLogger.info("DateUtils", ID);
        return ID;
    }

    public static String getTimeZoneShortName() {
        // The formatter uses the default zone, not the GMT calendar's, so the result is the device
        // zone's short name at the current instant, which can change with daylight saving.
        Date today = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        String output = new SimpleDateFormat("z").format(today);
        UoloLogger.info("DateUtils", output);
        return output;
    }
}
