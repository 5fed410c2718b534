/*
 * Runs the Facebook login in a web view, but only after the system offers an internet-capable
 * Wi-Fi network, or a cellular one when asked, and binds the whole process to that network. The
 * network callback binds the process and posts message 0 to a main-looper handler, which starts a
 * read or publish login once; loginStarted, kept across recreation, blocks a second start. Login
 * results come back through onActivityResult into the CallbackManager. Its onSuccess, onCancel and
 * onError callbacks add extras to the starting intent and finish with RESULT_OK. onDestroy removes
 * the network callback and unbinds the process.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

/*
Runs the Facebook login flow with the process bound to a Wi-Fi or cellular network.
 */
public class FlyFacebookLoginActivity extends AppCompatActivity implements FacebookCallback<LoginResult> {
    private static final String TAG = FlyFacebookLoginActivity.class.getSimpleName();

    /**
     * Receives the login activity results that onActivityResult forwards, so the FacebookCallback
     * methods here get called.
     */
    private CallbackManager callbackManager;
    private ArrayList<String> permissions;
    /**
     * 1 selects publish permissions; any other value selects read permissions.
     */
    private int permissionType;
    private Handler handler;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Saved in onSaveInstanceState, so a recreated activity does not start a second login while
     * the first is still showing.
     */
    private boolean loginStarted = false;

    private boolean useCellularNet = false;

    /**
     * type 1 asks for publish permissions; useCellularNet picks the cellular transport instead of
     * Wi-Fi.
     */
    public static Intent createIntent(Context context, ArrayList<String> permissions, int type, boolean useCellularNet) {
        Intent intent = new Intent(context, FlyFacebookLoginActivity.class);
        intent.putExtra("PERMISSION_LIST", permissions);
        intent.putExtra("PERMISSION_TYPE", type);
        intent.putExtra("USE_CELLULAR_NET", useCellularNet);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
        // The login is shown in a web view rather than handed to the Facebook app.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Bundle extras = getIntent().getExtras();
        // Intent extras win; saved state is read for these values only when the intent has none.
        if (extras != null) {
            permissions = extras.getStringArrayList("PERMISSION_LIST");
            permissionType = extras.getInt("PERMISSION_TYPE");
            useCellularNet = extras.getBoolean("USE_CELLULAR_NET", false);
        } else if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArrayList("PERMISSION_LIST");
            permissionType = savedInstanceState.getInt("PERMISSION_TYPE");
            useCellularNet = savedInstanceState.getBoolean("USE_CELLULAR_NET", false);
        }
        // Restored from saved state even when the other values came from the intent.
        if (savedInstanceState != null)
            loginStarted = savedInstanceState.getBoolean("LOGIN_STARTED", false);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Binds every socket of the process, not only this activity's, to the network
                    // until onDestroy clears the binding.
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                // Login has to start on the main thread, so the callback posts to the handler
                // instead of calling LoginManager directly. Any later onAvailable call only
                // rebinds, because loginStarted is already true.
                Message.obtain(handler, 0).sendToTarget();
            }
        };

        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (useCellularNet)
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        else
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest build = requestBuilder.build();

        // Assigned before requestNetwork below, so the handler field is set by the time
        // onAvailable can run.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (loginStarted)
                        return;
                    loginStarted = true;
                    if (permissionType == 1) {
                        LoginManager.getInstance().logInWithPublishPermissions(FlyFacebookLoginActivity.this, permissions);
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(FlyFacebookLoginActivity.this, permissions);
                    }
                } else
                    super.handleMessage(msg);
            }
        };
        // requestNetwork asks the system to bring up a matching network. When that throws
        // SecurityException, the fallback only waits for a matching network that is already up or
        // comes up later.
        try {
            connectivityManager.requestNetwork(build, networkCallback);
        } catch (SecurityException ex) {
            // Fall back to listening for the network when requesting it is not permitted
            connectivityManager.registerNetworkCallback(build, networkCallback);
        }
    }

    @Override
    protected void onDestroy() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null) {
            // Unregistering also releases a network that requestNetwork brought up.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Passing null removes the process binding, so later traffic uses the default network
            // again.
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the web view login result never reaches LoginManager and none of
        // the callbacks below run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save permission list
        savedInstanceState.putStringArrayList("PERMISSION_LIST", permissions);
        savedInstanceState.putBoolean("USE_CELLULAR_NET", useCellularNet);
        savedInstanceState.putBoolean("LOGIN_STARTED", loginStarted);
        // Call superclass to save the Hierarchy:
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d(TAG, "onSuccess");
        // The starting intent is reused as the result, so the caller also gets back the extras it
        // passed in.
        Intent intent = getIntent();
        intent.putExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL", true);
        // Facebook access token
        intent.putExtra("EXTRA_FACEBOOK_ACCESS_TOKEN", loginResult.getAccessToken());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel");
        Intent intent = getIntent();
        intent.putExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL", false);
        // Cancel and error also finish with RESULT_OK; callers tell the cases apart by
        // EXTRA_FACEBOOK_LOGIN_SUCCESSFUL.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onError(FacebookException e) {
        Log.e(TAG, "onError", e);
        Intent intent = getIntent();
        intent.putExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL", false);
        // The error path is the only one that adds a message extra.
        intent.putExtra("EXTRA_FACEBOOK_ERROR_MESSAGE", e.getLocalizedMessage());
        setResult(RESULT_OK, intent);
        finish();
    }
}
