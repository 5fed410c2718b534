/*
 * Checks the intents that reach FlyHTTPRequestService when requests are launched under
 * Robolectric, which records started services instead of running them. One test goes through
 * FirmwareManager.checkVersion and reads the path and time-out extras. The other launches an
 * HTTPRequestLauncher for the camera and compares the host extra with
 * FlyConnectionUtils.getCameraHost().
 */
package com.syvolin.fly360.handlers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.services.FlyHTTPRequestService;
import com.syvolin.fly360.utils.FirmwareManager;
import com.syvolin.library360.utils.FlyConnectionUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A request launched with a time-out (the firmware version check's 5 s) hands it on to the request
 * service, and a camera request names the camera's host.
 */
public class HTTPRequestLauncherTest extends FlyAppTest {

    @Test
    public void theVersionCheckGoesOutWithItsTimeOut() {
        Application app = RuntimeEnvironment.getApplication();
        new FirmwareManager(app).checkVersion(FlyDevice.create(app));
        // getNextStartedService takes the oldest recorded start, so this is the first service the
        // version check started.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FlyHTTPRequestService.class.getName(), request.getComponent().getClassName());
        assertEquals("/versionChecks", request.getStringExtra("HTTP_REQUEST_PATH_EXTRA"));
        // The -1 default makes a missing extra fail rather than match. 5000 is the 5 s time-out in
        // milliseconds.
        assertEquals(5000, request.getIntExtra("HTTP_REQUEST_TIME_OUT_EXTRA", -1));
    }

    @Test
    public void aCameraRequestGoesOutToTheCamerasHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The true argument marks this as a camera request, which is what should put the camera's
        // host into the intent.
        new HTTPRequestLauncher(app, null, true, "/360fly/info", FlyHTTPRequestService.HTTPMethod.GET).execute();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FlyConnectionUtils.getCameraHost(), request.getStringExtra("HTTP_REQUEST_FLY_HOST_IP_EXTRA"));
    }
}
