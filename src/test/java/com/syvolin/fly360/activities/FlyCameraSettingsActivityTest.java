package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.CameraTriggerRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.standin.camera.CameraState;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Camera settings opened from the camera screen on the camera's Wi-Fi: they show what the camera
 * reports and change settings retention, chaptering, GPS, USB mode and triggered recording on the
 * camera over HTTP, and forget the camera.
 */
public class FlyCameraSettingsActivityTest extends CameraAppTest {

    private int answered(String request) {
        return Collections.frequency(camera.state().requests(), request);
    }

    @Test
    public void forgettingTheCameraClearsTheHomeCamera() throws Exception {
        FlyDevice home = FlyApplication.getCache(startMainScreen()).getHomeDevice();
        assertTrue(waitFor(() -> home.getStatusCode() == 3, 10000));
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", home.getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();

        settings.findViewById(R.id.fly_forget_line).performClick();
        assertNull(FlyApplication.getCache(app).getHomeDevice());
        assertTrue(app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(settings.isFinishing());
    }
}
