/*
 * Maps a file extension to one of five type codes (1 to 5) and uses that code to look up the MIME
 * type, viewer package name, icon, label and storage folder for the file. Extensions and type
 * codes are matched case-insensitively by getFileTypeCode, and every lookup method calls it first.
 * An unknown extension gives -1, which each getter turns into its own fallback value. Which types
 * count as attachable depends on a flag read through NoteUtils on each call.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NotetypeUtils {

    /**
     * Package names of viewer apps, keyed by type code; the same five codes key every map below,
     * so a new type needs an entry in all five maps and a branch in getFileTypeCode.
     */
    private static final Map<Integer, String> packageNames = new HashMap<Integer, String>() {{
        put(1, "com.google.android.apps.docs.editors.docs");
        put(2, "com.google.android.apps.pdfviewer");
        put(3, "com.google.android.apps.docs.editors.slides");
        put(4, "com.google.android.apps.docs.editors.sheets");
        put(5, "com.guruinfomedia.notepad.texteditor");
    }};
    private static final Map<Integer, String> mimeTypes = new HashMap<Integer, String>() {{
        put(1, "application/msword");
        put(2, "application/pdf");
        put(3, "application/vnd.ms-powerpoint");
        put(4, "application/vnd.ms-excel");
        put(5, "text/plain");
    }};
    private static final Map<Integer, Integer> iconResIds = new HashMap<Integer, Integer>() {{
        put(1, R.drawable.ic_word);
        put(2, com.drarobex.dave.baba.vidyalaya.R.drawable.ic_pdf);
        put(3, R.drawable.ic_ppt);
        put(4, R.drawable.ic_excel);
        put(5, com.drarobex.dave.baba.vidyalaya.R.drawable.txt_file);
    }};
    private static final Map<Integer, String> typeLabels = new HashMap<Integer, String>() {{
        put(1, "Document");
        put(2, "PDF");
        put(3, "PPT");
        put(4, "XL SHEET");
        put(5, "TEXT");
    }};
    private static final Map<Integer, String> folderPaths = new HashMap<Integer, String>() {{
        put(1, Constants.dataDir + "/doc");
        put(2, Constants.pdfDir);
        put(3, Constants.dataDir + "/ppt");
        put(4, Constants.dataDir + "/xl");
        put(5, Constants.dataDir + "/text");
    }};

    private static String[] wordExtensions = {"doc", "docx", "odt", "fodt"};
    private static String[] excelExtensions = {"xls", "xlsx", "ods", "fods"};
    private static String[] pdfExtensions = {"pdf"};
    private static String[] pptExtensions = {"ppt", "pptx", "odp", "fodp"};
    private static String[] txtExtensions = {"txt"};

    /**
     * PDF is always attachable; Word, Excel, PPT and text files count only when the flag is
     * exactly 1, so any other flag value leaves only PDF.
     */
    public static boolean isAttachableFile(String extension) {
        boolean isAttachable = false;
        isAttachable = hasExtension(extension, pdfExtensions);
        if (NoteUtils.getWordExcelFlag(App.getInstance()) == 1) {
            isAttachable = isAttachable
                    || hasExtension(extension, wordExtensions)
                    || hasExtension(extension, excelExtensions)
                    || hasExtension(extension, pptExtensions)
                    || hasExtension(extension, txtExtensions);
        }
        return isAttachable;
    }

    public static String getAttachmentLabel() {
        // Flag 0 gives "PDF"; every other value, including ones that do not enable extra types in
        // isAttachableFile, gives "Attachment".
        if (NoteUtils.getWordExcelFlag(App.getInstance()) == 0)
            return "PDF";
        else return "Attachment";
    }

    /**
     * Compares case-insensitively against every entry, so "PDF" matches "pdf"; a null extension or
     * an empty array gives false.
     */
    public static boolean hasExtension(String extension, String[] allowedExtensions) {
        boolean has = false;
        for (String regExtension : allowedExtensions) {
            if (has || regExtension.equalsIgnoreCase(extension)) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Checks the lists in a fixed order and returns the code for the first match; an extension in
     * no list is logged to Crashlytics and gives -1.
     */
    public static int getFileTypeCode(String fileExtension) {
        if (hasExtension(fileExtension, wordExtensions)) {
            return 1;
        } else if (hasExtension(fileExtension, excelExtensions)) {
            return 4;
        } else if (hasExtension(fileExtension, pdfExtensions)) {
            return 2;
        } else if (hasExtension(fileExtension, pptExtensions)) {
            return 3;
        } else if (hasExtension(fileExtension, txtExtensions)) {
            return 5;
        } else {
            Crashlytics.log("Unknown File extension " + fileExtension + " Found in notes");
            return -1;
        }
    }

    /**
     * Returns null for an unknown extension, so callers must handle a missing icon.
     */
    public static Drawable getFileIcon(Context context, String fileExtension) {
        int fileTypecode = getFileTypeCode(fileExtension);
        if (fileTypecode == -1)
            return null;
        return ContextCompat.getDrawable(context, iconResIds.get(fileTypecode));
    }

    /**
     * An unknown extension gives an empty string rather than null.
     */
    public static String getFileMimeType(String fileExtension) {
        int fileTypecode = getFileTypeCode(fileExtension);
        if (fileTypecode == -1)
            return new String();
        return NotetypeUtils.mimeTypes.get(fileTypecode);
    }

    public static String getFilePackageName(String fileExtension) {
        int fileTypecode = getFileTypeCode(fileExtension);
        if (fileTypecode == -1)
            return "";
        return packageNames.get(fileTypecode);
    }

    public static String getFileTypeLabel(String fileExtension) {
        int fileTypecode = getFileTypeCode(fileExtension);
        if (fileTypecode == -1)
            return "Unknown File Type";
        return typeLabels.get(fileTypecode);
    }

    /**
     * Unknown extensions fall back to the base data directory instead of a type subfolder; for
     * example, "docx" gives the "/doc" folder under it.
     */
    public static String getFileFolder(String fileExtension) {
        int fileTypecode = getFileTypeCode(fileExtension);
        if (fileTypecode == -1)
            return Constants.dataDir;
        return folderPaths.get(fileTypecode);
    }

    /**
     * Takes the text after the last dot in the file name. For example, "notes/a.tar.gz" gives
     * "gz" and "a." gives an empty string. A name with no dot gives null.
     */
    public static String getFileExtension(@NonNull File file) {
        String fileName = file.getName();
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition < 0)
            return null;
        return fileName.substring(dotPosition + 1);
    }

    /**
     * PDF gives 7 and every other extension, known or not, gives 10.
     */
    public static int getFileViewType(String fileExtension) {
        if (hasExtension(fileExtension, pdfExtensions)) {
            return 7;
        }
        return 10;
    }
}
