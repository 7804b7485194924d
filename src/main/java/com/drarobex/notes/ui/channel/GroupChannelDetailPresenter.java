package com.drarobex.notes.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Presenter of the group info screen: members (remove, make admin, exit with undo), group code
 * and invitation, group picture (camera, gallery, crop, upload) and the first-use hints.
 * Implemented by GroupChannelDetailPresenterImpl.
 */
public interface GroupChannelDetailPresenter {
    /**
     * Sets the screen up from the intent extras (user_id, channel_id); a missing bundle closes it.
     */
    void onCreate(Bundle savedInstanceState);
    void onDestroy();
    void onSaveInstanceState(Bundle savedInstanceState);
    void onRestoreInstanceState(Bundle savedInstanceState);
    /**
     * Ids of the members removed while the screen was open, returned to the caller.
     */
    String getRemovedUserIds();
    SnackBar.OnVisibilityChangeListener getSnackBarVisibilityListener();
    Snackbar.Callback getSnackbarCallback();
    void onMenuItemSelected(MenuItem item);
    void copyGroupCode();
    void onInviteClicked();
    void onInviteTutorialRequested();
    void onInviteTutorialDismissed();
    void onCameraSelected();
    void onGallerySelected();
    void onRemoveSelected();
    void onImageRemoveConfirmed();
    void onCameraResult(Intent intent);
    void onGalleryResult(Intent intent);
    void onCropResult(Intent intent);
}
