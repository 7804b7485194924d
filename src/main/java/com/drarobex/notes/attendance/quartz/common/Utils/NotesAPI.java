/*
 * Retrofit 1 interface whose methods each take a Callback and return void. Each call runs
 * asynchronously and reports its outcome to the callback, not to the caller.
 */
package com.drarobex.notes.attendance.quartz.common.Utils;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

public interface NotesAPI {

    /**
     * Sends the Authorization header value exactly as given and hands back the raw Retrofit
     * Response.
     */
    @GET("/rest/loginuser")
    void login(@Header("Authorization") String value,Callback<Response> callback);


    /**
     * Calls the same endpoint as login, but asks Retrofit to convert the body to a JSONObject.
     */
    @GET("/rest/loginuser")
    void loginjson(@Header("Authorization") String value,Callback<JSONObject> callback);

    /**
     * Also sends the deviceid argument as a query parameter.
     */
    @GET("/rest/loginsmartschooluser")
    void loginsmartscooluser(@Header("Authorization") String value,@Query("deviceid") String deviceid,Callback<Response> callback);



}
