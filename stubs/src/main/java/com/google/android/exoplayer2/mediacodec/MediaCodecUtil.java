// Stand-in for ExoPlayer's MediaCodecUtil (not served here): only its exception type is used.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends Exception {
    }
}
