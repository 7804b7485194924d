/*
 * Wraps android.util.Log with static calls that also copy each message to a file through
 * PersistentLogging.writeLog when fileLoggingEnabled is true. The flag is a static field that
 * starts false, so file output stays off until some caller sets it.
 */
package com.drarobex.notes.commons.utils;

import android.util.Log;

public class UoloLogger {

    public static boolean fileLoggingEnabled;

    /**
     * Only info catches exceptions from logging and file writing; the other methods let them reach
     * the caller.
     */
    public static void info(String tag, String message) {
        try{
            Log.i(tag, message);
            persistToFile(tag, message);
        }catch (Exception e) {
            //do nothing
        }
    }

    public static void v(String tag, String message) {
        // Appending an empty string turns a null message into the text "null" before it reaches
        // Log; info passes its message unchanged.
        Log.v(tag, message + "");
        persistToFile(tag, message);
    }

    public static void error(String tag,String message) {
        Log.e(tag, message + "");
        persistToFile(tag,message);
    }

    public static void errorWithException(String tag,String message,Exception e) {
        Log.e(tag, message + "",e);
        // The file entry gets only the message; the exception goes to Log alone.
        persistToFile(tag,message);
    }

    public static void errorWithThrowable(String tag,String message,Throwable e) {
        Log.e(tag, message + "",e);
        persistToFile(tag,message);
    }

    public static void debug(String tag,String message) {
        Log.d(tag, message + "");
        persistToFile(tag,message);
    }

    public static void wtf(String tag,String message){
        Log.wtf(tag, message + "");
        persistToFile(tag,message);
    }

    /**
     * Unlike errorWithException and errorWithThrowable, this puts the exception text in the file entry as well.
     */
    public static void wtfWithException(String tag, String message, Exception e) {
        Log.wtf(tag, message + "", e);
        persistToFile(tag, message + " " + e.toString());
    }

    // To be enabled only using the flag
    public static void persistToFile(String tag,String message) {
        if(fileLoggingEnabled) {
            PersistentLogging.writeLog(tag, message);
        }
    }

}
