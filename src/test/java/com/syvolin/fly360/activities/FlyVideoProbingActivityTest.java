package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Probing runs the bundled videos through each export mode. Robolectric plays none of them and
 * has no encoder, so every probe fails at once; the screen still shows its results and records
 * that probing was done, without the feature results a failed basic playback probe may not store.
 */
public class FlyVideoProbingActivityTest extends FlyAppTest {

    /** The probing preferences are cached in a static field that outlives a test's application. */
    @Before
    public void forgetCachedPreferences() throws Exception {
        Field prefs = FlyVideoProbingActivity.class.getDeclaredField("probingPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @Test
    public void probingRunsEveryProbeShowsTheResultsAndRecordsThatItWasDone() throws Exception {
        FlyVideoProbingActivity screen = Robolectric.buildActivity(FlyVideoProbingActivity.class).setup().get();
        View results = screen.findViewById(R.id.fly_probing_listView);
        screen.findViewById(R.id.fly_probing_go).performClick();
        PhoneMediaTest.await(() -> results.getVisibility() == View.VISIBLE && screen.findViewById(R.id.fly_probing_go).isEnabled());
        PlayerEditTest.png(screen, "fly360-edit-probing.png");

        screen.findViewById(R.id.fly_probing_go).performClick();
        assertTrue(screen.isFinishing());
        SharedPreferences prefs = FlyVideoProbingActivity.getPrefs(screen);
        assertTrue(prefs.getBoolean("Done", false));
        assertEquals(android.os.Build.VERSION.RELEASE, prefs.getString("AndroidVersion", prefs.getAll().toString()));
        assertFalse(prefs.contains("Can_Edit_1504x1504_30fps"));
    }
}
