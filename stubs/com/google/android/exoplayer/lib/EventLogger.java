/*
 * Stand-in for the event logger of the app's ExoPlayer add-on library (com.google.android.
 * exoplayer.lib, not in the sources): logs nothing, as no ExoPlayer plays here.
 */
package com.google.android.exoplayer.lib;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class EventLogger {
    private final DefaultTrackSelector trackSelector;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }
}
