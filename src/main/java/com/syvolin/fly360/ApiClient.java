/*
 * Builds one Retrofit instance at construction and hands out service proxies made from it, all
 * sharing one OkHttp client with 15-second connect and 30-second read/write timeouts. When a
 * Network is given on API 21 or later, both sockets and DNS lookups go through that network, even
 * if it is not the device default. The static cloud helper rewrites fixed service URLs and is also
 * used by the upload task.
 */
package com.syvolin.fly360;

import android.net.Network;
import android.os.Build;

import com.syvolin.fly360.data.net.LoginService;
import com.syvolin.fly360.data.net.MediaService;
import com.syvolin.fly360.data.net.PasswordService;
import com.syvolin.fly360.data.net.UserMediaService;
import com.syvolin.fly360.data.net.UserService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private Retrofit retrofit;
    /**
     * Network to bind sockets and DNS to; null keeps default routing. initRetrofit reads it, so it
     * is assigned first in the constructor.
     */
    private Network network;

    public ApiClient(Network network) {
        this.network = network;
        initRetrofit();
    }

    /**
     * Each getter asks Retrofit for a new proxy of the interface; every proxy shares the one
     * client and base URL.
     */
    public LoginService getLoginService() {
        return retrofit.create(LoginService.class);
    }

    public PasswordService getPasswordService() {
        return retrofit.create(PasswordService.class);
    }

    public UserService getUserService() {
        return retrofit.create(UserService.class);
    }

    public UserMediaService getUserMediaService() {
        return retrofit.create(UserMediaService.class);
    }

    public MediaService getMediaService() {
        return retrofit.create(MediaService.class);
    }

    private void initRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        final Dispatcher dispatcher = new Dispatcher();
        // With a limit of one, asynchronous calls queued on this client run one at a time.
        dispatcher.setMaxRequests(1);
        builder.dispatcher(dispatcher);

        // Network.getSocketFactory and getAllByName exist only from API 21, hence the version
        // check; older devices keep default routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
            builder.socketFactory(network.getSocketFactory());

            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // Resolve through the given network
                    InetAddress[] allByName = network.getAllByName(hostname);
                    return Arrays.asList(allByName);
                }
            });
        }

        OkHttpClient httpClient = builder.build();
        retrofit = new Retrofit.Builder()
                .baseUrl(cloud("https://api.camera-service.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
    }

    /**
     * The cloud service's address: the URL the code names, with its scheme and host replaced by
     * the fly360.cloud.url setting (a system property, e.g. http://127.0.0.1:8080/api/) when set.
     */
    public static String cloud(String url) {
        String base = System.getProperty("fly360.cloud.url");
        return base == null ? url : url.replaceFirst("^https?://[^/]+/", base);
    }
}
