/*
 * Tracks whether any activity of the app is on screen by counting lifecycle callbacks in static
 * counters shared by all instances. The app counts as visible while more activities have started
 * than stopped. Each start or stop calls updateVisibility, which stores a state string and sends
 * APP_VISIBLE_ACTION or APP_INVISIBLE_ACTION as local broadcasts.
 */
package com.syvolin.fly360.handlers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ActivityVisibilityHandler implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ActivityVisibilityHandler.class.getSimpleName();
    /**
     * Static, so they count across every activity and handler instance; A starting, then B
     * starting, then A stopping gives 2 started and 1 stopped, still visible.
     */
    private static int startedCount = 0;
    private static int resumedCount = 0;
    private static int stoppedCount = 0;
    private static int pausedCount = 0;
    private Activity activity = null;
    private Context context = null;
    /**
     * Starts as "appUnknown", which is neither of the two values updateVisibility tests.
     */
    private static String visibilityState = "appUnknown";

    public static String getVisibilityState() {
        return visibilityState;
    }

    public static void setVisibilityState(String state) {
        visibilityState = state;
    }

    public ActivityVisibilityHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        Log.d(TAG, "is visible: " + (startedCount > stoppedCount));
        this.updateVisibility();

    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount+=1;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount+=1;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        Log.d(TAG, "is visible: " + (startedCount > stoppedCount));
        this.updateVisibility();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The only place activity is set; it serves as the broadcast fallback when context is
        // null.
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    public static boolean isVisible() {
        return (startedCount > stoppedCount);
    }
    public void updateVisibility() {
        if (startedCount > stoppedCount) {
            // Only the change from "appInvisible" is broadcast, so the very first start leaves the
            // state at "appUnknown" and sends nothing.
            if (this.getVisibilityState().equals("appInvisible")) {
                this.setVisibilityState("appVisible");
                Log.d(TAG, "App visible");
                if (context != null)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("APP_VISIBLE_ACTION"));
                else
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                            new Intent("APP_VISIBLE_ACTION"));
            }
        } else {
            // Unlike the visible branch, this sets the state and broadcasts on every call where
            // the app is not visible, even if it already was not.
            this.setVisibilityState("appInvisible");
            Log.d(TAG, "App not visible");
            if (context != null)
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("APP_INVISIBLE_ACTION"));
            else
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                        new Intent("APP_INVISIBLE_ACTION"));
        }
    }
}
