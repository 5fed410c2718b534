// Stand-in for ExoPlayer's AudioRendererEventListener (not served here): the stand-in renderer
// reports no events.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
