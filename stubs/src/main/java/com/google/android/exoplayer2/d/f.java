// Stand-in for ExoPlayer's TrackSelectionArray (not served here): only a type in a listener method.
package com.google.android.exoplayer2.d;

public final class f {

    private f() {
    }
}
