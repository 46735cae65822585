/*
 * Serializable lesson menu entry that tracks finish and reward flags plus a gift score. Its
 * equality depends only on name.
 */
package com.valletix.appstudent.model;

import android.text.TextUtils;

import java.io.Serializable;

public class LessonMenu implements Serializable {
    public String name;
    public String group;
    public String url;
    public String icon;
    public int is_finish;
    public int is_received;// 是否奖励
    public int gift_score;


    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null names as equal.
        return obj instanceof LessonMenu && TextUtils.equals(((LessonMenu) obj).name, name);
    }
}
