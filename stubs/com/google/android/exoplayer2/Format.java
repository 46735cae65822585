/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2, not served here), a media renderer; the
 * class screen plays through AndroidMediaPlayer, and only builds these parts.
 */
package com.google.android.exoplayer2;

/**
 * The format of a media track.
 */
public final class Format {
    public String sampleMimeType;
    public int width;
    public int height;
}
