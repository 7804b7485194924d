package com.drarobex.notes;

import android.app.ProgressDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * Common parent of the app's screens: an AppCompatActivity that keeps the root of its content
 * view in rootLayout and gives BaseView's loading state (a progress dialog) and screen hit.
 */
public class BaseActivity extends AppCompatActivity implements BaseView {

    private static final String TAG = "BaseActivity";

    /**
     * The frame that holds the layout set by setContentView; Snackbars are anchored to it.
     */
    protected View rootLayout;

    private ProgressDialog progressDialog;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        rootLayout = findViewById(android.R.id.content);
    }

    /**
     * Shows a non-cancellable "Please wait..." dialog; a second call keeps the one already shown.
     */
    @Override
    public void showProgress() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window was already gone with the activity
                UoloLogger.errorWithException(TAG, "hideProgress", e);
            }
        }
    }

    /**
     * Called by the presenters once at start with the screen's name ("Settings", "Note Details
     * Activity"): recorded as a screen hit, as in the screens that override it.
     */
    @Override
    public void showError(String screenName) {
        NoteUtils.sendScreenHit(screenName);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        progressDialog = null;
        super.onDestroy();
    }
}
