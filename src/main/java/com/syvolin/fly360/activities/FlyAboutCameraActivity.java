/*
 * Shows a device's identification values on an about screen. onCreate styles the layout and
 * toolbar and looks the device up in the application cache by the "device_id" extra. onResume then
 * either closes the screen, when that lookup found nothing, or fills the five value views. Each
 * value goes through animateText, which keeps only the first line of the text and fades the view
 * out, swaps the text and fades it back in.
 */
package com.syvolin.fly360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

public class FlyAboutCameraActivity extends CameraStatusBanner {

    /**
     * Holds this activity as a Context for the typeface and toolbar style calls; set at the start
     * of onCreate.
     */
    private Context context2 = null;

    /**
     * Key for the cache lookup, read from the launching intent's extras in onCreate.
     */
    private String deviceId = "";
    private FlyDevice device = null;

    private TextView modelView = null;
    private TextView serialView = null;
    private TextView firmwareView = null;
    private TextView hardwareView = null;
    private TextView softwareView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_about_camera);

        this.context2 = this;

        // The typeface is applied only when the layout has this container, so a layout without it
        // still loads.
        LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_content);
        if (aboutLayout != null)
            ViewUtils.applyTypeface(aboutLayout, FlyApplication.getTypeface(context2.getApplicationContext()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (toolbar != null)
            toolbar.setTitleTextAppearance(this.context2, R.style.XLargeText);
        setSupportActionBar(toolbar);

        // Shows the Up arrow and hides the toolbar's own title; pressing Up is handled in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        GoogleAnalyticsUtils.sendScreenView(this, "Camera/Settings/Info");

        // The intent must carry extras, because getExtras() returns null when there are none and
        // this line would then throw.
        deviceId = getIntent().getExtras().getString("device_id");
        device = FlyApplication.getCache(this).getDevice(this.deviceId);

        modelView = (TextView) findViewById(R.id.model_value);
        serialView = (TextView) findViewById(R.id.serial_value);
        firmwareView = (TextView) findViewById(R.id.firmware_value);
        hardwareView = (TextView) findViewById(R.id.hardware_value);
        softwareView = (TextView) findViewById(R.id.software_value);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one rather than only finishing
                // this screen.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cache lookup runs only once, in onCreate, so a missing device closes the screen on
        // every resume instead of showing blank values.
        if (device == null)
            finish();
        else
            refreshInfo();
    }


    private void refreshInfo() {

        if (device != null) {
            animateText(modelView, device.getSerialNumber());
            animateText(serialView, device.getFirmwareVersion());
            animateText(firmwareView, device.getHardwareVersion());
            animateText(hardwareView, device.getBoardRevision());
            animateText(softwareView, device.getBleFirmwareVersion());
        } else {
            Log.e("FlyAboutCameraActivity","Unable to find FlyDevice");
        }
    }

    /**
     * Example: "1.2.3\nbuild 7 " becomes "1.2.3", and null becomes "". The fade runs only when the
     * text differs, so refreshing on each resume leaves unchanged views still.
     */
    private void animateText(final TextView textView, String newText) {

        if (newText != null)
            newText = newText.split("\n")[0].trim();
        else
            newText = "";

        if (!textView.getText().equals(newText)) {
            Log.d("FlyAboutCameraActivity", "Changing from " + textView.getText() + " to " + newText);

            final String finalString = newText;

            // The text is swapped only after the 200 ms fade-out ends. The listener is cleared on
            // the fade-in because animate() returns the same animator, and without clearing, this
            // callback would run again when the fade-in ends.
            textView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    textView.setText(finalString);
                    textView.animate().alpha(1).setDuration(200).setListener(null);
                }
            });
        }
    }
}
