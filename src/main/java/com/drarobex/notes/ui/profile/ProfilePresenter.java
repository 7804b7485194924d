/*
 * Declares what a profile screen's presenter must handle: lifecycle pausing, resuming and release;
 * saving and restoring Bundle state; choosing a camera, gallery or removed picture, with camera,
 * gallery and crop results delivered as Intents; storing an auth token; and showing a user.
 */
package com.drarobex.notes.ui.profile;

import android.content.Intent;
import android.os.Bundle;

import com.drarobex.notes.commons.database.model.User;

public interface ProfilePresenter  {

    void markPaused();
    void refresh();
    void onCropResult(Intent intent);
    String getProfileUsername();
    String getUserId();

    void onResume();
    void release();
    void shareLocation();
    void onCameraChosen();

    void restoreSavedState(Bundle savedInstanceState);
    void onCameraResult(Intent intent);
    void onGalleryChosen();
    void onRemoveChosen();
    void saveAuthToken(String authtoken);
    void showUser(User u);

    void saveState(Bundle outState);
    void restoreState(Bundle savedInstanceState);
    void onGalleryResult(Intent intent);
}
