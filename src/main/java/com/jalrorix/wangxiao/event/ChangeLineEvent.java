package com.jalrorix.wangxiao.event;

/**
 * Asks for another video line. autoChange: the video data may be wrong, to be checked against
 * length, the byte size of url as loaded; otherwise the player is rebuilt on the new line,
 * with useSysCache.
 */
public class ChangeLineEvent {
    public final boolean autoChange;
    public final boolean useSysCache;
    public final String url;
    public final long length;

    public ChangeLineEvent(boolean autoChange, boolean useSysCache, String url, long length) {
        this.autoChange = autoChange;
        this.useSysCache = useSysCache;
        this.url = url;
        this.length = length;
    }
}
