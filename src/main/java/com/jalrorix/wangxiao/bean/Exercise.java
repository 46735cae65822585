package com.jalrorix.wangxiao.bean;

import java.util.List;

public class Exercise {
    public long id;
    public Question question;
    public List<OptionsBean> options;
    public List<ContentBean> source_sequence;
    public List<ContentBean> destination_sequence;
    public int max_duration;

    public static class Question {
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
