// Stand-in for SweetBlue's BleDevice (com.idevicesinc.sweetblue, not served here). It talks to a
// StandInPeripheral: connect goes CONNECTING, CONNECTED, INITIALIZED (link loss DISCONNECTED); reads,
// writes and notification enables run one at a time from a single serial queue; notifications and
// listener-less operations go to the default ReadWriteListener; every callback runs on the main
// thread. The NULL device is safe to call: its operations fail and it never connects.
package com.idevicesinc.sweetblue;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Simulates the device on the main thread against a StandInPeripheral and makes no Android
 * Bluetooth calls, unlike SweetBlue, which works through the platform's BluetoothGatt.
 */
public class BleDevice {

    public static final BleDevice NULL = new BleDevice(null, null);

    private final BleManager manager;
    private final StandInPeripheral peripheral;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    private BleDeviceConfig config = new BleDeviceConfig();
    private ReadWriteListener defaultListener;
    private StateListener stateListener;
    private BleDeviceState state = BleDeviceState.DISCONNECTED;
    private boolean busy;
    private int link;
    private int rssi;
    private byte[] scanRecord = new byte[0];
    private String name = "";

    BleDevice(BleManager manager, StandInPeripheral peripheral) {
        this.manager = manager;
        this.peripheral = peripheral;
    }

    /** Called by the manager at each advert. */
    void onAdvert(String name, byte[] scanRecord, int rssi) {
        this.name = name;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    private boolean isNull() {
        return peripheral == null;
    }

    private boolean isLinked() {
        return state == BleDeviceState.CONNECTED || state == BleDeviceState.INITIALIZED;
    }

    // ---- identity and state ----

    public BleManager getManager() {
        return manager != null ? manager : BleManager.current();
    }

    /** A real device that is not connected or connecting. */
    public boolean isConnectable() {
        return !isNull() && state == BleDeviceState.DISCONNECTED;
    }

    public String getName_native() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean equals(BleDevice other) {
        return this == other;
    }

    public void setConfig(BleDeviceConfig config) {
        if (!isNull() && config != null) {
            this.config = config;
        }
    }

    /** The default listener. */
    public void setListener_ReadWrite(ReadWriteListener listener) {
        if (!isNull()) {
            defaultListener = listener;
        }
    }

    // ---- connection ----

    public void connect(StateListener listener) {
        if (isNull()) {
            return;
        }
        stateListener = listener;
        if (state != BleDeviceState.DISCONNECTED) {
            return;
        }
        final int thisLink = ++link;
        enter(BleDeviceState.CONNECTING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisLink != link || state != BleDeviceState.CONNECTING) {
                    return;
                }
                boolean accepted = peripheral.connect(new StandInPeripheral.Link() {
                    @Override
                    public void notify(final UUID characteristic, final byte[] data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thisLink == link && isLinked()) {
                                    deliver(null, new ReadWriteListener.ReadWriteEvent(BleDevice.this, characteristic,
                                            Kind.NOTIFICATION, data, true));
                                }
                            }
                        });
                    }

                    @Override
                    public void lost() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thisLink == link && state != BleDeviceState.DISCONNECTED) {
                                    // On link loss the stub only drops to DISCONNECTED and tells
                                    // the reconnect filter about it; it never reconnects by
                                    // itself, unlike SweetBlue, which retries as that filter
                                    // directs.
                                    dropLink();
                                    if (config.reconnectFilter != null) {
                                        config.reconnectFilter.onEvent(new BleNodeConfig.ReconnectFilter.ReconnectEvent(BleDevice.this));
                                    }
                                }
                            }
                        });
                    }
                });
                if (accepted) {
                    enter(BleDeviceState.CONNECTED);
                    // INITIALIZED follows CONNECTED at once, with no service discovery or
                    // initialization step in between, unlike SweetBlue, which passes through
                    // states for those steps.
                    enter(BleDeviceState.INITIALIZED);
                } else {
                    dropLink();
                }
            }
        });
    }

    public void disconnect() {
        if (isNull() || state == BleDeviceState.DISCONNECTED) {
            return;
        }
        peripheral.disconnect();
        dropLink();
    }

    private void dropLink() {
        link++;
        for (Op op : queue) {
            op.fail();
        }
        queue.clear();
        busy = false;
        enter(BleDeviceState.DISCONNECTED);
    }

    private void enter(BleDeviceState newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.onEvent(new StateListener.StateEvent(this, newState));
        }
    }

    public void bond(final BondListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BondListener.Status status;
                if (isNull()) {
                    status = BondListener.Status.NULL_DEVICE;
                } else {
                    // The status comes only from the peripheral's yes or no, so
                    // ALREADY_BONDING_OR_BONDED is never reported here.
                    status = peripheral.bond() ? BondListener.Status.SUCCESS : BondListener.Status.FAILED_EVENTUALLY;
                }
                if (listener != null) {
                    listener.onEvent(new BondListener.BondEvent(BleDevice.this, status));
                }
            }
        });
    }

    // ---- the serial queue of reads, writes and notification enables ----

    public void read(UUID uuid, ReadWriteListener listener) {
        enqueue(new Op(Kind.READ, uuid, null, listener));
    }

    /** The results go to the default listener. */
    public void read(UUID[] uuids) {
        for (UUID uuid : uuids) {
            enqueue(new Op(Kind.READ, uuid, null, null));
        }
    }

    public void enableNotify(UUID[] uuids) {
        for (UUID uuid : uuids) {
            enqueue(new Op(Kind.ENABLING_NOTIFICATION, uuid, null, null));
        }
    }

    public void enableNotify(UUID uuid) {
        enqueue(new Op(Kind.ENABLING_NOTIFICATION, uuid, null, null));
    }

    public void disableNotify(UUID uuid) {
        enqueue(new Op(Kind.DISABLING_NOTIFICATION, uuid, null, null));
    }

    public void write(UUID uuid, byte[] data) {
        enqueue(new Op(Kind.WRITE, uuid, data, null));
    }

    public void write(UUID uuid, byte[] data, ReadWriteListener listener) {
        enqueue(new Op(Kind.WRITE, uuid, data, listener));
    }

    public void write(WriteBuilder write) {
        write(write.uuid, write.data, null);
    }

    public void write(WriteBuilder write, ReadWriteListener listener) {
        write(write.uuid, write.data, listener);
    }

    private void enqueue(Op op) {
        if (isNull() || !isLinked()) {
            final Op failed = op;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    failed.fail();
                }
            });
            return;
        }
        queue.add(op);
        runNext();
    }

    private void runNext() {
        if (busy || queue.isEmpty()) {
            return;
        }
        busy = true;
        final int thisLink = link;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisLink != link) {
                    return;
                }
                Op op = queue.poll();
                busy = false;
                if (op != null) {
                    op.run();
                }
                runNext();
            }
        });
    }

    private void deliver(ReadWriteListener listener, ReadWriteListener.ReadWriteEvent event) {
        ReadWriteListener target = listener != null ? listener : defaultListener;
        if (target != null) {
            target.onEvent(event);
        }
    }

    @Override
    public String toString() {
        return isNull() ? "BleDevice.NULL" : "BleDevice{" + name + ", " + peripheral.macAddress() + ", " + state + "}";
    }

    /** What an operation or event is. */
    enum Kind {
        READ,
        WRITE,
        NOTIFICATION,
        ENABLING_NOTIFICATION,
        DISABLING_NOTIFICATION
    }

    /** One queued operation. */
    private class Op {
        final Kind type;
        final UUID uuid;
        final byte[] data;
        final ReadWriteListener listener;

        Op(Kind type, UUID uuid, byte[] data, ReadWriteListener listener) {
            this.type = type;
            this.uuid = uuid;
            this.data = data;
            this.listener = listener;
        }

        void run() {
            byte[] result = data;
            boolean success;
            switch (type) {
                case READ:
                    result = peripheral.read(uuid);
                    success = result != null;
                    break;
                case WRITE:
                    success = peripheral.write(uuid, data);
                    break;
                case ENABLING_NOTIFICATION:
                    success = peripheral.setNotify(uuid, true);
                    break;
                default:
                    success = peripheral.setNotify(uuid, false);
                    break;
            }
            deliver(listener, new ReadWriteListener.ReadWriteEvent(BleDevice.this, uuid, type, result, success));
        }

        void fail() {
            if (listener != null) {
                listener.onEvent(new ReadWriteListener.ReadWriteEvent(BleDevice.this, uuid, type, data, false));
            }
        }
    }

    /** The characteristic and the bytes to write (numbers little-endian when asked). */
    public static class WriteBuilder {
        private final boolean littleEndian;
        private final UUID uuid;
        private byte[] data = new byte[0];

        /** A builder in the camera protocol's byte order, little-endian. */
        public WriteBuilder(UUID uuid) {
            this(true, uuid);
        }

        public WriteBuilder(boolean littleEndian, UUID uuid) {
            this.littleEndian = littleEndian;
            this.uuid = uuid;
        }

        public WriteBuilder setBytes(byte[] bytes) {
            data = bytes;
            return this;
        }

        public WriteBuilder setShort(short value) {
            data = ByteBuffer.allocate(2).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                    .putShort(value).array();
            return this;
        }
    }

    /** Connection state changes. */
    public interface StateListener {

        void onEvent(StateEvent e);

        class StateEvent {
            private final BleDevice device;
            private final BleDeviceState entered;

            StateEvent(BleDevice device, BleDeviceState entered) {
                this.device = device;
                this.entered = entered;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }

            @Override
            public String toString() {
                return "StateEvent{" + device + " entered " + entered + "}";
            }
        }
    }

    public interface BondListener {

        void onEvent(BondEvent e);

        enum Status {
            SUCCESS,
            ALREADY_BONDING_OR_BONDED,
            FAILED_EVENTUALLY,
            NULL_DEVICE
        }

        class BondEvent {
            private final BleDevice device;
            private final Status status;

            BondEvent(BleDevice device, Status status) {
                this.device = device;
                this.status = status;
            }

            public Status status() {
                return status;
            }

            @Override
            public String toString() {
                return "BondEvent{" + device + ", " + status + "}";
            }
        }
    }

    public interface ReadWriteListener {

        void onEvent(ReadWriteEvent e);

        /** ReadWriteEvent: one finished operation or one notification. */
        class ReadWriteEvent {
            private final BleDevice device;
            private final UUID uuid;
            private final Kind type;
            private final byte[] data;
            private final boolean success;

            ReadWriteEvent(BleDevice device, UUID uuid, Kind type, byte[] data, boolean success) {
                this.device = device;
                this.uuid = uuid;
                this.type = type;
                this.data = data != null ? data : new byte[0];
                this.success = success;
            }

            public UUID uuid() {
                return uuid;
            }

            /** Read or notified bytes, or the bytes written. */
            public byte[] data() {
                return data;
            }

            public boolean wasSuccess() {
                return success;
            }

            public boolean isNotification() {
                return type == Kind.NOTIFICATION;
            }

            public boolean isRead() {
                return type == Kind.READ;
            }

            public boolean isWrite() {
                return type == Kind.WRITE;
            }

            /** The first byte, unsigned (0 when there is none). */
            public int data_byte() {
                return data.length > 0 ? data[0] & 0xFF : 0;
            }

            public String data_utf8() {
                return new String(data, StandardCharsets.UTF_8);
            }

            /** The first two bytes as a short, little-endian when reverse. */
            public short data_short(boolean reverse) {
                byte[] two = Arrays.copyOf(data, 2);
                return ByteBuffer.wrap(two).order(reverse ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getShort();
            }

            @Override
            public String toString() {
                return "ReadWriteEvent{" + type + " " + uuid + ", success=" + success + ", " + data.length + " bytes, " + device + "}";
            }
        }
    }
}
