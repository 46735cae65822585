package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

/**
 * A user picked to be @-mentioned in the chat input shown.
 */
public class AtMentionEvent {
    public final Room.User user;

    public AtMentionEvent(Room.User user) {
        this.user = user;
    }
}
