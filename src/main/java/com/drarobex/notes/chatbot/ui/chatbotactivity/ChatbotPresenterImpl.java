/*
 * Drives the chatbot screen: initialize calls the view's setup methods in a fixed order and then
 * loads the chatbot URL, and the page callbacks switch between the spinner and the page. Typefaces
 * are loaded first and stored in fields, because the view reads them through the getters while it
 * builds its toolbar and no-connection text.
 */
package com.drarobex.notes.chatbot.ui.chatbotactivity;

import android.graphics.Typeface;
import android.os.Bundle;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

public class ChatbotPresenterImpl implements ChatbotPresenter {
    private Typeface titleTypeface;
    private ChatbotActivityView view;
    private Typeface bodyTypeface;
    private Typeface noConnectionTypeface;

    public ChatbotPresenterImpl(ChatbotActivityView view) {
        this.view = view;
    }

    /**
     * The order matters: typefaces come first for the toolbar and error text, web views come
     * before web settings, and the URL is loaded last, once the client and storage are in place.
     */
    @Override
    public void initialize(Bundle savedInstanceState) {
        loadTypefaces();
        initToolbarView();
        initViews();
        initWebSettings();
        initNoConnectionView();
        loadChatbotUrl();
    }

    private void loadTypefaces() {
        // The number argument chooses which font TypefaceUtils returns; each field keeps a
        // different one.
        titleTypeface = TypefaceUtils.getTypeface(App.getInstance(), 1);
        noConnectionTypeface = TypefaceUtils.getTypeface(App.getInstance(), 5);
        bodyTypeface = TypefaceUtils.getTypeface(App.getInstance(), 3);
    }

    private void initNoConnectionView() {
        view.initNoConnectionViews();
    }

    private void initToolbarView() {
        view.initToolbar();
    }

    private void initViews() {
        view.initWebViews();
        // The progress bar is looked up here, before any page event can try to show or hide it.
        view.initProgressBar();
    }

    private void initWebSettings() {
        view.setupWebView();
        view.enableWebDebugging();
        view.enableWebStorage();
    }

    private void loadChatbotUrl() {
        // The user id is appended directly to the stored base URL with no separator, so the base
        // must end where the id belongs.
        String URL = NoteUtils.getChatbotUrl(App.getInstance()) +
                NoteUtils.getLoggedInUserId(App.getInstance());
        UoloLogger.info("ChatbotPresenterImpl", "Loading URL :: " + URL);
        view.loadUrl(URL);
    }

    @Override
    public void onPageStarted() {
        // Runs for each page start, including redirects, so the spinner comes back every time the
        // WebView navigates.
        view.hideWebView();
        view.showLoading();
    }

    @Override
    public void onPageFinished() {
        view.hideProgress();
        view.showWebView();
    }

    @Override
    public Typeface getNoConnectionTypeface() {
        return noConnectionTypeface;
    }

    @Override
    public Typeface getTitleTypeface() {
        return titleTypeface;
    }
}
