// Stand-in for ExoPlayer's DefaultTrackSelector (not served here): the stand-in player selects nothing.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
}
