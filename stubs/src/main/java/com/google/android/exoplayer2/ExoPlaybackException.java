// Stand-in for ExoPlayer's ExoPlaybackException (not served here): the error the stand-in player
// reports.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message) {
        super(message);
    }
}
