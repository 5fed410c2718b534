package com.syvolin.fly360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * STA-mode discovery: the home camera is found over multicast DNS on 127.0.0.1 (a JmDNS responder
 * stands for the camera) and takes the address it announces; a camera with another id is dropped.
 */
public class FlyDeviceManagerDiscoveryTest extends FlyAppTest {
    private final List<FlyDeviceEvent> established = Collections.synchronizedList(new ArrayList<FlyDeviceEvent>());

    @Subscribe
    public void onDeviceEvent(FlyDeviceEvent event) {
        // Other device event types are ignored, so the final size counts only established
        // stations.
        if (event.getType() == FlyDeviceEvent.Type.STATION_ESTABLISHED) {
            established.add(event);
        }
    }

    @Test
    public void homeCameraFoundByMdns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the id is stored before the manager is fetched below;
        // it is lower case, while the announced id is upper case.
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit().putString("HOME_CAMERA", "aa:bb:cc:dd").commit();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(loopback);
        // The connection info reports the loopback address, the same one the responder binds to.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Registered before discovery starts so no event is missed.
        EventBus.getDefault().register(this);

        JmDNS camera = JmDNS.create(loopback, "cam");
        try {
            // a 17-character id with spaces: trimmed, then its first 6 characters dropped
            camera.registerService(ServiceInfo.create("_360fly._tcp.local.", "cam", 80, 0, 0,
                    Collections.singletonMap("deviceid", " 00:11:AA:BB:CC:DD ")));
            // Its id matches no part of the stored one, so a size other than 1 at the end would
            // mean this service was wrongly accepted.
            camera.registerService(ServiceInfo.create("_360fly._tcp.local.", "other", 80, 0, 0,
                    Collections.singletonMap("deviceid", "FF:EE:DD:CC")));
            FlyDeviceManager manager = FlyApplication.getCache(app);
            // The address before discovery, which the test later expects to be replaced by
            // 127.0.0.1.
            assertEquals("192.168.2.1", manager.getHomeDevice().getConnection().getValue());
            manager.startDiscovery();

            // the resolver reports 5 s after the last change; the main looper's clock follows real time
            long deadline = System.currentTimeMillis() + 40000;
            while (established.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                // The sleep gives JmDNS's own threads time to work, and idling 100 ms moves the
                // main looper's clock on so that delayed callbacks run.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            manager.stopDiscovery();

            assertEquals(1, established.size());
            FlyDevice found = established.get(0).getDevice();
            assertEquals("cam", found.getName());
            assertEquals("AA:BB:CC:DD", found.getMacAddress());
            assertEquals("127.0.0.1", manager.getHomeDevice().getConnection().getValue());
        } finally {
            // In finally, so the responder closes even when an assertion fails.
            camera.close();
        }
    }
}
