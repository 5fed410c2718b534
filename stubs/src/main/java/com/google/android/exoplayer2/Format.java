// Stand-in for ExoPlayer's Format (not served here): the fields FlyMediaPlayer reads, the video format
// factory it calls and the conversion to a platform MediaFormat.
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class Format {

    /**
     * ExoPlayer's NO_VALUE is public, so callers can compare fields against Format.NO_VALUE; here
     * it is private.
     */
    private static final int NO_VALUE = -1;

    public final String id;
    public final int bitrate;
    public final String codecs;
    public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    /** Not used here. */
    public final Object drmInitData;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;

    private Format(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
                   int width, int height, float frameRate, int channelCount,
                   List<byte[]> initializationData, Object drmInitData) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.initializationData = initializationData == null ? Collections.<byte[]>emptyList() : initializationData;
        this.drmInitData = drmInitData;
    }

    public static Format createVideoSampleFormat(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
                           int width, int height, float frameRate, List<byte[]> initializationData,
                           Object drmInitData) {
        return new Format(id, sampleMimeType, codecs, bitrate, maxInputSize, width, height, frameRate,
                NO_VALUE, initializationData, drmInitData);
    }

    /**
     * Only mime, width, height, max input size, frame rate, channel count and csd-N buffers are
     * set; ExoPlayer's version also sets keys such as language, rotation and sample rate.
     */
    public MediaFormat getFrameworkMediaFormatV16() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, sampleMimeType);
        if (width != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_WIDTH, width);
        }
        if (height != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
        }
        if (maxInputSize != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (frameRate != NO_VALUE) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        if (channelCount != NO_VALUE) {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        }
        for (int index = 0; index < initializationData.size(); index++) {
            format.setByteBuffer("csd-" + index, ByteBuffer.wrap(initializationData.get(index)));
        }
        return format;
    }
}
