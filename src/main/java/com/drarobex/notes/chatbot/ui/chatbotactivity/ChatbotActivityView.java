package com.drarobex.notes.chatbot.ui.chatbotactivity;

/**
 * The chatbot screen as its presenter drives it: a toolbar, a WebView that loads the chatbot page,
 * a progress bar shown while a page loads and a "no connection" panel.
 */
public interface ChatbotActivityView {

    void initToolbar();

    void initWebViews();

    void initNoConnectionViews();

    void initProgressBar();

    void setupWebView();

    void enableWebDebugging();

    void enableWebStorage();

    void loadUrl(String url);

    void showLoading();

    void hideProgress();

    void showWebView();

    void hideWebView();
}
