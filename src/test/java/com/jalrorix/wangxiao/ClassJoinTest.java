package com.jalrorix.wangxiao;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.appstudent.ui.student.StudentTestSupport;
import com.valletix.appstudent.ui.student.TodayLessonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassJoinTest {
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
    public void joinsSyncsTheClockReconnectsAfterSilenceAndShowsCloseCodes() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        // schedule, room and the clock from the server's pong
        assertEquals(1, support.server.received("get_schedule").size());
        assertEquals(1, support.server.received("get_room").size());
        ClassTestSupport.until("clock", () -> screen.timeChecked);
        assertTrue(Math.abs(screen.getCurrentTime() - (System.currentTimeMillis() - screen.start_time)) < 2000);
        assertEquals("课前预习", screen.currentStage.name);

        // 30 s without a message: the socket is opened again and asks for the schedule again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ClassTestSupport.until("reconnected", () -> support.server.received("get_schedule").size() == 2);

        // the lesson is reset: the screen tells why and its button leaves
        support.server.reset(ClassTestSupport.LESSON);
        ClassTestSupport.until("dialog", () -> StudentTestSupport.dialog(screen) != null);
        View dialog = StudentTestSupport.dialog(screen);
        assertNotNull(ClassTestSupport.find(dialog, "课程已重置\n错误码：3007"));
        StudentTestSupport.click(dialog, "退出");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void entersWithALoginThatIsNotInTheRoom() throws Exception {
        support.server.goTo(ClassTestSupport.LESSON, 0);
        TodayLessonActivity home = support.student.home();
        support.student.assign("[\"103\"]");
        support.student.logIn(home, 0);
        Intent intent = StudentTestSupport.started(WangXiaoActivity.class);
        // the tablet's login has turned to a student of another class when the class screen opens
        PreferenceUtil.setLongLoginUserId(ClassTestSupport.app(), 20002);
        WangXiaoActivity screen = support.student.open(WangXiaoActivity.class, intent);
        // the room comes without that user; the screen still goes on to the class's guide
        ClassTestSupport.until("the guide", () -> ClassTestSupport.find(screen.getWindow().getDecorView(),
                "点屏幕可以显示或隐藏操作栏，横屏时可以全屏观看") != null);
        assertEquals(View.GONE, screen.findViewById(R.id.zj_btn).getVisibility());
    }
}
