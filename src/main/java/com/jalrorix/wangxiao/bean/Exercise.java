package com.jalrorix.wangxiao.bean;

import java.util.List;

public class Exercise {
    public long id;
    public Question question;
    public List<OptionsBean> options;
    public List<ContentBean> source_sequence;
    public List<ContentBean> destination_sequence;
    public int max_duration;
    /** content of the right option (a sequence exercise is right in the order of destination_sequence) */
    public String answer;
    /** points for the right answer */
    public int score;

    public static class Question {
        /** the question's text */
        public String content;
        /** "图片" or "语音" */
        public String attach_type;
        public String attach;
        public String reference;
    }

    public static class OptionsBean {
        public String content_type;
        public String content;
    }

    public static class ContentBean {
        public String content_type;
        public String content;
    }
}
