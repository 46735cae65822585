package com.jalrorix.wangxiao.bean;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * The stages of a class as the "schedule" message of the class socket carries them. A partial
 * schedule updates the stages of the one already held.
 */
public class Schedule {
    public boolean partial;
    /** position of the running stage in stages, -1 before the class starts */
    public int current_stage;
    public List<Stage> stages;

    public static class Stage {
        /** position in the schedule's stages */
        public int index;
        public String name;
        public String display_name;
        /** ms on the class clock */
        public long start_at;
        public long max_duration;
        public long duration;
        /** the stage's own data, e.g. a Video for the video stages */
        public JsonElement content;

        public boolean isVideoStage() {
            return "视频授课".equals(name) || "课间休息".equals(name);
        }

        /**
         * Stages are the same stage when index and name match.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Stage)) return false;
            Stage stage = (Stage) o;
            return stage.index == index && (name == null ? stage.name == null : name.equals(stage.name));
        }

        @Override
        public int hashCode() {
            return 31 * index + (name == null ? 0 : name.hashCode());
        }

        @Override
        public String toString() {
            return "Stage{index=" + index + ", name=" + name + ", start_at=" + start_at + ", max_duration=" + max_duration + "}";
        }
    }
}
