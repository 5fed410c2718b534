package com.syvolin.fly360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;

import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.standin.camera.CameraStandIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Base of the tests that talk to the camera: the camera stand-in runs once per JVM (per Robolectric
 * sandbox; HTTP and HTTPS on free ports of 127.0.0.1, password 00000000), the fly360.camera.*
 * settings point at it during each test, and the phone can be put on the camera's Wi-Fi with the
 * camera as its home camera.
 */
public abstract class CameraAppTest extends FlyAppTest {
    protected static CameraStandIn camera;
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Network cameraNetwork = ShadowNetwork.newInstance(7);

    static {
        try {
            camera = CameraStandIn.start(0, 0, CameraStandIn.DEFAULT_PASSWORD);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void pointAtCamera() throws Exception {
        System.setProperty("fly360.camera.host", camera.host());
        System.setProperty("fly360.camera.http.port", String.valueOf(camera.httpPort()));
        System.setProperty("fly360.camera.https.port", String.valueOf(camera.httpsPort()));
        forgetNetworks();
    }

    @After
    public void forgetCamera() throws Exception {
        // requests still on their way end here, before the next test: their answers post events
        int answered;
        do {
            answered = camera.state().requests().size();
            Thread.sleep(500);
        } while (camera.state().requests().size() != answered);
        System.clearProperty("fly360.camera.host");
        System.clearProperty("fly360.camera.http.port");
        System.clearProperty("fly360.camera.https.port");
        forgetNetworks();
    }

    /** The app keeps its network callbacks and the networks it heard of for the life of the process. */
    private static void forgetNetworks() throws Exception {
        for (String name : new String[] {"flyNetwork", "wifiNetwork", "wifiCallback", "mobileNetwork", "mobileCallback"}) {
            networkField(name).set(null, null);
        }
    }

    private static Field networkField(String name) throws NoSuchFieldException {
        Field field = FlyConnectionUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The stand-in is the home camera, and the phone is on its Wi-Fi (named after the camera). */
    protected void joinCameraWifi() {
        String mac = camera.state().macAddress();
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit()
                .putString("HOME_CAMERA", mac.substring(mac.length() - 11))
                .putString("HOME_CAMERA_NAME", camera.state().name()).commit();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + camera.state().name() + "\"");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).addNetwork(cameraNetwork, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(camera.state().name());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The Wi-Fi callbacks the app has registered (not its mobile-data one) hear that the camera's network is up. */
    protected void announceCameraWifi() throws Exception {
        Object mobile = networkField("mobileCallback").get(null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (callback != mobile) {
                callback.onAvailable(cameraNetwork);
            }
        }
    }

    /** The main screen started on the camera's Wi-Fi, once it has heard of the camera network. */
    protected FlyMainActivity startMainScreen() throws Exception {
        joinCameraWifi();
        FlyMainActivity main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        announceCameraWifi();
        return main;
    }

    /** The camera screen, opened as the main screen's camera tab opens it. */
    protected FlyCameraActivity openCameraScreen(FlyMainActivity main) {
        return openCameraScreenController(main).get();
    }

    protected ActivityController<FlyCameraActivity> openCameraScreenController(FlyMainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FlyCameraActivity.class, camera).setup();
    }

    /**
     * Runs the main looper in real time (the camera answers on other threads) until done holds,
     * for at most millis.
     */
    protected static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }
}
