// Stand-in for ExoPlayer's ExoPlayerFactory (not served here).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** A stand-in player; the renderers, track selector and load control are not used. */
    public static ExoPlayer newInstance(MediaCodecRenderer[] renderers, com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector,
                                       DefaultLoadControl loadControl) {
        return new ExoPlayer();
    }
}
