/*
 * Shows a feed of stories inside a tab of the note list activity, with server pages in a main
 * WebView and outside links either in a second overlay WebView or in a Chrome Custom Tab. onCreate
 * builds the authenticated story-list and story URLs from the stored login id and token.
 * onCreateView finds the views and configures both WebViews, and onStart then attaches the clients
 * that route link clicks, cancel loads that run past 45 seconds and switch story pages to
 * fullscreen. loadContent picks what to show: a pending story id first, then an article path, then
 * the story list. The timedOut and offline flags pass state between those clients, the
 * connection-error snackbar and network events from the EventBus.
 */
package com.drarobex.notes.ui.contentsharing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.ui.notelist.NoteListView;
import com.drarobex.notes.ui.notelist.grouplist.GroupListEvent;
import com.drarobex.notes.utils.ContentSharingUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;

public class ContentSharing extends Fragment {

    /**
     * Every URL built here starts with this prefix, and isContentUrl compares the host and path of
     * clicked links against it.
     */
    String baseUrl = "https://app.content.example/contentdata/";

    /**
     * authParams is appended once in onCreate. handleBackPress and loadContent then load the
     * result as the story list page.
     */
    String storiesUrl = baseUrl + "getStories?";

    /**
     * appendStoryParams completes this with the auth params and, for a usable story id, a storyid
     * parameter.
     */
    String readStoryUrl = baseUrl + "readstory?";

    String pendingUrl = null;

    /**
     * Set when a page reports an error or the 45-second timer fires. While it is true,
     * onPageFinished keeps the page hidden and the app bar shown. Progress reports clear it only
     * when offline is false.
     */
    boolean timedOut = false;

    /**
     * Set by showConnectionError and cleared by hideConnectionError or by the snackbar's RETRY
     * action.
     */
    boolean offline = false;

    RelativeLayout thirdPartView;

    ProgressBar thirdPartLoadingBar;

    ImageView closeButton;

    TextView loadingMessage;

    /**
     * Holds the last snackbar shown by showConnectionError, so that hideConnectionError can
     * dismiss it.
     */
    Snackbar snackbar = null;

    /**
     * As a field initializer this runs during construction, so the login id and token come from
     * the application instance and not from the fragment's context.
     */
    String authParams = buildAuthParams();

    FrameLayout contentRootView;

    LinearLayout loadingLayout;

    ProgressBar loadingBar;

    /**
     * Becomes true the first time setFullscreen is asked for fullscreen and is not reset here.
     * Later calls with false still apply the base flags, which drops low-profile mode.
     */
    boolean systemUiHidden = false;

    /**
     * These are the base system UI flags; setFullscreen adds low-profile mode on top of them.
     */
    int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Cast from the host activity in onCreate, so this fragment must be attached to a
     * NoteListActivity or onCreate throws ClassCastException.
     */
    NoteListView noteListView;

    private WebView webView;

    private WebView thirdPartWebView;

    /**
     * Set by appendStoryParams only when it adds a storyid parameter.
     */
    private boolean storyRequested = false;

    private boolean loadingStarted = false;

    /**
     * Story id and article path come from the arguments. loadContent uses each one at most once
     * and then sets it to "", so later reloads fall back to the story list.
     */
    private String storyId;
    private String storyUrl;

    private ContentSharingListener listener;

    View rootView;

    /**
     * Created in onCreate on the main looper; it runs the page-load timeout.
     */
    Handler handler;

    /**
     * Self reference used by the WebViewClient in onPageFinished to read this fragment's
     * visibility hint.
     */
    ContentSharing sharingFragment;

    /**
     * Stores the story id and article path under the "storyid" and "url" arguments, which onCreate
     * reads back. Either value may be null.
     */
    public static ContentSharing newInstance(String storyid, String url) {
        UoloLogger.info("ContentSharing", "ContentSharing");
        ContentSharing contentSharing = new ContentSharing();
        Bundle arguments = new Bundle();
        arguments.putString("storyid", storyid);
        arguments.putString("url", url);
        contentSharing.setArguments(arguments);

        return contentSharing;
    }

    /**
     * Joins the login id and token as query parameters: id 42 and token abc give
     * "login_id=42&token=abc". There is no leading separator, so callers must append this after a
     * '?' or '&'.
     */
    private String buildAuthParams() {
        String authParams = "login_id=" + NoteUtils.getLoginId(App.getInstance()) + "&";
        authParams += "token=" + NoteUtils.getToken(App.getInstance());

        return authParams;
    }

    /**
     * Accepts only http or https URLs whose host matches baseUrl's host, ignoring case, and whose
     * path starts with baseUrl's path. For example, a ".../contentdata/readstory" link passes,
     * while the same path on another host, or a mailto link, fails.
     */
    private boolean isContentUrl(String url) {
        Uri base = Uri.parse(baseUrl);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith(base.getPath());
    }

    /**
     * Must run only once, because each call appends to readStoryUrl again. A story id that is
     * empty or starts with '-' gets no storyid parameter; an id of "17" ends the URL with
     * "&storyid=17".
     */
    private void appendStoryParams() {
        readStoryUrl += authParams;

        if (!TextUtils.isEmpty(storyId) && storyId.charAt(0) != '-') {
            readStoryUrl += "&storyid=" + storyId;
            storyRequested = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharingFragment = this;
        // Stored as the NoteListView interface; setFullscreen, loadContent and showConnectionError
        // use it to check whether the feed tab is selected.
        noteListView = (NoteListActivity) getActivity();
        handler = new Handler();

        UoloLogger.info("ContentSharing", "onCreate");

        if (getArguments() != null) {
            storyId = getArguments().getString("storyid");
            storyUrl = getArguments().getString("url");
        }

        // Both URLs are finished here, before any view exists, so every later load uses the auth
        // params read at construction.
        storiesUrl += authParams;
        appendStoryParams();

        UoloLogger.info("ContentSharing", "EventBus registering...");
        // The call is guarded because onStart also registers, and EventBus throws when the same
        // subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        NoteUtils.sendScreenHit("FUZE");
    }

    /**
     * Applies the same settings to both WebViews. Multiple-window support routes window.open and
     * target=_blank links to onCreateWindow, and mixed content is allowed on Lollipop and later.
     * Cache and history are cleared on each call, and remote web debugging follows the app's
     * debuggable flag.
     */
    public void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.clearCache(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();

        WebView.setWebContentsDebuggingEnabled((App.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // These reflective calls repeat some settings and place the database and app cache under
        // the package's data directory, with an 8 MB (8 × 1024 × 1024 bytes) cache limit. The last
        // call turns the app cache off again. The first call that fails is logged and skips the
        // rest of the block.
        try
        {
            WebSettings.class.getMethod("setDomStorageEnabled", new Class[] { Boolean.TYPE }).invoke(webView.getSettings(), new Object[] { Boolean.valueOf(true) });
            WebSettings.class.getMethod("setDatabaseEnabled", new Class[] { Boolean.TYPE }).invoke(webView.getSettings(), new Object[] { Boolean.valueOf(true) });
            WebSettings.class.getMethod("setDatabasePath", new Class[] { String.class }).invoke(webView.getSettings(), new Object[] { "/data/data/" + getActivity().getPackageName() + "/databases/" });
            WebSettings.class.getMethod("setAppCacheMaxSize", new Class[] { Long.TYPE }).invoke(webView.getSettings(), new Object[] { Integer.valueOf(8388608) });
            WebSettings.class.getMethod("setAppCachePath", new Class[] { String.class }).invoke(webView.getSettings(), new Object[] { "/data/data/" + getActivity().getPackageName() + "/cache/" });
            WebSettings.class.getMethod("setAppCacheEnabled", new Class[] { Boolean.TYPE }).invoke(webView.getSettings(), new Object[] { Boolean.valueOf(false) });
        }
        catch (NoSuchMethodException e)
        {
            UoloLogger.errorWithException("error", "Reflection fail", e);
        }
        catch (InvocationTargetException e)
        {
            UoloLogger.errorWithException("error", "Reflection fail", e);
        }
        catch (IllegalAccessException e)
        {
            UoloLogger.errorWithException("error", "Reflection fail", e);
        }
        catch (Exception e)
        {
            UoloLogger.errorWithException("error", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        UoloLogger.info("ContentSharing", "onStart");
        // Clients are attached here, so onCreateView must already have assigned both WebViews and
        // the layout fields they touch.
        super.onStart();

        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The overlay's progress bar stays visible until a page reports 100 percent progress.
        thirdPartWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try{
                    if(progress==100){
                        thirdPartLoadingBar.setVisibility(View.INVISIBLE);
                    }
                    else{
                        thirdPartLoadingBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    UoloLogger.error("ContentSharing",e.toString());
                }
            }
        });

        // If an overlay page fails to load, the overlay is closed and a toast asks the user to
        // check the connection.
        thirdPartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                thirdPartWebView.setVisibility(View.INVISIBLE);
                showThirdPartLink("");
                Toast.makeText(App.getInstance(), "Unable to load. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Any progress report while not offline clears timedOut, so a page that keeps loading
        // after a timeout can still be shown by onPageFinished.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try{
                    UoloLogger.info("ContentSharing","progress " + progress + " Time " + timedOut + " " + offline);

                    if(!offline) {
                        timedOut = false;
                    }
                } catch (Exception e) {
                    UoloLogger.error("ContentSharing",e.toString());
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    Message msg = view.getHandler().obtainMessage();
                    UoloLogger.info("ContentSharing", "Message :: " + msg.toString());
                    view.requestFocusNodeHref(msg);
                    String url = msg.getData().getString("url");
                    UoloLogger.error("ContentSharing", "URL :: " + url);
                    if (url.contains("click=1")) {
                        EventBus.getDefault().post(new AppServerEvent(1, url));
                    }
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));

                    return  true;
                }catch (Exception e){
                    UoloLogger.error("ContentSharing",e.toString());
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // This flag belongs to this client alone and tells the timeout whether a load is still
            // in progress.
            boolean pageLoading = true;

            // Fires 45 seconds after a page start. If onPageFinished has not cleared pageLoading
            // by then, it stops the load and shows the connection error.
            Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (pageLoading) {
                        UoloLogger.info("ContentSharing", "Timeout occured");
                        webView.stopLoading();
                        timedOut = true;
                        showConnectionError();
                    }
                }
            };

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                UoloLogger.info("ContentSharing", "onPageStarted");
                pageLoading = true;
                thirdPartView.setVisibility(View.GONE);
                handler.postDelayed(timeoutRunnable, 45000); //45 seconds
                loadingLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("click=1")) {
                    EventBus.getDefault().post(new AppServerEvent(1, url));
                }
                if (url.contains("openhere=true")) {
                    showThirdPartLink(url);
                } else {
                    if(isContentUrl(url) && !url.contains("openhere=false")) {
                        webView.loadUrl(url);
                    } else {
                        try {
                            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                        } catch (Exception e) {
                            Toast.makeText(App.getInstance(), "Not able to open the link", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                UoloLogger.info("WebView", "should intercept method called");
                String extension= MimeTypeMap.getFileExtensionFromUrl(url);
                if( extension.equals("css") || extension.equals("js") ) {
                    UoloLogger.debug("WebView", "CSS File found" + url);
                    if(ContentSharingUtils.isCached(App.getInstance(), url)) {
                        return ContentSharingUtils.loadFromCache(App.getInstance(), url);
                    }
                    else {
                        ContentSharingUtils.downloadToCache(App.getInstance(), url);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    UoloLogger.info("ContentSharing", "Error occured while loading " + failingUrl);

                    timedOut = true;
                    showConnectionError();
                } catch (java.lang.Exception e) {
                    UoloLogger.error("ContentSharing",e.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                UoloLogger.info("ContentSharing", "onPageFinished");
                pageLoading = false;
                handler.removeCallbacks(timeoutRunnable);

                try {
                    UoloLogger.info("ContentSharing", url);

                    if (sharingFragment.getUserVisibleHint()) {
                        UoloLogger.info("ContentSharing", "this is visible");
                        NoteUtils.setFeedUnreadCount(App.getInstance(), "0");
                        EventBus.getDefault().post(new GroupListEvent(6, ""));
                    } else {
                        UoloLogger.info("ContentSharing", "this is not visible");
                    }

                    boolean reading = url.contains("readstory");
                    noteListView.showAppBar((!reading || timedOut));

                    setFullscreen(reading & !timedOut);
                } catch (Exception e) {
                    UoloLogger.info("ContentSharing", e.toString());
                }

                // The loading layout is hidden whether or not the load succeeded, but the page
                // becomes visible only if no timeout or error was recorded.
                loadingLayout.setVisibility(View.INVISIBLE);
                if(!timedOut) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        if (!NetworkUtils.isNetworkAvailable(App.getInstance(), true)) {
            showConnectionError();
        }
    }

    /**
     * Does nothing unless the feed tab is selected, so other tabs keep their system UI.
     */
    public void setFullscreen(boolean fullscreen) {
        if (noteListView == null || !noteListView.isFeedTabSelected()) {
            return;
        }

        int flags = uiFlags;
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            systemUiHidden = true;
        }

        try {
            // Flags are applied only after fullscreen has been requested once.
            if (systemUiHidden) {
                getActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            UoloLogger.info("ContentSharing", e.toString());
        }
    }

    /**
     * Back presses are handled in this order: an open overlay closes first, and the story list
     * returns false so the activity can handle the press. A story with no history loads the list,
     * and anything else goes back in history. Any exception, such as getUrl returning null before
     * the first load, returns false.
     */
    public boolean handleBackPress() {
        try {
            if (thirdPartView.getVisibility() == View.VISIBLE) {
                showThirdPartLink("");
                return true;
            }

            String currUrl = webView.getUrl();
            if (currUrl.contains("getStories")) {
                return false;
            }

            if (currUrl.contains("readstory") && !webView.canGoBack()) {
                webView.loadUrl(storiesUrl);
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            UoloLogger.error("ContentSharing",e.toString());
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UoloLogger.info("ContentSharing", "onCreateView");
        // Only finds views and configures the WebViews; clients are added in onStart and nothing
        // loads here.
        rootView = inflater.inflate(R.layout.fragment_content_sharing, container, false);

        webView = (WebView) rootView.findViewById(R.id.feed_web_view);
        contentRootView = (FrameLayout) rootView.findViewById(R.id.content_root_view);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        loadingMessage = (TextView) rootView.findViewById(R.id.loading_message);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_layout);
        thirdPartWebView = (WebView) rootView.findViewById(R.id.third_part_links_webview);
        thirdPartLoadingBar = (ProgressBar) rootView.findViewById(R.id.third_party_loading);
        closeButton = (ImageView) rootView.findViewById(R.id.third_part_link_close_button);
        thirdPartView = (RelativeLayout) rootView.findViewById(R.id.third_part_view);

        // The loading text shown during page loads comes from NoteUtils.getFuzeMessage.
        final String loadingmsg = NoteUtils.getFuzeMessage(getActivity().getBaseContext());
        loadingMessage.setText(loadingmsg);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThirdPartLink("");
            }
        });

        // Both WebViews are configured before onStart sets their clients.
        configureWebView(webView);
        configureWebView(thirdPartWebView);

        return rootView;
    }

    /**
     * An empty or null url closes the overlay. Otherwise about:blank is loaded first so the
     * previous overlay page is not shown while the new one loads.
     */
    public void showThirdPartLink(String url) {
        if (TextUtils.isEmpty(url)) {
            thirdPartView.setVisibility(View.GONE);
            thirdPartWebView.clearView();
        } else {
            thirdPartWebView.loadUrl("about:blank");
            thirdPartView.setVisibility(View.VISIBLE);
            thirdPartWebView.setVisibility(View.VISIBLE);
            thirdPartWebView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        UoloLogger.info("ContentSharing", "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped when the fragment detaches.
        listener = null;
    }

    public void loadContent() {
        // Runs only when the feed tab is selected, or when no host view is known.
        if (noteListView != null && !noteListView.isFeedTabSelected()) {
            return;
        }

        hideConnectionError();
        try {
            // The id is checked here, but readStoryUrl was built in onCreate and already holds the
            // storyid from the arguments. Clearing storyId afterwards makes the next call load the
            // story list.
            if (storyId != null && !TextUtils.isEmpty(storyId.trim()) && storyId.charAt(0) != '-') {
                UoloLogger.info("ContentSharing", "StoryId-" + storyId);

                loadUrl(readStoryUrl);
                storyId = "";
            } else if (storyUrl != null && !TextUtils.isEmpty(storyUrl.trim())) {
                loadArticle(storyUrl);
                storyUrl = "";
            } else {
                webView.loadUrl(storiesUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showConnectionError();
            UoloLogger.error("ContentSharing",e.toString());
        }
    }

    /**
     * The path goes between baseUrl and the auth params with no separator. A path like
     * "readstory?storyid=3&" gives baseUrl + "readstory?storyid=3&login_id=..&token=..".
     */
    public void loadArticle(String url) {
        url = baseUrl + url + authParams;
        loadUrl(url);
    }

    public void loadUrl(String url) {
        UoloLogger.info("ContentSharing", "Loading URL - " + url);
        webView.loadUrl(url);
    }

    /**
     * Builds a new story URL on each call without touching readStoryUrl, and uses the id as given,
     * with no check for an empty id or a leading '-'.
     */
    public void loadNewStory(String storyId) {
        UoloLogger.info("ContentSharing","loadNewStory");
        try {
            String readStory = baseUrl + "readstory?";
            readStory += "login_id=" + NoteUtils.getLoginId(App.getInstance()) + "&";
            readStory += "token=" + NoteUtils.getToken(App.getInstance());
            readStory += "&storyid=" + storyId;

            hideConnectionError();

            webView.loadUrl(readStory);
        }catch (Exception e){
            UoloLogger.error("ContentSharing",e.toString());
        }
    }

    /**
     * Runs only when the feed tab is selected. It marks the fragment offline, shows the app bar,
     * hides the loading layout and the page, and shows an indefinite snackbar whose RETRY action
     * reloads the current page.
     */
    public void showConnectionError() {
        if (noteListView == null || !noteListView.isFeedTabSelected()) {
            return;
        }

        if (noteListView != null) {
            noteListView.showAppBar(true);
        }

        offline = true;

        try {
            if(loadingLayout!=null) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }

            if(webView!=null)
                webView.setVisibility(View.INVISIBLE);

            // Replaces the previous snackbar reference, so hideConnectionError can dismiss only
            // the latest one.
            snackbar = Snackbar
                    .make(webView, "No connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            offline = false;
                            webView.reload();
                        }
                    });
            snackbar.show();
        } catch (Exception e) {
            UoloLogger.error("ContentSharing",e.toString());
        }
    }

    /**
     * Clears offline even when there is no snackbar, so later progress reports can clear timedOut
     * again.
     */
    public void hideConnectionError() {
        offline = false;
        if(snackbar != null) {
            try {
                snackbar.dismiss();
            } catch (Exception e) {
                UoloLogger.error("ContentSharing",e.toString());
            }
        }
    }

    public String getUnreadCount() {
        return NoteUtils.getFeedUnreadCount(App.getInstance());
    }

    /**
     * EventBus delivers posted NetworkConnectivityEvents to this method by its onEvent name.
     * States 2 and 3 trigger loadContent, and every other state is ignored.
     */
    public void  onEvent(NetworkConnectivityEvent networkConnectivityEvent) {
        UoloLogger.info("ContentSharing","Event Network");
        if (networkConnectivityEvent.getConnectivityState() == 2 || networkConnectivityEvent.getConnectivityState() == 3) {
            try {
                loadContent();
            }catch (Exception e){
                UoloLogger.error("ContentSharing",e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        UoloLogger.info("ContentSharing", "EventBus Unregistering...");
        setFullscreen(false);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser && getActivity() != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "FUZE", getClass().getSimpleName());
        }
    }

    public interface ContentSharingListener {

    }
}
