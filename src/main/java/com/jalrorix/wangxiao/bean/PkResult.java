/*
 * Holds one group's contest result from the contest summary, with each member's score, exercise
 * counts and exercise time.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * One group's result in a team contest.
 */
public class PkResult {
    public long group_id;
    public String name;
    public String img;
    public int average_score;
    /** members, best first */
    public List<Rank> rank;

    public static class Rank {
        public long user_id;
        public String name;
        public String head_img;
        public int score;
        public boolean finished_exercise;
        public int correct_exercises;
        public int error_exercises;
        /**
         * Correct, wrong and unfinished exercises are kept as separate counts.
         */
        public int unfinish_exercises;
        /** seconds */
        public int exercise_total_time;
    }
}
