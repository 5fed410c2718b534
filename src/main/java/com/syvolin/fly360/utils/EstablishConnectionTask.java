/*
 * Connects the phone to a camera's Wi-Fi network on a background thread, taking the SSID as the
 * first parameter. It returns at once if the phone is already associated with that network.
 * Otherwise it reuses a saved configuration with the same quoted SSID, or falls back to adding a
 * new WPA-PSK one, then enables it and waits. The wait pairs a CountDownLatch with a broadcast
 * receiver for network state changes: the receiver counts the latch down once the connected SSID
 * matches, while the background loop polls it each second. targetSsid and connectLatch are shared
 * by both threads and are assigned before each registration of the receiver.
 */
package com.syvolin.fly360.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EstablishConnectionTask extends AsyncTask<String, Void, Integer> {
    private final Context context;
    /**
     * Target SSID wrapped in double quotes, the form in which WifiManager reports and stores
     * SSIDs; both the connect code and stateReceiver compare against it case-insensitively.
     */
    private String targetSsid;
    /**
     * One-shot latch with count one, recreated for each connect attempt; stateReceiver counts it
     * down on the main thread while connectToNetwork awaits it on the background thread.
     */
    private CountDownLatch connectLatch;

    public EstablishConnectionTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return connectToNetwork(params);
    }

    /**
     * Expects at least one parameter; an empty params array fails with
     * ArrayIndexOutOfBoundsException when reading params[0].
     */
    protected Integer connectToNetwork(String... params) {
        String cameraSsid = params[0];
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        int result = 0;
        Log.d("EstablishConnectionTask", "Attempting to establish connection with: " + cameraSsid);
        WifiInfo wifiInfo;
        targetSsid = "\"" + cameraSsid + "\"";

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The password is stored per camera under "cameraPW_" plus the unquoted SSID, with a fixed
        // default when nothing is saved; it is quoted next because a quoted preSharedKey is taken
        // as a passphrase rather than a hex key.
        String targetPwd = pref.getString("cameraPW_" + cameraSsid, "00000000")+"";
        targetPwd = "\"" + targetPwd + "\"";

        wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            Log.d("EstablishConnectionTask", "Wifi info: " + wifiInfo);
            String ssid = wifiInfo.getSSID();
            // The early return needs both a finished supplicant handshake and a matching SSID, so
            // a half-associated link still goes through the connect path; "\"CAM1\"" matches
            // "\"cam1\"".
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED &&
                    ssid != null && targetSsid.equalsIgnoreCase(ssid)) {
                Log.d("EstablishConnectionTask", "Already connected to: " + targetSsid);
                return 0;
            }
        }

        List<WifiConfiguration> list;
        list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration conf : list) {
                if (conf.SSID.equalsIgnoreCase(targetSsid)) {
                    // The latch and receiver are set up before enableNetwork so that a state
                    // broadcast arriving right after enabling is not missed.
                    connectLatch = new CountDownLatch(1);
                    IntentFilter networkStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    context.registerReceiver(stateReceiver, networkStateFilter);
                    // Overwrites the saved entry with the current password and the same WPA/WPA2
                    // cipher set used for new configurations further down.
                    conf.SSID = targetSsid;
                    conf.preSharedKey = targetPwd;
                    conf.status = WifiConfiguration.Status.ENABLED;
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    // enableNetwork runs only if updateNetwork succeeded (it returns -1 on
                    // failure); passing true asks the system to connect to this network and
                    // disable the others.
                    if (wifiManager.updateNetwork(conf) != -1
                            && wifiManager.enableNetwork(conf.networkId, true)) {
                        int retries = 0;
                        try {
                            // Each pass waits up to one second; after eight timeouts retries is 8,
                            // so the ninth timeout breaks out, giving roughly nine seconds.
                            // Cancellation or a latch release ends the loop sooner.
                            while (!this.isCancelled()
                                    && !connectLatch.await(1000, TimeUnit.MILLISECONDS)) {
                                if (retries >= 8) {
                                    Log.w("EstablishConnectionTask", "Unable to establish connection");
                                    break;
                                }
                                retries++;
                                Log.d("EstablishConnectionTask", "Waiting for connection(" + retries + ")...");
                            }
                        } catch (InterruptedException e) {
                            Log.w("EstablishConnectionTask", "Interrupt while waiting for connection");
                        }
                        // The receiver is unregistered on every exit from this branch so it
                        // doesn't stay registered after the task.
                        context.unregisterReceiver(stateReceiver);
                        return result;
                    } else {
                        Log.e("EstablishConnectionTask", "Can't update network: " + cameraSsid);
                        // After a failed update, the loop keeps scanning saved configurations, and
                        // if none succeeds the code falls through to adding a new one.
                        context.unregisterReceiver(stateReceiver);
                    }
                }
            }
        }

        // Reached when the configured list is null, no saved entry matched, or every matching
        // entry failed to update or enable.
        Log.d("EstablishConnectionTask", "Creating new wifi configuration for network: " + cameraSsid);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = targetSsid;
        conf.preSharedKey = targetPwd;
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        int id = wifiManager.addNetwork(conf);
        // If the WPA-PSK configuration is rejected, key management is cleared and the same
        // configuration is submitted a second time.
        if (id == -1) { // Retry without key management
            conf.allowedKeyManagement.clear();
            id = wifiManager.addNetwork(conf);
        }
        // When both addNetwork calls return -1, no receiver is registered and the method returns
        // without waiting.
        if (id != -1) {
            int retries = 0;
            Log.d("EstablishConnectionTask", "Connecting phone to " + cameraSsid + " (" + id + ")");
            connectLatch = new CountDownLatch(1);
            IntentFilter networkStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(stateReceiver, networkStateFilter);
            if (wifiManager.enableNetwork(id, true)) {
                try {
                    while (!this.isCancelled()
                            && !connectLatch.await(1000, TimeUnit.MILLISECONDS)) {
                        if (retries >= 8) {
                            Log.w("EstablishConnectionTask", "Unable to establish connection");
                            break;
                        }
                        retries++;
                        Log.d("EstablishConnectionTask", "Waiting for connection(" + retries + ")...");
                    }
                } catch (InterruptedException e) {
                    Log.w("EstablishConnectionTask", "Interrupt while waiting for connection");
                }
            } else {
                Log.e("EstablishConnectionTask", "Can't connect phone to " + cameraSsid);
            }
            // Unregistered whether or not enableNetwork succeeded, matching the registration a few
            // lines up.
            context.unregisterReceiver(stateReceiver);
        }

        return result;
    }

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                return;
            }
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);//该EXTRA保存当前wifi网络状态
            Log.d("EstablishConnectionTask", "Network state changed: " + netInfo);
            // Only a connected Wi-Fi state counts; the SSID is then read from WifiManager rather
            // than from the intent and compared with the quoted target.
            if (netInfo.isConnected() &&
                    netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String connectedSsid = wifiInfo.getSSID();
                if (!TextUtils.isEmpty(connectedSsid) && connectedSsid.equalsIgnoreCase(targetSsid)) {
                    Log.d("EstablishConnectionTask", "Connection established with target network: " + targetSsid);
                    // Releases the await in the connect loop; further countDown calls on a latch
                    // already at zero have no effect.
                    connectLatch.countDown();
                }
            }
        }
    };
}
