/*
 * Robolectric tests of the class screen's points tab (TabPointFragment) and of the team names in
 * the main fragment's bar. pointsTab finds the tab among the activity's fragments once its view
 * exists. badge reads the drawable resource an ImageView in a head grid was made from. The first
 * test moves through stages while classmate sockets join and leave, checking counts, team labels,
 * badges and the answer grid. The second pushes edited copies of the room through the server and
 * checks how teams are named when member lists disagree with the room.
 */
package com.jalrorix.wangxiao;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalrorix.util.Utils;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.jalrorix.wangxiao.ClassTestSupport.find;
import static com.jalrorix.wangxiao.ClassTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabPointTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The badge of a head grid's cell (its second view) as the resource it was made from. */
    private static int badge(View root, int grid, int cell) {
        // Each cell takes two children with the badge second, so cell 0 is child 1 and cell 1 is
        // child 3.
        ImageView badge = (ImageView) ((ViewGroup) root.findViewById(grid)).getChildAt(cell * 2 + 1);
        // Returns 0 when the badge has no drawable; otherwise it returns the resource id
        // Robolectric recorded for it.
        return badge.getDrawable() == null ? 0 : shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    /** The points tab's view, once the screen has made it. */
    private static View pointsTab(WangXiaoActivity screen) throws Exception {
        // A one-element array lets the lambda store its result, since a captured local cannot be
        // assigned.
        Fragment[] points = new Fragment[1];
        until("points tab", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // A fragment only counts once its view exists, and a later matching fragment
                // replaces an earlier one.
                points[0] = f instanceof TabPointFragment && f.getView() != null ? f : points[0];
            }
            return points[0] != null;
        });
        return points[0].getView();
    }

    @Test
    public void followsJoinsTeamsAndOwnScoresThroughTheStages() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        View tab = pointsTab(screen);

        // preview: the students present out of the class's, as they come and go
        until("me", () -> text(tab, R.id.wx_fenzu_join_num).equals("1/2人已进入教室"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.wx_fenzu_right_layout).getVisibility());
        assertEquals(R.drawable.wx_rank_me, badge(tab, R.id.wx_fenzu_group_grid, 0));
        WebSocketClient classmate = support.classmate(20005);
        until("classmate in", () -> text(tab, R.id.wx_fenzu_join_num).equals("2/2人已进入教室"));
        // closeBlocking waits until the socket is closed; the count is then expected to fall back
        // to 1.
        classmate.closeBlocking();
        until("classmate out", () -> text(tab, R.id.wx_fenzu_join_num).equals("1/2人已进入教室"));

        // teams: the stage shows the PK summary, the assignment names the own team
        support.stage(screen, 3);
        until("team", () -> text(tab, R.id.user_group).equals("所属战队：闪电队    组内排名：--"));
        assertEquals(View.GONE, tab.findViewById(R.id.wx_fenzu_right_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.wx_fenzu_right_pk_layout).getVisibility());
        // A new socket is needed because the earlier one was closed.
        classmate = support.classmate(20005);
        until("other team", () -> badge(tab, R.id.group_header_container2, 0) == R.drawable.wx_fenzu_header_stroke);
        assertEquals("闪电队", text(tab, R.id.wx_fenzu_bottom_group_name1));
        assertEquals("火箭队", text(tab, R.id.wx_fenzu_bottom_group_name2));
        assertEquals(R.drawable.wx_rank_me, badge(tab, R.id.group_header_container1, 0));

        // quiz: a right answer gives the own score, rank, medal and the per-question grid
        support.stage(screen, 5);
        until("quiz", () -> find(screen.getWindow().getDecorView(), "1/2") != null);
        // The option is searched in the whole window; tapping "1/2" is the answer that scores 10.
        find(screen.getWindow().getDecorView(), "1/2").performClick();
        until("score", () -> text(tab, R.id.user_score).equals("：10分"));
        assertEquals("所属战队：闪电队    组内排名：1", text(tab, R.id.user_group));
        assertEquals(R.drawable.wx_rank_first, badge(tab, R.id.group_header_container1, 0));
        ViewGroup answers = tab.findViewById(R.id.answerList);
        // The grid is polled until it has three rows; the third row still shows 0 points.
        until("grid", () -> answers.getChildCount() == 3);
        assertNotNull(find(answers, "第一题"));
        assertNotNull(find(answers, "10分"));
        assertEquals("0分", text(answers.getChildAt(2), R.id.tvScore));
        assertEquals("0分", text(tab, R.id.wx_fenzu_bottom_group_score2));
    }

    @Test
    public void teamsFollowARoomWithoutTheUserOrWithAMemberListMissingOrUnknown() throws Exception {
        WangXiaoActivity screen = support.enter(4);
        View tab = pointsTab(screen);
        View bar = screen.getMainFragment().getView();
        // The logged-in user's id, used to find this user in the room's users and groups.
        long me = Utils.getLongLoginUserId(screen);
        until("teams", () -> text(bar, R.id.wx_tool_group_name1).equals("闪电队"));
        // The room data is serialized with Gson once, and each case below edits a deepCopy so the
        // two cases cannot affect each other.
        JsonObject whole = new Gson().toJsonTree(screen.getRoomData()).getAsJsonObject();

        // a room that lacks the user (its own join not yet in) though a team lists it: the first
        // team goes first
        JsonObject room = whole.deepCopy();
        JsonArray users = room.getAsJsonArray("users");
        // Iterates backwards so that removing index i does not skip the element after it.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).getAsJsonObject().get("id").getAsLong() == me) {
                users.remove(i);
            }
        }
        // Renaming the first team gives a visible sign that the pushed room was applied.
        room.getAsJsonArray("groups").get(0).getAsJsonObject().addProperty("name", "雷霆队");
        support.server.push(ClassTestSupport.LESSON, "room", room);
        until("room without the user", () -> text(tab, R.id.wx_fenzu_bottom_group_name1).equals("雷霆队")
                && text(bar, R.id.wx_tool_group_name1).equals("雷霆队"));

        // the own team without a member list, the other listing someone who is not in the room
        room = whole.deepCopy();
        for (JsonElement e : room.getAsJsonArray("groups")) {
            JsonObject group = e.getAsJsonObject();
            // The own team is the one whose user_id_list contains the user's id.
            boolean own = group.getAsJsonArray("user_id_list").contains(new JsonPrimitive(me));
            group.addProperty("name", own ? "风暴队" : "流星队");
            if (own) {
                group.remove("user_id_list");
            } else {
                group.getAsJsonArray("user_id_list").add(99999L);
            }
        }
        support.server.push(ClassTestSupport.LESSON, "room", room);
        // Both the points tab and the bar must show the new names, own team first.
        until("odd member lists", () -> text(tab, R.id.wx_fenzu_bottom_group_name1).equals("风暴队")
                && text(tab, R.id.wx_fenzu_bottom_group_name2).equals("流星队")
                && text(bar, R.id.wx_tool_group_name1).equals("风暴队")
                && text(bar, R.id.wx_tool_group_name2).equals("流星队"));
    }
}
