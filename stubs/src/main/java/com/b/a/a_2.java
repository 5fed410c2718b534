// Stand-in for the resolver of the small DNS-SD/mDNS library com.b.a (not served here), under its
// mangled names: a_2(context, serviceType, listener, debounceMillis), a() start, b() stop, and the
// listener a_3 (a(Map) onServicesChanged). It hands the work on to JmDNS (org.jmdns, served): on
// start it browses serviceType in "local." on the Wi-Fi address (the JmDNS default when Wi-Fi has
// none), under a Wi-Fi multicast lock, and resolves each service found. Once the set of resolved
// services (A record and TXT record) has not changed for debounceMillis it reports them all, keyed
// by service name, on the main thread. Stop closes JmDNS; no report is made after it.
package com.b.a;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class a_2 {

    private final Context context;
    private final String serviceType;
    private final a_3 listener;
    private final long debounceMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Touched on the main thread only. */
    private final Map<String, b.c> services = new HashMap<>();
    private JmDNS jmdns;
    private WifiManager.MulticastLock lock;
    private boolean running;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            listener.a(Collections.unmodifiableMap(new HashMap<>(services)));
        }
    };

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            change(event.getName(), null);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Inet4Address[] addresses = info.getInet4Addresses();
            // JmDNS may report a service before its address or TXT record has come in.
            if (addresses.length == 0 || info.getServer() == null || !info.getPropertyNames().hasMoreElements()) {
                return;
            }
            Map<String, String> text = new HashMap<>();
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                text.put(name, info.getPropertyString(name));
            }
            change(event.getName(), new b.c(new b.a(addresses[0].getHostAddress(), info.getServer()),
                    new b.d(text, info.getQualifiedName())));
        }
    };

    public a_2(Context context, String serviceType, a_3 listener, long debounceMillis) {
        this.context = context.getApplicationContext();
        this.serviceType = serviceType.endsWith(".") ? serviceType : serviceType + ".local.";
        this.listener = listener;
        this.debounceMillis = debounceMillis;
    }

    /** start: browses serviceType until b() is called. */
    public synchronized void a() {
        if (running) {
            return;
        }
        running = true;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("com.b.a");
        lock.setReferenceCounted(false);
        lock.acquire();
        final int ip = wifi.getConnectionInfo().getIpAddress();
        new Thread("com.b.a " + serviceType) {
            @Override
            public void run() {
                try {
                    InetAddress address = ip == 0 ? null : InetAddress.getByAddress(new byte[]{
                            (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                    JmDNS created = address == null ? JmDNS.create() : JmDNS.create(address);
                    synchronized (a_2.this) {
                        if (!running) {
                            created.close();
                            return;
                        }
                        jmdns = created;
                    }
                    created.addServiceListener(serviceType, serviceListener);
                } catch (IOException e) {
                    Log.e("com.b.a", "mDNS start failed", e);
                }
            }
        }.start();
    }

    /** stop: closes the browser; no report is made after this. */
    public synchronized void b() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (lock != null) {
            lock.release();
        }
        final JmDNS closing = jmdns;
        jmdns = null;
        if (closing != null) {
            new Thread("com.b.a close") {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (IOException e) {
                        Log.w("com.b.a", "mDNS close failed", e);
                    }
                }
            }.start();
        }
    }

    /** Records a resolved (or, for null, removed) service on the main thread and restarts the debounce. */
    private void change(final String name, final b.c service) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (a_2.this) {
                    if (!running) {
                        return;
                    }
                }
                if (service == null) {
                    services.remove(name);
                } else {
                    services.put(name, service);
                }
                handler.removeCallbacks(report);
                handler.postDelayed(report, debounceMillis);
            }
        });
    }

    @Override
    public String toString() {
        return "DNS-SD resolver for " + serviceType + " (JmDNS)";
    }

    /** Listener: onServicesChanged, with the services keyed by name. */
    public interface a_3 {
        void a(Map<String, b.c> services);
    }
}
