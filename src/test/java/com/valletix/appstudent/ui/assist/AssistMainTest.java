/*
 * Checks the assistant's home screen, opened with the shared login extras. One test verifies the
 * header, the locked two-page pager and its menu buttons, the log upload from a long press on the
 * version, and the confirmation asked before leaving. The other test runs the tablet's home
 * alongside, so a lock sent over loopback ends the session. Private fields of the rating bar and
 * the control client are read by reflection. RxJava time is driven by a test clock in the second
 * test.
 */
package com.valletix.appstudent.ui.assist;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.Logger;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The assistant's home screen as the login opens it. */
@RunWith(RobolectricTestRunner.class)
public class AssistMainTest {
    /**
     * Installed only by the lock test; tearDown resets the plugins in either case.
     */
    private final TestScheduler clock = new TestScheduler();
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        RxJavaPlugins.reset();
        ControlClient.getInstance().stop();
        server.stop();
    }

    @Test
    public void homeShowsTheAssistantSwitchesPagesUploadsTheLogAndLeaves() throws Exception {
        // as the login opens it for the assistant 13800000001
        AssistMainActivity main = AssistClassesTest.openHome().get();

        assertEquals("王老师", ((TextView) main.findViewById(R.id.assist_name)).getText().toString());
        // Read by reflection from the bar's private field named rating. The user_rate extra of 45
        // shows as 4.5, a tenth of it.
        Field rating = ScaleRatingBar.class.getDeclaredField("rating");
        rating.setAccessible(true);
        assertEquals(4.5f, rating.getFloat(main.findViewById(R.id.assist_rating)), 0);
        assertTrue(main.findViewById(R.id.assist_avatar).isShown());

        HackyViewPager pager = main.findViewById(R.id.assist_pager);
        assertTrue(pager.getAdapter() instanceof AssistPagerAdapter);
        assertTrue(((AssistPagerAdapter) pager.getAdapter()).getItem(0) instanceof AssistDeviceFragment);
        assertTrue(((AssistPagerAdapter) pager.getAdapter()).getItem(1) instanceof AssistNetworkFragment);
        long now = SystemClock.uptimeMillis();
        // A touch-down that the pager does not handle shows that swiping is locked; pages are
        // switched through the menu buttons below.
        assertFalse("a swipe moves a locked pager", pager.onTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        // Each menu click needs a main-looper idle before the page index and the indicator bars
        // are checked.
        main.findViewById(R.id.assist_network_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.assist_network_indicator_bar).isShown());
        assertFalse(main.findViewById(R.id.assist_device_indicator_bar).isShown());
        // The speed-test button's label serves as proof that the network page is on screen.
        assertNotNull("the network page is up", Screens.shown(main, "开始测速"));
        main.findViewById(R.id.assist_device_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.assist_device_indicator_bar).isShown());
        assertFalse(main.findViewById(R.id.assist_network_indicator_bar).isShown());

        // a long press on the version sends the log, once confirmed
        Logger.e("assistant home test");
        // The line logged just above must appear in the uploaded log, which ties the upload to
        // this run.
        View version = main.findViewById(R.id.assist_version);
        assertTrue(((TextView) version).getText().toString().startsWith("版本：V"));
        version.performLongClick();
        Screens.press(main, "确定");
        MainLooper.idleUntil("log upload", () -> "日志上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.received("upload_log").get(0).get("log").contains("assistant home test"));

        // leaving asks first
        main.findViewById(R.id.assist_lesson_menu).performClick();
        // Cancelling keeps the screen open; the second attempt confirms and finishes it.
        Screens.press(main, "取消");
        assertFalse(main.isFinishing());
        main.findViewById(R.id.assist_lesson_menu).performClick();
        Screens.press(main, "确认");
        assertTrue(main.isFinishing());
    }

    @Test
    public void anotherAssistantsLockEndsTheSessionAfterTheFirstTenSeconds() throws Exception {
        // Installed before the home screen launches, so the control client's timed work runs on
        // the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // the tablet's home runs the UDP control; over loopback the "lock" this screen sends comes
        // back as another assistant's would
        Screens.launch(TodayLessonActivity.class, null);
        AssistMainActivity main = AssistClassesTest.openHome().get();
        // lastLockTime is private. Read by reflection, it becomes nonzero once the client has
        // heard a lock.
        Field lastLock = ControlClient.class.getDeclaredField("lastLockTime");
        lastLock.setAccessible(true);
        // The clock moves three seconds per poll until a lock is heard, and the screen must still
        // be open at that point.
        MainLooper.idleUntil("a lock heard", () -> {
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            return lastLock.getLong(ControlClient.getInstance()) != 0;
        });
        assertFalse(main.isFinishing());

        // Ten more seconds end the session and raise the toast.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        MainLooper.idleUntil("session ended", main::isFinishing);
        assertEquals("当前WIFI下有其他助教登录，您被退出登录", ShadowToast.getTextOfLatestToast());
    }
}
