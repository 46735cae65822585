/*
 * Carries a target user id, a sender id and a message, all final and set only by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class AbuseEvent {
    public final long target_user_id;
    public final long from_user_id;
    public final String message;

    public AbuseEvent(long target_user_id, long from_user_id, String message) {
        this.target_user_id = target_user_id;
        this.from_user_id = from_user_id;
        this.message = message;
    }
}
