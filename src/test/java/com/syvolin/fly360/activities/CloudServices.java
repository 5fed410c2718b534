package com.syvolin.fly360.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syvolin.fly360.services.FlyHTTPRequestService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Test help for the jobs that call the cloud through FlyHTTPRequestService: runs the service for
 * the requests the app started (as Android would), and puts the phone on a home Wi-Fi or gives it
 * mobile data.
 */
final class CloudServices {
    /** The cloud requests run so far (FlyHTTPRequestService intents), in order. */
    static final List<Intent> run = new ArrayList<>();

    private CloudServices() {
    }

    /** Runs each FlyHTTPRequestService the app started since the last call; other services are left. */
    static boolean runStarted(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && FlyHTTPRequestService.class.getName().equals(started.getComponent().getClassName())) {
                run.add(started);
                Robolectric.buildService(FlyHTTPRequestService.class, started).create().startCommand(0, 1);
            }
        }
        return false;
    }

    /** The cloud requests run to the given path. */
    static List<Intent> runTo(String path) {
        List<Intent> to = new ArrayList<>();
        for (Intent intent : run) {
            if (path.equals(intent.getStringExtra("HTTP_REQUEST_PATH_EXTRA"))) {
                to.add(intent);
            }
        }
        return to;
    }

    /** The phone is on a Wi-Fi with internet that is not a camera's ("HomeNet"). */
    static void joinHomeWifi(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"HomeNet\"");
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(9), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone also has mobile data (a cellular network), whatever its Wi-Fi is. */
    static void addMobileData(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network mobile = ShadowNetwork.newInstance(8);
        shadowOf(connectivity).addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(mobile, capabilities);
    }
}
