/*
 * Tracks the phone's Wi-Fi and cellular networks so it can talk to a camera over the camera's own
 * Wi-Fi while reaching the internet another way. registerWifiCallback and registerMobileCallback
 * install one callback each. Those callbacks fill the static wifiNetwork, mobileNetwork and
 * flyNetwork fields, send a local list-update broadcast and post FlyConnectivityEvent statuses on
 * the default EventBus. getActiveNetwork and the getters read those fields to pick a network for
 * traffic. The Wi-Fi helpers edit saved configurations on worker threads serialized by syncLock,
 * and the remaining helpers send local broadcasts or build camera URLs.
 */
package com.syvolin.library360.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import org.greenrobot.eventbus.EventBus;

public class FlyConnectionUtils {
    /**
     * Set by the Wi-Fi callback when the available Wi-Fi network's SSID matches the one given at
     * registration, and cleared when that network is lost. While it is non-null, getActiveNetwork
     * routes traffic around Wi-Fi.
     */
    private static Network flyNetwork = null;
    /**
     * Latest cellular network reported by the mobile callback; null after it is lost.
     */
    private static Network mobileNetwork = null;
    /**
     * Latest internet-capable Wi-Fi network reported by the Wi-Fi callback, whether or not it is
     * the camera's; null after loss.
     */
    private static Network wifiNetwork = null;
    /**
     * Non-null once registerWifiCallback has run on Lollipop or later, and it stops a second
     * callback from being registered.
     */
    private static ConnectivityManager.NetworkCallback wifiCallback = null;
    private static ConnectivityManager.NetworkCallback mobileCallback = null;
    /**
     * Serializes the configuration-editing threads and the broadcast helpers, so a disconnect and
     * a remove never interleave their loops and saveConfiguration calls.
     */
    private static final Object syncLock = new Object();

    public static void disconnectWifiNetwork(final Context context, final String ssid) {

        final WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        Log.d("FlyConnectionUtils", "Attempting to drop connection with: " + ssid);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // The work runs off the caller's thread, so the method returns before the network is
            // actually dropped; nothing happens when Wi-Fi is off or the service is unavailable.
            Thread disconnectFlyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (syncLock) {
                        // WifiConfiguration.SSID holds the name in double quotes, so the plain
                        // ssid is wrapped in quotes before the case-insensitive compare; for
                        // example, Cam becomes "Cam".
                        final String comparableSSID = '"' + ssid + '"';

                        // Every saved entry with that SSID is disconnected and disabled, so
                        // duplicate entries are all handled.
                        for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                            if (i.SSID.equalsIgnoreCase(comparableSSID)){
                                Log.d("FlyConnectionUtils", "Disabling network: " + i.networkId);
                                wifiManager.disconnect();
                                wifiManager.disableNetwork(i.networkId);
                            }
                        }

                        // Persisting keeps the disabled state, and reconnect lets the device join
                        // another enabled saved network.
                        wifiManager.saveConfiguration();
                        wifiManager.reconnect();
                    }
                }
            }, "DisconnectFlyThread");
            disconnectFlyThread.start();
        }
    }

    /**
     * Works like disconnectWifiNetwork, but deletes every saved entry whose quoted SSID matches,
     * on its own thread; nothing happens when Wi-Fi is off.
     */
    public static void removeWifiNetwork(final Context context, final String ssid){
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Log.i("FlyConnectionUtils", "Attempting to remove network: " + ssid);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            Thread removeNetworkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (syncLock) {

                        final String comparableSSID = '"' + ssid + '"';

                        for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                            if (i.SSID.equalsIgnoreCase(comparableSSID)){
                                Log.i("FlyConnectionUtils", "Requesting removal of network: " + ssid);
                                wifiManager.removeNetwork(i.networkId);
                            }
                        }

                        wifiManager.saveConfiguration();
                    }
                }
            }, "RemoveFlyNetworkThread");
            removeNetworkThread.start();
        }
    }

    /**
     * Sends a local broadcast with the FLY_AUTHENTICATION_ERROR_ACTION action; only receivers
     * registered with LocalBroadcastManager in this process get it.
     */
    public static void sendAuthErrorBroadcast(Context context) {
        synchronized (syncLock) {
            Intent flyAuthErrorIntent = new Intent("FLY_AUTHENTICATION_ERROR_ACTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(flyAuthErrorIntent);
        }
    }

    /**
     * Same pattern as sendAuthErrorBroadcast, using the credentials-update action.
     */
    public static void sendCredentialsUpdateBroadcast(Context context) {
        synchronized (syncLock) {
            Intent flyCredentialsUpdateIntent = new Intent("FLY_CREDENTIALS_UPDATE_ACTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(flyCredentialsUpdateIntent);
        }
    }

    /**
     * ssid is captured only by the first successful registration; later calls, with any ssid,
     * return without change because wifiCallback is already set. Below Lollipop nothing is
     * registered.
     */
    public static void registerWifiCallback(final Context context, final String ssid) {

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (wifiCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request matches Wi-Fi networks that advertise internet capability.
            // registerNetworkCallback only observes them and does not ask the system to bring one
            // up.
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            wifiCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.e("FlyConnectionUtils", "WIFI network AVAILABLE: ");
                    Intent intent = new Intent("BROADCAST_ACTION_LIST_UPDATE_ON_NETWORK_CHANGE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // Recorded before the SSID check, so the camera network also becomes
                    // wifiNetwork; getActiveNetwork then uses flyNetwork to steer away from it.
                    wifiNetwork = network;

                    // With a null ssid no network can be identified as the camera, so no
                    // connectivity event is posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ssid != null) {
                        String comparableSSID = '"' + ssid + '"';

                        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE))
                                .getNetworkInfo(network);

                        if (wifiNetworkInfo != null &&
                                wifiNetworkInfo.isConnected() &&
                                wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                            // For a connected Wi-Fi network, getExtraInfo reports the SSID in
                            // quotes, which matches comparableSSID; for example, "Cam" equals
                            // "cam" when case is ignored, and the network is marked as the camera.
                            String networkSSID = wifiNetworkInfo.getExtraInfo();

                            Log.d("FlyConnectionUtils", "Network available " + networkSSID);

                            if (networkSSID != null && comparableSSID.equalsIgnoreCase(networkSSID)) {
                                Log.d("FlyConnectionUtils", "Network is FLY camera");
                                flyNetwork = network;

                                EventBus.getDefault().post(
                                        new FlyConnectivityEvent(FlyConnectivityEvent.Type.FLY_WIFI_AVAILABLE_STATUS));
                            } else {
                                EventBus.getDefault().post(
                                        new FlyConnectivityEvent(FlyConnectivityEvent.Type.INTERNET_AVAILABLE_STATUS));
                            }
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    Log.e("FlyConnectionUtils", "WIFI network LOST");

                    wifiNetwork = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (flyNetwork != null && flyNetwork.equals(network)) {
                            Log.d("FlyConnectionUtils", "FLY network LOST");
                            flyNetwork = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ConnectivityManager cm =
                                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                                // Passing null clears any process binding, so sockets stop being
                                // pinned to the vanished camera network and fall back to the
                                // default network.
                                cm.bindProcessToNetwork(null);
                            }

                            EventBus.getDefault().post(
                                    new FlyConnectivityEvent(FlyConnectivityEvent.Type.FLY_WIFI_UNAVAILABLE_STATUS));
                        } else {
                            // Losing any other Wi-Fi network is reported as loss of internet, even
                            // if cellular data is still up.
                            EventBus.getDefault().post(
                                    new FlyConnectivityEvent(FlyConnectivityEvent.Type.INTERNET_UNAVAILABLE_STATUS));
                        }
                    }
                }
            };
            connectivityManager.registerNetworkCallback(builder.build(), wifiCallback);
        }
    }

    public static void registerMobileCallback(final Context context) {

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Registers only once, like the Wi-Fi callback; the cellular request also requires the
        // internet capability.
        if (mobileCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            mobileCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d("FlyConnectionUtils", "MOBILE data is AVAILABLE");
                    Intent intent = new Intent("BROADCAST_ACTION_LIST_UPDATE_ON_NETWORK_CHANGE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    mobileNetwork = network;

                    EventBus.getDefault().post(
                            new FlyConnectivityEvent(FlyConnectivityEvent.Type.INTERNET_AVAILABLE_STATUS));
                }

                @Override
                public void onLost(Network network) {
                    Log.d("FlyConnectionUtils", "Mobile data is LOST");

                    mobileNetwork = null;

                    EventBus.getDefault().post(
                            new FlyConnectivityEvent(FlyConnectivityEvent.Type.INTERNET_UNAVAILABLE_STATUS));
                }
            };
            try {
                // requestNetwork asks the system to keep cellular data up even while Wi-Fi is the
                // default. It throws SecurityException when the app lacks permission to change
                // network state, and the fallback then only listens for cellular networks that
                // already exist.
                connectivityManager.requestNetwork(builder.build(), mobileCallback);
            } catch (SecurityException e) {
                connectivityManager.registerNetworkCallback(builder.build(), mobileCallback);
            }
        }
    }

    public static Network getMobileNetwork() {
        return mobileNetwork;
    }

    public static Network getFlyNetwork() {
        return flyNetwork;
    }

    /**
     * The camera's address on its own Wi-Fi: the fly360.camera.host setting (a system property,
     * e.g. 127.0.0.1) when set, else the camera's 192.168.2.1.
     */
    public static String getCameraHost() {
        return System.getProperty("fly360.camera.host", "192.168.2.1");
    }

    /**
     * A camera URL on the port the fly360.camera.http.port or fly360.camera.https.port setting
     * gives its scheme; unset, the scheme's own port (80, 443) stays.
     */
    public static String cameraUrl(String url) {
        String port = System.getProperty("fly360.camera." + url.substring(0, url.indexOf(':')) + ".port");
        return port == null ? url : url.replaceFirst("^(\\w+://[^/:]+)", "$1:" + port);
    }

    /**
     * Picks the network for internet traffic. When the joined Wi-Fi is the camera, cellular is
     * used; any other Wi-Fi is preferred over cellular; with no Wi-Fi, cellular is used. The
     * result can be null: for example, camera Wi-Fi with no cellular gives null.
     */
    public static Network getActiveNetwork() {

        Network activeNetwork = null;

        if (wifiNetwork != null) {
            if (flyNetwork != null) {
                activeNetwork = mobileNetwork;
            } else {
                activeNetwork = wifiNetwork;
            }
        } else {
            activeNetwork = mobileNetwork;
        }

        return activeNetwork;
    }
}
