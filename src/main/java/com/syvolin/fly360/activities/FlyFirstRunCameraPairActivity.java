package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ble.FlyBleEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pairs a new camera: while shown it scans for cameras in setup mode; the BLE manager bonds with
 * the first one close by and makes it the home camera, and this screen reports what happens.
 */
public class FlyFirstRunCameraPairActivity extends AppCompatActivity {
    private TextView statusText;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.camera_pair_title);
        statusText = (TextView) findViewById(R.id.step_message);
        progressView = findViewById(R.id.step_progress);
        findViewById(R.id.step_button).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        startPairingScan();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        FlyApplication.getBleManager(this).stopScan();
        super.onStop();
    }

    /**
     * A repeating scan that bonds with a camera close by; false from the manager means Bluetooth
     * is unavailable.
     */
    private void startPairingScan() {
        if (FlyApplication.getBleManager(this).startScan(9000, true, true)) {
            progressView.setVisibility(View.VISIBLE);
            statusText.setText(R.string.camera_pair_searching);
        } else {
            progressView.setVisibility(View.GONE);
            statusText.setText(R.string.camera_pair_bluetooth_off);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent event) {
        if (event.getType() == FlyDeviceEvent.Type.CAMERA_FOUND_DURING_INITIAL_SETUP) {
            statusText.setText(getString(R.string.camera_pair_found, event.getDevice().getName()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyBleEvent event) {
        switch (event.getType()) {
            case BLE_TURNED_ON:
                startPairingScan();
                break;
            case BLE_TURNED_OFF:
                progressView.setVisibility(View.GONE);
                statusText.setText(R.string.camera_pair_bluetooth_off);
                break;
            default:
                break;
        }
    }
}
