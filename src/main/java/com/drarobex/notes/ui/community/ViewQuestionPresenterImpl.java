/*
 * Runs a question screen. It fetches a discussion and its replies, posts replies, upvotes,
 * subscribes and marks items read, each through a Retrofit call whose callback updates
 * ViewQuestionView. Each method that sends a request first calls initApi, so api is ready whatever
 * order the calls come in. Callbacks act only on response_code in the JSON body. A code with no
 * case, or a body without the key, changes nothing. Failures reach the view as 401 when the device
 * is offline and as 404 when it is online; these codes are set here, not read from the server.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.utils.CommunityUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class ViewQuestionPresenterImpl implements ViewQuestionPresenter {

    private ViewQuestionView view;
    private Context context;

    private NotesAPI api;
    /**
     * Both fields are replaced on every initApi call, so no client or adapter is shared between
     * requests.
     */
    private RestAdapter restAdapter;

    public ViewQuestionPresenterImpl(Context context, ViewQuestionView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Builds a client with 15-second read and connect timeouts against one fixed endpoint, then
     * creates the NotesAPI proxy from it. Each call makes fresh objects.
     */
    public void initApi() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        restAdapter = new RestAdapter.Builder().setEndpoint("https://app.notesapp.example/").setClient(new OkClient(okHttpClient)).build();
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", "https://app.notesapp.example/");
        api = restAdapter.create(NotesAPI.class);
    }

    @Override
    public void loadDiscussion(String discussionId) {

        // Without this call api would still be null on the first request.
        initApi();

        JsonObject request = CommunityUtils.discussionIdRequest(discussionId, context);
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());

        api.getDiscussion(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                // A body without response_code is ignored and the view stays as it was.
                if(jsonObject.has("response_code")) {
                    int returnCode = jsonObject.get("response_code").getAsInt();
                    switch (returnCode) {
                        case 200:
                            // A 200 without a discussion key shows nothing. A parse failure is
                            // only logged, so the view also shows nothing.
                            if(jsonObject.has("discussion")) {
                                try {
                                    Question question = CommunityUtils.parseQuestion(jsonObject.get("discussion").getAsJsonObject());
                                    view.showQuestion(question);
                                    // The read mark is sent only after the question has been
                                    // parsed and shown, and it starts a request of its own.
                                    markQuestionRead(question);
                                } catch (Exception e) {
                                    UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", e.toString());
                                }
                            }
                            break;
                        case 502:
                            // Only 502 is reported here; any other code falls out of the switch
                            // silently.
                            view.showError("You are not Authorized", 502);
                            break;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                if(!NetworkUtils.isNetworkAvailable(context, true)) {
                    view.showError("Please check your internet connection", 401);
                } else {
                    view.showError("Unable to connect to server. Try after sometime", 404);
                }
            }
        });
    }

    @Override
    public void loadReplies(Question question) {

        initApi();

        // Cursor for the reply request, built by getLastReplyId.
        String lastAnswerId = getLastReplyId(question);
        JsonObject request = CommunityUtils.discussionTimestampRequest(question.getQuestionId(), lastAnswerId, context);
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());

        api.getReplies(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                if(jsonObject.has("response_code")) {
                    int returnCode = jsonObject.get("response_code").getAsInt();
                    switch (returnCode) {
                        case 200 :
                            if(jsonObject.has("replies")) {
                                try {
                                    List<Answer> answers = CommunityUtils.parseAnswers(jsonObject.get("replies").getAsJsonArray());
                                    // showAnswers runs even for an empty list, so the view then
                                    // gets showEmptyState as well.
                                    view.showAnswers(answers);
                                    if(answers.size() == 0) {
                                        view.showEmptyState();
                                    } else {
                                        // Only a non-empty batch is marked read, so an empty reply
                                        // list sends no extra request.
                                        markRepliesRead(answers);
                                    }
                                } catch (Exception e) {
                                    UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", e.toString());
                                    // A parse failure is shown as an empty thread instead of an
                                    // error.
                                    view.showEmptyState();
                                }
                            }
                            break;
                        case 502:
                            // The reply path reports through showLoadError, while the discussion
                            // path uses showError.
                            view.showLoadError("You are not Authorized", 502);
                            break;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                if(!NetworkUtils.isNetworkAvailable(context, true)) {
                    view.showLoadError("Please check your internet connection", 401);
                } else {
                    view.showLoadError("Unable to connect to server. Try after sometime", 404);
                }
            }
        });
    }

    /**
     * Returns a capture time, not an id: the value of the last element in question.getReplies().
     * For example, replies captured at t1 then t2 give t2, and no replies give the sentinel "-1".
     */
    public String getLastReplyId(Question question) {
        int size = question.getReplies().size();
        if(size == 0) {
            return "-1";
        }
        return question.getReplies().get(size - 1).getCaptureTime();
    }

    /**
     * Builds the body from the answer list and hands it to markRead; markQuestionRead does the
     * same for a single question.
     */
    public void markRepliesRead(List<Answer> answers) {
        JsonObject request = CommunityUtils.answersDiscussionsRequest(answers, context);
        markRead(request);
    }

    public void markQuestionRead(Question question) {
        JsonObject request = CommunityUtils.questionDiscussionsRequest(question, context);
        markRead(request);
    }

    /**
     * The response and any failure are only logged, so the view never learns whether the items
     * were marked read.
     */
    public void markRead(JsonObject request) {
        initApi();
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());
        api.doRead(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                //Do Nothing
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                //Do Nothing
            }
        });
    }

    @Override
    public void upvote(String discussionId) {

        initApi();
        JsonObject request = CommunityUtils.discussionRequest(discussionId, context);
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());

        // The upvote result is only logged, and nothing here updates the view, so any change on
        // screen is up to the caller.
        api.doUpvote(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                //Do Nothing
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                //Do Nothing
            }
        });

    }

    @Override
    public void submitReply(String discussionId, String replyContent) {

        initApi();
        JsonObject request = CommunityUtils.createReplyRequest(discussionId, replyContent, context);
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());

        api.postReply(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                if(jsonObject.has("response_code")) {
                        int responseCode = jsonObject.get("response_code").getAsInt();
                        switch (responseCode) {
                            case 200:
                                // The new reply sits under response.reply. If reply is missing,
                                // parseAnswer returns null and nothing is added.
                                Answer answer = parseAnswer(jsonObject.get("response").getAsJsonObject());
                                if(answer != null) {
                                    view.addAnswer(answer);
                                }
                                break;
                            case 502:
                                // Each error passes the server's code to showReplyError together
                                // with a fixed message.
                                view.showReplyError("You are not authorized", 502);
                                break;

                            case 503:
                                view.showReplyError("Wrong Data has submitted", 503);
                                break;
                        }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                if(!NetworkUtils.isNetworkAvailable(context, true)) {
                    view.showReplyError("Please check your internet connection", 401);
                } else {
                    view.showReplyError("Unable to connect to server. Try after sometime", 404);
                }
            }
        });
    }

    /**
     * Returns null instead of throwing when the object has no reply key, so callers must check
     * before using the result.
     */
    public Answer parseAnswer(JsonObject jsonObject) {
        if(jsonObject.has("reply")) {
            return CommunityUtils.parseAnswer(jsonObject.get("reply").getAsJsonObject());
        } else {
            return null;
        }
    }

    @Override
    public void subscribe(String discussionId) {

        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", "Do Subscribe");

        initApi();
        JsonObject request = CommunityUtils.discussionRequest(discussionId, context);
        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", request.toString());

        api.doSubscribe(request, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            // A 200 is only logged, and nothing tells the view whether the subscription took
            // effect.
            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", jsonObject.toString());
                if(jsonObject.has("response_code")) {
                    int responseCode = jsonObject.get("response_code").getAsInt();
                    if(responseCode == 200 ) {
                        UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", "Subscribe call is success");
                        //Do Nothing
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugViewQuestionPresenterImpl", error.toString());
                //Do Nothing
            }
        });
    }
}
