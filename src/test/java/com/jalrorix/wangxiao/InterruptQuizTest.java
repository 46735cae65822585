/*
 * Checks the interrupting quiz and its team PK result, first end to end on the class clock, then
 * by feeding hand-built results straight into InteruptResultHelper. The end-to-end test needs a
 * team for the student, so stage 3 runs before the quiz at stage 5 and the result at stage 6. Each
 * submitted answer is read back from the server's received messages, and the points shown on the
 * result match the sum of those scores. A last test checks how WxUtils writes numbers in Chinese
 * numerals.
 */
package com.jalrorix.wangxiao;

import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.util.WxUtils;
import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class InterruptQuizTest {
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
    public void answersThePluginQuizAndShowsTheWonPk() throws Exception {
        // in from the preview; the teams are made public, then the lesson stops for a quiz
        WangXiaoActivity screen = support.enter(0);
        // from here animation frames come as the class clock moves on, not ahead of it
        ShadowChoreographer.setPaused(true);
        support.stage(screen, 3);
        long me = Utils.getLongLoginUserId(screen);
        // Group 0 means no team yet; the quiz result is computed per team, so the student must
        // have one before stage 5.
        ClassTestSupport.until("the own team", () -> screen.getRoomData().getUser(me).group != 0);
        support.stage(screen, 5);

        // the plugin's quiz fragment, found by its class name, shows the stage's exercises
        ClassTestSupport.until("the quiz", () -> ClassTestSupport.in(screen, R.id.fullscreen_frame) != null
                && ClassTestSupport.in(screen, R.id.fullscreen_frame).getView() != null);
        View quiz = ClassTestSupport.in(screen, R.id.fullscreen_frame).getView();
        // The fragment comes from the plugin, so the test matches its class name as a string
        // instead of referring to the class.
        assertEquals("com.valletix.wangxiao_plugin.InteruptFragment", ClassTestSupport.in(screen, R.id.fullscreen_frame).getClass().getName());
        assertNotNull(ClassTestSupport.find(quiz, "第1题，共3题"));
        // Five taps answer three questions, and the server receives one submission for each
        // question, not one for each tap.
        for (String answer : new String[]{"1/2", "1/4", "1/4", "2/4", "3/4"}) {
            StudentTestSupport.click(quiz, answer);
        }
        assertNotNull(ClassTestSupport.find(quiz, "题目都答完了，等老师公布结果吧"));
        // The submissions can arrive after the closing text shows, so this waits for all three.
        ClassTestSupport.until("three answers", () -> support.server.received("submit_exercise").size() == 3);
        for (Map<String, String> answer : support.server.received("submit_exercise")) {
            assertEquals("5", answer.get("stage_index"));
            assertEquals("true", answer.get("is_correct"));
            // Three correct answers at 10 points each give the 30 points expected on the result
            // below.
            assertEquals("10", answer.get("score"));
        }

        // the result: the own team first, with the student's 30 points ahead of an empty team
        support.stage(screen, 6);
        ClassTestSupport.until("the PK result", () -> screen.findViewById(R.id.interupt_result_vs) != null
                && screen.findViewById(R.id.interupt_result_vs).isShown());
        // The labels are siblings of the vs view, so they are looked up under its parent.
        View result = (View) screen.findViewById(R.id.interupt_result_vs).getParent();
        Room room = screen.getRoomData();
        Room.Group own = room.getGroup(room.getUser(me).group);
        // The other team is whichever of the first two groups is not the student's own.
        Room.Group other = room.groups.get(0) == own ? room.groups.get(1) : room.groups.get(0);
        assertEquals(own.name, text(result, R.id.group_title1));
        assertEquals("30", text(result, R.id.group_score1));
        assertEquals(room.getUser(me).name + " 获得本组第一", text(result, R.id.group_info1));
        assertEquals(other.name, text(result, R.id.group_title2));
        assertEquals("0", text(result, R.id.group_score2));
        // The student is the only scorer in the own team, so 30 is both the team's score and the
        // student's, at rank one.
        assertEquals("我的得分：30       组内排名：第一", text(result, R.id.my_info));
    }

    @Test
    public void showsAPkResultWithoutTheOwnRanksAndWithTheOtherFirstGone() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        // the own team's result has no rank list; the other team's first has left the room
        PkResult own = new PkResult();
        own.name = "闪电队";
        PkResult other = new PkResult();
        other.group_id = 99;
        other.average_score = 10;
        other.rank = Arrays.asList(new PkResult.Rank());
        // No user in the room has this id, so the other team's leader line is left blank.
        other.rank.get(0).user_id = 29999;
        other.rank.get(0).finished_exercise = true;
        new InteruptResultHelper(screen, screen.findViewById(R.id.interrupt_result_frame)).show(false, Arrays.asList(own, other));
        View result = (View) screen.findViewById(R.id.interupt_result_vs).getParent();
        assertEquals("闪电队", text(result, R.id.group_title1));
        assertEquals("", text(result, R.id.my_info));
        assertEquals("", text(result, R.id.group_info2));
    }

    @Test
    public void writesRanksAboveAHundred() {
        // 110 reads as one hundred and ten, and 1010 puts 零 where the empty hundreds place falls.
        assertEquals("一百一十", WxUtils.formatInteger(110));
        assertEquals("一千零一十", WxUtils.formatInteger(1010));
    }

    /**
     * Assumes the id exists under root and is a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
