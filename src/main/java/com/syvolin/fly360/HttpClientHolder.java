/*
 * Eagerly builds one OkHttp client when the class initializes, with connection retry, 15-second
 * connect and 30-second read/write timeouts; ServiceLocator derives its clients from it through
 * newBuilder.
 */
package com.syvolin.fly360;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

class HttpClientHolder {

    private static HttpClientHolder INSTANCE = new HttpClientHolder();

    private final OkHttpClient client;

    private HttpClientHolder() {
        OkHttpClient.Builder builder;
        builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        this.client = builder.build();
    }

    public static HttpClientHolder getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
