package com.syvolin.fly360;

import com.syvolin.standin.camera.CameraStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that talk to the camera: the camera stand-in runs once per JVM (HTTP and HTTPS
 * on free ports of 127.0.0.1, password 00000000) and the fly360.camera.* settings point at it
 * during each test.
 */
public abstract class CameraAppTest extends FlyAppTest {
    protected static CameraStandIn camera;

    static {
        try {
            camera = CameraStandIn.start(0, 0, CameraStandIn.DEFAULT_PASSWORD);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void pointAtCamera() {
        System.setProperty("fly360.camera.host", camera.host());
        System.setProperty("fly360.camera.http.port", String.valueOf(camera.httpPort()));
        System.setProperty("fly360.camera.https.port", String.valueOf(camera.httpsPort()));
    }

    @After
    public void forgetCamera() {
        System.clearProperty("fly360.camera.host");
        System.clearProperty("fly360.camera.http.port");
        System.clearProperty("fly360.camera.https.port");
    }
}
