/*
 * Actions the settings screen drives: load on create, save on leaving, the welcome toggle, the
 * status check, and release on destroy.
 */
package com.drarobex.notes.ui.settings;

import android.os.Bundle;

public interface SettingsPresenter {

    void loadSettings(Bundle savedInstanceState);

    void saveSettings();

    void setWelcomeScreen(boolean checked);

    void checkSystemStatus();

    void release();
}
