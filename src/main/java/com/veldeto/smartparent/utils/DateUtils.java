/*
 * Static date helpers built on SimpleDateFormat and Calendar, using the device's default time zone
 * and locale. They give the year, month and day as numbers, for now or for a given Date. They also
 * build a midnight Date from its parts and move a Date back by days or seconds. Each call makes
 * its own formatter instead of sharing one.
 */
package com.veldeto.smartparent.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(date);
    }

    public static int getCurrentYear() {
        DateFormat yearFormat = new SimpleDateFormat("yyyy");
        Date date = new Date();
        return Integer.parseInt(yearFormat.format(date));
    }

    public static int getYear(Date date) {
        DateFormat yearFormat = new SimpleDateFormat("yyyy");
        return Integer.parseInt(yearFormat.format(date));
    }

    /**
     * Returns 1 to 12, taken from the MM pattern.
     */
    public static int getCurrentMonth() {
        DateFormat yearFormat = new SimpleDateFormat("MM");
        Date date = new Date();
        return Integer.parseInt(yearFormat.format(date));
    }

    public static int getMonth(Date date) {
        DateFormat yearFormat = new SimpleDateFormat("MM");
        return Integer.parseInt(yearFormat.format(date));
    }

    public static int getCurrentDay() {
        DateFormat yearFormat = new SimpleDateFormat("dd");
        Date date = new Date();
        return Integer.parseInt(yearFormat.format(date));
    }

    public static int getDay(Date date) {
        DateFormat yearFormat = new SimpleDateFormat("dd");
        return Integer.parseInt(yearFormat.format(date));
    }

    /**
     * month is Calendar's zero-based value. Passing the 3 that getMonth returns for March
     * therefore builds a date in April. All time fields are set to 0, giving midnight.
     */
    public static Date createDate(int year, int month, int day) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Calendar.add rolls across month and year ends. A negative days value moves the date forward
     * instead.
     */
    public static Date subtractDays(Date date, int days) {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    public static Date subtractSeconds(Date date, int secs) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For example, a secs value of 90 moves the time back one minute and thirty seconds.
        cal.add(Calendar.SECOND, secs * (-1));
        return cal.getTime();
    }

}
