/*
 * Fetches the signed-in user's Facebook pages on request from bound clients and can force that
 * fetch over the cellular network. Clients talk to it through a Messenger: what 1 registers
 * msg.replyTo, what 2 unregisters it, and what 3 starts a fetch with arg1 choosing cellular. For
 * cellular, a NetworkCallback binds the whole process to the cellular network, initializes the
 * Facebook SDK, and posts a delayed what 3 to mainHandler, which runs fetchPages. fetchPages
 * issues an async Graph request whose result goes to PagesCallback for delivery to every client,
 * and then the process network binding is released.
 */
package com.syvolin.fly360.services.facebook;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.syvolin.fly360.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FacebookApiService extends Service {

    private static final String logTag = FacebookApiService.class.getSimpleName();

    /**
     * Wraps IncomingHandler; its binder is what onBind returns, so every client message lands
     * there.
     */
    private Messenger messenger;

    private ConnectivityManager connectivityManager;

    /**
     * Runs on the main looper, so the delayed fetch posted from the network callback executes
     * there rather than on the callback's thread.
     */
    private Handler mainHandler;

    // Set when the process has been bound to the mobile network for a fetch
    private volatile boolean boundToMobile;

    // Network callbacks still registered with the ConnectivityManager
    private final List<ConnectivityManager.NetworkCallback> pendingCallbacks = new ArrayList<>();

    // Registered clients
    private List<Messenger> messengers = new ArrayList<>();

    /**
     * Returns the live list itself: IncomingHandler adds and removes through it and PagesCallback
     * iterates it.
     */
    public List<Messenger> getMessengers() {
        return messengers;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        messenger = new Messenger(new IncomingHandler(this));
        connectivityManager = ServiceLocator.getConnectivityManager(getApplicationContext());

        mainHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Fetch pages
                    case 3:
                        fetchPages();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Locked together with onAvailable's removal, so each callback is unregistered by exactly
        // one side.
        synchronized (pendingCallbacks) {
            for (ConnectivityManager.NetworkCallback cb : pendingCallbacks) {
                connectivityManager.unregisterNetworkCallback(cb);
            }
            pendingCallbacks.clear();
        }
        unbindProcessNetwork();
        super.onDestroy();
    }

    /**
     * Does nothing unless onAvailable bound the process. The flag is cleared first, so a second
     * call, from the fetch completing and from onDestroy, does not unbind again.
     */
    private void unbindProcessNetwork() {
        if (!boundToMobile) {
            return;
        }
        boundToMobile = false;
        // API 23 and later use bindProcessToNetwork, and older releases use the static
        // setProcessDefaultNetwork. Passing null restores the default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * Holds the service weakly, so pending messages do not keep a destroyed service reachable. A
     * message that arrives after collection is logged and dropped.
     */
    private static class IncomingHandler extends Handler {
        WeakReference<FacebookApiService> serviceRef;

        IncomingHandler(FacebookApiService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final FacebookApiService service = serviceRef.get();
            if (service == null) {
                Log.d(logTag, "The isn't any reference to the service");
                return;
            }

            switch (msg.what) {
                // Register client
                case 1:
                    // No duplicate check: registering twice adds the Messenger twice, and it then
                    // gets each result twice until one remove.
                    service.getMessengers().add(msg.replyTo);
                    break;
                // Unregister client
                case 2:
                    service.getMessengers().remove(msg.replyTo);
                    break;
                // Fetch pages, arg1 tells whether the mobile network must be used
                case 3:
                    // Any nonzero arg1 asks for cellular, and 0 fetches over the current default
                    // network.
                    service.scheduleFetch(msg.arg1 != 0);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void scheduleFetch(boolean activateMobile) {
        // If we're not getting on mobile network, we can skip all these hidden network selection things
        if (!activateMobile) {
            fetchPages();
            return;
        }

        // Build the network request
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // Build the network callback
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binds the whole process, so the Graph request made later also goes out over
                // cellular.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                boundToMobile = true;

                // Initialize Facebook SDK
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                }

                // Delay a bit before continuing
                try {
                    // The fetch runs about 300 ms later on the main looper through mainHandler's
                    // case 3.
                    Message msg = Message.obtain(null, 3, 0, 0);
                    mainHandler.sendMessageDelayed(msg, 300);
                } catch (Exception e) {
                }

                boolean pending;
                synchronized (pendingCallbacks) {
                    // remove returns false if onDestroy already unregistered this callback and
                    // cleared the list, which avoids unregistering it twice.
                    pending = pendingCallbacks.remove(this);
                }
                if (pending) {
                    connectivityManager.unregisterNetworkCallback(this);
                }
            }
        };
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
        }

        try {
            // If requestNetwork throws SecurityException, the same request and callback go to
            // registerNetworkCallback instead.
            connectivityManager.requestNetwork(request, callback);
        } catch (SecurityException e){
            // If we failed to request the network for some reason, try registerNetworkCallback
            connectivityManager.registerNetworkCallback(request, callback);
        }
    }

    private void fetchPages() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no token there is no request, so the cellular binding is released here rather than
        // after a response.
        if (accessToken == null) {
            Log.e(logTag, "Failed getting facebook access token");
            unbindProcessNetwork();
            return;
        }
        String usr = accessToken.getUserId();
        // For user id 123 this yields "/123/accounts", the edge listing the pages the user
        // manages.
        String edge = "/" + usr + "/accounts";
        final GraphRequest.Callback pagesCallback = new PagesCallback(this);
        GraphRequest request = new GraphRequest(accessToken, edge, null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        pagesCallback.onCompleted(response);
                        // Runs after PagesCallback has delivered, so clients are notified before
                        // the process leaves cellular.
                        unbindProcessNetwork();
                    }
                });
        request.executeAsync();
    }
}
