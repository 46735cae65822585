package com.jalrorix.wangxiao.event;

/**
 * The room data changed.
 */
public class RoomEvent {
}
