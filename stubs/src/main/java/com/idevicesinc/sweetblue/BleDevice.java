// Stand-in for SweetBlue's BleDevice (com.idevicesinc.sweetblue, not served here), under the mangled
// names the app calls (and the few real ones it uses). It talks to a StandInPeripheral: connect goes
// CONNECTING, CONNECTED, INITIALIZED (link loss DISCONNECTED); reads, writes and notification
// enables run one at a time from a single serial queue; notifications and listener-less operations
// go to the default ReadWriteListener; every callback runs on the main thread. The NULL device (a)
// is safe to call: its operations fail and it never connects.
package com.idevicesinc.sweetblue;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

public class BleDevice {

    /** NULL */
    public static final BleDevice a = new BleDevice(null, null);

    private final BleManager manager;
    private final StandInPeripheral peripheral;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    private BleDeviceConfig config = new BleDeviceConfig();
    private ReadWriteListener defaultListener;
    private b stateListener;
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

    /** getManager */
    public BleManager T() {
        return manager != null ? manager : BleManager.current();
    }

    /** isConnectable: a real device that is not connected or connecting. */
    public boolean n() {
        return !isNull() && state == BleDeviceState.DISCONNECTED;
    }

    /** getName_native */
    public String o() {
        return name;
    }

    /** getScanRecord */
    public byte[] m() {
        return scanRecord;
    }

    /** getRssi */
    public int k() {
        return rssi;
    }

    public int getRssi() {
        return rssi;
    }

    /** equals */
    public boolean a(BleDevice other) {
        return this == other;
    }

    /** setConfig */
    public void a(BleDeviceConfig config) {
        if (!isNull() && config != null) {
            this.config = config;
        }
    }

    /** setListener_ReadWrite: the default listener. */
    public void a(ReadWriteListener listener) {
        if (!isNull()) {
            defaultListener = listener;
        }
    }

    // ---- connection ----

    /** connect(StateListener) */
    public void b(b listener) {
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
                                    deliver(null, new ReadWriteListener.a_2(BleDevice.this, characteristic,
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
                                    dropLink();
                                    if (config.an != null) {
                                        config.an.a(new BleNodeConfig.ReconnectFilter.b(BleDevice.this));
                                    }
                                }
                            }
                        });
                    }
                });
                if (accepted) {
                    enter(BleDeviceState.CONNECTED);
                    enter(BleDeviceState.INITIALIZED);
                } else {
                    dropLink();
                }
            }
        });
    }

    /** disconnect */
    public void v() {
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
            stateListener.a(new b.a_2(this, newState));
        }
    }

    /** bond(BondListener) */
    public void b(final BondListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BondListener.Status status;
                if (isNull()) {
                    status = BondListener.Status.NULL_DEVICE;
                } else {
                    status = peripheral.bond() ? BondListener.Status.SUCCESS : BondListener.Status.FAILED_EVENTUALLY;
                }
                if (listener != null) {
                    listener.a(new BondListener.a_2(BleDevice.this, status));
                }
            }
        });
    }

    // ---- the serial queue of reads, writes and notification enables ----

    /** read(uuid, listener) */
    public void a(UUID uuid, ReadWriteListener listener) {
        enqueue(new Op(Kind.READ, uuid, null, listener));
    }

    /** read(uuids): the results go to the default listener. */
    public void a(UUID[] uuids) {
        for (UUID uuid : uuids) {
            enqueue(new Op(Kind.READ, uuid, null, null));
        }
    }

    /** enableNotify(uuids) */
    public void b(UUID[] uuids) {
        for (UUID uuid : uuids) {
            enqueue(new Op(Kind.ENABLING_NOTIFICATION, uuid, null, null));
        }
    }

    /** enableNotify(uuid) */
    public void a(UUID uuid) {
        enqueue(new Op(Kind.ENABLING_NOTIFICATION, uuid, null, null));
    }

    /** disableNotify(uuid) */
    public void b(UUID uuid) {
        enqueue(new Op(Kind.DISABLING_NOTIFICATION, uuid, null, null));
    }

    /** write(uuid, data) */
    public void a(UUID uuid, byte[] data) {
        enqueue(new Op(Kind.WRITE, uuid, data, null));
    }

    /** write(uuid, data, listener) */
    public void a(UUID uuid, byte[] data, ReadWriteListener listener) {
        enqueue(new Op(Kind.WRITE, uuid, data, listener));
    }

    public void write(UUID uuid, byte[] data, ReadWriteListener listener) {
        a(uuid, data, listener);
    }

    /** write(WriteBuilder) */
    public void a(c write) {
        a(write.uuid, write.data, null);
    }

    /** write(WriteBuilder, listener) */
    public void a(c write, ReadWriteListener listener) {
        a(write.uuid, write.data, listener);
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

    private void deliver(ReadWriteListener listener, ReadWriteListener.a_2 event) {
        ReadWriteListener target = listener != null ? listener : defaultListener;
        if (target != null) {
            target.a(event);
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
            deliver(listener, new ReadWriteListener.a_2(BleDevice.this, uuid, type, result, success));
        }

        void fail() {
            if (listener != null) {
                listener.a(new ReadWriteListener.a_2(BleDevice.this, uuid, type, data, false));
            }
        }
    }

    /** WriteBuilder: the characteristic and the bytes to write (numbers little-endian when asked). */
    public static class c {
        private final boolean littleEndian;
        private final UUID uuid;
        private byte[] data = new byte[0];

        /** A builder in the camera protocol's byte order, little-endian. */
        public c(UUID uuid) {
            this(true, uuid);
        }

        public c(boolean littleEndian, UUID uuid) {
            this.littleEndian = littleEndian;
            this.uuid = uuid;
        }

        /** setBytes */
        public c a(byte[] bytes) {
            data = bytes;
            return this;
        }

        /** setShort */
        public c a(short value) {
            data = ByteBuffer.allocate(2).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                    .putShort(value).array();
            return this;
        }
    }

    /** StateListener: connection state changes. */
    public interface b {

        void a(a_2 e);

        /** StateEvent */
        class a_2 {
            private final BleDevice device;
            private final BleDeviceState entered;

            a_2(BleDevice device, BleDeviceState entered) {
                this.device = device;
                this.entered = entered;
            }

            /** didEnter */
            public boolean a(BleDeviceState state) {
                return entered == state;
            }

            @Override
            public String toString() {
                return "StateEvent{" + device + " entered " + entered + "}";
            }
        }
    }

    /** BondListener */
    public interface BondListener {

        void a(a_2 e);

        enum Status {
            SUCCESS,
            ALREADY_BONDING_OR_BONDED,
            FAILED_EVENTUALLY,
            NULL_DEVICE
        }

        /** BondEvent */
        class a_2 {
            private final BleDevice device;
            private final Status status;

            a_2(BleDevice device, Status status) {
                this.device = device;
                this.status = status;
            }

            /** status */
            public Status b() {
                return status;
            }

            @Override
            public String toString() {
                return "BondEvent{" + device + ", " + status + "}";
            }
        }
    }

    /**
     * ReadWriteListener. The app implements it under three forms (onEvent(ReadWriteEvent),
     * a(ReadWriteEvent) and a(a_2)); each event is handed to a(a_2), which by default passes it on
     * to a(ReadWriteEvent) and then to onEvent.
     */
    public interface ReadWriteListener {

        default void a(a_2 e) {
            a((ReadWriteEvent) e);
        }

        default void a(ReadWriteEvent e) {
            onEvent(e);
        }

        default void onEvent(ReadWriteEvent e) {
        }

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

            /** uuid */
            public UUID d() {
                return uuid;
            }

            /** data: read or notified bytes, or the bytes written. */
            public byte[] e() {
                return data;
            }

            /** wasSuccess */
            public boolean l() {
                return success;
            }

            public boolean wasSuccess() {
                return success;
            }

            /** isNotification */
            public boolean m() {
                return type == Kind.NOTIFICATION;
            }

            /** isRead */
            public boolean n() {
                return type == Kind.READ;
            }

            /** isWrite */
            public boolean o() {
                return type == Kind.WRITE;
            }

            /** data_byte: the first byte, unsigned (0 when there is none). */
            public int p() {
                return data.length > 0 ? data[0] & 0xFF : 0;
            }

            /** data_utf8 */
            public String r() {
                return new String(data, StandardCharsets.UTF_8);
            }

            /** data_short(reverse): the first two bytes as a short, little-endian when reverse. */
            public short a(boolean reverse) {
                byte[] two = Arrays.copyOf(data, 2);
                return ByteBuffer.wrap(two).order(reverse ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getShort();
            }

            @Override
            public String toString() {
                return "ReadWriteEvent{" + type + " " + uuid + ", success=" + success + ", " + data.length + " bytes, " + device + "}";
            }
        }

        /** ReadWriteEvent under its mangled name; the events handed out are of this class. */
        class a_2 extends ReadWriteEvent {
            a_2(BleDevice device, UUID uuid, Kind type, byte[] data, boolean success) {
                super(device, uuid, type, data, success);
            }
        }
    }
}
