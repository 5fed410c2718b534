// Stand-in for HockeyApp's MetricsManager (not served here): no usage metrics are collected or sent.
package net.hockeyapp.android.metrics;

import android.app.Application;
import android.util.Log;

public class MetricsManager {

    private MetricsManager() {
    }

    /** register: only logs. */
    public static void register(Application application, String appIdentifier) {
        Log.d("MetricsManager", "HockeyApp stand-in: metrics are off");
    }
}
