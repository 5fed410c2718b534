/*
 * Validates a new camera Wi-Fi password typed twice and writes it to the camera's password
 * characteristic over Bluetooth LE. Only after the camera acknowledges the write does it save the
 * password in the default shared preferences and close. The device is looked up once in onCreate
 * and reused by the write callback, so the password is sent to and stored for that same camera.
 */
package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDevice;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ble.GattUuids;

import java.nio.charset.StandardCharsets;

/**
 * Changes the Wi-Fi password of the camera named by the device_id extra; opened from the camera
 * settings. The new password (at least 8 characters, typed twice) is written over Bluetooth LE, as
 * the first-run setup writes it, and kept for joining the camera's Wi-Fi.
 */
public class FlyChangePasswordActivity extends AppCompatActivity {
    private FlyDevice device;
    private EditText passwordEdit;
    private EditText retypeEdit;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_change_password);

        // Looked up by the device_id extra; changePassword uses its BLE connection for the write
        // and its name for the preference key.
        device = FlyApplication.getCache(this).getDevice(getIntent().getStringExtra("device_id"));
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        retypeEdit = (EditText) findViewById(R.id.retype_password_edit);
        errorText = (TextView) findViewById(R.id.change_password_error);
        findViewById(R.id.change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        final String password = passwordEdit.getText().toString();
        // Length is checked before the match, so "abc" typed twice shows the length error;
        // "abcdefgh" against "abcdefgi" passes the length check and shows the mismatch error.
        if (password.length() < 8) {
            errorText.setText(R.string.longer_password_error);
        } else if (!password.equals(retypeEdit.getText().toString())) {
            errorText.setText(R.string.passwords_dont_match_error);
        } else {
            BleDevice.WriteBuilder writePassword = new BleDevice.WriteBuilder(true, GattUuids.passwordUuid);
            writePassword.setBytes(password.getBytes(StandardCharsets.UTF_8));
            device.getBleConnection().getBleDevice().write(writePassword, new BleDevice.ReadWriteListener() {
                @Override
                public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                    if (event.wasSuccess()) {
                        // Kept under "cameraPW_" plus the camera's name only after a successful
                        // write, so a failed write leaves the stored password as it was.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putString("cameraPW_" + device.getName(), password).apply();
                        finish();
                    } else {
                        // The screen stays open with the fields filled, so the user can press the
                        // button again to retry.
                        errorText.setText(R.string.camera_setup_failure);
                    }
                }
            });
        }
    }
}
