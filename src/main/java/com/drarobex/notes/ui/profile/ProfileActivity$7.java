/*
 * Click listener that holds a ProfileActivity and forwards every click to that activity's
 * presenter through onViewClicked.
 */
package com.drarobex.notes.ui.profile;

import android.view.View;

class ProfileActivity$7 implements View.OnClickListener {
    final ProfileActivity val$activity;

    ProfileActivity$7(final ProfileActivity val) {
        this.val$activity = val;
    }

    @Override
    public void onClick(final View view) {
        this.val$activity.presenter.onViewClicked();
    }
}
