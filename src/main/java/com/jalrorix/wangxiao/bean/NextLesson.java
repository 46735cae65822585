/*
 * Holds the next lesson's text fields as the next-lesson request returns them.
 */
package com.jalrorix.wangxiao.bean;

public class NextLesson {
    public String tips;
    public String time;
    public String name;
    public String desc;
}
