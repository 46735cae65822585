package com.jalrorix.wangxiao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The people of the class: the teachers' cards on the lesson tab, a student's card from the joined heads. */
@RunWith(RobolectricTestRunner.class)
public class ClassPeopleTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** The card open now, once it shows that text. */
    private static View card(WangXiaoActivity screen, String text) throws Exception {
        ClassTestSupport.until(text, () -> StudentTestSupport.dialog(screen) != null
                && ClassTestSupport.find(StudentTestSupport.dialog(screen), text) != null);
        return StudentTestSupport.dialog(screen);
    }

    private static void close(WangXiaoActivity screen, View card, int button) throws Exception {
        card.findViewById(button).performClick();
        ClassTestSupport.until("card closed", () -> StudentTestSupport.dialog(screen) == null);
    }

    @Test
    public void teachersAndClassmatesShowTheirCardsAndTheAssistantPanelIsNotAStudents() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        // the assistant's panel button is for an instructor only
        assertEquals(View.GONE, screen.findViewById(R.id.zj_btn).getVisibility());

        // the teacher's head on the lesson tab: name, sign, introduction, good rate and flowers
        screen.findViewById(R.id.teacher_head).performClick();
        View card = card(screen, "林老师");
        assertNotNull(ClassTestSupport.find(card, "主讲老师"));
        assertNotNull(ClassTestSupport.find(card, "从事小学教学十二年。"));
        assertNotNull(ClassTestSupport.find(card, "98.6%"));
        assertNotNull(ClassTestSupport.find(card, "1280朵"));
        close(screen, card, R.id.ivZhuJiaoClose);

        // the class's assistant is the lesson's instructor; the rate is rounded to one place
        screen.findViewById(R.id.instructor_head).performClick();
        card = card(screen, "王老师");
        assertNotNull(ClassTestSupport.find(card, "97.3%"));
        assertNotNull(ClassTestSupport.find(card, "0朵"));
        close(screen, card, R.id.ivZhuJiaoClose);

        // the heads of those who have come in: a tap shows the student's card (the first is the user)
        ClassTestSupport.until("who is in", () -> ClassTestSupport.find(screen.getWindow().getDecorView(), "1/2人已进入教室") != null);
        ((ViewGroup) screen.findViewById(R.id.wx_fenzu_group_grid)).getChildAt(0).performClick();
        card = card(screen, "张小明");
        assertEquals("勋章 1枚    学分 36分", ((TextView) card.findViewById(R.id.user_score)).getText().toString());
        assertEquals("0分", ((TextView) card.findViewById(R.id.tvCurrentScore)).getText().toString());
        assertEquals("--", ((TextView) card.findViewById(R.id.tvCurrentRank)).getText().toString());
        close(screen, card, R.id.ivClose);
        assertNull(StudentTestSupport.dialog(screen));
    }
}
