/*
 * Bundles a user's result for one stage (score, time taken and correct rate) into final fields
 * fixed at construction; nothing here checks their ranges.
 */
package com.jalrorix.wangxiao.event;

/**
 * A user finished the exercises of a stage.
 */
public class FinishExerciseEvent {
    public final long user_id;
    public final int stage_index;
    public final long score;
    public final long time_consume;
    public final float correct_rate;

    public FinishExerciseEvent(long user_id, int stage_index, long score, long time_consume, float correct_rate) {
        this.user_id = user_id;
        this.stage_index = stage_index;
        this.score = score;
        this.time_consume = time_consume;
        this.correct_rate = correct_rate;
    }
}
