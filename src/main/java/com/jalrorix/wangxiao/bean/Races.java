package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The contests before a class.
 */
public class Races {
    public int total;
    public List<Race> races;
    public String statistics_url;
    public Rule rule;

    public static class Race {
        /** "进行中", "未开始" or ended */
        public String status;
        public String url;
        public String start_at;
        /** ms since the race started */
        public long timestamp;
        /** seconds of waiting before the exercises */
        public int wait_duration;
        /** seconds of exercises */
        public int exercise_duration;
        /** seconds of result after the exercises */
        public int show_result_duration;
        public List<Exercise> exercises;
        public User me;
        public List<User> users;
        public int total_user_count;
        public int failed_user_count;
        public int reward_score;
        public String message_url;
        public String result_url;

        /**
         * Waiting, exercises and result together.
         */
        public long getTotalTimeMs() {
            return (wait_duration + exercise_duration + show_result_duration) * 1000L;
        }

        public User getUser(long id) {
            if (users == null) return null;
            for (User user : users) {
                if (user.id == id) {
                    return user;
                }
            }
            return null;
        }
    }

    public static class User {
        public long id;
        public int chances;
        /** 1 when the user only watches */
        public int watching;

        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).id == id;
        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    public static class Result {
    }

    public static class Rule {
    }

    public static class Winner {
        public String reward;
        public String thumbnail;
    }
}
