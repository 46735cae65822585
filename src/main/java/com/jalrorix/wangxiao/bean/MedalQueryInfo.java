package com.jalrorix.wangxiao.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Medals and teacher comment of a class.
 */
public class MedalQueryInfo {
    public int error_code;
    public List<MedalMsg> medal_msg;
    public String user_name;
    public String user_headimg;
    public String camera_capture;
    public String lesson_evaluation;
    public String medal_guide;
    public LessonEvaluationV2 lesson_evaluation_v2;

    /**
     * A medal not yet claimed. Goes to the medal screen inside an Intent, and comes back as the
     * event of a claimed medal.
     */
    public static class MedalMsg implements Serializable {
        public long id;
        public String name;
        public String img;

        @Override
        public boolean equals(Object o) {
            return o instanceof MedalMsg && ((MedalMsg) o).id == id;
        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    public static class LessonEvaluationV2 {
        public String title;
        public String focus_evaluation;
        public String pk_evaluation;
        public String attendance_evaluation;
        public String exercise_correct_rate_evaluation;
        public String rank_evaluation;
        public String hong_bao_evaluation;
        public String forbid_talk_evaluation;
        public String bye;
    }
}
