package com.drarobex.notes.ui.profile.editprofile;

import android.os.Bundle;

/**
 * Lifecycle order is init, populateFields, then save and canLeave as needed, then release.
 */
public interface EditProfilePresenter {

    /* initialize subscribing */
    public void init(Bundle arguments);

    /* populate fields with user information*/
    public void populateFields();

    /* release event bus */
    public void release();

    /* check if user can leave screen */
    public boolean canLeave();

    public void save();
}
