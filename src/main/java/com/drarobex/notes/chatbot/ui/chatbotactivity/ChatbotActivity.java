/*
 * Hosts a WebView that shows a remote chatbot page, with a toolbar, a progress bar and a hidden
 * no-connection panel. The activity only finds and toggles views; ChatbotPresenterImpl decides
 * when each init method runs and reacts to page load events. onCreate must inflate the layout
 * before handing control to the presenter, because every init method looks up views in it. The
 * WebViewClient set in setupWebView forwards page start and finish back to the presenter, which
 * calls showLoading or showWebView here in turn.
 */
package com.drarobex.notes.chatbot.ui.chatbotactivity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.lang.reflect.InvocationTargetException;

public class ChatbotActivity extends BaseActivity implements ChatbotActivityView {
    private int layoutResId;
    private ChatbotPresenter presenter;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private RelativeLayout chatbotLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout noConnectionLayout;
    private TextView noConnectionText;

    /**
     * The layout id is set once here so that onCreate can inflate it.
     */
    public ChatbotActivity() {
        layoutResId = R.layout.activity_chatbot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        // The presenter calls back into this activity during initialize, so the layout must
        // already be set.
        presenter = new ChatbotPresenterImpl(this);
        presenter.initialize(savedInstanceState);
    }

    @Override
    public void initToolbar() {
        appBarLayout = (AppBarLayout) findViewById(R.id.notes_appbar_layout);
        toolbar = (Toolbar) findViewById(R.id.notes_toolbar);
        titleView = (TextView) findViewById(R.id.notes_toolbar_title);
        // The presenter loads its typefaces before it asks for the toolbar, so this getter returns
        // the loaded font.
        titleView.setTypeface(presenter.getTitleTypeface());
        setSupportActionBar(toolbar);
        // Shows the Up arrow, which is handled by onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initWebViews() {
        chatbotLayout = findViewById(R.id.notes_chatbot_layout);
        webView = findViewById(R.id.notes_chatbot_webview);
    }

    @Override
    public void initNoConnectionViews() {
        noConnectionLayout = findViewById(R.id.notes_noconnection_layout);
        noConnectionText = findViewById(R.id.notes_noconnection_text);
        noConnectionText.setTypeface(presenter.getNoConnectionTypeface());
        // The panel starts hidden, and showLoading and showWebView keep it hidden as well.
        noConnectionLayout.setVisibility(View.GONE);
    }

    @Override
    public void initProgressBar() {
        progressBar = findViewById(R.id.notes_progress_bar);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Called when a page starts loading: only the spinner stays visible, and the WebView and error
     * panel are gone.
     */
    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    @Override
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideWebView() {
        webView.setVisibility(View.GONE);
    }

    @Override
    public void setupWebView() {
        // JavaScript is turned on because the chatbot page is loaded as a web app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Cache and history are cleared before the first load, so each opening of the screen
        // starts without back history.
        webView.clearCache(false);
        webView.clearHistory();
        // This client turns WebView page events into presenter calls, which then switch between
        // the loading and content views.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                presenter.onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                presenter.onPageStarted();
            }
        });
    }

    @Override
    public void loadUrl(String URL) {
        // Logs the full URL, which includes the user id appended by the presenter.
        UoloLogger.info("ChatbotActivity", "URL :: " + URL);
        webView.loadUrl(URL);
    }

    @Override
    public void enableWebDebugging() {
        // The static debugging switch exists only from KitKat on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public void enableWebStorage() {
        // All six settings share one try block, so the first call that throws skips the ones after
        // it, and the error is only logged.
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke
                        (webView.getSettings(), true);
                WebSettings.class.getMethod("setDatabaseEnabled", boolean.class).invoke
                        (webView.getSettings(), true);
                WebSettings.class.getMethod("setDatabasePath", String.class).invoke
                        (webView.getSettings(), "/data/data/" + getPackageName() + "/databases/");
                WebSettings.class.getMethod("setAppCacheMaxSize", long.class).invoke
                        (webView.getSettings(), 8388608);
                WebSettings.class.getMethod("setAppCachePath", String.class).invoke
                        (webView.getSettings(), "/data/data/" + getPackageName() + "/cache/");
                WebSettings.class.getMethod("setAppCacheEnabled", boolean.class).invoke
                        (webView.getSettings(), true);
            } catch (NoSuchMethodException e) {
                UoloLogger.errorWithException("ChatbotActivity", "Reflection fail", e);
            } catch (InvocationTargetException e) {
                UoloLogger.errorWithException("ChatbotActivity", "Reflection fail", e);
            } catch (IllegalAccessException e) {
                UoloLogger.errorWithException("ChatbotActivity", "Reflection fail", e);
            } catch (Exception e) {
                UoloLogger.errorWithException("ChatbotActivity", "Exception", e);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity finishes whatever the superclass returns, so Up always closes this screen.
        boolean supportNavigate = super.onSupportNavigateUp();
        finish();
        return supportNavigate;
    }
}
