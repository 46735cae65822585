package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

/**
 * Start a private message to the user.
 */
public class TriggerPrivateMessageEvent {
    public final Room.User user;

    public TriggerPrivateMessageEvent(Room.User user) {
        this.user = user;
    }
}
