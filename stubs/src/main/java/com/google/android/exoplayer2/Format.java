// Stand-in for ExoPlayer's Format (not served here): the fields FlyMediaPlayer reads, the video format
// factory it calls and the conversion to a platform MediaFormat.
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class Format {

    private static final int NO_VALUE = -1;

    /** id */
    public final String a;
    /** bitrate */
    public final int b;
    /** codecs */
    public final String c;
    /** sampleMimeType */
    public final String f;
    /** maxInputSize */
    public final int g;
    /** initializationData */
    public final List<byte[]> h;
    /** drmInitData (not used here) */
    public final Object i;
    /** width */
    public final int j;
    /** height */
    public final int k;
    /** frameRate */
    public final float l;
    /** channelCount */
    public final int q;

    private Format(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
                   int width, int height, float frameRate, int channelCount,
                   List<byte[]> initializationData, Object drmInitData) {
        this.a = id;
        this.f = sampleMimeType;
        this.c = codecs;
        this.b = bitrate;
        this.g = maxInputSize;
        this.j = width;
        this.k = height;
        this.l = frameRate;
        this.q = channelCount;
        this.h = initializationData == null ? Collections.<byte[]>emptyList() : initializationData;
        this.i = drmInitData;
    }

    /** createVideoSampleFormat */
    public static Format a(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
                           int width, int height, float frameRate, List<byte[]> initializationData,
                           Object drmInitData) {
        return new Format(id, sampleMimeType, codecs, bitrate, maxInputSize, width, height, frameRate,
                NO_VALUE, initializationData, drmInitData);
    }

    /** getFrameworkMediaFormatV16 */
    public MediaFormat b() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, f);
        if (j != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_WIDTH, j);
        }
        if (k != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_HEIGHT, k);
        }
        if (g != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, g);
        }
        if (l != NO_VALUE) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, l);
        }
        if (q != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, q);
        }
        for (int index = 0; index < h.size(); index++) {
            format.setByteBuffer("csd-" + index, ByteBuffer.wrap(h.get(index)));
        }
        return format;
    }
}
