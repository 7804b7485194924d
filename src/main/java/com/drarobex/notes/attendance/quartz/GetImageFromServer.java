/*
 * Downloads one person's picture over HTTP, decodes it and stores it as a JPEG under
 * uoloschool/images on external storage, named by the person id. It then records the file path in
 * the database and asks the media scanner to index the file. run downloads only when the URL is
 * non-empty and a network is connected, and failures are printed or logged to Crashlytics, never
 * thrown. ImageDownloadService calls run directly for each entry, so the work happens on that
 * service's worker thread.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetImageFromServer implements Runnable {
    public static String logTag = "GetImage";

    private KonnectMeDataBase database;
    private String imageUrl, imageId;
    private Context context;
    /**
     * Set by downloadBitmap and recycled in its finally block once saveBitmap has written it, so
     * it cannot be used after a download.
     */
    Bitmap bitmap;
    int totalCount, index;


    public GetImageFromServer(String peopleId, String imageUrl,
                              KonnectMeDataBase database, Context context, int totalImages, int count) {
        this.imageId = peopleId;
        this.imageUrl = imageUrl;
        this.database = database;
        this.context = context;
        this.totalCount = totalImages;
        this.index = count;
    }

    private void downloadBitmap(String url) {

        try {
            URL imgUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.connect();
            int response = conn.getResponseCode();
            // A non-200 status is only logged; for error statuses getInputStream then throws and
            // the inner catch logs it.
            if (response != HttpURLConnection.HTTP_OK) {
                KonnectEzUtil.logMessage(logTag, "Error " + " while retrieving bitmap from " + imgUrl);
            }

            InputStream inputStream = null;
            try {
                inputStream = conn.getInputStream();

                // readStream returns null on a read error, which makes bytes.length throw into the
                // inner catch. Undecodable bytes give a null bitmap, and nothing is saved.
                byte[] bytes = readStream(inputStream);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    saveBitmap(bitmap);
                }
            } catch (Exception exception) {
                Crashlytics.log(exception.toString());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bitmap != null)
                    bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The extension comes from the URL's last three characters: exactly "png" or "PNG" names the
     * file <id>.png and anything else <id>.jpg. Both are written as JPEG, at quality 20 for png
     * and 60 otherwise. Example: id 42 and a URL ending ".png" give 42.png holding JPEG bytes. A
     * URL shorter than three characters throws here.
     */
    public void saveBitmap(Bitmap bitmap) {

        if (bitmap != null && !bitmap.toString().equals("")) {

            String formatImgName = imageUrl.substring(imageUrl.length() - 3);
            String imgName;

            if ((formatImgName.equals("png")) || (formatImgName.equals("PNG")))
                imgName = imageId + ".png";
            else
                imgName = imageId + ".jpg";

            File storageDir = new File(Environment.getExternalStorageDirectory() + "/uoloschool/images");

            // Create the storage directory if it does not exist
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            File file = new File(storageDir, imgName);
            try {
                // createNewFile leaves an existing file in place and the FileOutputStream below
                // overwrites it, so a repeat download replaces the old picture.
                file.createNewFile();

                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

                if ((formatImgName.equals("png")) || (formatImgName.equals("PNG"))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytearrayoutputstream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytearrayoutputstream);
                }
                byte[] bytearray = bytearrayoutputstream.toByteArray();

                try {
                    FileOutputStream fis = new FileOutputStream(file);
                    try {
                        fis.write(bytearray);
                        fis.flush();
                    } finally {
                        fis.close();
                    }
                    scanMediaFile(file.getAbsolutePath(), context);

                    // The database path changes only after the write succeeded; on a write error
                    // the file is deleted and the stored path is left as it was.
                    database.updatePersonImagePath(file.getAbsolutePath(), imageId);

                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reads in 1 KB chunks until -1, closes the given stream itself and returns null on an
     * IOException.
     */
    public byte[] readStream(InputStream in) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            while (true) {
                int len = in.read(bytes);
                if (len == -1) {
                    break;
                }
                bos.write(bytes, 0, len);
            }
            bos.flush();
            bos.close();
            in.close();

            return bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void scanMediaFile(String filePath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    @Override
    public void run() {
        // An empty URL skips the download; when offline the entry is also skipped and this object
        // does not retry it.
        if (!imageUrl.equals("")) {
            if (KonnectEzUtil.isNetworkConnected(context))
                downloadBitmap(imageUrl);
        }
    }
}
