/*
 * Holds user_id, count and content_type as final fields; the constructor takes count before
 * content_type.
 */
package com.jalrorix.wangxiao.event;

public class SendHongbaoEvent {
    public final long user_id;
    public final long count;
    public final String content_type;

    public SendHongbaoEvent(long user_id, long count, String content_type) {
        this.user_id = user_id;
        this.count = count;
        this.content_type = content_type;
    }
}
