package com.jalrorix.wangxiao.event;

/**
 * The class socket failed.
 */
public class WsErrorEvent {
}
