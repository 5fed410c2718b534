// Stand-in for SweetBlue's BleManager (com.idevicesinc.sweetblue, not served here). The adapter state is the phone's own
// (BluetoothAdapter), with its on/off broadcasts passed to the state listener. A scan hands each
// advert of the StandInPeripherals (java.util.ServiceLoader; the camera stand-in, stubs/camera,
// lists its Bluetooth LE side; without it a scan finds nothing) to the filter, then reports
// DISCOVERED or REDISCOVERED with one stable BleDevice per MAC address. Callbacks run on the main thread.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class BleManager {

    /** How often a stand-in peripheral advertises while a scan runs. */
    private static final long ADVERT_PERIOD_MS = 1000;

    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> devices = new HashMap<>();
    /**
     * This stub stores the config but no option in it changes what the manager does, whereas
     * SweetBlue's manager acts on its config.
     */
    private final BleManagerConfig config;
    private final Context application;
    private List<StandInPeripheral> peripherals;
    private StateListener stateListener;
    private BleManagerState adapterState;
    private boolean scanning;
    private BleManagerConfig.ScanFilter scanFilter;
    private DiscoveryListener discoveryListener;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                // In this stub every advert comes from the peripherals listed for
                // java.util.ServiceLoader, each one reported once per ADVERT_PERIOD_MS while a
                // scan runs, with no radio scan at all, unlike SweetBlue, whose BleManager scans
                // through Android's Bluetooth LE scanner; a scan with no listed peripherals runs
                // until stopped or timed out and discovers nothing.
                for (StandInPeripheral peripheral : peripherals()) {
                    onAdvert(peripheral);
                }
                handler.postDelayed(this, ADVERT_PERIOD_MS);
            }
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private BleManager(Context context, BleManagerConfig config) {
        this.config = config;
        this.application = context;
        this.adapterState = readAdapterState();
        BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                onAdapterState(map(state));
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(adapterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(adapterReceiver, filter);
        }
    }

    public static BleManager get(Context context) {
        return get(context, new BleManagerConfig());
    }

    /**
     * The one manager of the process (of its application: a new application
     * object, as each Robolectric test makes, gets a new manager); the config counts on first call only.
     */
    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            if (instance != null) {
                instance.stopScan();
            }
            instance = new BleManager(application, config);
        }
        return instance;
    }

    static synchronized BleManager current() {
        return instance;
    }

    public boolean is(BleManagerState state) {
        if (state == BleManagerState.SCANNING) {
            return scanning;
        }
        return readAdapterState() == state;
    }

    public void setListener_State(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Nothing while the adapter is off; a new scan replaces
     * a running one; a finite interval ends the scan when it runs out.
     */
    public void startScan(Interval interval, BleManagerConfig.ScanFilter filter, DiscoveryListener listener) {
        if (readAdapterState() != BleManagerState.ON) {
            return;
        }
        stopScan();
        scanFilter = filter;
        discoveryListener = listener;
        scanning = true;
        if (!interval.isInfinite()) {
            handler.postDelayed(scanTimeout, interval.millis());
        }
        if (!peripherals().isEmpty()) {
            handler.post(advertise);
        }
    }

    public void stopScan() {
        scanning = false;
        handler.removeCallbacks(advertise);
        handler.removeCallbacks(scanTimeout);
    }

    private void onAdvert(StandInPeripheral peripheral) {
        String mac = peripheral.macAddress();
        byte[] record = peripheral.scanRecord();
        BleManagerConfig.ScanFilter.ScanEvent scanEvent = new BleManagerConfig.ScanFilter.ScanEvent(mac, peripheral.name(), record, peripheral.rssi());
        if (scanFilter != null && !scanFilter.onEvent(scanEvent).acknowledged()) {
            return;
        }
        BleDevice device = devices.get(mac);
        DiscoveryListener.LifeCycle lifeCycle = DiscoveryListener.LifeCycle.REDISCOVERED;
        if (device == null) {
            device = new BleDevice(this, peripheral);
            devices.put(mac, device);
            lifeCycle = DiscoveryListener.LifeCycle.DISCOVERED;
        }
        device.onAdvert(peripheral.name(), record, peripheral.rssi());
        if (discoveryListener != null) {
            discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
        }
    }

    private List<StandInPeripheral> peripherals() {
        if (peripherals == null) {
            peripherals = new ArrayList<>();
            for (StandInPeripheral peripheral : ServiceLoader.load(StandInPeripheral.class, StandInPeripheral.class.getClassLoader())) {
                peripherals.add(peripheral);
            }
        }
        return peripherals;
    }

    private void onAdapterState(BleManagerState state) {
        if (state == adapterState) {
            return;
        }
        adapterState = state;
        if (state != BleManagerState.ON) {
            stopScan();
        }
        if (stateListener != null) {
            stateListener.onEvent(new StateListener.StateEvent(state));
        }
    }

    private static BleManagerState readAdapterState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? BleManagerState.OFF : map(adapter.getState());
    }

    private static BleManagerState map(int adapterState) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_ON:
                return BleManagerState.ON;
            case BluetoothAdapter.STATE_TURNING_ON:
                return BleManagerState.TURNING_ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BleManagerState.TURNING_OFF;
            default:
                return BleManagerState.OFF;
        }
    }

    /** StateListener: the adapter's state changes. */
    public interface StateListener {

        void onEvent(StateEvent e);

        class StateEvent {
            private final BleManagerState entered;

            StateEvent(BleManagerState entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleManagerState state) {
                return entered == state;
            }

            @Override
            public String toString() {
                return "BleManager.StateEvent{entered " + entered + "}";
            }
        }
    }

    public interface DiscoveryListener {

        void onEvent(DiscoveryEvent e);

        enum LifeCycle {
            DISCOVERED,
            REDISCOVERED
        }

        class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public BleDevice device() {
                return device;
            }

            public boolean was(LifeCycle lifeCycle) {
                return this.lifeCycle == lifeCycle;
            }

            @Override
            public String toString() {
                return "DiscoveryEvent{" + lifeCycle + " " + device + "}";
            }
        }
    }
}
