/*
 * Retrofit interface that form-posts request, user_id, token and a data field to /notes/operate,
 * delivering the raw HTTP response to an asynchronous callback.
 */
package com.veldeto.smartparent.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface LocationApi {
    @FormUrlEncoded
    @POST("/notes/operate")
    void sendLocationCoordinates(@Field("request") String request, @Field("user_id") String userId, @Field("token") String token, @Field("data") String data, Callback<Response> callback);
}
