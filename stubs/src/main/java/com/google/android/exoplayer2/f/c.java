// Stand-in for ExoPlayer's MediaCodecVideoRenderer (not served here): never renders; the stand-in
// player fails before any decoding.
package com.google.android.exoplayer2.f;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.b;

public class c extends MediaCodecRenderer {

    public c(Context context, b mediaCodecSelector, long allowedJoiningTimeMs, Handler eventHandler,
             e eventListener, int maxDroppedFrameCountToNotify) {
    }
}
