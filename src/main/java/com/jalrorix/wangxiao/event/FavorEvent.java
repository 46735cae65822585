package com.jalrorix.wangxiao.event;

/**
 * A like from one user to another.
 */
public class FavorEvent {
    public final long target_user_id;
    public final long from_user_id;

    public FavorEvent(long target_user_id, long from_user_id) {
        this.target_user_id = target_user_id;
        this.from_user_id = from_user_id;
    }
}
