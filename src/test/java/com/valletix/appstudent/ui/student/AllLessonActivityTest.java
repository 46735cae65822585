/*
 * Checks the list of coming lessons opened from the home screen's more-lessons icon. It has a day
 * list titled with lesson counts and a detail list of the selected day's lessons. Selecting a TV
 * lesson's day shows a ready icon. Clicking that lesson starts the login screen carrying the
 * lesson's schedule.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.VsCacheEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllLessonActivityTest {
    private StudentTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Rows only get a view holder once the RecyclerView lays them out, so the looper is idled
     * until that position is bound.
     */
    private static View item(RecyclerView list, int position) throws Exception {
        MainLooper.idleUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the icon's drawable was built from, or 0 when the icon is invisible or
     * gone.
     */
    private static int status(View item) {
        ImageView icon = item.findViewById(R.id.ivPrepareStatus);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void groupsTheComingLessonsByDay() throws Exception {
        TodayLessonActivity home = support.home();
        // Assigns three schedule ids, which the day list counts below.
        support.assign("[\"101\",\"102\",\"103\"]");
        home.findViewById(R.id.ivMoreLesson).performClick();
        AllLessonActivity all = support.follow(AllLessonActivity.class);

        RecyclerView days = all.findViewById(R.id.lessonList);
        RecyclerView lessons = all.findViewById(R.id.lessonDetailList);
        // Four day rows: today with 3 lessons, tomorrow with 1, and, among the rest, one five days
        // ahead at index 3.
        assertEquals(4, days.getAdapter().getItemCount());
        assertEquals("今日课程（3节）", text(item(days, 0), R.id.tvLessonTitle));
        assertEquals("明日课程（1节）", text(item(days, 1), R.id.tvLessonTitle));
        // 5 × 86400000 ms is five days, so if today is 3 March the expected title starts "03月08日".
        String inFiveDays = Utils.timeFormat(System.currentTimeMillis() + 5 * 86400000L, "MM月dd日");
        assertEquals(inFiveDays + "（1节）", text(item(days, 3), R.id.tvLessonTitle));
        // The selected day's title has this opaque colour; after another day is picked its alpha
        // drops to 0.
        assertEquals(0xff7c1ed7, ((ColorDrawable) item(days, 0).findViewById(R.id.tvLessonTitle).getBackground()).getColor());

        // today's lessons, earliest first, none downloaded yet
        assertEquals(3, lessons.getAdapter().getItemCount());
        View first = item(lessons, 0);
        assertEquals("三年级数学A班", text(first, R.id.tvClassName));
        assertEquals("（1课时/4人）", text(first, R.id.tvDetailTotal));
        assertEquals("第一课 认识分数", text(first, R.id.tvLessonTitle));
        assertEquals("第一课 古诗两首", text(item(lessons, 1), R.id.tvLessonTitle));
        // A lesson not yet downloaded shows the error icon.
        assertEquals(R.drawable.stu_lesson_prepare_error, status(first));

        // in five days: a TV lesson, which needs no download
        item(days, 3).findViewById(R.id.tvLessonTitle).performClick();
        // The adapter swaps to the new day asynchronously, so the wait checks count, bound row and
        // title together to avoid reading the old day's rows.
        MainLooper.idleUntil("that day", () -> lessons.getAdapter().getItemCount() == 1
                && lessons.findViewHolderForAdapterPosition(0) != null
                && text(item(lessons, 0), R.id.tvLessonTitle).equals("Unit 2 Colours"));
        assertEquals(R.drawable.stu_lesson_prepare, status(item(lessons, 0)));
        assertEquals(0, ((ColorDrawable) item(days, 0).findViewById(R.id.tvLessonTitle).getBackground()).getAlpha());

        // The login screen receives the lesson as the Parcelable "schedule" extra; 5005 is that TV
        // lesson's schedule id.
        item(lessons, 0).findViewById(R.id.ivLessonDetailBg).performClick();
        Intent login = StudentTestSupport.started(SimpleLoginActivity.class);
        assertEquals(5005, ((VsCacheEntity) login.getParcelableExtra("schedule")).schedule_id);
    }
}
