// Stand-in for ExoPlayer's VideoRendererEventListener (not served here): the stand-in renderer
// reports no events.
package com.google.android.exoplayer2.video;

import android.view.Surface;

import com.google.android.exoplayer2.Format;

public interface VideoRendererEventListener {
    void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters counters);

    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame(Surface surface);

    void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters counters);
}
