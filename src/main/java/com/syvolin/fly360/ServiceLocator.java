/*
 * Static wiring point: returns system services from a Context, repository singletons paired with
 * their data sources, and OkHttp clients and a Picasso instance. Each client is derived from the
 * HttpClientHolder client through newBuilder, so it inherits that client's timeouts and retry
 * setting, and gets its own dispatcher limited to one request. Passing a Network binds sockets and
 * DNS to that network; null keeps default routing.
 */
package com.syvolin.fly360;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.inputmethod.InputMethodManager;

import com.syvolin.fly360.data.source.CameraMediaSource;
import com.syvolin.fly360.data.source.CategoryRepository;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.data.source.UserMediaDataSource;
import com.syvolin.fly360.data.source.UserMediaRepository;
import com.syvolin.fly360.data.source.UserRepository;
import com.syvolin.fly360.data.remote.CategoryRemoteSource;
import com.syvolin.fly360.data.remote.UserAccountRemoteSource;
import com.syvolin.fly360.data.remote.UserMediaRemoteSource;
import com.syvolin.fly360.data.session.UserSessionRepository;
import com.syvolin.fly360.utils.Preconditions;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class ServiceLocator {

    public static InputMethodManager getInputMethodManager(Context context) {
        // A null context fails here through Preconditions, before any system service is looked up.
        Preconditions.requireNonNull(context, "context cannot be null!");
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        Preconditions.requireNonNull(context, "context cannot be null!");
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static UserSessionStore getDataStore(Context context) {
        Preconditions.requireNonNull(context, "context cannot be null!");
        return UserSessionStore.getInstance(context);
    }

    // CATEGORY
    public static CategoryRepository getRepository() {
        return CategoryRepository.getInstance(getLocalDataSource());
    }

    private static CategoryRemoteSource getLocalDataSource() {
        return CategoryRemoteSource.getInstance();
    }

    public static CameraMediaSource getSessionStore() {
        return CameraMediaSource.getInstance();
    }

    // USER
    public static UserRepository getUserRepository(Context context) {
        Preconditions.requireNonNull(context, "context cannot be null!");
        // Pairs the account remote source with the session-backed source built over
        // UserSessionStore; both come from their getInstance calls.
        return UserRepository.getInstance(getPreferenceSource(), getStorage(context));
    }

    private static UserDataSource getPreferenceSource() {
        return UserAccountRemoteSource.getInstance();
    }

    private static UserDataSource getStorage(Context context) {
        Preconditions.requireNonNull(context, "context cannot be null!");
        return UserSessionRepository.getInstance(getDataStore(context));
    }

    // PHOTO
    public static UserMediaRepository getPhotoRepository() {
        return UserMediaRepository.getInstance(getRemoteSource());
    }

    private static UserMediaDataSource getRemoteSource() {
        return UserMediaRemoteSource.getInstance();
    }

    private static OkHttpClient getBaseHttpClient() {
        return HttpClientHolder.getInstance().getClient();
    }

    /**
     * Shared by getNetworkClient and createPicasso. A fresh Dispatcher capped at one request means
     * asynchronous calls through the result run one at a time, independently of other clients.
     */
    private static OkHttpClient buildNetworkClient(final Network network) {
        final OkHttpClient.Builder builder = getBaseHttpClient().newBuilder();
        final Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        builder.dispatcher(dispatcher);
        if (network != null) {
            builder.socketFactory(network.getSocketFactory());

            // Hostnames are resolved by the same network the sockets are bound to; without this,
            // lookups would go through the default network.
            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // Resolve through the given network
                    InetAddress[] allByName = network.getAllByName(hostname);
                    return Arrays.asList(allByName);
                }
            });
        }
        return builder.build();
    }

    /**
     * Not bound to any network; the cache is cleared and the interceptor list emptied so the
     * result has neither, whatever the base client carries.
     */
    public static OkHttpClient getDefaultClient() {
        OkHttpClient.Builder builder = getBaseHttpClient().newBuilder();
        builder.cache(null);
        builder.interceptors().clear();
        final Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        builder.dispatcher(dispatcher);
        return builder.build();
    }

    public static OkHttpClient getNetworkClient(final Network network) {
        // Two builds: buildNetworkClient attaches the dispatcher and network binding, then this
        // copy strips cache and interceptors.
        OkHttpClient.Builder builder = buildNetworkClient(network).newBuilder();
        builder.cache(null);
        builder.interceptors().clear();
        return builder.build();
    }

    public static Picasso createPicasso(Context context, Network network) {
        Picasso.Builder builder = new Picasso.Builder(context);
        OkHttpClient.Builder okBuilder = buildNetworkClient(network).newBuilder();
        // Disk cache of 10 * 1024 * 1024 = 10,485,760 bytes in PicassoCache under the app cache
        // directory; each call constructs a new Cache object for that directory.
        okBuilder.cache(new Cache(new File(context.getCacheDir(), "PicassoCache"), 10 * 1024 * 1024));
        OkHttpClient client = okBuilder.build();
        // Picasso fetches images through this client, so image downloads also use the given
        // network and the one-request dispatcher.
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        builder.downloader(downloader);
        return builder.build();
    }
}
