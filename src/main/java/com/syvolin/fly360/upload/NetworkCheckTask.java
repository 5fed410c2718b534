/*
 * Checks reachability in the background: first that the device reports an active, connected
 * network, then that a given host resolves within one second. The boolean result reaches the
 * caller's ConnectionCallback on the main thread through onPostExecute, as onConnected or
 * onDisconnected.
 */
package com.syvolin.fly360.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.syvolin.fly360.utils.HostResolver;

import java.net.InetAddress;

public class NetworkCheckTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ConnectionCallback callback;
    private String host;

    public interface ConnectionCallback {
        void onConnected();
        void onDisconnected();
    }

    public NetworkCheckTask(Context context, String host, ConnectionCallback callback) {
        // Keeps the application context, so a passed Activity is not referenced by the task.
        this.context = context.getApplicationContext();
        this.host = host;
        this.callback = callback;
    }

    protected Boolean checkConnection(Void... param) {
        boolean connected = isNetworkAvailable(context);

        // Host resolution is attempted only when a network is connected; either check failing
        // yields false.
        if (connected) {
            Boolean resolved = resolveHost(host) != null;
            if (resolved) {
                return true;
            }
        }
        return false;
    }

    protected void notifyResult(Boolean result) {
        super.onPostExecute(result);
        // A null callback drops the result; result is never null because checkConnection returns
        // only true or false.
        if (callback != null) {
            if (result) {
                callback.onConnected();
            } else {
                callback.onDisconnected();
            }
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private InetAddress resolveHost(String host) {
        InetAddress inet = null;
        try {
            HostResolver resolver = new HostResolver(host);
            Thread thread = new Thread(resolver);
            // The lookup runs on its own thread so a slow one is cut off: join waits at most 1000
            // ms, then the address is read whether or not that thread has finished.
            thread.start();
            thread.join(1000);

            inet = resolver.getAddress();
        } catch(InterruptedException e) {
            // Interrupted: the host is treated as unresolved
        }
        return inet;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        return checkConnection(param);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }
}
