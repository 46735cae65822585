/*
 * Robolectric tests of the home screen, each run against its own test server and clock zone from a
 * StudentTestSupport made in setUp and closed in tearDown. Most tests open the screen through
 * support.home(), send the class assignment over UDP with assign, then wait on the main looper for
 * the cards or the no-lesson views before checking their texts, scale and indicator page. One test
 * binds TodayLessonAdapter directly, without the server, to check that a reused card is redrawn
 * for its new lesson. The clock tests set school.clock.offset before the screen opens; close
 * clears it again.
 */
package com.valletix.appstudent.ui.student;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.jalrorix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodayLessonActivityTest {
    /**
     * Made anew for each test, so the singletons, the server and the default time zone never carry
     * over between tests.
     */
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
     * Throws NullPointerException when no holder is laid out at that position, so callers first
     * wait until findViewHolderForAdapterPosition returns one.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodaysLessonsAsCardsOnceTheClassesAreKnown() throws Exception {
        // home() returns only once the UDP transport runs, so the assignment sent next reaches a
        // bound port.
        TodayLessonActivity home = support.home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginLayout).getVisibility());

        // assign returns once the server has had a new class_future_schedule request and the cache
        // lists at least one lesson.
        support.assign("[\"101\",\"103\"]");
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        Object indicator = home.findViewById(R.id.indicator);
        // The item count alone is not enough: text() also needs the first holder laid out.
        MainLooper.idleUntil("cards", () -> cards.getAdapter().getItemCount() == 3
                && cards.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, home.findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(3, StudentTestSupport.get(indicator, "pageCount"));
        // earliest first: finished, running, in 30 minutes
        assertEquals("第一课 认识分数", text(cards, 0, R.id.tvLessonName));
        assertEquals("观看回放", text(cards, 0, R.id.tvStartLesson));
        assertEquals("+5学分", text(cards, 0, R.id.tvLessonDuration));
        // The centred card is at full scale; once another card is centred, card 0 drops to 0.85
        // (checked below).
        assertEquals(1f, cards.findViewHolderForAdapterPosition(0).itemView.getScaleX(), 0.01f);

        cards.smoothScrollToPosition(1);
        // Waits on the indicator's currentPage, read by reflection, since smoothScrollToPosition
        // only finishes while the looper runs.
        MainLooper.idleUntil("second card centred", () -> (int) StudentTestSupport.get(indicator, "currentPage") == 1);
        assertEquals("五年级语文C班", text(cards, 1, R.id.tvClassName));
        assertEquals("上课中", text(cards, 1, R.id.tvLessonDuration));
        assertEquals(0.85f, cards.findViewHolderForAdapterPosition(0).itemView.getScaleX(), 0.01f);

        // the centred card's countdown ticks
        cards.smoothScrollToPosition(2);
        MainLooper.idleUntil("third card centred", () -> (int) StudentTestSupport.get(indicator, "currentPage") == 2);
        assertEquals("班级ID：101", text(cards, 2, R.id.tvClassId));
        assertEquals("开始上课", text(cards, 2, R.id.tvStartLesson));
        String countdown = text(cards, 2, R.id.tvLessonDuration);
        // The lesson starts about 30 minutes after the data were made, so some seconds may already
        // have passed: 00:30:00 or 00:29:41 both match.
        assertTrue(countdown, countdown.matches("00:(29|30):\\d\\d"));
        ImageView status = cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivLessonPrepare);
        // The Robolectric shadow tells which drawable resource the image was created from.
        assertEquals(R.drawable.stu_lesson_prepare_error, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Passes only once the countdown text changes, proving it is refreshed while shown.
        MainLooper.idleUntil("tick", () -> !countdown.equals(text(cards, 2, R.id.tvLessonDuration)));

        // a tap while the cards are refreshed, as on each resume, opens nothing
        View card = cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cardView);
        // Refreshes the adapter just before the tap, and the tap must start no screen at all.
        cards.getAdapter().notifyDataSetChanged();
        card.performClick();
        assertNull(shadowOf(StudentTestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void aCardBoundAgainShowsTheTimeOfItsNewLesson() throws Exception {
        TodayLessonActivity home = support.home();
        long now = System.currentTimeMillis();
        // Both lessons last one hour; the first ended two hours ago, the second starts in one
        // hour.
        VsCacheEntity finished = lesson(now - 3 * 3600000L);
        VsCacheEntity demo = lesson(now + 3600000L);
        demo.show = true;
        TodayLessonAdapter adapter = new TodayLessonAdapter();
        adapter.setLessons(Arrays.asList(finished, demo));
        TodayLessonAdapter.TodayLessonViewHolder card = adapter.inflateHolder(home.findViewById(R.id.discreteScrollView), 0);
        // The same holder is bound to the finished lesson first, then to the demo lesson, so
        // anything left over from the first bind would show in the asserts.
        adapter.bindLesson(card, 0);
        adapter.bindLesson(card, 1);
        assertEquals("上课中", card.durationText.getText().toString());
        assertEquals(View.VISIBLE, card.clockIcon.getVisibility());
        assertEquals(View.VISIBLE, card.timeText.getVisibility());
        // With now at 10:15 this expects "11:15-12:15", the start and end of the demo lesson.
        assertEquals(Utils.timeFormat(now + 3600000L, "HH:mm") + "-" + Utils.timeFormat(now + 7200000L, "HH:mm"),
                card.timeText.getText().toString());
    }

    private static VsCacheEntity lesson(long start) {
        VsCacheEntity lesson = new VsCacheEntity();
        lesson.schedule_start = new Timestamp(start);
        lesson.schedule_end = new Timestamp(start + 3600000L);
        lesson.filePath = "";
        lesson.thumb_img = "";
        return lesson;
    }

    @Test
    public void clockFarFromTheServersShowsTheTipAndClosesTheHomeScreen() throws Exception {
        // The offset of 600 s must bring up the tip, while homeScreenRules shows that -400 s does
        // not.
        System.setProperty("school.clock.offset", "600");
        TodayLessonActivity home = support.home();
        MainLooper.idleUntil("the tip", () -> StudentTestSupport.dialog(home) != null);
        View dialog = StudentTestSupport.dialog(home);
        assertEquals(home.getString(R.string.time_check_tip),
                ((TextView) dialog.findViewById(R.id.lib_dialog_message)).getText().toString());
        // The screen stays open until the dialog's 确定 button is clicked.
        assertFalse(home.isFinishing());
        StudentTestSupport.click(dialog, "确定");
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeScreenRules() throws Exception {
        // a clock 400 s off is accepted; lessons only on later days give the no-lesson state
        System.setProperty("school.clock.offset", "-400");
        TodayLessonActivity home = support.home();
        support.assign("[\"102\"]");
        // Class 102 has lessons only on later days, so no card is made and the no-lesson views
        // show.
        MainLooper.idleUntil("no-lesson state", () -> home.findViewById(R.id.ivNoLesson).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoLesson).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.discreteScrollView).getVisibility());
        // Keeps the looper running for 500 ms, so a repeated get_time request or a late tip dialog
        // would show in the checks below.
        StudentTestSupport.settle(500);
        assertEquals(1, support.server.received("get_time").size());
        assertNull(StudentTestSupport.dialog(home));
        assertFalse(home.isFinishing());
    }
}
