/*
 * Carries one final id, fixed when the event is built.
 */
package com.jalrorix.wangxiao.event;

public class UserLeaveEvent {
    public final long id;

    public UserLeaveEvent(long id) {
        this.id = id;
    }
}
