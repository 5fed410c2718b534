// Stand-in for the resolver of the small DNS-SD/mDNS library com.b.a (not served here), under its
// mangled names: a_2(context, serviceType, listener, debounceMillis), a() start, b() stop, and the
// listener a_3 (a(Map) onServicesChanged). It does not browse the network: no setting points it at
// a resolver, so after start it reports the services it knows, which is none (an empty map), once
// the debounce time has passed, on the main thread. Browsing with android.net.nsd or multicast DNS
// is left out on purpose; callers then rely on the camera's default address.
package com.b.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private final String serviceType;
    private final a_3 listener;
    private final long debounceMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, b.c> services = new HashMap<>();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            listener.a(Collections.unmodifiableMap(new HashMap<>(services)));
        }
    };

    public a_2(Context context, String serviceType, a_3 listener, long debounceMillis) {
        this.serviceType = serviceType;
        this.listener = listener;
        this.debounceMillis = debounceMillis;
    }

    /** start: reports the known services of serviceType after the debounce time. */
    public void a() {
        handler.removeCallbacks(report);
        handler.postDelayed(report, debounceMillis);
    }

    /** stop: no report is made after this. */
    public void b() {
        handler.removeCallbacks(report);
    }

    @Override
    public String toString() {
        return "DNS-SD resolver for " + serviceType + " (stand-in, no browsing)";
    }

    /** Listener: onServicesChanged, with the services keyed by name. */
    public interface a_3 {
        void a(Map<String, b.c> services);
    }
}
