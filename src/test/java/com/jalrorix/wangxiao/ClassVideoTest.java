package com.jalrorix.wangxiao;

import android.graphics.SurfaceTexture;
import android.view.View;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.jalrorix.wangxiao.ClassTestSupport.in;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClassVideoTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void videoStagePlaysAtTheClassClockAndChecksAndChangesItsLine() throws Exception {
        // a player that knows any video of an hour
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        WangXiaoActivity screen = support.enter(7);
        until("player", () -> in(screen, R.id.video_frame) instanceof MediaVideoFragment);
        MediaVideoFragment video = (MediaVideoFragment) in(screen, R.id.video_frame);
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 16, 9);
        until("video plays", video::isPlaying);
        // the second lecture goes on from 600 s into the lesson video, kept in step with the class clock
        assertTrue(video.getVideoCurrentPosition() > 600000);
        until("in step", () -> Math.abs(screen.getCurrentTime() - screen.currentStage.start_at + 600000
                - video.getVideoCurrentPosition()) < 1000);

        // the length of the video as loaded is checked against its size on the school server
        until("video size", () -> PreferenceUtil.getVideoSize(screen, "lesson-5301.mp4") > 0);
        assertEquals("lesson-5301.mp4", support.student.server.received("app/video-size").get(0).get("video"));
        assertSame(video, in(screen, R.id.video_frame));

        // another line, as the user picks it: the player is built again on that host
        screen.changeLine();
        until("lines", () -> StudentTestSupport.dialog(screen) != null);
        View lines = StudentTestSupport.dialog(screen);
        StudentTestSupport.click(lines, "线路二");
        until("new player", () -> in(screen, R.id.video_frame) != video);
        MediaVideoFragment moved = (MediaVideoFragment) in(screen, R.id.video_frame);
        assertTrue(moved.getUrl(), moved.getUrl().startsWith("http://localhost:"));
    }
}
