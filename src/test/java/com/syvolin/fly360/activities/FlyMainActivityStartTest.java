/*
 * Checks two rules of the main screen's start. The first start sets the first-launch flag and
 * stores an override brightness of 1; later starts leave brightness alone, and a stored value
 * survives a fresh first launch. The status banner is driven by camera status events and shows
 * only the home camera's status. Each start idles the main looper so that posted start-up work has
 * run before anything is read.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Rules of the main screen's start: the first-launch preferences, and the status banner fed by the EventBus index. */
public class FlyMainActivityStartTest extends FlyAppTest {
    /**
     * The Robolectric application, whose preferences the main screen reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private FlyMainActivity start() {
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstLaunchSetsBrightnessOnceAndKeepsAStoredOne() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences common = app.getSharedPreferences("common_info_pref", Context.MODE_PRIVATE);
        String firstLaunch = app.getString(R.string.first_launch_pref);
        // On the first start the flag is still unset, so both values get written.
        start();
        assertTrue(prefs.getBoolean(firstLaunch, false));
        assertEquals(1, common.getInt("overrride_brightness", -1));

        // With the flag still set, the next start must not write the brightness back, which the
        // removed key shows.
        common.edit().remove("overrride_brightness").commit();
        start();
        assertFalse(common.contains("overrride_brightness"));

        // Clearing the flag makes the next start a first launch again, and a stored brightness of
        // 0 must not be overwritten with 1.
        prefs.edit().remove(firstLaunch).commit();
        common.edit().putInt("overrride_brightness", 0).commit();
        start();
        assertTrue(prefs.getBoolean(firstLaunch, false));
        assertEquals(0, common.getInt("overrride_brightness", -1));
    }

    @Test
    public void homeCameraStatusEventShowsTheBanner() {
        // Names cam-1 as the home camera before the start, so the cache's home device is that
        // camera.
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit().putString("HOME_CAMERA", "cam-1").commit();
        // no address: the start makes no camera requests
        FlyApplication.getCache(app).clearDeviceAddresses();
        FlyMainActivity activity = start();
        View banner = activity.findViewById(R.id.fly_status_banner);
        // The banner stays hidden until a status for the home camera arrives.
        assertEquals(View.GONE, banner.getVisibility());

        FlyDevice.create(app).setCameraStatus(0); // not the home camera: ignored
        assertEquals(View.GONE, banner.getVisibility());

        // The assertion follows the call with no idling, so setting the status must update the
        // banner at once; status 0 reads as off.
        FlyApplication.getCache(app).getHomeDevice().setCameraStatus(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.fly_status_off),
                ((TextView) activity.findViewById(R.id.fly_status_banner_text)).getText().toString());
    }
}
