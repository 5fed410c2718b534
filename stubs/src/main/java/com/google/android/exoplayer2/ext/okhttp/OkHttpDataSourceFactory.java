// Stand-in for ExoPlayer's OkHttpDataSourceFactory extension (not served here): nothing is read
// through it.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;

public final class OkHttpDataSourceFactory implements DataSource.Factory {

    /**
     * callFactory is an okhttp3.Call.Factory (the code passes an OkHttpClient); it is typed Object
     * because OkHttp is not on this module's classpath. The transfer listener is only ever null.
     */
    public OkHttpDataSourceFactory(Object callFactory, String userAgent, Object listener) {
    }
}
