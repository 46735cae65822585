/*
 * Has no fields; the object's type alone carries its meaning.
 */
package com.jalrorix.wangxiao.event;

public class HongBaoResultEvent {
}
