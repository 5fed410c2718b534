package com.syvolin.fly360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * STA mode from the start: the home camera, switched off on the home network, is reached over BLE;
 * its status 0 starts the app's mDNS discovery, which finds the camera stand-in's advertisement.
 */
public class FlyDeviceManagerStationTest extends BleCameraAppTest {
    private final List<FlyDevice> established = Collections.synchronizedList(new ArrayList<FlyDevice>());

    @Subscribe
    public void onDeviceEvent(FlyDeviceEvent event) {
        if (event.getType() == FlyDeviceEvent.Type.STATION_ESTABLISHED) {
            established.add(event.getDevice());
        }
    }

    @Test
    public void switchedOffHomeCameraIsFoundByItsAdvertisement() throws Exception {
        // the phone on the home network, where the camera answers mDNS on this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(camera.host()));
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        EventBus.getDefault().register(this);
        camera.state().setPowered(false);
        camera.advertise();
        try {
            startMainScreenOverBle();
            assertTrue(waitFor(() -> !established.isEmpty(), 30000));
            FlyDevice found = established.get(0);
            assertEquals(camera.state().name(), found.getName());
            assertEquals(camera.host(), found.getConnection().getValue());
            assertEquals(camera.host(), homeCamera().getConnection().getValue());
        } finally {
            FlyApplication.getCache(app).stopDiscovery();
            camera.stopAdvertising();
        }
    }
}
