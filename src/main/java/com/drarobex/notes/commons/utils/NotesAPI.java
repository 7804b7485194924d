/*
 * Declares the HTTP endpoints the app calls, for Retrofit 1 to turn into a working client. Each
 * method returns void and takes a Callback last, so a call only queues the request and the result
 * or error arrives later through that callback. Account, notes, quiz and payment calls are
 * form-encoded and get the raw Response back; discussion and community calls send and receive a
 * Gson JsonObject; uploads go as multipart. The interface holds no state: credentials travel with
 * each call, as an Authorization header or as user_id, login_id and token fields.
 */
package com.drarobex.notes.commons.utils;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

/**
 * Paths here are relative; the base URL comes from the RestAdapter that builds the client from
 * this interface.
 */
public interface NotesAPI {

    //login API
    @FormUrlEncoded
    @POST("/rest/loginuser/3.1")
    void login(@Header("Authorization") String authorization, @Field("deviceinfo") String deviceinfo, Callback<Response> callback);

    // Logout
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void logout(@Field("user_id") String userID, @Field("token") String accessKey,
                @Field("login_id") String loginID, @Field("request") String gcmRegId,
                @Field("version") String version, @Field("oldid") String oldid,
                @Field("newid") String newid, @Field("type") String type,
                @Field("deviceid") String deviceid , @Field("deviceuniqid") String deviceuniqid,
                Callback<Response> callback);

    //send OTP to User
    @FormUrlEncoded
    @POST("/notesv3/requestotp")
    void requestOTP(@Field("username") String userName,Callback<Response> callback);


    // verify OTP
    @FormUrlEncoded
    @POST("/notesv3/verifyotp")
    void verifyOTP(@Field("username") String userName,@Field("otp") String otp,@Field("key") String key,Callback<Response> callback);

    //change password
    @FormUrlEncoded
    @POST("/notesv3/changepwd")
    void changePasswordOTP(@Field("username") String userName, @Field("password") String password, @Field("key") String key,Callback<Response> callback);


    // Old login API
    @Deprecated
    @GET("/rest/loginuser")
    void loginjson(@Header("Authorization") String authorization, Callback<JSONObject> callback);

    /**
     * Uses the same /notesv3/operate path as logout, changePassword, submitQuiz,
     * deleteScheduledNotes and getAppStoreDetails, so the request field is what tells these calls
     * apart in the request and must match the operation intended.
     */
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void getLoginDetails(@Field("request") String request, @Field("version") String version,
                   @Field("user_id") String user_id, @Field("token") String token,
                   @Field("username") String username, @Field("deviceinfo") String deviceinfo,
                   Callback<Response> callback);


    //change password API
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void changePassword(@Field("request") String request, @Field("user_id") String user_id,
                        @Field("deviceuniqid") String device_id, @Field("version") String version,
                        @Field("login_id") String login_id, @Field("token") String token,
                        @Field("new_password") String new_password, Callback<Response> callback);

    // change password with the Authorization header
    @FormUrlEncoded
    @POST("/rest/resetpwd")
    void changePassword(@Header("Authorization") String authorization, @Field("new_password") String newPassword,
                        Callback<Response> callback);



    /*
     * API for getting discussion list
     */
    @POST("/discussion/getdiscussions")
    void getDiscussions(@Body() JsonObject data, Callback<JsonObject> callback);

    /**
     * Like getDiscussions, these discussion and community calls POST the JsonObject as the request
     * body through the client's converter and parse the reply into a JsonObject; which keys the
     * body needs is set by the caller and not checked here.
     */
    @POST("/discussion/getreplies")
    void getReplies(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/getdiscussion")
    void getDiscussion(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/getmydiscussions")
    void getMyDiscussions(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/postdiscussion")
    void postDiscussion(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/postreply")
    void postReply(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/subscribe")
    void doSubscribe(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/read")
    void doRead(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/upvote")
    void doUpvote(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/discussion/downvote")
    void doDownvote(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/community/getcommunities")
    void getCommunities(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/community/getprofile")
    void getKnitProfile(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/community/getmembers")
    void getSubscribers(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/community/getleaders")
    void getLeaders(@Body() JsonObject data, Callback<JsonObject> callback);

    @POST("/community/gettemplates")
    void getTemplates(@Body() JsonObject data, Callback<JsonObject> callback);

    /**
     * Sends each argument as a separate multipart part; attachtype goes as an int part, and the
     * attachment part streams the TypedFile's content with its declared mime type.
     */
    @POST("/discussion/addattachment")
    @Multipart
    void addAttachment(@Part("loginid") String loginId,
                       @Part("token") String token,
                       @Part("attachtype") int attachtype,
                       @Part("discussid") String discussid,
                       @Part("requestid") String requestid,
                       @Part("attachment") TypedFile attachment,
                       Callback<JsonObject> callback);

    /*
     * API to postDiscussion with Attachments
     */
    @POST("/discussion/postdiscussionwithattachments")
    void createDiscussionWithAttachments(@Body() MultipartTypedOutput data,
                                         Callback<JsonObject> callback);


    /*
     * API to postReply with attachments
     */
    @POST("/discussion/postreplywithattachments")
    void createReplyWithAttachments(@Body() MultipartTypedOutput data,
                                    Callback<JsonObject> callback);

    /**
     * The {userid} segment of the path is filled from the userid argument, which Retrofit
     * URL-encodes; as a GET it carries no body.
     */
    @GET("/paytmpay/payment-list/{userid}")
    void getPaymentHistory(@Path("userid") String userid, Callback<JsonObject> callback);

    /*
     * Register API
     */
    @FormUrlEncoded
    @POST("/notesv3/signup")
    void signup(@Field("data") String data,
                Callback<Response> callback);

    /*
     * Quiz submissions
     */
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void submitQuiz(@Field("request") String request,
                    @Field("version") String version,
                    @Field("user_id") String userId,
                    @Field("login_id") String loginId,
                    @Field("token") String token,
                    @Field("requestid") String requestid,
                    @Field("deviceuniqid") String deviceuniqid,
                    @Field("data") String data,
                    @Field("timezone") String timezone,
                    @Field("timezonediff") String timediffMinutes,
                    Callback<Response> callback);

    /**
     * Posts to /notes/operate rather than /notesv3/operate, as getTransactionStatus,
     * updateTransactionStatus and getHistory also do; the request field again selects the
     * operation.
     */
    @FormUrlEncoded
    @POST("/notes/operate")
    void getLinkandTransactionId(@Field("paymentinfo") String paymentInfo,
                                 @Field("request") String request,
                                 @Field("requestid") String requestid,
                                 @Field("user_id") String user_id,
                                 @Field("token") String token,
                                 Callback<Response> callback);

    /**
     * Identifies the transaction by txnid together with the user_id and token credentials; unlike
     * the /notesv3 calls, no login_id or version is sent.
     */
    @FormUrlEncoded
    @POST("/notes/operate")
    void getTransactionStatus(@Field("request") String request,
                              @Field("user_id") String user_id,
                              @Field("token") String token,
                              @Field("txnid") String txnId,
                              Callback<Response> callback);

    /**
     * The int status is sent as its decimal text in the form body, so a status of 1 goes out as
     * status=1.
     */
    @FormUrlEncoded
    @POST("/notes/operate")
    void updateTransactionStatus(@Field("request") String request,
                                 @Field("user_id") String user_id,
                                 @Field("token") String token,
                                 @Field("txnid") String txnId,
                                 @Field("status") int status,
                                 Callback<Response> callback);

    /**
     * Deprecated like loginjson; requestOTP, verifyOTP and changePasswordOTP take the same
     * username field for the OTP-based password change.
     */
    @FormUrlEncoded
    @Deprecated
    @POST("/notes/forgotpwd")
    void recoverPassword(@Field("username") String username,
                         Callback<Response> callback);

    /**
     * Only the email is sent, with no credentials; the raw Response carries the answer for the
     * caller to parse.
     */
    @FormUrlEncoded
    @POST("/notes/userexists")
    void checkEmailAvailability(@Field("email") String email,
                                Callback<Response> response);

    /**
     * Same shape as checkEmailAvailability, keyed by phone number instead of email.
     */
    @FormUrlEncoded
    @POST("/notes/phoneexists")
    void checkPhoneAvailability(@Field("phoneno") String phoneNo,
                                Callback<Response> response);

    /**
     * startdate and enddate go out exactly as the strings given, so their format is up to the
     * caller.
     */
    @FormUrlEncoded
    @POST("/notes/operate")
    void getHistory(@Field("request") String request,
                    @Field("user_id") String user_id,
                    @Field("token") String token,
                    @Field("startdate") String startdate,
                    @Field("enddate") String enddate,
                    Callback<Response> callback);



    /**
     * notes carries the notes to delete packed into one string field, and src is sent as decimal
     * text.
     */
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void deleteScheduledNotes(@Field("request") String request,
                              @Field("user_id") String user_id,
                              @Field("login_id") String login_id,
                              @Field("token") String token,
                              @Field("notes") String notes,
                              @Field("src") int src,
                              Callback<Response> callback);

    /**
     * Sends the same version, login_id, user_id, token and deviceuniqid set as changePassword and
     * submitQuiz, with no extra data.
     */
    @FormUrlEncoded
    @POST("/notesv3/operate")
    void getAppStoreDetails(@Field("request") String request,
                            @Field("version") String version,
                            @Field("login_id") String loginId,
                            @Field("user_id") String userId,
                            @Field("token") String token,
                            @Field("deviceuniqid") String deviceUniqueId,
                            Callback<Response> callback);

    /**
     * The trailing slash is part of the path as written; the JsonObject is sent as the whole body.
     */
    @POST("/httpconverted/")
    void convertedHTTPCall(@Body JsonObject object, Callback<JsonObject> callback);
}
