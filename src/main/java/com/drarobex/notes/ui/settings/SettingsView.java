/*
 * Screen side of the settings contract. It covers the dialog and snackbar display the presenter
 * drives during the status check, partly from a worker thread, and getter and setter pairs that
 * hold the notification flags between loadSettings and saveSettings.
 */
package com.drarobex.notes.ui.settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.BaseView;

public interface SettingsView extends BaseView {
    void setUsername(CharSequence username);

    void setNotificationsChecked(boolean notificationsChecked);

    void showDialog(MaterialDialog dialog);

    void updateDialogMessage(MaterialDialog dialog, String message);

    void dismissDialog(MaterialDialog dialog);

    void showSnackbar(String message);

    void setFuzeNotificationEnabled(boolean enabled);

    boolean isNotificationsEnabled();

    void setNotificationsEnabled(boolean enable);

    boolean isSoundEnabled();

    void setSoundEnabled(boolean enabled);

    boolean isVibrateEnabled();

    void setVibrateEnabled(boolean enabled);
}
