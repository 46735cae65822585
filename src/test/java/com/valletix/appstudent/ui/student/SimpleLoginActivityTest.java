/*
 * Tests SimpleLoginActivity, the member picker opened from a lesson card on the home screen. Tiles
 * show each member's login state, which UDP messages from other tablets update. Confirming a pick
 * posts a signed login to the server and, on success, starts LessonStartActivity with the user,
 * the schedule and the member list. Refused or failed logins keep the picker open. Login events
 * are collected from EventBus as in the lesson tests.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.MD5Util;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.holder.UserLoginBean;
import com.valletix.appstudent.model.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valletix.appstudent.ui.student.StudentTestSupport.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimpleLoginActivityTest {
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private StudentTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        support.close();
    }

    @Subscribe
    public void onLogin(UserLoginBean bean) {
        logins.add(bean.getUserId() + (bean.isLogin() ? " in" : " out"));
    }

    /** The member picker of today's first lesson of class 101, its members shown. */
    private SimpleLoginActivity picker() throws Exception {
        // Builds the picker from scratch: home, then class 101, then a tap on card 0, which is
        // today's first lesson.
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        MainLooper.idleUntil("card", () -> cards.findViewHolderForAdapterPosition(0) != null);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        SimpleLoginActivity login = support.follow(SimpleLoginActivity.class);
        RecyclerView members = login.findViewById(R.id.userList);
        // Waiting for holder 4 makes sure all five member tiles are bound before the tests index
        // them.
        MainLooper.idleUntil("members", () -> members.getAdapter() != null
                && members.findViewHolderForAdapterPosition(4) != null);
        return login;
    }

    private static View member(SimpleLoginActivity login, int position) {
        return ((RecyclerView) login.findViewById(R.id.userList)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String state(SimpleLoginActivity login, int position) {
        return ((TextView) member(login, position).findViewById(R.id.tvLogin)).getText().toString();
    }

    @Test
    public void studentPicksThemselvesAndLogsIn() throws Exception {
        SimpleLoginActivity login = picker();
        assertEquals("三年级数学A班（班级ID：101）", ((TextView) login.findViewById(R.id.tvClass)).getText().toString());
        // The picker lists five members: four students and the assistant at position 4.
        assertEquals(5, ((RecyclerView) login.findViewById(R.id.userList)).getAdapter().getItemCount());
        assertEquals("李小红", ((TextView) member(login, 0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("张小明", ((TextView) member(login, 1).findViewById(R.id.tvName)).getText().toString());
        assertEquals("未登录", state(login, 0));

        // 李小红 logs in on another tablet: locked here, and free again when she logs out there
        udp("{\"type\":\"login\",\"data\":{\"userId\":\"20002\"}}");
        MainLooper.idleUntil("locked", () -> state(login, 0).equals("已登录"));
        assertEquals(View.VISIBLE, member(login, 0).findViewById(R.id.mask).getVisibility());
        member(login, 0).findViewById(R.id.ivUserBg).performClick();
        // Tapping a locked tile opens no confirmation dialog.
        assertNull(StudentTestSupport.dialog(login));
        udp("{\"type\":\"logout\",\"data\":{\"userId\":\"20002\"}}");
        // The matching logout message unlocks the tile again.
        MainLooper.idleUntil("unlocked", () -> state(login, 0).equals("未登录"));

        member(login, 1).findViewById(R.id.ivUserBg).performClick();
        // The tile is marked selected before the confirmation dialog appears.
        assertEquals("已选中", state(login, 1));
        MainLooper.idleUntil("confirmation", () -> StudentTestSupport.dialog(login) != null);
        View dialog = StudentTestSupport.dialog(login);
        assertEquals("是否确认登录？", ((TextView) dialog.findViewById(R.id.lib_dialog_message)).getText().toString());
        StudentTestSupport.click(dialog, "确认");

        Intent start = StudentTestSupport.started(LessonStartActivity.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        User user = (User) start.getSerializableExtra("user");
        assertEquals("20001", user.user_id);
        // The chosen lesson is passed on with the member list, so the lesson screen needs no new
        // request for either.
        assertEquals(5001, ((VsCacheEntity) start.getParcelableExtra("schedule")).schedule_id);
        assertEquals(5, ((List<?>) start.getSerializableExtra("user_list")).size());
        Map<String, String> sent = support.server.received("login").get(0);
        assertEquals("学生", sent.get("type"));
        assertEquals("20001", sent.get("user_id"));
        // The sign is the MD5 of dev_id followed by the sent time plus one: dev_id "d" with time
        // "1000" is signed as md5("d1001").
        assertEquals(MD5Util.md5(sent.get("dev_id") + (Long.parseLong(sent.get("time")) + 1)), sent.get("sign"));
        // the other tablets are told, and keep being told
        MainLooper.idleUntil("login announced", () -> logins.contains("20001 in"));
    }

    @Test
    public void refusedOrFailedLoginKeepsThePicker() throws Exception {
        SimpleLoginActivity login = picker();
        // the assistant's tile: the server knows no such student
        member(login, 4).findViewById(R.id.ivUserBg).performClick();
        MainLooper.idleUntil("confirmation", () -> StudentTestSupport.dialog(login) != null);
        StudentTestSupport.click(StudentTestSupport.dialog(login), "确认");
        MainLooper.idleUntil("refused", () -> "学员不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // With the server stopped, the request fails; the picker shows the network toast and stays
        // open.
        support.server.stop();
        member(login, 0).findViewById(R.id.ivUserBg).performClick();
        MainLooper.idleUntil("confirmation", () -> StudentTestSupport.dialog(login) != null);
        StudentTestSupport.click(StudentTestSupport.dialog(login), "确认");
        MainLooper.idleUntil("network error", () -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
