/*
 * Lazily builds one OkHttp client, with connection retry, 15-second connect and 30-second
 * read/write timeouts and no response cache; the nested Holder class defers creation until the
 * first getInstance call, and class initialization yields a single instance.
 */
package com.syvolin.fly360;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class SharedHttpClient {

    private final OkHttpClient client;

    private SharedHttpClient() {
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .build();
    }

    public static SharedHttpClient getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {

        private static final SharedHttpClient INSTANCE = new SharedHttpClient();

    }

    public OkHttpClient getClient() {
        return client;
    }
}
