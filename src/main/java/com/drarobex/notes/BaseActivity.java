package com.drarobex.notes;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.google.android.material.snackbar.Snackbar;

/**
 * Common parent of the app's screens: an AppCompatActivity that keeps the root of its content
 * view in rootLayout and gives the plain loading and error feedback of BaseView (a progress dialog
 * and a snackbar, or a toast while there is no content view yet).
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
     * Hides any progress and shows the message in a snackbar over the content.
     */
    @Override
    public void showError(String errorMessage) {
        hideProgress();
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = "Something went wrong";
        }
        UoloLogger.info(TAG, "showError: " + errorMessage);
        if (rootLayout != null) {
            Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        progressDialog = null;
        super.onDestroy();
    }
}
