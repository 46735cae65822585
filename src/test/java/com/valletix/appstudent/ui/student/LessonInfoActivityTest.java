/*
 * Tests LessonInfoActivity, the study screen opened from the lesson screen's tools. Its expandable
 * menu list and its view pager are kept in step: tapping a menu row selects the matching pager
 * page, and each page is a WebView loading that menu's URL from the fake server. The helpers find
 * rows by their text and reach pager pages through their fragment tags.
 */
package com.valletix.appstudent.ui.student;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonInfoActivityTest {
    private StudentTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** The web page of the pager's page at that position. */
    private static WebView web(LessonInfoActivity info, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so a page
        // can be found without touching the adapter. The result is null until the page has been
        // created.
        Fragment page = info.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return (WebView) page.getView();
    }

    private static View row(ExpandableListView list, String text) throws Exception {
        // Waits until the text is bound somewhere in the list before walking the view tree.
        MainLooper.idleUntil(text, () -> StudentTestSupport.find(list, text) != null);
        View view = StudentTestSupport.find(list, text);
        // Climbs from the matching text view up to the list's direct child, because only that row
        // view has a list position.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tap(ExpandableListView list, String text) throws Exception {
        View row = row(list, text);
        // Clicking through the list's own position and item id sends the tap through the list's
        // item-click path, as a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void studyPagesOpenOnTheChosenMenu() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        // Logs in on card 1, the lesson later today. The menus field is then polled because the
        // menus arrive asynchronously.
        LessonStartActivity lesson = support.logIn(home, 1);
        MainLooper.idleUntil("menus", () -> StudentTestSupport.get(lesson, "lessonMenus") != null);
        lesson.findViewById(R.id.ivRank).performClick();
        LessonInfoActivity info = support.follow(LessonInfoActivity.class);

        assertEquals("第二课 分数的大小", ((TextView) info.findViewById(R.id.tvLessonName)).getText().toString());
        assertEquals("张小明", ((TextView) info.findViewById(R.id.tvName)).getText().toString());
        // before the lesson: no homework group; the study group opened on the ranking
        ExpandableListView list = info.findViewById(R.id.lessonInfoList);
        // Only two groups exist before the lesson; the test later taps a group that expands as
        // group 0.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
        ImageView studyIcon = row(list, "学习情况").findViewById(R.id.ivGroupImg);
        assertEquals(R.drawable.stu_lesson_study, shadowOf(studyIcon.getDrawable()).getCreatedFromResId());
        // The highlight is a solid color drawable on the row itself, here the ranking row that
        // opened the screen.
        assertEquals(0xff7c1ed7, ((ColorDrawable) row(list, "PK排行榜").getBackground()).getColor());
        ViewPager pager = info.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
        // Waiting for page 4, the last of the five, makes sure the pages checked below have been
        // created.
        MainLooper.idleUntil("pages", () -> web(info, 4) != null);
        String base = support.server.url() + "/menu/5002/";
        // The page at pager position 1 loads menu URL suffix 2; below, position 3 loads suffix 4
        // and position 0 loads suffix 0.
        assertEquals(base + "2", shadowOf(web(info, 1)).getLastLoadedUrl());
        // Cache mode 2 is WebSettings.LOAD_NO_CACHE, so each page is fetched again rather than
        // taken from the web cache.
        assertEquals(2, web(info, 1).getSettings().getCacheMode());

        tap(list, "错题本");
        assertEquals(3, pager.getCurrentItem());
        assertEquals(base + "4", shadowOf(web(info, 3)).getLastLoadedUrl());
        // the rows bound again keep the highlight on the clicked menu
        tap(list, "学习情况");
        tap(list, "学习情况");
        assertEquals(0xff7c1ed7, ((ColorDrawable) row(list, "错题本").getBackground()).getColor());
        // The previous highlight is cleared to a transparent color 0 rather than dropped.
        assertEquals(0, ((ColorDrawable) row(list, "PK排行榜").getBackground()).getColor());
        // the highlighted row's view, bound again for 课前预习, opens that menu
        tap(list, "课前作业");
        assertTrue(list.isGroupExpanded(0));
        tap(list, "课前预习");
        // Position 0 confirms that the tap selected the menu the rebound view now shows.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(web(info, 0));
        assertEquals(base + "0", shadowOf(web(info, 0)).getLastLoadedUrl());
    }
}
