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

    /** handleMessage: nothing to handle. */
    public void a(int messageType, Object message) throws ExoPlaybackException {
    }

    /** supportsFormat: 1 (FORMAT_UNSUPPORTED_TYPE), nothing can be decoded here. */
    protected int a(b mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
        return 1;
    }

    /** configureCodec: nothing to configure. */
    protected void a(a_2 codecInfo, MediaCodec codec, Format format, MediaCrypto crypto) {
    }

    /** processOutputBuffer: nothing to render; the buffer counts as processed. */
    protected boolean a(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
                        int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip)
            throws ExoPlaybackException {
        return true;
    }
}
