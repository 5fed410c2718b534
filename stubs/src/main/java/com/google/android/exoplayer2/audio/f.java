// Stand-in for ExoPlayer's MediaCodecAudioRenderer (not served here): never renders; the stand-in
// player fails before any decoding.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.b;

public class f extends MediaCodecRenderer {

    public f(b mediaCodecSelector, Handler eventHandler, c eventListener) {
    }
}
