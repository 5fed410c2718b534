// Stand-in for yasea's RTMP publisher (SrsFlvMuxer, not served here): start() opens a TCP connection
// to the URL's host and port (1935 when the URL gives none) from a worker thread and reports
// "connecting", then "connected" or the failure to the event handler, as the real publisher does;
// the encoded samples of the added tracks are written to the connection as they come (no RTMP
// handshake or FLV framing: the RTMP ingest on the other end is a stand-in too); stop() closes it
// and reports "stopped".
package net.ossrs.yasea;

import android.util.Log;

import net.ossrs.yasea.rtmp.RtmpPublisher;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

public class SrsFlvMuxer {

    private final RtmpPublisher.EventHandler handler;
    private int trackCount = 0;
    private Socket socket;
    private OutputStream out;
    private boolean stopped = false;

    public SrsFlvMuxer(RtmpPublisher.EventHandler handler) {
        this.handler = handler;
    }

    /** Connects on a worker thread. */
    public void start(final String url) throws IOException {
        final URI uri = URI.create(url);
        new Thread(() -> {
            handler.onRtmpConnecting("Connecting to " + url);
            Socket connection = new Socket();
            try {
                connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 10000);
                synchronized (this) {
                    if (stopped) {
                        connection.close();
                        return;
                    }
                    socket = connection;
                    out = connection.getOutputStream();
                }
                handler.onRtmpConnected("Connected to " + url);
            } catch (IOException e) {
                handler.onRtmpError(new IOException("RTMP connection to " + url + " failed: " + e.getMessage(), e));
            }
        }, "RtmpPublisherStandIn").start();
    }

    /** Returns the index of the new track. */
    public synchronized int addTrack(MediaFormat format) {
        return trackCount++;
    }

    /** The sample goes to the connection, once it stands. */
    public synchronized void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (out != null && trackIndex >= 0 && trackIndex < trackCount && info != null) {
            byte[] sample = new byte[info.size];
            ByteBuffer data = buffer.duplicate();
            data.position(info.offset);
            data.get(sample);
            try {
                out.write(sample);
            } catch (IOException e) {
                out = null;
                handler.onRtmpError(e);
            }
        }
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            out = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
        handler.onRtmpStopped("Stopped");
    }

    /**
     * Logs the first length bytes of the buffer in hex under the tag; the buffer is left as it is.
     * It keeps its mangled name: its own is not known.
     */
    public static void a(String tag, ByteBuffer buffer, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length && buffer.position() + i < buffer.limit(); i++) {
            hex.append(String.format("%02x ", buffer.get(buffer.position() + i)));
        }
        Log.d(tag, hex.toString().trim());
    }
}
