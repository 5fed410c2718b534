/*
 * Checks how the web page screen reacts to the active network. Each test sets a network on the
 * ConnectivityManager shadow and opens the terms page through the account settings click. It then
 * reads the WebView shadow's last loaded URL and the screen's texts. A Wi-Fi network whose SSID
 * matches a cached camera in station mode gets no page and a no-connection message. Another Wi-Fi
 * network, or a mobile network that gives no SSID, loads the page.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The pages the account settings open, and their refusal while the phone is on a camera's Wi-Fi. */
public class FlyWebViewActivityTest extends FlyAppTest {

    /** The phone is on the Wi-Fi network with this SSID. */
    private void onWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The platform reports a Wi-Fi SSID in the extra info wrapped in double quotes, so the
        // name is quoted the same way here.
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    private FlyWebViewActivity openTerms() {
        FlyAccountSettingsActivity settings = Robolectric.buildActivity(FlyAccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.account_terms_layout).performClick();
        // The settings screen only records the activity it starts; that intent is replayed to
        // build the web screen.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(FlyWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void thePageLoadsOnAnInternetWifi() {
        onWifi("HomeNetwork");
        FlyWebViewActivity screen = openTerms();
        assertEquals("https://company.example/terms-use-mobile/",
                shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(screen.getString(R.string.title_terms_of_service),
                ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void thePageIsRefusedOnTheCamerasWifi() {
        Context app = RuntimeEnvironment.getApplication();
        FlyDevice camera = FlyDevice.create(app);
        // The camera is named as the SSID set below and added to the application cache, which is
        // what makes this Wi-Fi network count as the camera's.
        camera.setMacAddress(app, "00:11:22:33:44:55");
        camera.setName("FLY360-5566");
        camera.setStationMode(true);
        FlyApplication.getCache(app).addDevice(camera);
        onWifi("FLY360-5566");

        FlyWebViewActivity screen = openTerms();
        // Null means no URL reached the WebView at all, not even a blank one.
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(screen.getString(R.string.no_internet_connection),
                ((TextView) screen.findViewById(R.id.webView_status)).getText().toString());
    }

    @Test
    public void thePageLoadsOnANetworkThatGivesNoName() {
        Context app = RuntimeEnvironment.getApplication();
        // A mobile network carries no extra info, so the screen has no SSID to compare with the
        // cached cameras.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);

        FlyWebViewActivity screen = openTerms();
        assertEquals("https://company.example/terms-use-mobile/",
                shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
