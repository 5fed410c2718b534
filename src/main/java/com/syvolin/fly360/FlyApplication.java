/*
 * Sets up process-wide services once when the app starts and hands them to any component that
 * holds a Context. onCreate registers crash reporting and metrics, installs the default EventBus
 * with the generated subscriber index, creates the BLE manager, registers an activity lifecycle
 * handler, loads the app fonts and initializes Twitter through Fabric. The device manager is built
 * lazily on the first getCache call instead, while bleManager and typeface stay null until
 * onCreate has run. The static helpers cast the application context to FlyApplication, so they
 * only work when this class is the app's declared Application.
 */
package com.syvolin.fly360;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.syvolin.fly360.ble.FlyBleManager;
import com.syvolin.fly360.handlers.ActivityVisibilityHandler;
import com.syvolin.fly360.utils.FontUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Extend application to provide global caching.
 */
public class FlyApplication extends Application {
    public static final String TAG = FlyApplication.class.getSimpleName();

    private FlyDeviceManager cache = null;
    private FlyBleManager bleManager = null;
    private Typeface typeface = null;

    /**
     * Builds the manager on first use with the application context, so the cached instance never
     * holds an Activity; later calls return the same object.
     */
    public FlyDeviceManager getCache() {
        if (cache == null) {
            cache = new FlyDeviceManager(getApplicationContext());
        }
        return cache;
    }

    public FlyBleManager getBleManager() {
        return bleManager;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Convenient
     */
    public static FlyDeviceManager getCache(final Context context) {
        // The cast throws ClassCastException if the process Application is some other class.
        return ((FlyApplication) context.getApplicationContext()).getCache();
    }

    /**
     * Convenient
     */
    public static FlyBleManager getBleManager(final Context context) {
        return ((FlyApplication) context.getApplicationContext()).getBleManager();
    }

    /**
     * Convenient
     */
    public static Typeface getTypeface(final Context context) {
        return ((FlyApplication) context.getApplicationContext()).getTypeface();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        // Passes LogcatLogProvider so pending crash reports are uploaded without prompting the
        // user and carry a logcat dump as their description.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new LogcatLogProvider());

        //Metrics Manager
        MetricsManager.register(this, "YOUR_HOCKEYAPP_APP_ID");

        // register the generated subscriber index
        EventBus.builder().addIndex(new FlyEventBusIndex()).logSubscriberExceptions(false).installDefaultEventBus();

        // This comes after the default EventBus is installed, because installDefaultEventBus
        // throws once getDefault has already built a default instance. Anything that may post or
        // subscribe must therefore come later.
        bleManager = new FlyBleManager(getApplicationContext());
        registerActivityLifecycleCallbacks(new ActivityVisibilityHandler(getApplicationContext()));

        // The SERIF system font is remapped to the regular weight, while the light weight is kept
        // separately for getTypeface.
        FontUtils.replaceSystemFont(getApplicationContext(), "SERIF", "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Regular.otf");
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Light.otf");

        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new Twitter(authConfig));
    }

    /**
     * Supplies the crash manager with shouldAutoUploadCrashes() always true and getDescription() returning the logcat
     * buffer.
     */
    private static class LogcatLogProvider extends CrashManagerListener {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }

        /**
         * Returns the current logcat output, or an empty string on failure
         */
        @Override
        public String getDescription() {
            // Stays empty if starting logcat or reading its output throws, so the report still
            // gets a description.
            String collectedAndroidLogs = "";

            try {
                // The -d flag makes logcat dump the current buffer and exit, so readLine reaches
                // end of stream instead of waiting for new log lines.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append(System.getProperty("line.separator"));
                }

                bufferedReader.close();
                collectedAndroidLogs = log.toString();

            } catch (IOException e) {

            }

            return collectedAndroidLogs;
        }
    }

}
