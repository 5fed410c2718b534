// Stand-in for ExoPlayer's MediaCodecSelector (not served here): only the DEFAULT instance is used.
package com.google.android.exoplayer2.mediacodec;

public final class b {

    /** DEFAULT */
    public static final b a = new b();

    private b() {
    }
}
