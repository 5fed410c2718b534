// Stand-in for ExoPlayer's ExoPlayerFactory (not served here).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

public final class e_2 {

    private e_2() {
    }

    /** newInstance: a stand-in player; the renderers, track selector and load control are not used. */
    public static d_2 a(MediaCodecRenderer[] renderers, com.google.android.exoplayer2.d.b trackSelector,
                        c_2 loadControl) {
        return new d_2();
    }
}
