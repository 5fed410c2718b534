/*
 * Runs as a started, unbound service that holds a Wi-Fi multicast lock and reads the device's
 * Wi-Fi IP address on a background HandlerThread. onCreate starts that thread and registers a
 * local receiver for a clear-services action, and onStartCommand queues one message per start.
 * onDestroy unregisters the receiver and queues the lock release before stopping the thread's
 * looper, so the release runs on that thread after earlier messages.
 */
package com.syvolin.fly360.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

public class FlyHTTPDiscoveryService extends Service {
    private Looper looper = null;
    private ServiceHandler handler = null;
    /**
     * Created and acquired at most once, on the handler thread, and released on that thread during
     * onDestroy.
     */
    private WifiManager.MulticastLock multicastLock = null;
    private String ssid = null;
    private WifiManager wifiManager = null;
    private WifiInfo wifiInfo = null;

    public FlyHTTPDiscoveryService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("FlyHTTPDiscoveryService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        // Work posted to this handler runs in order on the background thread, not the main thread.
        this.handler = new FlyHTTPDiscoveryService.ServiceHandler(this.looper);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eyesee360.fly360.services.HTTPDiscoveryService.CLEAR_SERVICES_ACTION");
        // The receiver is assigned in its field initializer, which runs before onCreate, so this
        // check passes.
        if(this.clearReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.clearReceiver, filter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("FlyHTTPDiscoveryService","HTTP service starting");
        this.wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Message msg = this.handler.obtainMessage();
        msg.arg1 = startId;
        this.handler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, the service is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("FlyHTTPDiscoveryService", "onDestroy");
        if(this.clearReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.clearReceiver);
        }

        // The release must be posted before quitSafely, which still runs messages already queued;
        // anything posted after the looper quits would be dropped.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (multicastLock != null && multicastLock.isHeld()) {
                    multicastLock.release();
                }
            }
        });
        this.looper.quitSafely();
        Log.d("FlyHTTPDiscoveryService","HTTP service done");
        super.onDestroy();
    }

    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                }
            })).start();
        }
    };

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            acquireLock();
        }

        private void acquireLock() {
            WifiManager wm = (WifiManager) FlyHTTPDiscoveryService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Later messages find the lock already set and do not acquire it again, so it is held
            // once until onDestroy.
            if (FlyHTTPDiscoveryService.this.multicastLock == null) {
                FlyHTTPDiscoveryService.this.multicastLock = wm.createMulticastLock("MulticastLock");
                FlyHTTPDiscoveryService.this.multicastLock.setReferenceCounted(true);
                FlyHTTPDiscoveryService.this.multicastLock.acquire();
            }

            try {
                WifiInfo connectionInfo;
                int ipAddress = (connectionInfo = wm.getConnectionInfo()).getIpAddress();
                // The int holds the address low byte first, so the bytes are taken from the low
                // end; for example, 0x0101A8C0 becomes 192.168.1.1.
                byte[] addressBytes = new byte[]{(byte)(ipAddress & 255), (byte)(ipAddress >> 8 & 255), (byte)(ipAddress >> 16 & 255), (byte)(ipAddress >> 24 & 255)};
                InetAddress.getByAddress(addressBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
