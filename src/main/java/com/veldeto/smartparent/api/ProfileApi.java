/*
 * Retrofit interface that form-posts request, user_id, token and criteria to /notes/operate; the
 * raw HTTP response comes back through an asynchronous callback.
 */
package com.veldeto.smartparent.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ProfileApi {
    @FormUrlEncoded
    @POST("/notes/operate")
    void getProfile(@Field("request") String request, @Field("user_id") String userId, @Field("token") String token, @Field("criteria") String data, Callback<Response> callback);
}
