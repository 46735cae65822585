/*
 * Robolectric test of the homework page (ZuoYeFragment) that appears in live_frame after stage 15.
 * It checks the title, tips and items against fixed text, watches the countdown go down, and
 * checks that tapping an item starts a VIEW intent for its target.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrorix.wangxiao.bean.Zuoye;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZuoYeTest {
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
    public void showsTheHomeworkCountsDownAndOpensAnItem() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        support.stage(screen, 15);
        ClassTestSupport.until("the homework", () -> ClassTestSupport.in(screen, R.id.live_frame) instanceof ZuoYeFragment
                && ClassTestSupport.in(screen, R.id.live_frame).getView() != null);
        View page = ClassTestSupport.in(screen, R.id.live_frame).getView();
        // The stage's content is parsed as Zuoye, so the expected target is read from the same
        // data the page shows.
        Zuoye work = new Gson().fromJson(screen.currentStage.content, Zuoye.class);

        // the stage's homework: title, tips and the numbered items with their credit
        assertEquals("课后作业", text(page, R.id.title_view));
        assertEquals("完成作业可以获得学分", text(page, R.id.tips_view));
        ViewGroup items = page.findViewById(R.id.zuo_ye_list);
        assertEquals(2, items.getChildCount());
        assertEquals("1.完成\n课后练习", text(items.getChildAt(0), R.id.zuo_ye_title));
        assertEquals("+3学分", text(items.getChildAt(0), R.id.zuo_ye_score));
        assertEquals("2.复习\n课前预习", text(items.getChildAt(1), R.id.zuo_ye_title));
        assertEquals("+2学分", text(items.getChildAt(1), R.id.zuo_ye_score));

        // the stage's time left counts down
        ClassTestSupport.until("the countdown", () -> text(page, R.id.timer_text).matches("ICON0[12]:\\d\\d"));
        String shown = text(page, R.id.timer_text);
        ClassTestSupport.until("a second later", () -> !text(page, R.id.timer_text).equals(shown));
        // The strings have equal width, so an earlier time sorts lower; for example, "ICON01:58"
        // compared with "ICON01:59" is negative.
        assertTrue(text(page, R.id.timer_text).compareTo(shown) < 0);

        // an item opens its target, a web page
        while (shadowOf(ClassTestSupport.app()).getNextStartedActivity() != null) {
            // screens started before are passed over
        }
        items.getChildAt(0).findViewById(R.id.itemRoot).performClick();
        Intent opened = shadowOf(ClassTestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The intent's data must be the first exercise item's target.
        assertEquals(work.exercise.get(0).target, opened.getDataString());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
