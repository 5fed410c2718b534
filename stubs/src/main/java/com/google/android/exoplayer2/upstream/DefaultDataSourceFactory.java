// Stand-in for ExoPlayer's DefaultDataSourceFactory (not served here): nothing is read through it.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    /** The transfer listener parameter is typed Object: the code only passes null. */
    public DefaultDataSourceFactory(Context context, String userAgent, Object listener) {
    }
}
