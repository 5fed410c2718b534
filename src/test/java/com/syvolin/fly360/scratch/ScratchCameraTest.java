package com.syvolin.fly360.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.app.Activity;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.activities.FlyMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchCameraTest extends CameraAppTest {
    static void png(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/scr_" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @org.junit.Ignore @Test
    public void main() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit()
                .putString("HOME_CAMERA", "2B:3D:4E:5F").putString("HOME_CAMERA_NAME", "360FLY4K_5D2E").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"360FLY4K_5D2E\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("360FLY4K_5D2E");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        camera.state().setBatteryLevel(15);
        FlyMainActivity a = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        pump(3000);
        png(a, "main_low");
        camera.state().setPowered(false);
        pump(3000);
        System.out.println("BANNER " + ((android.widget.TextView) a.findViewById(com.syvolin.fly360.R.id.fly_status_banner_text)).getText());
        camera.state().setPowered(true);
        camera.state().setBatteryLevel(85);
        png(a, "main");
        android.content.Intent si = new android.content.Intent(a, com.syvolin.fly360.activities.FlyCameraSettingsActivity.class).putExtra("device_id", "2B:3D:4E:5F");
        com.syvolin.fly360.activities.FlyCameraSettingsActivity st = Robolectric.buildActivity(com.syvolin.fly360.activities.FlyCameraSettingsActivity.class, si).setup().get();
        pump(3000);
        png(st, "settings");
        System.out.println("REQUESTS " + camera.state().requests());
    }

    @Test
    public void wrongPassword() throws Exception {
        ShadowLog.stream = System.out;
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cameraPW_360FLY4K_5D2E", "secret123").commit();
        try {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit()
                .putString("HOME_CAMERA", "2B:3D:4E:5F").putString("HOME_CAMERA_NAME", "360FLY4K_5D2E").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"360FLY4K_5D2E\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("360FLY4K_5D2E");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        FlyMainActivity a = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        pump(3000);
        ((android.support.design.widget.TabLayout) a.findViewById(com.syvolin.fly360.R.id.tab_layout)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        android.content.Intent ci = shadowOf(a).getNextStartedActivity();
        com.syvolin.fly360.activities.FlyCameraActivity c = Robolectric.buildActivity(com.syvolin.fly360.activities.FlyCameraActivity.class, ci).setup().get();
        pump(5000);
        png(c, "camera_wrong");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + shadowOf((android.app.AlertDialog) d).getTitle() + " / " + shadowOf((android.app.AlertDialog) d).getMessage());
        View dv = d.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/scr_dialog.png"))) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("REQUESTS " + camera.state().requests());
        } finally { camera.state().setWifiPassword("00000000"); }
    }
}
