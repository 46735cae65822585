/*
 * Carries a single final access string set at construction.
 */
package com.jalrorix.wangxiao.event;

public class HongBaoAccessEvent {
    public final String access;

    public HongBaoAccessEvent(String access) {
        this.access = access;
    }
}
