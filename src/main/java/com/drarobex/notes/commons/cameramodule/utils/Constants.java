/*
 * Builds the app's storage paths once, when the class loads: a NotesApp folder under external
 * storage, with data, images and videos folders nested beneath it.
 */
package com.drarobex.notes.commons.cameramodule.utils;

import android.os.Environment;

public class Constants {

    public static final String APP_ROOT_DIR = Environment.getExternalStorageDirectory() + "/NotesApp";
    public static final String dataDir = APP_ROOT_DIR + "/data";
    public static final String imagesDir = dataDir + "/images";
    public static final String videosDir = dataDir + "/videos";

    public Constants() {
    }
}
