/*
 * Shows one page, passed as extra_url, in a WebView behind a loading view that is cross-faded away
 * once the first page finishes after each resume. Every onResume hides the WebView, shows the
 * loading view and runs checkNetwork. checkNetwork loads the page only when a network is connected
 * and its SSID is not one the device cache knows. Otherwise the status text reports no internet
 * connection and the loading view stays. PageFinishedClient and onResume share the pageLoaded flag
 * so the fade runs once per resume, and back presses walk the WebView history before leaving.
 */
package com.syvolin.fly360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.utils.ViewUtils;

public class FlyWebViewActivity extends CameraStatusBanner  {
    public final String TAG = "FlyWebViewActivity";

    /**
     * Cleared in onResume and set by PageFinishedClient; it keeps showWebView from running again
     * for later page loads.
     */
    private boolean pageLoaded = false;
    private String url;
    private WebView webView;
    private View loadingView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fly_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_webview_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide title
        }


        Intent i = getIntent();
        // The title extra is optional; without it the toolbar title view keeps its layout text.
        if (i.hasExtra("extra_title")) {
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            String titleStr = i.getStringExtra("extra_title");
            if (title != null) {
                title.setText(titleStr);
            }
        }

        LinearLayout root = (LinearLayout) findViewById(R.id.root_view);
        if (root != null) {
            ViewUtils.applyTypeface(root, FlyApplication.getTypeface(getApplicationContext()));
        }

        this.url = i.getStringExtra("extra_url");
        if (url == null) {
            Log.e(TAG, "URL cannot be null");
            finish();
        }

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new PageFinishedClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.argb(255, 0, 0, 0));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        loadingView = findViewById(R.id.webView_loading);
        statusView = (TextView) findViewById(R.id.webView_status);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Loading starts from here rather than from onCreate, so each return to the activity
        // reloads the page and repeats the fade.
        pageLoaded = false;
        checkNetwork();
        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    // WebView doesn't automatically handle this.
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cross-fades the two views. The loading view fades out over 300 ms and is then made
     * invisible. The WebView is set to alpha 0 before becoming visible, so it fades in over 500 ms
     * instead of first appearing at full opacity.
     */
    private void showWebView() {
        loadingView.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });

        webView.setAlpha(0f);
        webView.setVisibility(View.VISIBLE);
        webView.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void checkNetwork() {
        Log.i(TAG, "check network");
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Any connected or connecting active network counts, whatever its type; no active network
        // goes straight to the no-connection text.
        boolean wifiConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (wifiConnected) {

            // strip the quotes around the SSID
            String extraInfo = networkInfo.getExtraInfo();
            // Wi-Fi extra info holds the SSID in double quotes, so dropping the first and last
            // characters turns "Cam" into Cam. Values shorter than two characters, or missing
            // ones, give null, and then the page is loaded.
            String netId = extraInfo != null && extraInfo.length() >= 2
                    ? extraInfo.substring(1, extraInfo.length() - 1) : null;

            // An SSID that the cache maps to a device is treated as having no internet, so the
            // page is not loaded and the loading view stays up.
            if (netId != null && FlyApplication.getCache(this).getDeviceBySsid(netId) != null) {
                statusView.setText(R.string.no_internet_connection);
            } else {
                loadUrl();
            }
        } else {
            statusView.setText(R.string.no_internet_connection);
        }
    }

    private void loadUrl() {
        webView.loadUrl(url);
    }

    /**
     * Reports page completion back to the activity, and is the only caller of showWebView.
     */
    private class PageFinishedClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // pageLoaded is reset on every resume, so only the first page finished after each
            // resume triggers the fade-in.
            if (!pageLoaded) {
                pageLoaded = true;
                showWebView();
            }
        }

    }

}
