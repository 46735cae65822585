/*
 * Robolectric test of leaving the class screen. Pressing back at three stages brings up an exit
 * dialog each time; the test checks the dialog's text and gives a stay or leave answer. Along the
 * way it makes grouping requests that the server refuses and expects toasts for them. After the
 * final leave, it checks that the server sees no connection, that the log is uploaded, and that
 * advancing the clock brings no new schedule request. Each test builds its own ClassTestSupport
 * and closes it afterwards.
 */
package com.jalrorix.wangxiao;

import android.os.Looper;

import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.jalrorix.wangxiao.ClassTestSupport.find;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static com.valletix.appstudent.ui.student.StudentTestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassLeaveTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** Presses back and answers the dialog it brings, after checking its text. */
    private static void back(WangXiaoActivity screen, String text, String answer) throws Exception {
        // The helper waits for the dialog to open and then to close, so the next step never finds
        // the previous dialog still showing.
        screen.onBackPressed();
        until("exit dialog", () -> dialog(screen) != null);
        assertNotNull(text, find(dialog(screen), text));
        StudentTestSupport.click(dialog(screen), answer);
        until("dialog closed", () -> dialog(screen) == null);
    }

    @Test
    public void backAsksWithTheStageTextsAndLeavingClosesTheSocketAndUploadsTheLog() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        // Answering with the stay option must leave the screen open.
        back(screen, "课程即将开始，现在退出可能会迟到，建议再耐心等待下哦！", "留在教室");
        assertFalse(screen.isFinishing());
        // five requests the server refuses before the grouping: its errors are counted for the log
        int toasts = ShadowToast.shownToastCount();
        // The toast count taken just before this loop means the wait below counts only toasts from
        // these five requests.
        for (int i = 0; i < 5; i++) {
            screen.chooseGroup();
        }
        until("errors", () -> ShadowToast.shownToastCount() >= toasts + 5);
        assertTrue(ShadowToast.showedToast("现在不能分组"));

        // Each stage set here brings its own exit text, and the last answer is the one that
        // finishes the screen.
        support.stage(screen, 4);
        back(screen, "当前正在上课中，退出将无法获得全勤学分，请不要退出教室哦！", "继续上课");
        support.stage(screen, 8);
        back(screen, "休息时间很短，不建议退出教室哦！", "去去就回");
        assertTrue(screen.isFinishing());

        // gone: the server sees the connection close, the log goes up, and no timer reconnects
        int schedules = support.server.received("get_schedule").size();
        support.student.leave(screen);
        until("socket closed", () -> support.server.getConnections().isEmpty());
        until("log uploaded", () -> !support.student.server.received("upload_log").isEmpty());
        // The main looper is advanced 45 s so any pending reconnect timer would fire, then the
        // test checks that there is still no connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        StudentTestSupport.settle(500);
        assertTrue(support.server.getConnections().isEmpty());
        assertEquals(schedules, support.server.received("get_schedule").size());
    }
}
