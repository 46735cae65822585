/*
 * Robolectric tests of the after-class report (KeHouFragment) and of the gap line in
 * WxScoreAdapter's rows. Each test gets its own ClassTestSupport, built in setUp and closed in
 * tearDown. The two class tests enter the class, open a classmate socket, move to stage 16 and
 * wait for the report in live_frame. They then step through its pages, closing each with btn_close
 * before waiting for the next. The adapter test builds a RecyclerView by hand and forces its
 * layout, so it needs no class at all.
 */
package com.jalrorix.wangxiao;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.wangxiao.adapter.WxScoreAdapter;
import com.jalrorix.wangxiao.bean.ClassScore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.jalrorix.wangxiao.ClassTestSupport.find;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeHouTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Casts the view found by id to TextView. A missing id gives a NullPointerException and a view
     * of another type gives a ClassCastException, either of which fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void walksPkRanksWithLikesScoreTeacherThenTabsAndFeedback() throws Exception {
        // The classmate joins before the stage moves on. The like on row 0 of the opponents' list
        // is later checked against this id, 20005.
        WangXiaoActivity screen = support.enter(15);
        WebSocketClient classmate = support.classmate(20005);
        support.stage(screen, 16);
        until("report", () -> ClassTestSupport.in(screen, R.id.live_frame) instanceof KeHouFragment);
        // The report view is read once, and every later find and click searches this one tree.
        View report = ClassTestSupport.in(screen, R.id.live_frame).getView();

        // PK page from pk_info: own team on the left
        until("pk", () -> find(report, "闪电队") != null && find(report, "火箭队") != null);
        // By the time the PK page shows, the server has recorded exactly one pk_info request.
        assertEquals(1, support.server.received("pk_info").size());
        report.findViewById(R.id.btn_close).performClick();

        // two rank lists (no MVP with fewer than five in the team); a like goes out and comes back
        RecyclerView opponents = report.findViewById(R.id.wx_ke_hou_pk_list2);
        // findViewHolderForAdapterPosition returns null until the list has laid out row 0, so the
        // test polls for it.
        until("ranks", () -> opponents.findViewHolderForAdapterPosition(0) != null);
        View row = opponents.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("陈小强", text(row, R.id.wx_ke_hou_rank_item_name));
        row.findViewById(R.id.wx_ke_hou_item_favor).performClick();
        // The holder is fetched again on each poll because a rebind after the like may give
        // position 0 a different ViewHolder.
        until("liked", () -> text(opponents.findViewHolderForAdapterPosition(0).itemView, R.id.itv_favor).equals("1"));
        // The first dian_zan message the server received names the tapped row's classmate as
        // target_user_id.
        assertEquals("20005", support.server.received("dian_zan").get(0).get("target_user_id"));
        report.findViewById(R.id.btn_close).performClick();

        // credit report: rows through WxScoreAdapter, explanation on tap
        until("score", () -> find(report, "团队胜利学分") != null);
        assertEquals("超过本班0%的同学", text(report, R.id.wx_ke_hou_rank_rate));
        ((View) find(report, "答题学分").getParent()).performClick();
        assertEquals("课堂练习的得分", text(report, R.id.tvExplain));
        report.findViewById(R.id.btn_close).performClick();

        // teacher comment from the medal query; the medal button stays hidden in forced fullscreen
        until("comment", () -> report.findViewById(R.id.tv_ke_hou_teacher_comment_detail) != null
                && text(report, R.id.tv_ke_hou_teacher_comment_detail).endsWith("下节课再见！"));
        // The teacher comment is checked together with exactly one reward_task request at the
        // server.
        assertEquals(1, support.server.received("reward_task").size());
        assertEquals(View.GONE, report.findViewById(R.id.btnAward).getVisibility());
        report.findViewById(R.id.btn_close).performClick();

        // tab 0: the plugin's exercise review with the class's exercises
        until("review", () -> find(report, "第1题  1/2 和 1/3 哪个大？\n正确答案：1/2") != null);
        // next lesson and homework tabs (tab taps are throttled to one a second)
        until("next lesson", () -> {
            report.findViewById(R.id.tab2_bg).performClick();
            return find(report, "本班暂无后续课程") != null;
        });
        until("homework", () -> {
            report.findViewById(R.id.tab3_bg).performClick();
            return find(report, "1.完成\n课后练习") != null;
        });

        // the feedback page shows the survey link
        until("feedback", () -> {
            report.findViewById(R.id.btn_feedback).performClick();
            return report.findViewById(R.id.content_frame2).getVisibility() == View.VISIBLE;
        });
        // Pages inside the report are child fragments of KeHouFragment, so they are looked up
        // through its child FragmentManager, not the activity's.
        FragmentManager pages = ClassTestSupport.in(screen, R.id.live_frame).getChildFragmentManager();
        until("page", () -> pages.findFragmentById(R.id.content_frame2) instanceof AbsWebViewFragment
                && pages.findFragmentById(R.id.content_frame2).getView() != null);
        // The web fragment's root view is the WebView itself.
        WebView page = (WebView) pages.findFragmentById(R.id.content_frame2).getView();
        // Robolectric's WebView shadow records the last URL loaded, which must equal the
        // activity's "survey" entry.
        assertEquals(screen.getHttpUrls().get("survey"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theScoreGapShowsAgainAfterTheReview() {
        // A bare Activity is enough as context because no class screen takes part.
        Activity page = Robolectric.setupActivity(Activity.class);
        ClassScore.ScoreItem item = new ClassScore.ScoreItem();
        item.desc = "答题学分";
        item.personal = 30;
        item.average = 25;
        // Built with true as its second argument, the row starts with its gap INVISIBLE; the gap
        // shows only after setIsReview(false).
        WxScoreAdapter adapter = new WxScoreAdapter(page, true, Collections.singletonList(item), null);
        RecyclerView rows = new RecyclerView(page);
        rows.setLayoutManager(new LinearLayoutManager(page));
        rows.setAdapter(adapter);
        // The RecyclerView is in no window, so nothing lays it out; measuring and laying it out at
        // 800x600 makes it bind row 0.
        Runnable layout = () -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 800, 600);
        };
        layout.run();
        View gap = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wx_ke_hou_score_gap);
        assertEquals(View.INVISIBLE, gap.getVisibility());

        // the same row, review off
        adapter.setIsReview(false);
        // notifyDataSetChanged plus another layout pass rebinds row 0 with the new flag. The
        // holder is then looked up again, since the old one may have been recycled.
        adapter.notifyDataSetChanged();
        layout.run();
        gap = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wx_ke_hou_score_gap);
        assertEquals(View.VISIBLE, gap.getVisibility());
        // Worked example: personal 30 minus average 25 gives the 5 in the text.
        assertEquals("比班级平均分高5", ((TextView) gap).getText().toString());
    }

    /** What the screen's event handlers threw; the bus only logs it. */
    public static class Thrown {
        /**
         * Filled on the thread EventBus delivers on, and read only after unregister.
         */
        final List<Throwable> list = new ArrayList<>();

        /**
         * EventBus posts a SubscriberExceptionEvent when another subscriber's method throws, so
         * registering this collects those throwables.
         */
        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            list.add(event.throwable);
        }
    }

    @Test
    public void aLikeBeforeAnyMvpPageIsTakenWithoutError() throws Exception {
        WangXiaoActivity screen = support.enter(15);
        support.classmate(20005);
        support.stage(screen, 16);
        until("report", () -> ClassTestSupport.in(screen, R.id.live_frame) instanceof KeHouFragment);
        View report = ClassTestSupport.in(screen, R.id.live_frame).getView();
        until("pk", () -> find(report, "火箭队") != null);
        report.findViewById(R.id.btn_close).performClick();

        // the teams are too small for an MVP page; the like on the rank list comes back
        RecyclerView opponents = report.findViewById(R.id.wx_ke_hou_pk_list2);
        until("ranks", () -> opponents.findViewHolderForAdapterPosition(0) != null);
        // Registered only around the like, so only throwables raised while the like is handled are
        // collected.
        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);
        opponents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wx_ke_hou_item_favor).performClick();
        until("liked", () -> text(opponents.findViewHolderForAdapterPosition(0).itemView, R.id.itv_favor).equals("1"));
        EventBus.getDefault().unregister(thrown);
        // Comparing the list's toString with "[]" puts any collected throwables into the failure
        // message.
        assertEquals("[]", thrown.list.toString());
    }
}
