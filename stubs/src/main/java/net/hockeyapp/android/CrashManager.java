// Stand-in for HockeyApp's CrashManager (not served here): no crash reports are collected or sent.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    private CrashManager() {
    }

    /** register: only logs; the listener is never asked for anything. */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        Log.d("CrashManager", "HockeyApp stand-in: crash reporting is off");
    }
}
