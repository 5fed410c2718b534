/*
 * Defines how the app drives the camera's Wi-Fi setup, with results returned through
 * WifiConfigListener.
 */
package com.syvolin.fly360.wifi;

import com.syvolin.fly360.model.WifiConfig.Type;
import com.syvolin.fly360.model.WifiNetwork;

import java.util.List;

public interface WifiConfigController {

    void start();

    void stop();

    void configureNetwork(WifiNetwork network);

    void setWifiMode(Type mode);

    void setListener(WifiConfigListener listener);

    void forgetNetwork(WifiNetwork network);

    /**
     * Callbacks from the controller: scan lists, a station error with its code, and a new SSID.
     */
    interface WifiConfigListener {

        void onScanResults(List<WifiNetwork> networks);

        void onStationError(WifiNetwork network, int errorCode);

        void onSsidChanged(String newSsid);
    }
}
