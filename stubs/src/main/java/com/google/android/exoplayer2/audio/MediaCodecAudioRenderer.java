// Stand-in for ExoPlayer's MediaCodecAudioRenderer (not served here): never renders; the stand-in
// player fails before any decoding.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector, Handler eventHandler, AudioRendererEventListener eventListener) {
    }
}
