package com.google.android.exoplayer.lib;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The player's event logger; no ExoPlayer plays here, so there is nothing to log.
 */
public class EventLogger {
    private final DefaultTrackSelector trackSelector;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }
}
