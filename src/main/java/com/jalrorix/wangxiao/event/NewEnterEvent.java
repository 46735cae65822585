/*
 * Carries one Room.User as a final reference fixed at construction.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

public class NewEnterEvent {
    public final Room.User user;

    public NewEnterEvent(Room.User user) {
        this.user = user;
    }
}
