/*
 * Shows the chaptering settings for one connected camera and sends the user's choice to it. The
 * device is looked up in onCreate from the "device_id" extra. onResume sets the switch from the
 * device's cached zoom level without firing the listener. Toggling the switch runs
 * applyChapterConfig. That method sends the value over HTTP when a network connection exists, or
 * otherwise as a BLE control-point write. It keeps the switch disabled until the write reports
 * back, and then stores the sent value as the device's zoom level.
 */
package com.syvolin.fly360.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.http.CameraConfigRequest;
import com.syvolin.fly360.http.ResultCallback;
import com.syvolin.fly360.http.model.RecordingSettings;
import com.syvolin.fly360.http.settings.ProfileJson;
import com.syvolin.fly360.utils.ViewUtils;
import com.idevicesinc.sweetblue.BleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * User defined chapter settings.
 */
public class FlyChapterSettingsActivity extends CameraStatusBanner {

    /// Selectable chapter durations
    private static final int[] chapterDurations = {
            0, 10, 30, 60, 300, 600
    };

    /// Selectable chapter sizes
    private static final int[] chapterSizes = {
            0, 100 * 1000 * 1000, 250 * 1000 * 1000, 500 * 1000 * 1000, 1000 * 1000 * 1000
    };

    private Switch chapteringSwitch = null;
    private Spinner chapterSizeSpinner = null;
    private Spinner chapterDurationSpinner = null;

    /**
     * Looked up from the application cache in onCreate and read by every later callback; it stays
     * null when the id is unknown.
     */
    private FlyDevice device = null;

    /**
     * The isEnabled check means changes made while the switch is disabled never reach
     * applyChapterConfig; setTimerRunning and applyChapterConfig both rely on this.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (compoundButton.isEnabled()) {
                applyChapterConfig();
            }
        }
    };

    /**
     * Uses the same enabled guard as the switch listener, so a selection only applies the config
     * while the spinner is enabled.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (adapterView.isEnabled()) {
                applyChapterConfig();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_chapter_settings);

        Toolbar myToolBar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        setSupportActionBar(myToolBar);
        if (myToolBar != null) {
            myToolBar.setTitleTextAppearance(this, R.style.LargeText);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        chapteringSwitch = (Switch) findViewById(R.id.enable_chaptering_switch);

        // Chapter size
        chapterSizeSpinner = (Spinner) findViewById(R.id.chapter_size_options);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, buildSizeLabels());
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chapterSizeSpinner.setAdapter(sizeAdapter);
        // Starts disabled, so the enabled guard in itemSelectedListener would ignore selections
        // from this spinner.
        chapterSizeSpinner.setEnabled(false);

        // Chapter duration
        chapterDurationSpinner = (Spinner) findViewById(R.id.chapter_duration_options);
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, buildDurationLabels());
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chapterDurationSpinner.setAdapter(durationAdapter);
        chapterDurationSpinner.setEnabled(false);

        final ViewGroup rootView = (ViewGroup) findViewById(R.id.root_view);
        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(this.getApplicationContext()));
        }

        // Reads the extras bundle without a null check, so the launching intent must carry extras
        // with "device_id".
        String deviceId = getIntent().getExtras().getString("device_id");
        device = FlyApplication.getCache(this).getDevice(deviceId);
        // finish() only schedules closing; onCreate still returns normally after logging the
        // unknown id.
        if (device == null) {
            Log.w("FlyChapterSettingsAct","Unable to find camera with device id: [" + deviceId + "]");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when the camera has neither a live BLE link nor an HTTP connection
        // object.
        if (device == null || (!device.getBleConnection().isConnected() && device.getConnection() == null)) {
            finish();
        }
        // A zoom level above 0 shows the switch as on; for example, a stored 240 gives checked and
        // 0 gives unchecked.
        setTimerRunning(device.getZoomLevel() > 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the parent activity is brought up through
        // NavUtils as well.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void applyChapterConfig() {
        // Only the switch decides the value: checked sends 240 and unchecked sends 0; the spinner
        // selections are not read here.
        final int pendingValue = 240 * (chapteringSwitch.isChecked() ? 1 : 0);

        // Blocks further toggles, and through the listener guard any re-entry, until the write
        // callback re-enables the switch.
        chapteringSwitch.setEnabled(false);

        // HTTP is tried first; BLE is used only when there is no HTTP connection and the BLE link
        // is connected, otherwise nothing is sent and the switch stays disabled.
        if (device.getConnection() != null) {
            RecordingSettings recordingSettings = new RecordingSettings();
            recordingSettings.setMaxChapterDuration(pendingValue);
            // The file-size limit is always sent as 0, whatever the size spinner shows.
            recordingSettings.setMaxChapterFileSize(0);
            Log.d("FlyChapterSettingsAct", "Updating camera configuration: " + ProfileJson.toJson(recordingSettings));

            CameraConfigRequest request = new CameraConfigRequest(this, recordingSettings);
            HashMap<String, Object> params = new HashMap<>();
            // The full request URL is the connection's base URL followed by the PUT path built
            // from the settings.
            params.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + request.buildPutRequest());
            request.setListener(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    // Runs on any result object, so the cached zoom level is updated and the
                    // switch re-enabled without inspecting the response.
                    device.setZoomLevel(pendingValue);
                    chapteringSwitch.setEnabled(true);
                }
            });
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else if (device.getBleConnection().isConnected()) {
            // Six bytes: a two-byte command value followed by the four-byte pendingValue, both
            // little-endian, e.g. 240 becomes F0 00 00 00 after the command.
            ByteBuffer byteBuffer = ByteBuffer.allocate(6);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort((short) 8962);
            byteBuffer.putInt(pendingValue);

            device.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid, byteBuffer.array(), new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                    // Only a successful write updates the cached value, but the switch is
                    // re-enabled either way so the user can retry.
                    if (event.wasSuccess()) {
                        device.setZoomLevel(pendingValue);
                    }
                    chapteringSwitch.setEnabled(true);
                }
            });
        }
    }

    private void setTimerRunning(boolean isRunning) {
        // The listener is detached and the switch disabled before setChecked, so restoring the
        // state does not send a config write back to the camera.
        chapteringSwitch.setOnCheckedChangeListener(null);
        chapteringSwitch.setEnabled(false);
        chapteringSwitch.setChecked(isRunning);
        chapteringSwitch.setOnCheckedChangeListener(checkedChangeListener);
        chapteringSwitch.setEnabled(true);
    }

    private ArrayList<String> buildDurationLabels() {
        Resources res = getResources();
        ArrayList<String> list = new ArrayList<>();

        // Entries up to 60 are labelled in seconds and larger ones in whole minutes: 10, 30 and 60
        // give seconds labels, while 300 and 600 become 5 and 10 minutes.
        for (int p : chapterDurations) {
            if (p <= 0) {
                list.add(res.getString(R.string.chapter_duration_none));
            } else if (p <= 60) {
                list.add(res.getString(R.string.chapter_duration_seconds, "" + p));
            } else {
                list.add(res.getString(R.string.chapter_duration_minutes, "" + p / 60));
            }
        }

        return list;
    }


    private ArrayList<String> buildSizeLabels() {
        Resources res = getResources();
        ArrayList<String> list = new ArrayList<>();

        for (int p : chapterSizes) {
            // Converts bytes to decimal megabytes: 250,000,000 gives 250 with the MB label, and
            // 1,000,000,000 gives 1000, which is shown as 1 GB.
            int s = p / (1000 * 1000);
            if (s <= 0) {
                list.add(res.getString(R.string.chapter_size_none));
            } else if (s < 1000) {
                list.add(res.getString(R.string.chapter_size_MB, "" + s));
            } else {
                list.add(res.getString(R.string.chapter_size_GB, "" + s/1000));
            }
        }

        return list;
    }
}
