/*
 * Carries one Schedule.Stage; the reference is final, but the Stage itself stays mutable.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Schedule;

public class StageChangeEvent {
    public final Schedule.Stage stage;

    public StageChangeEvent(Schedule.Stage stage) {
        this.stage = stage;
    }
}
