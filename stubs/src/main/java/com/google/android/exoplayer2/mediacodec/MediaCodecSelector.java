// Stand-in for ExoPlayer's MediaCodecSelector (not served here): only the DEFAULT instance is used.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
