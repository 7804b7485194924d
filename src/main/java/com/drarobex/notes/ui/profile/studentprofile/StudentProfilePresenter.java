/*
 * Actions the student profile screen asks of its presenter: picking, cropping and uploading a
 * profile image, and reading or editing the shown user's date of birth and home address.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.content.Intent;
import android.graphics.Bitmap;

import com.drarobex.notes.commons.database.model.User;

public interface StudentProfilePresenter {
    void onCameraOptionClicked();

    void onGalleryOptionClicked();

    void hideLoader();

    void onFileSelected(Intent data);

    void saveProfileImage(Bitmap toUpload);

    void onCropResult(Intent result);

    String getHomeAddress();

    void setDOB(String dob);

    void setEditHomeAddress(String address);

    User getUser();

}
