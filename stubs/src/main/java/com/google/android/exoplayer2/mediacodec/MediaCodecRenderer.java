// Stand-in for ExoPlayer's MediaCodecRenderer (not served here): the base of the two renderers with the
// methods FlyMediaPlayer's renderers override. The stand-in player never calls the codec methods.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;

public abstract class MediaCodecRenderer {

    protected MediaCodecRenderer() {
    }

    /** Nothing to handle. */
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    /** 1 (FORMAT_UNSUPPORTED_TYPE), nothing can be decoded here. */
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
        return 1;
    }

    /** Nothing to configure. */
    protected void configureCodec(MediaCodecInfo codecInfo, MediaCodec codec, Format format, MediaCrypto crypto) {
    }

    /** Nothing to render; the buffer counts as processed. */
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
                                          int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip)
            throws ExoPlaybackException {
        return true;
    }
}
