/*
 * Fills the window with a MediaVideoFragment for the inherited video_url.
 */
package com.valletix.appstudent.ui.web;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.MediaVideoFragment;

/**
 * The video of the video_url extra, on the class's player.
 */
@Route(path = "/jalrorix/openVideoPlayer")
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity gets its fragment back from the fragment manager; adding it again
        // would replace it with a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MediaVideoFragment.newInstance(video_url, 0, false))
                    .commit();
        }
    }
}
