package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * Homework of a class.
 */
public class Zuoye {
    public String tips;
    public String title;
    public String img_url;
    public List<ExerciseBean> exercise;

    public static class ExerciseBean {
        public String title;
        public int score;
        /** what opens on a tap */
        public String target;
    }
}
