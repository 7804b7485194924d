/*
 * Appends timestamped log lines to a text file in a Logs folder on external storage, serving as
 * the file sink behind UoloLogger.persistToFile. The file path is built once, when the class
 * loads, from that day's midnight, so a process that runs past midnight keeps writing to the
 * earlier day's file. writeLog checks that storage is mounted and has space, creates the file
 * through prepareLogFile when it is missing, and restarts the file once it reaches 5 MB. Failures
 * are reported to Crashlytics or ignored instead of being thrown to the caller.
 */
package com.drarobex.notes.commons.utils;

import android.os.Environment;
import android.os.StatFs;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.database.model.NoteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class PersistentLogging {
    /**
     * Initialised once at class load; every later write uses this path, even after the date
     * changes.
     */
    static String logFilePath = buildLogFilePath();

    public static boolean isExternalStorageMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns logFilePath even when storage is not mounted, without creating anything, which is
     * why writeLog checks that the file exists before writing.
     */
    public static String prepareLogFile() throws IOException {
        if (isExternalStorageMounted()) {
            File folderLocation = new File(Environment.getExternalStorageDirectory() + "/Logs");
            if (folderLocation.exists()) folderLocation.delete();
            folderLocation.mkdir();
            File logFile = new File(logFilePath);
            // createNewFile does nothing and returns false if the file already exists, so an
            // existing log keeps its content.
            logFile.createNewFile();
        }
        return logFilePath;
    }

    public static void writeLog(String tag, String message) {

        if(!isExternalStorageMounted())
            return;

        // Fewer than 2 KB free, or a StatFs failure reported as 0, skips the write.
        if (getAvailableSpaceKb() < 2) return;

        // Starts false so that a file of 5242880 bytes (5 × 1024 × 1024) or more is opened in
        // overwrite mode and truncated down to this one new line.
        boolean append = false;

        File logFile = new File(logFilePath);
        try {
            if(!logFile.exists()) {
                String path = prepareLogFile();
                logFile = new File(path);
            }
        }catch (Exception e){
            // If preparation fails, logFile may still not exist, and the existence check below
            // then skips the write.
            Throwable exception=new Exception(NoteUtils.logExceptionOnCrashlytics(null,e,null).toString());
            Crashlytics.logException(exception);
        }

        if(logFile.exists()) {
            // append until the file reaches 5 MB, then start over
            if (logFile.length() < 5242880) {
                append = true;
            }
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(logFile, append);
                Date currentTime = new Date();
                // Each entry is one line: the Date's default text, the tag and the message.
                fileWriter.write(currentTime.toString() + " " + tag + " : " + message + "\n");
                fileWriter.close();
            } catch (Exception e) {
                Throwable exception=new Exception(NoteUtils.logExceptionOnCrashlytics(null,e,null).toString());
                Crashlytics.logException(exception);
            } finally {
                // Runs after the close in the try as well; closing a Writer again has no effect,
                // and this close is what releases the file when write throws.
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public static String buildLogFilePath(){
        Calendar pastDayCalendar = Calendar.getInstance();
        // Resets hours, minutes and seconds to zero so every class load on the same day yields the
        // same name; milliseconds are left as they were but do not appear in Date's text.
        pastDayCalendar.set(pastDayCalendar.get(Calendar.YEAR), pastDayCalendar.get(Calendar.MONTH), pastDayCalendar.get(Calendar.DATE), 0, 0, 0);

        String fileName = (Environment.getExternalStorageDirectory() + "/Logs/KEZ_" + pastDayCalendar.getTime()  +".txt");
        // Date's text contains spaces, colons and possibly a plus sign in the zone offset; these
        // become underscores, so 00:00:00 turns into 00_00_00 in the file name.
        fileName = fileName.replace(" ","_");
        fileName = fileName.replace("+","_");
        fileName = fileName.replace(":","_");
        return fileName;
    }

    public static long getAvailableSpaceKb() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesAvailable;
            // API 18 added the long-returning methods; before that the int results are widened to
            // long before multiplying, since for example 4096-byte blocks × 1,000,000 blocks is
            // 4,096,000,000, above the int maximum.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
            long kbAvailable = bytesAvailable / 1024;
            return kbAvailable;
        }catch (Exception e){
            UoloLogger.info("SD_CARD_WRITE_UTIL", e.toString());
            // Returning 0 makes writeLog treat the storage as full and skip writing.
            return 0;
        }
    }
}
