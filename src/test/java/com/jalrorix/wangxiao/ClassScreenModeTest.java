package com.jalrorix.wangxiao;

import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.jalrorix.wangxiao.ClassTestSupport.in;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassScreenModeTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** The device turned: the screen handles the change itself (configChanges). */
    private static void turn(WangXiaoActivity screen, int orientation, String qualifier) throws Exception {
        Configuration config = new Configuration(screen.getResources().getConfiguration());
        config.orientation = orientation;
        RuntimeEnvironment.setQualifiers(qualifier);
        screen.onConfigurationChanged(config);
        until("turned", () -> true);
    }

    private static boolean fullScreen(WangXiaoActivity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void portraitTabsThenForcedFullScreenWhoseControlBarComesAndGoes() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        until("preview", () -> in(screen, R.id.live_frame) instanceof PreviewFragment);
        // portrait: the tabs under the video, points and lesson (this class has no chat)
        assertEquals(0, screen.getScreenMode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tab_frame).getVisibility());
        ViewPager pager = screen.findViewById(R.id.tab_vp);
        PageAdapter pages = (PageAdapter) pager.getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getFragment(0) instanceof TabPointFragment && pages.getFragment(0).getUserVisibleHint());
        StudentTestSupport.click(screen.findViewById(R.id.tabs), "课程");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pages.getFragment(1) instanceof TabLessonFragment && pages.getFragment(1).getUserVisibleHint());

        // on its side: full screen, as the lesson forces it, without status bar or tabs
        turn(screen, Configuration.ORIENTATION_LANDSCAPE, "+land");
        assertEquals(2, screen.getScreenMode());
        assertTrue(fullScreen(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.tab_frame).getVisibility());
        // its control bar hides after 3 s; a tap on the stage brings it back for 3 s more
        View bar = screen.findViewById(R.id.control_bar_full);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bar.getVisibility());
        in(screen, R.id.live_frame).getView().performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bar.getVisibility());
        // back doesn't leave a forced full screen: it asks whether to leave the class
        screen.onBackPressed();
        until("exit dialog", () -> StudentTestSupport.dialog(screen) != null);
        assertEquals(2, screen.getScreenMode());
        StudentTestSupport.click(StudentTestSupport.dialog(screen), "留在教室");

        // upright again: the tabs and the status bar are back
        turn(screen, Configuration.ORIENTATION_PORTRAIT, "+port");
        assertEquals(0, screen.getScreenMode());
        assertFalse(fullScreen(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tab_frame).getVisibility());
    }
}
