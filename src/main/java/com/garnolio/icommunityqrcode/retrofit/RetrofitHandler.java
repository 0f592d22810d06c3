/*
 * Builds Retrofit service proxies against two endpoints from build config, the main API and the
 * auth server, both with logging off and an OkHttp client.
 */
package com.garnolio.icommunityqrcode.retrofit;

import com.garnolio.icommunityqrcode.BuildConfig;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RetrofitHandler {

    private static final String API_BASE_URL = BuildConfig.SERVER_URL;

    private static RestAdapter.Builder apiBuilder = new RestAdapter.Builder()
            .setEndpoint(API_BASE_URL)
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setClient(new OkClient(new OkHttpClient()));

    private static RestAdapter.Builder authBuilder = new RestAdapter.Builder()
            .setEndpoint(BuildConfig.SERVER_URL_AUTH)
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setClient(new OkClient(new OkHttpClient()));

    /**
     * A new RestAdapter is built from the shared static builder on every call, so each service
     * gets its own adapter while reusing that builder's OkClient.
     */
    public static <S> S createService(Class<S> serviceClass) {

        RestAdapter adapter = apiBuilder.build();
        return adapter.create(serviceClass);
    }

    public static <S> S createAuthService(Class<S> serviceClass) {

        RestAdapter adapter = authBuilder.build();
        return adapter.create(serviceClass);
    }
}
