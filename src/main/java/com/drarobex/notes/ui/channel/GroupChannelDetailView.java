/*
 * Declares what the presenter may do to the group detail screen: fill its texts and member list,
 * toggle admin controls and the delete button, show messages, dialogs and undo snackbars, run the
 * profile-picture flow and tutorials, and end the screen with a chosen result.
 * GroupChannelDetailActivity implements it.
 */
package com.drarobex.notes.ui.channel;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mrengineer13.snackbar.SnackBar;
import com.drarobex.notes.BaseView;

public interface GroupChannelDetailView extends BaseView {

    void setGroupName(String groupName);

    void setGroupCreatedAt(CharSequence createdAt);

    void setGroupCreatedBy(CharSequence createdByName);

    void setGroupCode(String groupCode);

    void setAdminControlsVisible(boolean isCreatorAdmin);

    void finishCancelled();

    void finishWithDefaultResult();

    void openGroupInvitation(Bundle extras);

    void setMembersAdapter(RecyclerView.Adapter adapter);

    void showMessage(String message);

    void showDialog(MaterialDialog dialog);

    void showSnackBarWithUndo(String message, SnackBar.OnMessageClickListener messageClickListener);

    void showSnackbarWithUndo(String message, View.OnClickListener onClickListener);

    void setDeleteLongClickListener(View.OnLongClickListener listener);

    void hideDeleteButton();

    /**
     * Matches the Activity method of the same signature, so an activity gets it without extra
     * code.
     */
    MenuInflater getMenuInflater();

    /**
     * Returns false when the press was spent closing the picker, true when the screen may finish.
     */
    boolean handleBackPress();

    /**
     * Closes the image picker panel (camera, gallery, remove) when it is open.
     */
    void closeImagePicker();
    void requestCameraPermission();
    void requestStoragePermission();
    void cropImage(Uri src, Uri dest);
    void showUpdatingProfile();
    void hideUpdatingProfile();
    void setProgressState(GroupChannelDetailActivity.PROGRESS_STATE inProgress);
    void setProgressMessage(String message);

    /**
     * Marks the group as deleted so the result sent back on leaving reports it.
     */
    void markGroupDeleted();

    ImageView getDisplayPictureView();
    void showGroupCodeTutorial();
    void showInviteTutorial();

}
