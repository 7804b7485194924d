/*
 * Drives the community home screen: it loads the logged-in user from local preferences and the
 * user repository, and fetches discussions, communities and templates from a REST API through
 * Retrofit callbacks. Discussions are paged by a timestamp cursor, lastTimestamp, which
 * loadCommunities resets to "-1" and which moves to the capture time of the last question in each
 * non-empty page. The shared discussionsCallback reads that cursor to choose between replacing and
 * appending the question list, and to choose between a full error and a retry prompt. Communities
 * and templates responses are only stored through CommunityUtils, with no view update. Every
 * network entry point rebuilds the adapter and api first, and server fetch events are passed on to
 * the app-wide websocket client.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.FTUEPrefUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class CommunityHomePresenterImpl implements ServerFetchRequest, CommunityHomePresenter {
    private Context context;
    private CommunityHomeView view;
    private RestAdapter restAdapter;
    private NotesAPI api;
    /**
     * Paging cursor sent with each discussions request: null until loadCommunities runs, "-1" for
     * the first page, and afterwards the capture time of the last question received.
     */
    private String lastTimestamp;
    private UserRepository userRepository;
    private User user;
    private UserObject userObject;
    /**
     * Cached across loadQuestions calls and read from preferences only while it is null or empty.
     */
    private String userId;
    private SharedPreferences prefs;
    /**
     * The empty default is replaced by the constructor argument; fetchDiscussions compares it,
     * ignoring case, with "mydiscussion" to pick the endpoint.
     */
    private String source = "";

    public CommunityHomePresenterImpl(Context context, CommunityHomeView view, String source) {
        this.context = context;
        this.view = view;
        this.source = source;
        Log.e("SETTING SOURCE", source+"--");
    }
    /**
     * Creates the repository only once, so repeated loadQuestions calls share one instance.
     */
    public void initUserRepository() {
        if (this.userRepository == null) {
            this.userRepository = new UserRepository(this.context);
        }
    }

    /**
     * Builds a new OkHttp client with 15-second read and connect timeouts and a new api proxy on
     * every call, replacing the previous ones; any method that uses api has to call this first,
     * which fetchDiscussions itself does not do.
     */
    public void initRestAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(15L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15L, TimeUnit.SECONDS);
        this.restAdapter =( new RestAdapter.Builder()).setEndpoint("https://api.community.example/").setClient(new OkClient(okHttpClient)).build();
        UoloLogger.info("CommunityDebugHomePresenterImpl", "https://api.community.example/");
        this.api = this.restAdapter.create(NotesAPI.class);
    }
    /**
     * Resolves the user in three guarded steps (id from the "logged_in_user" key of the "app_pref"
     * preferences, then the repository row, then a UserObject), and the view is told only when
     * every step succeeds; with nobody logged in, nothing is shown.
     */
    @Override
    public void loadQuestions() {
        this.initUserRepository();
        this.prefs = this.context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        // TextUtils.isEmpty treats both null and "" as missing, so an id that is already cached
        // skips the preferences read.
        if(TextUtils.isEmpty(this.userId)) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", "useriD-1 "+this.userId);
            this.userId = this.prefs.getString("logged_in_user", (String)null);
        }

        if(this.userId != null) {
            this.user = this.userRepository.getUserById(this.userId);
        }

        if(this.user != null) {
            // This presenter is passed as the ServerFetchRequest, which it implements through
            // onFetchEvent.
            this.userObject = new UserObject(this.user, this.userId, this);
        }

        if(userObject != null)
            this.view.showUser(userObject);
    }

    /**
     * Resetting the cursor to "-1" makes the response replace the list, and makes failures show as
     * full errors rather than retry prompts.
     */
    @Override
    public void loadCommunities() {
        this.initRestAdapter();
        this.lastTimestamp = "-1";
        this.fetchDiscussions(this.lastTimestamp);
    }

    /**
     * Sends the cursor left by the last non-empty page. An empty page leaves it unchanged, so
     * calling this again asks for the same range.
     */
    @Override
    public void loadMore() {
        this.initRestAdapter();
        this.fetchDiscussions(this.lastTimestamp);
    }

    /**
     * The request body is built from the given cursor. Both endpoints report to the same
     * discussionsCallback, so they are handled identically.
     */
    public void fetchDiscussions(String lastUpdated) {
        JsonObject data = CommunityUtils.timestampRequest(lastUpdated,this.context);
        UoloLogger.info("CommunityDebugHomePresenterImpl", data.toString());
        if(this.source.equalsIgnoreCase("mydiscussion"))
            this.api.getMyDiscussions(data, this.discussionsCallback);
        else this.api.getDiscussions(data, this.discussionsCallback);
    }

    @Override
    public void loadLeaderboard() {
        this.initRestAdapter();
        JsonObject data = CommunityUtils.communitiesSyncRequest(this.context);
        UoloLogger.info("CommunityDebugHomePresenterImpl", data.toString());
        this.api.getCommunities(data, this.communitiesCallback);
    }

    @Override
    public void loadProfileStats() {
        this.initRestAdapter();
        JsonObject data = CommunityUtils.templatesSyncRequest(this.context);
        UoloLogger.info("CommunityDebugHomePresenterImpl", data.toString());
        this.api.getTemplates(data, this.templatesCallback);
    }

    /**
     * Chooses the view method by paging state: with a null cursor or "-1" (nothing loaded yet) the
     * whole screen shows the error; once a page has set a real timestamp, only a retry prompt is
     * shown, so loaded questions stay visible.
     */
    public void showError(String message, int code) {
        if(this.lastTimestamp != null && !this.lastTimestamp.equals("-1")) {
            this.view.showRetry(message, code);
        } else {
            this.view.showError(message, code);
        }

    }

    /**
     * Clears the refresh indicator only once paging has started; handleDiscussions also clears it
     * unconditionally right after calling this.
     */
    public void hideLoading() {
        if(this.lastTimestamp != null && !this.lastTimestamp.equals("-1")) {
            this.view.setRefreshing(false);
        }

    }

    Callback<JsonObject> discussionsCallback = new Callback<JsonObject>() {

        @Override
        public void success(JsonObject jsonObject, Response response) {
            this.handleDiscussions(jsonObject, response);
        }

        public void handleDiscussions(JsonObject jsonObject, Response response) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", jsonObject.toString());
            Log.e("GET DISCUSSIONS", "RESPONSE: "+jsonObject.toString());
            CommunityHomePresenterImpl.this.hideLoading();
            CommunityHomePresenterImpl.this.view.setRefreshing(false);
            // A response without response_code, or with any code other than 200 or 502, changes
            // nothing beyond the loading indicator that was just cleared.
            if(jsonObject.has("response_code")) {
                int responseCode = jsonObject.get("response_code").getAsInt();
                switch(responseCode) {
                    case 200:
                    {
                        if(jsonObject.has("discussions")) {
                            try {
                                JsonArray discussionsArray = jsonObject.get("discussions").getAsJsonArray();
                                List questions = CommunityUtils.parseQuestions(discussionsArray);
                                Log.e("GET DISCUSSION","SIZE:"+questions.size());
                                // Computed before the cursor moves. Example: after loadCommunities
                                // the cursor is "-1", a page of 20 questions replaces the list and
                                // the cursor becomes the capture time of the 20th; the next
                                // loadMore sends that time and its page is appended.
                                boolean isInitial = CommunityHomePresenterImpl.this.lastTimestamp.equals("-1");
                                if(!questions.isEmpty()) {
                                    // The last element's capture time becomes the cursor for the
                                    // next request; the cast assumes parseQuestions returns
                                    // Question objects.
                                    CommunityHomePresenterImpl.this.lastTimestamp = ((Question)questions.get(questions.size() - 1)).getCaptureTime();
                                    Log.e("DISCUSSION_RESPONSE", "------------ Timestamp  "+ CommunityHomePresenterImpl.this.lastTimestamp+"----------");
                                }

                                if(isInitial) {
                                    CommunityHomePresenterImpl.this.view.replaceQuestions(questions);
                                    Log.e("DISCUSSION_RESPONSE", "------------ Initial Questions----------");
                                } else {
                                    CommunityHomePresenterImpl.this.view.appendQuestions(questions);
                                    Log.e("DISCUSSION_RESPONSE", "------------ More Questions----------");
                                }

                                // An empty page marks the end of the list; on a first load this
                                // follows replacing the list with an empty one.
                                if(questions.isEmpty()) {
                                    CommunityHomePresenterImpl.this.view.showEndOfList();
                                    Log.e("DISCUSSION_RESPONSE", "------------ Complete Questions----------");
                                }

                                UoloLogger.info("CommunityDebugHomePresenterImpl", "Timestamp : " + CommunityHomePresenterImpl.this.lastTimestamp);
                            } catch (Exception e) {
                                // A parsing failure is shown to the user with the same message and
                                // code 404 as an unreachable server.
                                UoloLogger.info("CommunityDebugHomePresenterImpl", e.toString());
                                CommunityHomePresenterImpl.this.showError("Unable to connect to server. Try after sometime", 404);
                            }
                        }

                        // Stored whether or not the discussions were present or parsed
                        // successfully.
                        if(jsonObject.has("message")) {
                            CommunityUtils.setCommunityMessage(jsonObject.get("message").getAsString(),CommunityHomePresenterImpl.this.context);
                        }

                        return;
                    }
                    // Passes 502 through showError, so it becomes a retry prompt or a full error
                    // depending on the cursor, like any other failure.
                    case 502:
                        CommunityHomePresenterImpl.this.showError("You are not Authorized", 502);
                        return;
                    default:
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", retrofitError.toString());
            CommunityHomePresenterImpl.this.view.setRefreshing(false);
            if(!NetworkUtils.isNetworkAvailable(CommunityHomePresenterImpl.this.context, true)) {
                CommunityHomePresenterImpl.this.showError("Please check your internet connection", 401);
            } else {
                CommunityHomePresenterImpl.this.showError("Unable to connect to server. Try after sometime", 404);
            }

        }
    };
    /**
     * Only stores the communities list and its sync timestamp; the view is not updated, and
     * failures are only logged.
     */
    Callback<JsonObject> communitiesCallback = new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
            this.handleCommunities(jsonObject, response);
        }

        public void handleCommunities(JsonObject jsonObject, Response response) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", jsonObject.toString());
            if(jsonObject.has("communities")) {
                JsonArray communitiesArray = jsonObject.get("communities").getAsJsonArray();
                CommunityUtils.saveCommunities( CommunityHomePresenterImpl.this.context,communitiesArray);
            }

            if(jsonObject.has("lastsyncts")) {
                CommunityUtils.setLastSyncCommunities(jsonObject.get("lastsyncts").getAsString(),CommunityHomePresenterImpl.this.context);
            }

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", retrofitError.toString());
        }
    };
    /**
     * Same pattern as communitiesCallback, but for templates: it stores them and their sync
     * timestamp, with no view update and log-only failures.
     */
    Callback<JsonObject> templatesCallback = new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
            this.handleTemplates(jsonObject, response);
        }

        public void handleTemplates(JsonObject jsonObject, Response response) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", jsonObject.toString());
            if(jsonObject.has("templates")) {
                JsonArray templatesArray = jsonObject.get("templates").getAsJsonArray();
                CommunityUtils.saveTemplates(CommunityHomePresenterImpl.this.context,templatesArray);
            }

            if(jsonObject.has("lastsyncts")) {
                CommunityUtils.setLastSyncTemplates(jsonObject.get("lastsyncts").getAsString(),CommunityHomePresenterImpl.this.context);
            }

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            UoloLogger.info("CommunityDebugHomePresenterImpl", retrofitError.toString());
        }
    };

    /**
     * Sends a request built from the community id. The outcome is only logged and the view is not
     * notified, so the screen has to update its own subscription state.
     */
    @Override
    public void toggleSubscription(String communityId) {
        UoloLogger.info("CommunityDebugHomePresenterImpl", "Do Subscribe");
        this.initRestAdapter();
        JsonObject data = CommunityUtils.discussionRequest(communityId,this.context);
        UoloLogger.info("CommunityDebugHomePresenterImpl", data.toString());
        this.api.doSubscribe(data, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                this.handleSubscription(jsonObject, response);
            }

            public void handleSubscription(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugHomePresenterImpl", jsonObject.toString());
                if(jsonObject.has("response_code")) {
                    int responseCode = jsonObject.get("response_code").getAsInt();
                    if(responseCode == 200) {
                        UoloLogger.info("CommunityDebugHomePresenterImpl", "Subscribe call is success");
                    }
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                UoloLogger.info("CommunityDebugHomePresenterImpl", retrofitError.toString());
            }
        });
    }

    /**
     * Creates the preferences singleton if it does not exist yet, then reads the "create_question"
     * flag, which defaults to true.
     */
    @Override
    public void reloadPending() {
        FTUEPrefUtils ftueUtils = FTUEPrefUtils.getInstance();
        if(ftueUtils == null) {
            ftueUtils = FTUEPrefUtils.init(this.context);
        }

        ftueUtils.getBoolean("create_question", true);

    }

    /**
     * Uses the application context, cast to App, to reach the websocket client singleton; the
     * event is dropped when the context is null.
     */
    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        if(this.context != null) {
            UoloWebSocketClient.getInstance((App)this.context.getApplicationContext()).onServerFetch(event);
        }

    }
}
