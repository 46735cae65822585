package com.jalrorix.wangxiao;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jalrorix.wangxiao.ClassTestSupport.in;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassStageTest {
    private static final String[] MUSIC = {"01课前预习-背景音乐.mp3", "02分组-背景音乐.mp3",
            "05抢红包-背景音乐.mp3", "08公布结果-背景音乐.mp3"};
    private ClassTestSupport support;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
        // each player of the screen, and the asset it was given (known by where it starts in the package)
        Map<Long, String> assets = new HashMap<>();
        List<DataSource> sounds = new ArrayList<>(Collections.singletonList(DataSource.toDataSource("sound")));
        for (String name : MUSIC) {
            sounds.add(DataSource.toDataSource(name));
            try (AssetFileDescriptor fd = ClassTestSupport.app().getAssets().openFd(Uri.encode(name))) {
                assets.put(fd.getStartOffset(), name);
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, "sound"));
        // the screen's sounds play; the lesson's video can't be loaded
        ShadowMediaPlayer.setMediaInfoProvider(source -> sounds.contains(source) ? new ShadowMediaPlayer.MediaInfo(600000, 0) : null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** The background music playing (looped), or null. */
    private String music() {
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            for (String name : MUSIC) {
                if (shadow.getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()
                        && DataSource.toDataSource(name).equals(shadow.getDataSource())) {
                    return name;
                }
            }
        }
        return null;
    }

    @Test
    public void eachStageShowsItsFragmentsAndMusicAndItsTimerMovesOn() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        until("preview", () -> in(screen, R.id.live_frame) instanceof PreviewFragment);
        assertEquals("01课前预习-背景音乐.mp3", music());

        support.stage(screen, 2);
        until("grouping", () -> in(screen, R.id.live_frame) instanceof FenZuFragment);
        assertEquals("02分组-背景音乐.mp3", music());
        // its 15 s run out on the stage timer: the next stage begins before the server's clock is there
        for (int i = 0; i < 16 && screen.currentStage.index == 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("分组结果公示", screen.currentStage.name);

        // the break shows the video alone, without music
        support.stage(screen, 8);
        until("break", () -> in(screen, R.id.live_frame) == null && in(screen, R.id.video_frame) instanceof MediaVideoFragment);
        assertNull(music());

        // its surface comes up while the red packets' stage waits on the main thread: the player
        // fails, and its errors are still posted when that stage removes it
        MediaVideoFragment video = (MediaVideoFragment) in(screen, R.id.video_frame);
        support.server.goTo(ClassTestSupport.LESSON, 10);
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 16, 9);
        support.stage(screen, 10);
        until("red packets", () -> in(screen, R.id.live_frame) instanceof HongBaoPrepareFragment
                && in(screen, R.id.fullscreen_frame) instanceof HongBaoFragment);
        assertEquals("05抢红包-背景音乐.mp3", music());

        support.stage(screen, 16);
        until("report", () -> in(screen, R.id.live_frame) instanceof KeHouFragment
                && in(screen, R.id.fullscreen_frame) == null);
        assertEquals("08公布结果-背景音乐.mp3", music());
    }
}
