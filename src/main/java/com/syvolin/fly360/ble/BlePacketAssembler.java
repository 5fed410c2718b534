/*
 * Rebuilds a payload from chunks that each begin with a sequence byte and a total-count byte,
 * appending the data after those two bytes in the order of the calls.
 */
package com.syvolin.fly360.ble;

import java.io.ByteArrayOutputStream;

public class BlePacketAssembler {
    private ByteArrayOutputStream buffer = null;
    private int lastSequence = -1;

    public BlePacketAssembler() {
        buffer = new ByteArrayOutputStream();
    }

    public boolean append(byte[] payload) {
        boolean ok = true;

        byte sequence = payload[0];
        byte max = payload[1];
        if (sequence == 0) {
            lastSequence = max;
        }
        buffer.write(payload, 2, payload.length - 2);
        // Returns true on the last chunk: with a total of 3, sequence 2 gives 3 - 2 = 1.
        ok = ((lastSequence - sequence) == 1);

        return ok;
    }

    public byte[] toBytes() {
        return buffer.toByteArray();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
