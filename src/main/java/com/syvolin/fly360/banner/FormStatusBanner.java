/*
 * A simpler banner activity that only shows errors on a red background. The layout and text views
 * are bound in onStart, so showError and hideBanner do nothing before then. Unlike the camera
 * banner, it has no suppression flag, timer or listeners.
 */
package com.syvolin.fly360.banner;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvolin.fly360.R;

public class FormStatusBanner extends StatusBannerActivity {
    private TextView bannerText;
    private FrameLayout bannerLayout;

    public synchronized TextView getBannerText() {
        return bannerText;
    }

    public synchronized void setBannerText(TextView bannerText) {
        this.bannerText = bannerText;
    }

    public synchronized FrameLayout getBannerLayout() {
        return bannerLayout;
    }

    public synchronized void setBannerLayout(FrameLayout bannerLayout) {
        this.bannerLayout = bannerLayout;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FlyFormStatusBanner", "onStart");
        setBannerLayout((FrameLayout)findViewById(R.id.fly_status_banner));
        setBannerText((TextView)findViewById(R.id.fly_status_banner_text));
    }

    protected synchronized void showError(int text) {
        if (getBannerLayout() != null) {
            getBannerLayout().setBackgroundColor(getResources().getColor(R.color.fly_color_red));
            getBannerText().setText(text);
            getBannerLayout().setVisibility(View.VISIBLE);
        } 
    }

    protected synchronized void hideBanner() {
        if (getBannerLayout() != null) {
            getBannerLayout().setVisibility(View.GONE);
        } 
    }
}
