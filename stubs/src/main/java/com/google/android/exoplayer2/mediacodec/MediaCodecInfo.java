// Stand-in for ExoPlayer's MediaCodecInfo (not served here): only a type in renderer methods.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecInfo {

    private MediaCodecInfo() {
    }
}
