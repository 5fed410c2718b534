// Stand-in for yasea's RTMP publisher (SrsFlvMuxer, not served here): there is no RTMP server here, so
// start() reports "connecting" and then a failed connection to the event handler from a worker
// thread, as the real publisher reports connection errors; stop() reports "stopped". Tracks can be
// added, and their encoded samples are counted and dropped, since no connection ever stands.
package net.ossrs.yasea;

import android.util.Log;

import net.ossrs.yasea.rtmp.b;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class a_2 {

    private final b.a_2 handler;
    private int trackCount = 0;
    private long droppedBytes = 0;

    public a_2(b.a_2 handler) {
        this.handler = handler;
    }

    /** start: the connection attempt fails on a worker thread. */
    public void a(final String url) throws IOException {
        new Thread(() -> {
            handler.a("Connecting to " + url);
            handler.a(new IOException("RTMP connection to " + url + " failed: no RTMP server is reachable here"));
        }, "RtmpPublisherStandIn").start();
    }

    /** addTrack: returns the index of the new track. */
    public synchronized int a(MediaFormat format) {
        return trackCount++;
    }

    /** writeSampleData: no connection stands, so the sample is counted and dropped. */
    public synchronized void a(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (trackIndex >= 0 && trackIndex < trackCount && info != null) {
            droppedBytes += info.size;
        }
    }

    /** stop */
    public void b() {
        handler.e("Stopped");
    }

    /** Logs the first length bytes of the buffer in hex under the tag; the buffer is left as it is. */
    public static void a(String tag, ByteBuffer buffer, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length && buffer.position() + i < buffer.limit(); i++) {
            hex.append(String.format("%02x ", buffer.get(buffer.position() + i)));
        }
        Log.d(tag, hex.toString().trim());
    }
}
