package com.jalrorix.wangxiao.bean;

/**
 * Content of a video stage.
 */
public class Video {
    public String url;
    /** ms into the video where the stage starts */
    public int video_start_at;
}
