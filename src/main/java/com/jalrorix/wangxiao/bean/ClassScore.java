package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The user's credit report of a class.
 */
public class ClassScore {
    public String head_img;
    public String name;
    /** share of the class the user did better than, 0 to 1 */
    public float rank;
    public List<ScoreItem> scoreDetails;

    public static class ScoreItem {
        public String desc;
        public int personal;
        public int average;
        public String explain;
    }
}
