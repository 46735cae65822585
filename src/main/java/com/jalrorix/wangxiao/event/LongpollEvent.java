package com.jalrorix.wangxiao.event;

/**
 * Contest messages arrived.
 */
public class LongpollEvent {
}
