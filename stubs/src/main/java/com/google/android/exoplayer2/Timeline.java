// Stand-in for ExoPlayer's Timeline (not served here): only a type in a listener method.
package com.google.android.exoplayer2;

public final class Timeline {

    private Timeline() {
    }
}
