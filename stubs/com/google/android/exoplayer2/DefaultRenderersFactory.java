/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2, not served here), a media renderer; the
 * class screen plays through AndroidMediaPlayer, and only builds these parts.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;
    private final int extensionRendererMode;

    /**
     * drmSessionManager: no protected content is played, so none is used.
     */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
        this.context = context;
        this.extensionRendererMode = extensionRendererMode;
    }
}
