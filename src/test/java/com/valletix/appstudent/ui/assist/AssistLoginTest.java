/*
 * Tests the assistant login reached from the tablet's home screen, against the local school
 * server. A demo account returns home showing demo lessons, while the assistant's account opens
 * his screen with name, rating and avatar extras. Empty fields and a wrong password are refused,
 * and the empty ones send no request. Once the control client has heard a lock, a login asks for
 * confirmation first, and cancelling it sends nothing. RxJava's computation scheduler is replaced
 * by a test clock, so timed work moves only when the test advances it.
 */
package com.valletix.appstudent.ui.assist;

import android.content.Intent;
import android.widget.EditText;

import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The assistant's login from the tablet's home screen, against the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public class AssistLoginTest {
    /**
     * Time on this scheduler moves only through advanceTimeBy. setUp installs it for every
     * computation scheduler, and tearDown resets the plugins.
     */
    private final TestScheduler clock = new TestScheduler();
    private SchoolServer server;
    private TodayLessonActivity home;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The home screen launches after the clock is installed, so its timed work already runs on
        // the test clock.
        home = Screens.launch(TodayLessonActivity.class, null).get();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        RxJavaPlugins.reset();
        // The control client is a singleton shared across tests, stopped here so nothing it heard
        // carries over.
        ControlClient.getInstance().stop();
        server.stop();
    }

    private LoginActivity openLogin() {
        home.findViewById(R.id.ivLogin).performClick();
        // Returns the LoginActivity that the home screen started on the click.
        return Screens.next(home, LoginActivity.class);
    }

    private static void enter(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void demoProfileGoesHomeWithDemoLessonsAndAssistantOpensHisHome() throws Exception {
        LoginActivity login = openLogin();
        enter(login, "13800000009", "demo123");
        MainLooper.idleUntil("demo lesson at home", () -> Screens.shown(home, "体验课 趣味数学") != null);
        assertTrue(login.isFinishing());
        // The demo login finishes without starting a screen, so the home screen underneath is the
        // one that shows the demo lessons.
        assertNull(shadowOf(login).getNextStartedActivity());

        LoginActivity again = openLogin();
        // the last account that logged in is filled in
        assertEquals("13800000009", ((EditText) again.findViewById(R.id.et_user)).getText().toString());
        enter(again, "13800000001", "teach123");
        MainLooper.idleUntil("assistant home", again::isFinishing);
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(AssistMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("王老师", main.getStringExtra("name"));
        assertEquals(45f, main.getFloatExtra("user_rate", 0), 0);
        assertNotNull(main.getStringExtra("head_img"));
        // Index 1 is the assistant's attempt, since the demo login was the first request logged.
        // The account type and the password are sent as entered.
        Map<String, String> sent = server.received("login").get(1);
        assertEquals("助教", sent.get("type"));
        assertEquals("teach123", sent.get("password"));
    }

    @Test
    public void fieldsAndPasswordAreCheckedAndAnotherAssistantsLockIsConfirmedFirst() throws Exception {
        LoginActivity login = openLogin();
        enter(login, "", "");
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        enter(login, "13800000001", "");
        assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());
        // Neither empty case reaches the server.
        assertTrue(server.received("login").isEmpty());
        enter(login, "13800000001", "teach12");
        MainLooper.idleUntil("refused", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // another assistant's screen on this network sends "lock" (over loopback this tablet hears its own)
        ControlClient.getInstance().startLock();
        // Each poll moves the clock ten seconds so the control client's timed work runs, until the
        // client reports online.
        MainLooper.idleUntil("lock heard", () -> {
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            return ControlClient.getInstance().isOnline();
        });
        ControlClient.getInstance().stopLock();
        enter(login, "13800000001", "teach123");
        // With a lock heard, the correct password brings up a dialog instead of logging in, and
        // cancelling it finishes the login screen.
        Screens.press(login, "取消");
        assertTrue(login.isFinishing());
        // Only the wrong-password attempt was sent; the cancelled login made no request.
        assertEquals(1, server.received("login").size());

        LoginActivity again = openLogin();
        enter(again, "13800000001", "teach123");
        // A new login screen asks again, and confirming goes on to the assistant's screen.
        assertNotNull(Screens.dialog(again, "登录提醒"));
        Screens.press(again, "确认");
        MainLooper.idleUntil("assistant home", again::isFinishing);
        assertEquals(AssistMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
