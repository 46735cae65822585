package com.jalrorix.wangxiao;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.view.HeaderViewContainer;
import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FenZuTest {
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
    public void picksACardJoinsTheSecondTeamAndListsBothTeams() throws Exception {
        // the student comes in during the preview; the class then starts the grouping
        WangXiaoActivity screen = support.enter(0);
        // from here animation frames come as the class clock moves on, not ahead of it
        ShadowChoreographer.setPaused(true);
        support.stage(screen, 1);
        ClassTestSupport.until("the cards", () -> ClassTestSupport.in(screen, R.id.live_frame) instanceof FenZuFragment);
        View page = ClassTestSupport.in(screen, R.id.live_frame).getView();
        long me = Utils.getLongLoginUserId(screen);
        Room.User other = screen.getRoomData().getStudents(false).get(0);
        if (other.id == me) {
            other = screen.getRoomData().getStudents(false).get(1);
        }
        long otherId = other.id;

        // the class's other student picks first from another tablet and takes the first team
        support.classmate(otherId).send("{\"type\":\"choose_group\",\"data\":{}}");
        ClassTestSupport.until("the classmate's team", () -> screen.getRoomData().groups.get(0).user_id_list.contains(otherId));

        // the cards are flipped and shuffled; a tap counts once they lie still
        View card = page.findViewById(R.id.front1);
        ClassTestSupport.until("a card taken", () -> {
            card.performClick();
            return support.server.received("choose_group").size() == 2;
        });
        ClassTestSupport.until("the own team", () -> screen.getRoomData().getUser(me).group == screen.getRoomData().groups.get(1).id);
        Room.Group first = screen.getRoomData().groups.get(0);
        Room.Group second = screen.getRoomData().groups.get(1);
        assertTrue(second.user_id_list.contains(me));
        // the tapped card, first showing the first team, turns to the own team and moves up
        View chosen = page.findViewById(R.id.group_card1);
        ClassTestSupport.until("the card moved", () -> ((ConstraintLayout.LayoutParams) chosen.getLayoutParams()).topToTop == R.id.h_guideline1);
        assertEquals(second.name, ((TextView) page.findViewById(R.id.group_card1_text)).getText().toString());

        // the panel comes on its own: the own (second) team on the left, the other on the right
        ClassTestSupport.until("the team panel", () -> page.findViewById(R.id.group_users1) != null
                && page.findViewById(R.id.group_users1).isShown());
        assertEquals(second.name, ((TextView) page.findViewById(R.id.group_name1)).getText().toString());
        assertEquals(first.name, ((TextView) page.findViewById(R.id.group_name2)).getText().toString());
        String mine = ((TextView) page.findViewById(R.id.group_info1)).getText().toString();
        String theirs = ((TextView) page.findViewById(R.id.group_info2)).getText().toString();
        assertTrue(mine, mine.startsWith(screen.getRoomData().getUser(me).name + " 加入战队"));
        assertTrue(theirs, theirs.startsWith(other.name + " 加入战队"));

        // a head in the own team opens that student's card
        ((ViewGroup) page.findViewById(R.id.group_users1)).getChildAt(0).performClick();
        ClassTestSupport.until("the student's card", () -> StudentTestSupport.dialog(screen) != null);
        assertNotNull(ClassTestSupport.find(StudentTestSupport.dialog(screen), screen.getRoomData().getUser(me).name));
    }

    @Test
    public void fewerHeadsThanTheLayoutsTakeFewerRows() {
        // ten heads in two rows of five; set to three, one row of (540 - 4 * 10) / 5 = 100 px
        HeaderViewContainer heads = new HeaderViewContainer(ClassTestSupport.app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.wx_size, "10").build());
        heads.setSize(3);
        heads.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, heads.getMeasuredHeight());
    }
}
