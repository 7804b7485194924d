/*
 * Builds the app's storage folder paths once, when the class loads, as plain strings under the
 * external storage directory, with the media folders under the data folder, and holds four public
 * integer codes.
 */
package com.drarobex.notes.commons.utils;

import android.os.Environment;

public class Constants {
    public static final String baseDir    = Environment.getExternalStorageDirectory() + "/NotesApp";
    public static final String knitDir    = baseDir + "/knit";
    public static final String dataDir    = baseDir + "/data";
    public static final String imagesDir    = dataDir + "/images";
    public static final String quizDir    = dataDir + "/quiz";
    public static final String audioDir    = dataDir + "/audio";
    public static final String pdfDir    = dataDir + "/pdf";
    public static final String videosDir    = dataDir + "/videos";
    /**
     * One level deeper than the other media folders, under the videos folder.
     */
    public static final String bitmapsDir    = videosDir + "/bitmaps";
    public static final String welcomeImagesDir    = dataDir + "/welcomeimages";

    public static int codeEleven=11;
    public static int codeTwelve=12;
    public static int codeFifteen=15;
    public static int codeFourteen=14;
}
