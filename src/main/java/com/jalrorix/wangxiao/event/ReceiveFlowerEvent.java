/*
 * Carries no data; posting it is the signal itself.
 */
package com.jalrorix.wangxiao.event;

public class ReceiveFlowerEvent {
}
