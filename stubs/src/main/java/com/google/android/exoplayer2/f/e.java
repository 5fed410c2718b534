// Stand-in for ExoPlayer's VideoRendererEventListener (not served here): the stand-in renderer
// reports no events.
package com.google.android.exoplayer2.f;

import android.view.Surface;

import com.google.android.exoplayer2.Format;

public interface e {
    /** onVideoEnabled */
    void a(com.google.android.exoplayer2.a.c counters);

    /** onVideoDecoderInitialized */
    void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /** onVideoInputFormatChanged */
    void a(Format format);

    /** onDroppedFrames */
    void a(int count, long elapsedMs);

    /** onVideoSizeChanged */
    void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** onRenderedFirstFrame */
    void a(Surface surface);

    /** onVideoDisabled */
    void b(com.google.android.exoplayer2.a.c counters);
}
