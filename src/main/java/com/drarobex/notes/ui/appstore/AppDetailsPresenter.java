/*
 * Loads an app's details from launch extras into a view and opens the app's link.
 */
package com.drarobex.notes.ui.appstore;

import android.os.Bundle;

public interface AppDetailsPresenter {
    void loadDetails(Bundle bundle);
    void openLink();
}
