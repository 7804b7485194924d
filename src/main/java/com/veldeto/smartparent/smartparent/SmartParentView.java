package com.veldeto.smartparent.smartparent;

import android.graphics.Bitmap;

/**
 * The Smart Parent hub as its presenter and its tab fragments see it.
 */
public interface SmartParentView {

    /**
     * Unread notes of the main app, shown as a badge on the message icon.
     */
    void showNoteCount(int count);

    void hideProgress();

    /**
     * The day picked in the toolbar, as yyyy-MM-dd; the tabs show that day's data.
     */
    String getSelectedStudent();

    /**
     * Makes every tab reload its data, e.g. after another child was chosen.
     */
    void refreshView();

    void showNoConnection();

    /**
     * Sets the picture of the child at index in the drawer's account header.
     */
    void showProfileImage(Bitmap bitmap, int index);
}
