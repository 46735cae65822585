/*
 * Holds an id, a content_type and a count, final and fixed when constructed.
 */
package com.jalrorix.wangxiao.event;

public class HongBaoContentEvent {
    public final long id;
    public final String content_type;
    public final long count;

    public HongBaoContentEvent(long id, String content_type, long count) {
        this.id = id;
        this.content_type = content_type;
        this.count = count;
    }
}
