/*
 * Profile screen steps: loading from intent extras, plus lifecycle callbacks.
 */
package com.drarobex.notes.ui.userprofile;

import android.os.Bundle;

public interface UserProfilePresenter {
    void loadProfile(Bundle bundle);

    void resumeView();

    void pauseView();

    void destroyView();
}
