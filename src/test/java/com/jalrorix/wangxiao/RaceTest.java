/*
 * Robolectric test of races in the demo lesson. enterDemo drives the student app from its home
 * screen, through the assistant login, to the class screen opened with races=true. The test then
 * waits through two races with await, which allows budgets of tens of seconds. It reads the race
 * screen from live_frame and the exercise and result pages from fullscreen_frame, checking the
 * messages recorded by the server. It ends by making a share picture from a saved PNG and checking
 * that one race_image_ file appears in the cache directory.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.jalrorix.wangxiao.bean.Races;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.ui.assist.LoginActivity;
import com.valletix.appstudent.ui.student.StudentTestSupport;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.wangxiao_plugin.CompetitionFragment;
import com.valletix.wangxiao_plugin.CompetitionResultFragment;
import com.valletix.wangxiao_plugin.RaceExerciseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.jalrorix.wangxiao.ClassTestSupport.find;
import static com.jalrorix.wangxiao.ClassTestSupport.in;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {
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
     * The demo lesson (5901, the only one with races), entered as a demo assistant's login shows
     * it. The lesson screen turns races off (races=false); the class screen is opened with its
     * intent asking for them.
     */
    private WangXiaoActivity enterDemo() throws Exception {
        StudentTestSupport student = support.student;
        TodayLessonActivity home = student.home();
        student.assign("[\"101\"]");
        // The login icon on the home screen opens LoginActivity, which follow() then picks up.
        home.findViewById(com.valletix.appstudent.R.id.ivLogin).performClick();
        LoginActivity assistant = student.follow(LoginActivity.class);
        ((EditText) assistant.findViewById(com.valletix.appstudent.R.id.et_user)).setText("13800000009");
        ((EditText) assistant.findViewById(com.valletix.appstudent.R.id.et_pwd)).setText("demo123");
        assistant.findViewById(com.valletix.appstudent.R.id.btn_login).performClick();
        RecyclerView cards = home.findViewById(com.valletix.appstudent.R.id.discreteScrollView);
        // The card list reaching three items marks the assistant login as done; logIn then uses
        // index 0.
        MainLooper.idleUntil("demo lesson", () -> cards.getAdapter().getItemCount() == 3);
        student.logIn(home, 0);
        // started gives the intent the app launched for WangXiaoActivity. putExtra replaces its
        // races value before the screen is opened by hand.
        Intent intent = StudentTestSupport.started(WangXiaoActivity.class);
        WangXiaoActivity screen = student.open(WangXiaoActivity.class, intent.putExtra("races", true));
        // Both values are read right after return, so the wait covers both the room data and the
        // current stage.
        until("the room", () -> screen.getRoomData() != null && screen.currentStage != null);
        return screen;
    }

    /** until, for waits longer than its own limit (a race's phases last tens of seconds). */
    private static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is in milliseconds, and 1000L keeps seconds * 1000 in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass lets until() wait at most five seconds, because its condition also turns
            // true once the slice is over. Control then comes back to check the overall deadline;
            // await(x, 20, c), for example, runs about four slices before the assertion fails.
            long slice = System.currentTimeMillis() + 5000;
            until(what, () -> condition.call() || System.currentTimeMillis() > slice);
        }
    }

    /**
     * Returns the frame's fragment view only when the fragment is of the given type, and null
     * otherwise, including when the frame is empty.
     */
    private static View shown(WangXiaoActivity screen, int frame, Class<? extends Fragment> type) {
        Fragment fragment = in(screen, frame);
        return type.isInstance(fragment) ? fragment.getView() : null;
    }

    @Test
    public void racesBeforeClassWithLongPollResultsStatisticsAndShareImage() throws Exception {
        WangXiaoActivity screen = enterDemo();
        assertEquals("课前预习", screen.currentStage.name);

        // the first race: its screen counts down; the long poll brings the welcome of this racer
        await("race screen", 20, () -> shown(screen, R.id.live_frame, CompetitionFragment.class) != null);
        View race = shown(screen, R.id.live_frame, CompetitionFragment.class);
        await("welcome", 10, () -> find(race, "参赛 1 人，已出局 0 人，奖励 100 学分") != null);
        // The first race_message the server received carries watching "0".
        assertEquals("0", support.server.received("race_message").get(0).get("watching"));

        // exercises over the whole screen: a wrong answer costs the only chance ("fail")
        await("exercise", 70, () -> shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class) != null
                && find(shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class), "3/8") != null);
        assertTrue(find(race, "竞答进行中") != null);
        // Tapping "3/8" is the wrong answer; the out count then goes from 0 to 1.
        find(shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class), "3/8").performClick();
        await("fail", 10, () -> find(race, "参赛 1 人，已出局 1 人，奖励 100 学分") != null);
        // The message is searched in the whole window, not in the race view.
        assertTrue(find(screen.getWindow().getDecorView(), "机会用完了，这一轮你出局了") != null);

        // result of the round, then the second race answered right
        await("result", 50, () -> shown(screen, R.id.fullscreen_frame, CompetitionResultFragment.class) != null
                && find(shown(screen, R.id.fullscreen_frame, CompetitionResultFragment.class), "坚持到最后 0 人，共 1 人参赛，奖励 100 学分") != null);
        // Exactly one race_result request has reached the server by the time the first result
        // shows.
        assertEquals(1, support.server.received("race_result").size());
        await("second race", 40, () -> shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class) != null
                && find(shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class), "2") != null);
        find(shown(screen, R.id.fullscreen_frame, RaceExerciseFragment.class), "2").performClick();
        await("winner", 40, () -> shown(screen, R.id.fullscreen_frame, CompetitionResultFragment.class) != null
                && find(shown(screen, R.id.fullscreen_frame, CompetitionResultFragment.class), "恭喜你坚持到了最后！") != null);

        // after the last race: the statistics rank the winners
        await("statistics", 30, () -> find(race, "1. 体验学员一  100学分") != null);
        assertTrue(find(race, "竞答结束") != null);
        // Once the statistics show, fullscreen_frame holds no fragment.
        assertNull(in(screen, R.id.fullscreen_frame));

        // a winner's share picture is made from the winner's picture and kept as a file
        File picture = new File(screen.getCacheDir(), "winner.png");
        // A blank 120x120 PNG saved in the cache directory gives the winner a thumbnail path.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Races.Winner winner = new Races.Winner();
        winner.reward = "100学分";
        winner.thumbnail = picture.getAbsolutePath();
        screen.shareRaceImage(winner);
        // Only names starting with race_image_ are counted, so winner.png does not count; exactly
        // one such file must appear.
        until("share image", () -> screen.getCacheDir().list((dir, name) -> name.startsWith("race_image_")).length == 1);
    }
}
