/*
 * Runs on an IntentService worker thread, receiving the "profilepicurl" list that
 * CommonSettingsActivity.queueImageDownloads sends and downloading each picture in list order.
 * Each entry's getImageUrl supplies the person id and getThumbnailUrl the image URL, which are
 * passed to GetImageFromServer.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class ImageDownloadService extends IntentService {

    KonnectMeDataBase database;
    Context serviceContext;
    ArrayList<ProfilePicUrl> pendingPics;
    boolean busy;

    public ImageDownloadService() {
        super(ImageDownloadService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new KonnectMeDataBase(this);
        serviceContext = this;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        pendingPics = intent.getParcelableArrayListExtra("profilepicurl");

        if (pendingPics.size() != 0) {
            busy = true;
            for (int i = 0; i < pendingPics.size(); i++) {
                String peopleId = pendingPics.get(i).getImageUrl();
                String imageUrl = pendingPics.get(i).getThumbnailUrl();

                Runnable createthumb = new GetImageFromServer(peopleId, imageUrl, database, serviceContext, pendingPics.size(), i);
                // run is called directly, so downloads happen one after another on this thread and
                // the intent finishes only after the last one.
                createthumb.run();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        stopSelf();
    }
}
