/*
 * Declares what the profile presenter asks of its screen: fill text fields and the user list, show
 * messages, dialogs and upload progress, start camera, gallery, crop and location settings, and
 * expose the avatar and cover image views that loadAvatar draws into.
 */
package com.drarobex.notes.ui.profile;

import android.net.Uri;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.commons.database.model.User;

import java.util.List;

public interface ProfileView {
    void close();

    void setMobile1(CharSequence mobile1);

    void setMobileNumber (CharSequence displayAddress);

    void setUsername (CharSequence username);

    void showUserList(List<User> userList);

    void openCameraCapture();

    void openGalleryPicker();

    void openLocationSettings();

    void setProfileResult();

    void showMessage(String message);

    ImageView getAvatarView();

    ImageView getCoverView();

    /**
     * The presenter ignores the returned boolean.
     */
    boolean dismissOpenFragment();

    void showUploadProgress();

    void hideUploadProgress();

    void startCrop(Uri sourceUri, Uri outputUri);

    void showUser(User user);

    void showDialog (MaterialDialog materialDialog);

    void setSmartParentEnabled (boolean enabled);

    void showPasswordChanged();

    void showProfileUpdatedDialog();

    void setDisplayName(CharSequence displayName);
}
