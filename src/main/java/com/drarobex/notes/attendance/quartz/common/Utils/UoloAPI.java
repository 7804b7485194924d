/*
 * Retrofit 1 interface with asynchronous, callback-based calls. Its two login methods match
 * NotesAPI's, and it adds a form-encoded POST.
 */
package com.drarobex.notes.attendance.quartz.common.Utils;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

public interface UoloAPI {

    @GET("/rest/loginuser")
    void login(@Header("Authorization") String value, Callback<Response> callback);


    @GET("/rest/loginuser")
    void loginjson(@Header("Authorization") String value,Callback<JSONObject> callback);

    /**
     * Sends three form fields in the body. The Java parameter named deviceid goes out as the
     * user_id field, and value2 goes out as the token field.
     */
    @FormUrlEncoded
    @POST("/liteschoolpersondata/operate")
    void loginsmartscooluserV2(@Field("request") String value,@Field("user_id") String deviceid, @Field("token") String value2,Callback<Response> callback);


}
