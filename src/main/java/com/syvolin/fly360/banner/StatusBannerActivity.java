/*
 * Empty AppCompatActivity subclass used as the banner activities' base class.
 */
package com.syvolin.fly360.banner;

import android.support.v7.app.AppCompatActivity;

public class StatusBannerActivity extends AppCompatActivity {
    public StatusBannerActivity() {
    }
}
