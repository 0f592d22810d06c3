package com.garnolio.icommunityqrcode.retrofit;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RetrofitHandler {

    private static final String API_BASE_URL = "https://api.gate-portal.example/v1/";

    private static RestAdapter.Builder apiBuilder = new RestAdapter.Builder()
            .setEndpoint(API_BASE_URL)
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setClient(new OkClient(new OkHttpClient()));

    private static RestAdapter.Builder authBuilder = new RestAdapter.Builder()
            .setEndpoint("https://api.gate-portal.example")
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setClient(new OkClient(new OkHttpClient()));

    public static <S> S createService(Class<S> serviceClass) {

        RestAdapter adapter = apiBuilder.build();
        return adapter.create(serviceClass);
    }

    public static <S> S createService2(Class<S> serviceClass) {

        RestAdapter adapter = authBuilder.build();
        return adapter.create(serviceClass);
    }
}
