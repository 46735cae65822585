package com.jalrorix.wangxiao.util.guide;

/**
 * One onboarding hint: the key it is remembered under once seen, and its text.
 */
public class GuideInfo {
    public static final GuideInfo SCORE_REPORT = new GuideInfo("score_report", "点问号可以查看这项学分的说明");
    public static final GuideInfo GROUP_RESULT = new GuideInfo("group_result", "点队员的头像可以查看他的信息");
    public static final GuideInfo SEND_FLOWER = new GuideInfo("send_flower", "在这里可以给老师送鲜花");
    public static final GuideInfo WATCH_TEACHER_INFO = new GuideInfo("watch_teacher_info", "点老师的头像可以查看老师的介绍");

    final String key;
    final String text;

    GuideInfo(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
