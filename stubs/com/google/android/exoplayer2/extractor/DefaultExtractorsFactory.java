/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2, not served here), a media renderer; the
 * class screen plays through AndroidMediaPlayer, and only builds these parts.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
