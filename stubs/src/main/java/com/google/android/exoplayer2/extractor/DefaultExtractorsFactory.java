// Stand-in for ExoPlayer's DefaultExtractorsFactory (not served here): nothing is extracted.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
