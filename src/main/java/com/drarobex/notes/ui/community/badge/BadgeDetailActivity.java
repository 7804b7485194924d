/*
 * Shows a full-screen web page about badges under a toolbar with a back arrow. onCreate sets up
 * the toolbar first and then the WebView, whose client shows a progress bar while each page loads.
 * The back arrow arrives as the home menu item and closes the activity.
 */
package com.drarobex.notes.ui.community.badge;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;

import java.util.Objects;

public class BadgeDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge_detail);

        setupToolbar();
        setupWebView();
    }

    private void setupToolbar() {

        Toolbar myToolbar = findViewById(com.veldeto.smartparent.R.id.toolbar);
        myToolbar.setTitle("");
        myToolbar.setNavigationIcon(com.veldeto.smartparent.R.drawable.ic_back_black);
        setSupportActionBar(myToolbar);
        // requireNonNull throws at once if setSupportActionBar left no action bar, rather than
        // failing on the next call.
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebView myWebView = findViewById(R.id.webview);
        ProgressBar progressBar = findViewById(R.id.progressBar4);

        // The bar is shown at every page start and hidden at every finish, so redirects and
        // in-page navigation toggle it again.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
            }
        });

        // JavaScript must be on for the page's scripts to run; the lint warning for this is
        // suppressed on the method.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl("https://app.badges.example/knowyourbadge");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish closes the screen, and the call still falls through to the superclass for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
