/*
 * Builds a fresh Retrofit RestAdapter for the given base URL on each call and returns its
 * implementation of the requested API interface.
 */
package com.veldeto.smartparent.api;

import retrofit.RestAdapter;

public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .build();

        return adapter.create(serviceClass);
    }
}
