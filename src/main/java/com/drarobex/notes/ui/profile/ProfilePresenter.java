package com.drarobex.notes.ui.profile;

import android.content.Intent;
import android.os.Bundle;

import com.drarobex.notes.commons.database.model.User;

/**
 * Contract for the profile screen's presenter, covering lifecycle hooks, intent handling, state
 * saving, loading, messages and showing a user.
 */
public interface ProfilePresenter  {

    void init();
    void refresh();
    void applyIntent(Intent intent);
    String getTitle();
    String getSubtitle();

    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    void writeState(Bundle outState);
    void processIntent(Intent intent);
    void showLoading();
    void hideLoading();
    void showMessage(String message);
    void showUser(User u);

    void saveState(Bundle outState);
    void restoreState(Bundle savedInstanceState);
    void handleNewIntent(Intent intent);
}
