// Stand-in for ExoPlayer's OkHttpDataSourceFactory extension (not served here): nothing is read
// through it.
package com.google.android.exoplayer2.b.a;

import com.google.android.exoplayer2.upstream.c;

public final class b implements c.a_2 {

    /**
     * callFactory is an okhttp3.Call.Factory (the code passes an OkHttpClient); it is typed Object
     * because OkHttp is not on this module's classpath. The transfer listener is only ever null.
     */
    public b(Object callFactory, String userAgent, Object listener) {
    }
}
