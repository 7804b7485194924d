/*
 * Sorts attachment file extensions into five document types and maps each type to a display name,
 * a storage folder under Constants.knitDir and an app package name. getFileType is the hub:
 * getTypeName, getAppPackageName, getDestinationPath and getAttachmentKind all turn an extension
 * into a type code through it, with -1 meaning unknown. The other methods are file helpers that
 * read a Uri's display name, copy files and wrap attachment paths as multipart TypedFiles.
 */
package com.drarobex.notes.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.AttachmentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedFile;

public class KnitAttachmentUtils {
    private static final String TAG = "KnitAttachmentUtils";
    /**
     * Each map below is keyed by the type codes declared further down. Those ints are compile-time
     * constants, so they already hold their values when these initialisers run.
     */
    private static final Map<Integer,Integer> thumbnailIcons = new HashMap<Integer,Integer>(){{
        put(KnitAttachmentUtils.DOCUMENT, R.drawable.doc_128);
        put(KnitAttachmentUtils.PDF, R.drawable.pdf_128);
        put(KnitAttachmentUtils.PPT, R.drawable.ppt_128);
        put(KnitAttachmentUtils.XLSHEET, R.drawable.xls_128);
        put(KnitAttachmentUtils.TEXT, R.drawable.text_128);
    }};

    private static final Map<Integer,String> folderPaths = new HashMap<Integer,String>(){{
        put(KnitAttachmentUtils.DOCUMENT, Constants.knitDir+"/doc");
        put(KnitAttachmentUtils.PDF, Constants.knitDir+"/pdf");
        put(KnitAttachmentUtils.PPT, Constants.knitDir+"/ppt");
        put(KnitAttachmentUtils.XLSHEET, Constants.knitDir+"/xl");
        put(KnitAttachmentUtils.TEXT, Constants.knitDir+"/txt");
    }};

    private static final Map<Integer,String> typeNames = new HashMap<Integer,String>(){{
        put(KnitAttachmentUtils.DOCUMENT, "Document");
        put(KnitAttachmentUtils.PDF, "PDF");
        put(KnitAttachmentUtils.PPT, "PPT");
        put(KnitAttachmentUtils.XLSHEET, "XLSHEET");
        put(KnitAttachmentUtils.TEXT, "TEXT");
    }};
    private static final Map<Integer,String> appPackages = new HashMap<Integer,String>(){{
        put(KnitAttachmentUtils.DOCUMENT, "com.google.android.apps.docs.editors.docs");
        put(KnitAttachmentUtils.PDF, "com.google.android.apps.pdfviewer");
        put(KnitAttachmentUtils.PPT, "com.google.android.apps.docs.editors.slides");
        put(KnitAttachmentUtils.XLSHEET, "com.google.android.apps.docs.editors.sheets");
        put(KnitAttachmentUtils.TEXT, "com.guruinfomedia.notepad.texteditor");
    }};


    /**
     * containsExtension matches these ignoring case. No extension appears in two lists, so the
     * order of the checks in getFileType does not change its result.
     */
    private static String[] docExtensions = {"doc", "docx", "odt","fodt"};
    private static String[] sheetExtensions = {"xls", "xlsx", "ods", "fods"};
    private static String[] pdfExtensions = {"pdf"};
    private static String[] slideExtensions = {"ppt", "pptx", "odp", "fodp"};
    private static String[] textExtensions = {"txt"};
    private static String[] imageExtensions = {"jpg", "png", "jpeg"};


    /**
     * These type codes are the map keys, and -1 stands for an unknown extension in every method
     * here.
     */
    public static final int DOCUMENT=1,PDF=2,PPT=3,XLSHEET=4,TEXT=5;

    public static String getTypeName(String extension){
        int key=getFileType(extension);
        if(key==-1){
            return "Unknown file type";
        }
        return typeNames.get(key);
    }
    public static String getAppPackageName(String extension){
        int key=getFileType(extension);
        if(key==-1){
            return "";
        }
        return appPackages.get(key);
    }


    /**
     * Builds a new timestamped path. A .pdf url gives knitDir/pdf/PDF_<timestamp>.pdf, and an
     * unknown type gives baseDir/other/other_<timestamp>.<ext>. The folder is created if missing;
     * the file is not.
     */
    public static String getDestinationPath(String url){
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String destinationFolder,destinationPath;
        int key = getFileType(extension);
        if(key==-1){
            destinationFolder=Constants.baseDir+"/other";
            destinationPath=Constants.baseDir+"/other/other_"+CommunityUtils.requestIdTimestamp()+"."+extension;
        }else{
            destinationFolder=folderPaths.get(key);
            destinationPath=folderPaths.get(key)+"/"+typeNames.get(key)+"_"+CommunityUtils.requestIdTimestamp()+"."+extension;
        }
        File file=new File(destinationFolder);
        if(!file.exists()){
            file.mkdirs();
        }
        return destinationPath;
    }

    /**
     * Returns true when ext equals any entry ignoring case. The loop keeps running after a match,
     * but result stays true.
     */
    public static boolean containsExtension(String ext,String[] extnsin){
        boolean result=false;
        for (String extn :extnsin){
            if (result ||extn.equalsIgnoreCase(ext))
                result=true;
        }
        return result;
    }
    /**
     * An unknown extension, including null or an empty one, is written to the Crashlytics log
     * before -1 is returned.
     */
    public static int getFileType(String extension){
        if(containsExtension(extension,docExtensions)){
            return DOCUMENT;
        }else if(containsExtension(extension,sheetExtensions)){
            return XLSHEET;
        }else if(containsExtension(extension,pdfExtensions)){
            return PDF;
        }else if(containsExtension(extension,slideExtensions)){
            return PPT;
        }else if(containsExtension(extension,textExtensions)){
            return TEXT;
        }
        Crashlytics.log("Unknown File extension "+extension+" Found in notes");
        return -1;
    }

    /**
     * For content Uris this reads OpenableColumns.DISPLAY_NAME from the provider. Otherwise, or
     * when that gives nothing, it falls back to the last segment of the Uri path, so
     * /storage/a/b.pdf gives b.pdf.
     */
    public static String getDisplayName(ContentResolver cr,Uri uri){
        String result=null;
        if("content".equals(uri.getScheme())){
            Cursor cursor=cr.query(uri,null,null,null,null);
            try{
                if(cursor!=null&&cursor.moveToFirst()){
                    result=cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        if(result==null){
            result=uri.getPath();
            int cut=result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }


    /**
     * Returns 2 for a document type, 1 for jpg, png or jpeg, and -1 for null, empty or anything
     * else. The string is lowercased first and then compared whole against the extension lists.
     */
    public static int getAttachmentKind(String uri){
        if (uri == null || uri.isEmpty()){
            return -1;
        }
        uri = uri.toLowerCase();
        UoloLogger.info(TAG, uri);
        int fileType = KnitAttachmentUtils.getFileType(uri);
        if(fileType == -1){ //not found
            if (KnitAttachmentUtils.containsExtension(uri, KnitAttachmentUtils.imageExtensions)) {
                return 1; // image
            } else {
                return -1; //not found
            }
        }
        return 2; // document
    }


    public static boolean fileExists(String uri){
        if(!TextUtils.isEmpty(uri)){
            File file = new File(uri);
            return file.exists();
        }
        return false;
    }


    /**
     * Creates or truncates dst and copies src in 1 KB chunks. The nested finally blocks close both
     * streams even when a read or write throws, and the IOException then reaches the caller.
     */
    public static void copyFile(File src,File dst) throws IOException{

        dst.createNewFile();
        InputStream inputStream = new FileInputStream(src);
        try {
            OutputStream outputStream = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Wraps each item's path as a multipart/form-data TypedFile in list order. A missing file is
     * only logged and is still included.
     */
    public static TypedFile[] toTypedFiles(List<AttachmentItem> items){
        TypedFile[] files=new TypedFile[items.size()];

        for(int i=0;i<items.size();i++){
            File file= new File(items.get(i).getUrl());
            if(!file.exists()){
                Log.e("FILE NOT EXIST",file.getAbsolutePath());
            }

            files[i]= new TypedFile("multipart/form-data", file);
        }

        return files;
    }

}
