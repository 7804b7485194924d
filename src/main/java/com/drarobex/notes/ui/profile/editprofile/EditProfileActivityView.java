/*
 * Callbacks the edit profile fragment uses to reach its hosting activity.
 */
package com.drarobex.notes.ui.profile.editprofile;

public interface EditProfileActivityView {

    public void showMessage(String message);

    public void onUserNotFound();

    public String getLoggedInUserId();

    public void onProfileSaved();
}
