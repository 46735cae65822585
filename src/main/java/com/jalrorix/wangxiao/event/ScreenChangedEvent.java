/*
 * Carries one final int screenMode, set at construction.
 */
package com.jalrorix.wangxiao.event;

public class ScreenChangedEvent {
    public final int screenMode;

    public ScreenChangedEvent(int screenMode) {
        this.screenMode = screenMode;
    }
}
