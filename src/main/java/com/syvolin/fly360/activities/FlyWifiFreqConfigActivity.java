/*
 * Lets the user pick one of two camera Wi-Fi frequencies from a single-choice list, and sends the
 * choice to the camera as a BLE write to its control point characteristic. The checked row mirrors
 * the index the device stores through setSignalStrength and getSignalStrength. onResume checks
 * that index, a successful write stores the new one, and a failed write or a missing BLE link
 * checks the stored index again. showProgress and hideProgress toggle the spinner and the list's
 * clickability around the write.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.idevicesinc.sweetblue.BleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlyWifiFreqConfigActivity extends CameraStatusBanner {
    
    private Context context = null;
    private FlyDevice device = null;
    private ListView frequencyList;
    private ProgressBar progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_wifi_freq_config);

        context = this;

        frequencyList = (ListView) findViewById(R.id.bt_freq_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        frequencyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Resources res = getResources();
        // Row order sets the value sent: index 0 for the 2.4 GHz string and 1 for the 5 GHz
        // string.
        String[] frequencyValues = new String[] {
                res.getString(R.string.fly_wifi_frequency_2_4GHz),
                res.getString(R.string.fly_wifi_frequency_5GHz)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.fly_checked_text_view, frequencyValues);
        frequencyList.setAdapter(adapter);

        LinearLayout layout = (LinearLayout) findViewById(R.id.wifi_freq_config);
        if (layout != null) {
            ViewUtils.applyTypeface(layout, FlyApplication.getTypeface(context.getApplicationContext()));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(context, R.style.XLargeText);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide title
        }

        GoogleAnalyticsUtils.sendScreenView(this, "Camera/Settings/WiFi Freq");

        String deviceId = getIntent().getExtras().getString("device_id");
        device = FlyApplication.getCache(this).getDevice(deviceId);

        frequencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // Clicks are blocked at once; hideProgress, run from the write callback or from
                // onResume, enables them again.
                frequencyList.setClickable(false);

                if (device.getBleConnection().isConnected()) {

                    showProgress();

                    // Three bytes: a little-endian short, so its low byte is written first,
                    // followed by the tapped row index as one byte. Choosing the 5 GHz row makes
                    // the last byte 1.
                    ByteBuffer buffer = ByteBuffer.allocate(3);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    buffer.putShort((short) 8459);

                    // payload.
                    buffer.put((byte) position);

                    // The callback decides the final check state. Success stores position as the
                    // device's index, while failure re-checks the stored index, so the list does
                    // not show a value the write did not apply.
                    device.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid,
                            buffer.array(), new BleDevice.ReadWriteListener() {
                                @Override
                                public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                    hideProgress();
                                    if (e.wasSuccess()) {
                                        device.setSignalStrength(position);
                                    } else {
                                        frequencyList.setItemChecked(device.getSignalStrength(), true);
                                    }
                                }
                            });
                } else {
                    // Without a BLE link nothing is sent and the earlier choice is checked again.
                    frequencyList.setItemChecked(device.getSignalStrength(), true);
                }
            }

        });

    }

    private void showProgress() {
        frequencyList.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        frequencyList.setClickable(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up goes to the parent activity within the same task rather than simply
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any spinner left from an earlier write and shows the stored index as checked.
        hideProgress();
        frequencyList.setItemChecked(device.getSignalStrength(), true);
    }
}
