/*
 * Drives the student through the red-packet stages 10, 11 and 12 on the server's class clock and
 * checks what each stage puts in the live and full-screen frames. Stage 10 shows a countdown page
 * and an idle rain layer, stage 11 grants access, drops packets and opens the tapped one, and
 * stage 12 clears the rain and lists every haul. The server's record of received messages shows
 * which requests the screen sent at each step.
 */
package com.jalrorix.wangxiao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HongBaoTest {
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
    public void preparesGrabsAPacketAndShowsTheHaul() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        // from here animation frames come as the class clock moves on, not ahead of it
        ShadowChoreographer.setPaused(true);
        // The student's display name is read once here; the news line and the result row below are
        // both matched against it.
        String name = screen.getRoomData().getUser(Utils.getLongLoginUserId(screen)).name;

        // before the rain: the countdown page, and the rain layer that waits
        support.stage(screen, 10);
        // A fragment is in its frame before its view exists, so this waits for both views; view
        // returns null in either case.
        ClassTestSupport.until("the red packet pages", () -> view(screen, R.id.live_frame) != null && view(screen, R.id.fullscreen_frame) != null);
        assertTrue(ClassTestSupport.in(screen, R.id.live_frame) instanceof HongBaoPrepareFragment);
        assertEquals("抢红包", text(view(screen, R.id.live_frame), R.id.hong_bao_title));
        assertEquals("红包雨马上开始", text(view(screen, R.id.fullscreen_frame), R.id.hong_bao_tips));
        // During the countdown no access request may have gone out yet; it belongs to the rain
        // stage.
        assertTrue(support.server.received("get_hong_bao_access").isEmpty());

        // the rain: access is asked for and granted, packets fall, a tapped one is opened
        support.stage(screen, 11);
        // The tip text changes only once the rain is running, so it is awaited along with the
        // fragment and its view.
        ClassTestSupport.until("the rain", () -> ClassTestSupport.in(screen, R.id.fullscreen_frame) instanceof HongBaoFragment
                && view(screen, R.id.fullscreen_frame) != null && "快点落下的红包！".equals(text(view(screen, R.id.fullscreen_frame), R.id.hong_bao_tips)));
        View rain = view(screen, R.id.fullscreen_frame);
        assertEquals("红包雨来啦", text(view(screen, R.id.live_frame), R.id.hong_bao_title));
        ViewGroup packets = rain.findViewById(R.id.hong_bao_rain);
        // Packets are added to this container over time, so at least one child must exist before
        // the tap.
        ClassTestSupport.until("a falling packet", () -> packets.getChildCount() > 0);
        packets.getChildAt(0).performClick();
        ClassTestSupport.until("the packet's content", () -> rain.findViewById(R.id.hong_bao_gain).getVisibility() == View.VISIBLE);
        assertEquals("+3 学分", text(rain, R.id.hong_bao_gain));
        // One tap sends exactly one open request; a second would mean the packet was opened twice.
        assertEquals(1, support.server.received("open_hong_bao").size());
        View news = view(screen, R.id.live_frame);
        ClassTestSupport.until("the news", () -> ClassTestSupport.find(news, name + " 抢到了 3 学分") != null);

        // the result: the rain is gone and everyone's haul is listed, most packets first, with their credits
        support.stage(screen, 12);
        // Waiting for the summary tip ensures the result page has its data, not just its layout.
        ClassTestSupport.until("the result", () -> ClassTestSupport.in(screen, R.id.fullscreen_frame) == null
                && view(screen, R.id.live_frame) != null && "你抢到了 1 个红包，合计 3".equals(text(view(screen, R.id.live_frame), R.id.hong_bao_tips)));
        View result = view(screen, R.id.live_frame);
        assertEquals("抢红包结果", text(result, R.id.hong_bao_title));
        ViewGroup list = result.findViewById(R.id.hong_bao_list);
        // The list holds two rows, and the student with the single 3-credit packet ranks first and
        // is marked best luck.
        assertEquals(2, list.getChildCount());
        assertNotNull(ClassTestSupport.find(list, "1. " + name + "  1 个红包  合计 3  手气最佳"));
    }

    /**
     * The fragment is looked up twice, and null is returned when the frame is empty or its view is
     * not yet created.
     */
    private static View view(WangXiaoActivity screen, int frame) {
        return ClassTestSupport.in(screen, frame) == null ? null : ClassTestSupport.in(screen, frame).getView();
    }

    /**
     * Assumes the id exists under root and is a TextView; otherwise the call throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
