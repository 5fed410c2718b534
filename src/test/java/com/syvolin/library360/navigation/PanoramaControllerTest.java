package com.syvolin.library360.navigation;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.Sensor;

import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;
import com.syvolin.library360.projection.ProjectionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Hashtable;

/** The panorama camera: its limits from the projection, touch dragging, the gyroscope and animations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PanoramaControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A controller on a 1000 px wide screen whose vfov is half its hfov, looking at pan 90, tilt 0. */
    private PanoramaController controller(Hashtable<String, Object> params, String mode) {
        SettingsOverlayView.setGyroPrefs(null); // kept from an earlier test's application
        PanoramaController camera = new PanoramaController(context, params, null, 0, "video", mode, null, null);
        camera.setDisplayScale(0.5f);
        camera.setScreenWidth(1000f);
        camera.setScreenHeight(500f);
        camera.setView(90f, 0f, 0f, 60f);
        return camera;
    }

    @Test
    public void lensOrientationSetsTheTiltLimitsAndFovIsKeptInRange() {
        // no params: the camera's profile, lens up (orientation 180), 120 degrees wide
        PanoramaController up = controller(null, "ContentExport");
        assertEquals("180.000000", up.getProjectionParams().get("orientation"));
        assertEquals(-Math.PI / 2, (Double) up.getProjectionParams().get("outTiltMin"), 1e-9);
        up.setView(-30f, -60f, 0f, 60f);
        assertEquals(330f, up.getPan(), 1e-4f);
        assertEquals(0f, up.getTilt(), 1e-4f);     // -30 plus half the vfov
        assertEquals(120f, up.getHfov(), 1e-4f);   // derived from vfov by the display scale
        up.setView(0f, 0f, 0f, 20f);
        assertEquals(36f, up.getVfov(), 1e-4f);    // 30% of the 120 degree tilt span

        Hashtable<String, Object> params = new Hashtable<>();
        params.put("type", "radial");
        params.put("outerAngle", 120.0);
        PanoramaController down = controller(new ProjectionList(params).build(), "ContentExport");   // lens down: orientation ""
        down.setView(0f, 50f, 0f, 60f);
        assertEquals(0f, down.getTilt(), 1e-4f);   // 30 minus half the vfov
    }

    @Test
    public void draggingAndFlingingMoveTheViewByFovPerPixel() {
        PanoramaController camera = controller(null, "ContentExport");
        camera.onScroll(null, null, 100f, 0f);   // 120 degrees over 1000 px
        assertEquals(102f, camera.getPan(), 1e-3f);
        camera.onScroll(null, null, 0f, -50f);   // fingers moving down tilt up
        assertEquals(6f, camera.getTilt(), 1e-3f);
        camera.setTouchPanEnabled(false);
        camera.onScroll(null, null, 100f, 0f);
        assertEquals(102f, camera.getPan(), 1e-3f);
        camera.setTouchPanEnabled(true);

        camera.onFling(null, null, 50f, 50f);   // too slow to count
        camera.onFling(null, null, 1000f, 0f);  // half a screen of degrees per unit of speed
        camera.updateAnimations();
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        camera.updateAnimations();
        assertEquals(42f, camera.getPan(), 1e-3f);

        // an animation takes the short way round, from 42 down through 0 to 350
        assertEquals(200L, camera.animatePanTilt(-10f, 10f, 200));
        camera.updateAnimations();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        camera.updateAnimations();
        assertTrue(String.valueOf(camera.getPan()), camera.getPan() < 42f || camera.getPan() > 350f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        camera.updateAnimations();
        assertEquals(350f, camera.getPan(), 1e-3f);
        assertEquals(10f, camera.getTilt(), 1e-3f);
        assertEquals(1L, camera.animatePanTilt(0f, 0f, 0));
    }

    @Test
    public void gyroscopeTurnsTheViewUnlessSwitchedOff() {
        PanoramaController camera = controller(null, "Player");
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // 1 rad/s about y; the first event assumes 16 ms
        camera.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0f, 1f, 0f}).setTimestamp(1_000_000_000L).build());
        assertEquals(90f - 16 * 0.001f * PanoramaController.RAD_TO_DEG, camera.getPan(), 1e-3f);
        // 0.5 rad/s about x for 100 ms tilts up
        camera.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0.5f, 0f, 0f}).setTimestamp(1_100_000_000L).build());
        assertEquals(0.05f * PanoramaController.RAD_TO_DEG, camera.getTilt(), 1e-3f);

        SettingsOverlayView.getGyroPrefs(context).edit().putString("isGyroEnable", "0").commit();
        try {
            camera.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{1f, 1f, 0f}).setTimestamp(1_200_000_000L).build());
            assertEquals(0.05f * PanoramaController.RAD_TO_DEG, camera.getTilt(), 1e-3f);
        } finally {
            SettingsOverlayView.getGyroPrefs(context).edit().putString("isGyroEnable", "").commit();
        }
    }
}
