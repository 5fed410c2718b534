// Stand-in for ExoPlayer's ExtractorMediaSource (not served here): the stand-in player fails on prepare,
// so nothing is read from the source.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.upstream.c;

public final class b {

    /** The event listener parameter is typed Object: the code only passes null. */
    public b(Uri uri, c.a_2 dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, Object eventListener) {
    }
}
