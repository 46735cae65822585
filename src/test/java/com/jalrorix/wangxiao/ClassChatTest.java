package com.jalrorix.wangxiao;

import android.view.View;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The class as the lesson screen opens it (no chat, hasIM=false, im_banned=true): a classmate's
 * coming and going and the flowers sent through the class socket reach the screen; likes in the
 * after-class rank list go through the socket both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassChatTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    private static boolean shows(WangXiaoActivity screen, String text) {
        return ClassTestSupport.find(screen.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void classmateComesSendsAFlowerAndLeavesWhileChatAndDanmuStayOff() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        ClassTestSupport.until("who is in", () -> shows(screen, "1/2人已进入教室"));
        assertTrue(shows(screen, "鲜花：1280朵"));
        // no chat in this class: no input to type or @-mention in
        assertEquals(View.GONE, screen.getMainFragment().chatInput.getVisibility());

        WebSocketClient classmate = support.classmate(20005);
        ClassTestSupport.until("classmate in", () -> shows(screen, "2/2人已进入教室"));
        assertTrue(screen.getRoomData().getUser(20005).living);

        // his flower to the teacher goes through the server and the teacher's count on the lesson tab goes up
        classmate.send("{\"type\":\"flower_to_user\",\"data\":{\"target_user_id\":30001,\"count\":1}}");
        ClassTestSupport.until("flower counted", () -> shows(screen, "鲜花：1281朵"));
        assertEquals("20005", support.server.received("flower_to_user").get(0).get("user_id"));

        classmate.closeBlocking();
        ClassTestSupport.until("classmate gone", () -> shows(screen, "1/2人已进入教室"));
        assertFalse(screen.getRoomData().getUser(20005).living);
        // turned to landscape the class goes full screen, where danmu have room; without chat the
        // danmu layer is never switched on, so none of this shows as danmu
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        ClassTestSupport.until("full screen", () -> screen.getScreenMode() == 2);
        assertFalse(screen.findViewById(R.id.wx_danmakuView).isShown());
    }

    @Test
    public void likesInTheReportsRankListGoBothWays() throws Exception {
        // after class, both students in their teams; the report's rank button shows the teams' members
        support.server.goTo(ClassTestSupport.LESSON, 16);
        WebSocketClient classmate = support.classmate(20005);
        WangXiaoActivity screen = support.enter(16);
        View root = screen.getWindow().getDecorView();
        ClassTestSupport.until("report", () -> screen.findViewById(R.id.btn_rank) != null);
        screen.findViewById(R.id.btn_rank).performClick();
        ClassTestSupport.until("rank list", () -> ClassTestSupport.find(root, "陈小强") != null && ClassTestSupport.find(root, "我") != null);

        // a like for the classmate goes through the server and his count shows it
        View row = (View) ClassTestSupport.find(root, "陈小强").getParent();
        row.findViewById(R.id.wx_ke_hou_item_favor).performClick();
        ClassTestSupport.until("liked", () -> "1".equals(((TextView) row.findViewById(R.id.itv_favor)).getText().toString()));
        assertEquals("20005", support.server.received("dian_zan").get(0).get("target_user_id"));
        assertFalse(row.findViewById(R.id.wx_ke_hou_item_favor).isEnabled());

        // his like for the user shows on the user's own row
        classmate.send("{\"type\":\"dian_zan\",\"data\":{\"target_user_id\":20001,\"from_user_id\":20005}}");
        View mine = (View) ClassTestSupport.find(root, "我").getParent();
        ClassTestSupport.until("liked back", () -> "1".equals(((TextView) mine.findViewById(R.id.itv_me)).getText().toString()));
    }
}
