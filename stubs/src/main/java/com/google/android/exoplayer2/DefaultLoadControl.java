// Stand-in for ExoPlayer's DefaultLoadControl (not served here): the stand-in player loads nothing.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
