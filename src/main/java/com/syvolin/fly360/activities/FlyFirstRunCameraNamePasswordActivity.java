/*
 * Collects a name, a password and a retyped password for a camera taken from the app cache by the
 * "device_id" intent extra, checks them as they are typed, and writes the name and then the
 * password to the camera over BLE. Three TextWatchers set the validity flags, icons and red
 * banner. onResume and EventBus events set connected and cameraReady. updateNextButton enables
 * Next only when all six flags are true and no submit is running. Next writes the name, and on
 * success schedules passwordRunnable five seconds later to write the password and open the main
 * screen. A BLE disconnect sends the user back to pairing.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.library360.flyfonttextviews.FlySansSemiBoldTextView;
import com.idevicesinc.sweetblue.BleDevice;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlyFirstRunCameraNamePasswordActivity extends CameraStatusBanner {

    /**
     * Looked up once in onCreate and dereferenced there and in most later methods without a null
     * check; only onResume guards against null.
     */
    private FlyDevice device = null;

    /**
     * Copied from the password field when Next is pressed, so passwordRunnable can read it after
     * its delayed start.
     */
    private String password = "";
    private boolean connected = false;
    private boolean cameraReady = false;
    private boolean nameValid = false;
    private boolean passwordValid = false;
    /**
     * True once the retype field has at least 8 characters, whether or not it matches. Matching is
     * tracked separately in passwordsMatch, and both must be true for Next.
     */
    private boolean retypeChecked = false;
    private boolean passwordsMatch = false;

    private EditText nameEdit = null;
    private ImageView nameCheck = null;
    private EditText passwordEdit = null;
    private ImageView passwordCheck = null;
    private EditText retypeEdit = null;
    private ImageView retypeCheck = null;

    private Button nextButton = null;

    private TextView statusText = null;
    private View progressView = null;

    /**
     * While true, updateNextButton leaves Next alone, so no flag change can re-enable it
     * mid-write. It is reset only in the two write-failure branches.
     */
    private boolean submitting = false;

    /**
     * saveCameraInfo persists nothing for a device whose MAC address equals this value.
     */
    private String defaultMac = "AA:BB:CC:DD:EE:FF";

    private FlySansSemiBoldTextView titleText = null;

    private Context activityContext = null;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * onStop removes any pending passwordRunnable.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fly_first_run_camera_setup_name_password);

        String deviceId = getIntent().getStringExtra("device_id");
        device = FlyApplication.getCache(this).getDevice(deviceId);
        Log.d("FirstRunCameraNameAct", "mFlyDevice=" + device);

        titleText = findViewById(R.id.setup_title);
        // Only a Japanese locale changes the title size; other languages keep the layout's size.
        if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
            titleText.setTextSize(48.0f);
        }

        nameEdit = findViewById(R.id.name_edit);
        passwordEdit = findViewById(R.id.password_edit);
        retypeEdit = findViewById(R.id.retype_password_edit);
        nameCheck = findViewById(R.id.check_name);
        passwordCheck = findViewById(R.id.check_password);
        retypeCheck = findViewById(R.id.check_retype_password);

        progressView = findViewById(R.id.progress);
        statusText = findViewById(R.id.camera_status_textview);

        // The name is filled in before any TextWatcher is attached, so no watcher fires here and
        // nameValid must be set by hand. With an empty cached name, nameValid stays false until
        // the user types.
        nameEdit.setText(device.getName());
        if (device.getName().length() > 0) {
            nameCheck.setBackgroundResource(0);
            nameCheck.setBackgroundResource(R.drawable.fly_icon_green_check);
            nameCheck.setVisibility(View.VISIBLE);

            hideBanner();
            nameValid = true;
        }

        passwordEdit.requestFocus();

        // Skip stores the camera info and opens the main screen in a fresh task that clears this
        // one, writing nothing to the camera over BLE.
        Button skipButton = findViewById(R.id.skip);
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("FirstRunCameraNameAct", "Skip called");
                    hideKeyboard();
                    saveCameraInfo();
                    Intent intent = new Intent(getApplicationContext(), FlyMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("FIRST_RUN_FROM_SETUP_EXTRA", true);
                    startActivity(intent);
                }
            });
        }

        // Next starts disabled; updateNextButton is the only path that enables it apart from the
        // write-failure branches.
        nextButton = (Button) findViewById(R.id.set_name_pw_next_button);
        if (nextButton != null) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(.3f);
        }

        nameEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // An empty name is the only failing case; the 18-character filter set below caps
                // the upper end.
                if (nameEdit.getText().toString().length() < 1) {
                    nameCheck.setBackgroundResource(0);
                    nameCheck.setBackgroundResource(R.drawable.fly_icon_red_x);
                    nameCheck.setVisibility(View.VISIBLE);

                    // The banner is shown only if none is visible, so a message already on screen,
                    // such as the password-length one, is kept.
                    if (getBannerLayout().getVisibility() != View.VISIBLE) {
                        showBanner(R.color.fly_color_red, R.string.longer_fly_name_error);
                    }

                    nameValid = false;
                } else {
                    nameCheck.setBackgroundResource(0);
                    nameCheck.setBackgroundResource(R.drawable.fly_icon_green_check);
                    nameCheck.setVisibility(View.VISIBLE);

                    hideBanner();

                    nameValid = true;
                }
                updateNextButton();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Fewer than 8 characters fails. With the 18-character filter, valid passwords are
                // 8 to 18 characters long.
                if (passwordEdit.getText().toString().length() < 8) {
                    passwordCheck.setBackgroundResource(0);
                    passwordCheck.setBackgroundResource(R.drawable.fly_icon_red_x);
                    passwordCheck.setVisibility(View.VISIBLE);

                    if (getBannerLayout().getVisibility() != View.VISIBLE) {
                        showBanner(R.color.fly_color_red, R.string.password_min_length);
                    }

                    passwordValid = false;
                } else {
                    passwordCheck.setBackgroundResource(0);
                    passwordCheck.setBackgroundResource(R.drawable.fly_icon_green_check);
                    passwordCheck.setVisibility(View.VISIBLE);

                    // Editing the first field after the retype re-checks the match. For example,
                    // retype "abcdefgh" then password changed to "abcdefgh" gives passwordsMatch
                    // true and a green retype icon. retypeChecked is not touched here.
                    passwordsMatch = passwordEdit.getText().toString().equals(retypeEdit.getText().toString());
                    retypeCheck.setBackgroundResource(0);
                    retypeCheck.setBackgroundResource(passwordsMatch ? R.drawable.fly_icon_green_check : R.drawable.fly_icon_red_x);
                    retypeCheck.setVisibility(View.VISIBLE);

                    hideBanner();

                    passwordValid = true;
                }
                updateNextButton();
            }
        });

        retypeEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String pw1 = passwordEdit.getText().toString();
                String pw2 = retypeEdit.getText().toString();

                // A short retype clears retypeChecked but leaves passwordsMatch as it was; the
                // cleared flag alone keeps Next disabled.
                if (pw2.length() < 8) {
                    retypeCheck.setBackgroundResource(0);
                    retypeCheck.setBackgroundResource(R.drawable.fly_icon_red_x);
                    retypeCheck.setVisibility(View.VISIBLE);

                    // Unlike the other watchers, this one also re-shows the banner when a
                    // different message is visible, so the text switches to the length error.
                    if (getBannerLayout().getVisibility() != View.VISIBLE ||
                            !getBannerText().getText().equals(getString(R.string.password_min_length))) {
                        showBanner(R.color.fly_color_red, R.string.password_min_length);
                    }

                    retypeChecked = false;
                } else if (!pw1.equals(pw2)) {
                    retypeCheck.setBackgroundResource(0);
                    retypeCheck.setBackgroundResource(R.drawable.fly_icon_red_x);
                    retypeCheck.setVisibility(View.VISIBLE);

                    if (getBannerLayout().getVisibility() != View.VISIBLE ||
                            !getBannerText().getText().equals(getString(R.string.password_doesnt_match))) {
                        showBanner(R.color.fly_color_red, R.string.password_doesnt_match);
                    }
                    retypeChecked = true;
                    passwordsMatch = false;
                } else {
                    // Passwords are the same - green check
                    passwordCheck.setBackgroundResource(0);
                    // pw1 equals pw2, and pw2 has at least 8 characters, so the password also
                    // meets the length rule and its icon turns green too.
                    passwordCheck.setBackgroundResource(R.drawable.fly_icon_green_check);
                    passwordCheck.setVisibility(View.VISIBLE);

                    retypeCheck.setBackgroundResource(0);
                    retypeCheck.setBackgroundResource(R.drawable.fly_icon_green_check);
                    retypeCheck.setVisibility(View.VISIBLE);

                    hideBanner();

                    retypeChecked = true;
                    passwordsMatch = true;
                }
                updateNextButton();
            }
        });

        // The name is capped at 18 characters; the password and retype fields share one separate
        // 18-character filter array.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(18);
        nameEdit.setFilters(FilterArray);

        InputFilter[] FilterArray2 = new InputFilter[1];
        FilterArray2[0] = new InputFilter.LengthFilter(18);
        passwordEdit.setFilters(FilterArray2);
        retypeEdit.setFilters(FilterArray2);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Submitting is set and the fields are locked first, so no watcher or event
                    // can re-enable Next while the BLE writes run.
                    submitting = true;
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(.3f);

                    nameEdit.setEnabled(false);
                    passwordEdit.setEnabled(false);
                    retypeEdit.setEnabled(false);

                    final String nameString = nameEdit.getText().toString();
                    password = passwordEdit.getText().toString();

                    BleDevice.WriteBuilder writeName = new BleDevice.WriteBuilder(true, GattUuids.cameraNameUuid);
                    // The name is sent as UTF-8 bytes; getBytes with a charset name is what throws
                    // the caught UnsupportedEncodingException.
                    writeName.setBytes(nameString.getBytes("UTF-8"));
                    device.getBleConnection().getBleDevice().write(writeName, new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                            Log.d("FirstRunCameraNameAct", "writeName callback, e=" + event);

                            // On success the new name is stored on the device and re-added to the
                            // cache, and the password write follows 5000 ms later. On failure the
                            // user sees a toast and the form is unlocked for another try.
                            if (event.wasSuccess()) {
                                Log.d("FirstRunCameraNameAct", "Update of device name successful");
                                device.setName(nameString);
                                FlyApplication.getCache(activityContext).addDevice(device);
                                progressView.setVisibility(View.VISIBLE);
                                handler.postDelayed(passwordRunnable, 5000);
                            } else {
                                Log.d("FirstRunCameraNameAct", "Update of device name failed");

                                Toast.makeText(getBaseContext(), R.string.camera_setup_failure, Toast.LENGTH_SHORT).show();

                                submitting = false;
                                nextButton.setEnabled(true);
                                nextButton.setAlpha(1.0f);

                                nameEdit.setEnabled(true);
                                passwordEdit.setEnabled(true);
                                retypeEdit.setEnabled(true);
                            }
                        }
                    });

                    // These run right after the write is queued, without waiting for its callback.
                    // The password is saved in default preferences under "cameraPW_" plus the
                    // name, e.g. "cameraPW_Kitchen".
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("cameraPW_" + nameString, password);
                    editor.apply();

                    saveCameraInfo();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("FirstRunCameraNameAct", "onResume");
        super.onResume();
        // Flags are only ever set to true here, never cleared. A status code of 3 is what marks
        // the camera ready, and the connection state is read directly from the BLE connection.
        if (device != null) {
            if (device.getStatusCode() == 3) {
                cameraReady = true;
            }
            if (device.getBleConnection().isConnected()) {
                connected = true;
            }
        }
        updateNextButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so nothing from the bus touches views
        // while the activity is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        Log.i("FirstRunCameraNameAct", "onStop");
        super.onStop();
        // Cancels a password write still waiting in its 5-second delay when the activity stops.
        handler.removeCallbacks(passwordRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        Log.i("FirstRunCameraNameAct", "onDestroy");
        super.onDestroy();
        if (nameCheck != null)
            nameCheck.setImageBitmap(null);
    }

    /**
     * Next is enabled only when all six flags are true and no submit is running. Otherwise, status
     * code 1 shows the booting text, and all flags true except connected shows the no-connection
     * text. In any other case the status text keeps its current state. For example, with valid
     * inputs, cameraReady true and connected false, the user sees the no-connection text and Next
     * is disabled.
     */
    private void updateNextButton() {
        Log.d("FirstRunCameraNameAct", "maybeEnableButton(): " + nameValid + " " + passwordValid + " " + retypeChecked + " " + passwordsMatch + " " + connected  + " " + cameraReady);
        if (!submitting) {
            if (nameValid && passwordValid && retypeChecked && passwordsMatch && connected && cameraReady) {
                statusText.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0f);
            } else {
                if (device.getStatusCode() == 1) {
                    statusText.setText(R.string.camera_setup_booting);
                    statusText.setVisibility(View.VISIBLE);
                } else if (nameValid && passwordValid && retypeChecked && passwordsMatch && cameraReady && !connected) {
                    statusText.setText(R.string.camera_setup_no_connection);
                    statusText.setVisibility(View.VISIBLE);
                }
                nextButton.setEnabled(false);
                nextButton.setAlpha(.3f);
            }
        }
    }

    private void returnToPairing() {
        // Cached device addresses are cleared before the pair-again screen opens. CLEAR_TOP
        // together with finish() removes this screen from the back stack.
        FlyApplication.getCache(this).clearDeviceAddresses();

        Intent intent = new Intent(this, FlyFirstRunCameraPairAgainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void hideKeyboard() {
        Log.i("FirstRunCameraNameAct", "Hide keyboard called");
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when it is accepting text and a focused view with a window
        // token exists; otherwise it does nothing.
        if (inputManager.isAcceptingText() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Keeps a comma-separated list of MAC addresses under "cameras" and per-device values under
     * keys prefixed by the MAC. For example, "" plus M1 becomes "M1", then adding M2 gives
     * "M1,M2". The list uses a substring check, so a MAC already present is not added again. The
     * per-device keys are overwritten on every call.
     */
    private void saveCameraInfo() {
        String macAddress = device.getMacAddress();
        if (!macAddress.equals(defaultMac)) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("camera_info_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String cameras = settings.getString("cameras", "");
            if (!cameras.contains(macAddress)) {
                if (!cameras.isEmpty()) {
                    cameras += ",";
                }
                cameras += macAddress;
                editor.putString("cameras", cameras);
            }
            editor.putString(macAddress + "-serial", device.getSerialNumber());
            editor.putString(macAddress + "-IP_address", device.getMacAddress());
            editor.putString(macAddress + "-firmware_version", device.getFirmwareVersion());
            editor.putString(macAddress + "-software_version", device.getBleFirmwareVersion());
            editor.putString(macAddress + "-user_agent_string", "");
            editor.putBoolean(macAddress + "-is_activated", device.isPaired());
            editor.apply();
        }
    }

    /**
     * Runs 5 seconds after a successful name write. On success it opens the main screen in a fresh
     * task and finishes. On failure it hides the progress view and unlocks the form. An exception
     * while building or sending the write is only logged.
     */
    final Runnable passwordRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("FirstRunCameraNameAct", "Writing password to 36d25039-5cbc-5ee5-b688-b90fda0300d6");
                BleDevice.WriteBuilder writePasswordUuid = new BleDevice.WriteBuilder(true, GattUuids.passwordUuid);
                writePasswordUuid.setBytes(password.getBytes("UTF-8"));
                device.getBleConnection().getBleDevice().write(writePasswordUuid, new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                        if (event.wasSuccess()) {
                            Log.d("FirstRunCameraNameAct", "Update of device password successful");

                            Intent intent = new Intent(getApplicationContext(), FlyMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("FIRST_RUN_FROM_SETUP_EXTRA", true);
                            startActivity(intent);
                            finish();
                        } else {
                            Log.d("FirstRunCameraNameAct", "Update of device password failed");

                            Toast.makeText(getBaseContext(), R.string.camera_setup_failure, Toast.LENGTH_SHORT).show();

                            progressView.setVisibility(View.GONE);
                            submitting = false;
                            nextButton.setEnabled(true);
                            nextButton.setAlpha(1.0f);

                            nameEdit.setEnabled(true);
                            passwordEdit.setEnabled(true);
                            retypeEdit.setEnabled(true);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("FirstRunCameraNameAct", "Unable to set device password", e);
            }
        }
    };

    /**
     * Delivered on the main thread, so the UI can be changed here. Only events whose device is in
     * station mode are handled, but the status code is read from this activity's own device field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent event) {

        if (event.getDevice().isStationMode()) {
            switch (event.getType()) {
                case CAMERA_STATUS:

                    Log.d("FirstRunCameraNameAct", "BLE power status changed: " + device.getStatusCode());
                    // Status 3 sets cameraReady, which is never cleared here. Status 1 shows the
                    // booting text, and any other code hides the status text without changing
                    // cameraReady.
                    if (device.getStatusCode() == 3) {
                        cameraReady = true;
                        statusText.setVisibility(View.INVISIBLE);
                        updateNextButton();
                    } else if (device.getStatusCode() == 1) {
                        statusText.setText(R.string.camera_setup_booting);
                        statusText.setVisibility(View.VISIBLE);
                    } else {
                        statusText.setVisibility(View.INVISIBLE);
                    }
                    break;
                case BLE_CONNECTED_AND_INITIALIZED:
                    Log.d("FirstRunCameraNameAct", "BLE connection successful");
                    connected = true;
                    // Connection only ever moves to true here; losing the connection is handled by
                    // leaving the screen instead.
                    updateNextButton();
                    break;
                case BLE_DISCONNECTED:
                    Log.d("FirstRunCameraNameAct", "BLE disconnect");
                    // Any disconnect, including one during a submit, hides the keyboard and
                    // returns to the pairing screen.
                    hideKeyboard();
                    returnToPairing();
                    break;
                default:
                    break;
            }
        }
    }
}
