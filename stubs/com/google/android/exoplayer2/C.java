/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2, not served here), a media renderer; the
 * class screen plays through AndroidMediaPlayer, and only builds these parts.
 */
package com.google.android.exoplayer2;

import android.media.AudioManager;

public final class C {
    public static final int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;

    private C() {
    }
}
