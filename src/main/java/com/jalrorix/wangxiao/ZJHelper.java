/*
 * Drives the assistant's info panel, held in a ViewStub. The first showZJ inflates the panel and
 * later calls toggle it. updateData writes the current stage, the present and total student
 * counts, and one line per group with its member count and score. updateData returns at once
 * unless the panel is visible, so it costs little on each stage tick.
 */
package com.jalrorix.wangxiao;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;

/**
 * The assistant's (助教) panel: the stage, who is in the room and how the teams stand; opened by
 * the assistant's button, refreshed on every stage tick while open.
 */
public class ZJHelper {
    private final WangXiaoActivity activity;
    private final ViewStub stub;
    private View panel;
    private TextView info;

    public ZJHelper(WangXiaoActivity activity, ViewStub stub) {
        this.activity = activity;
        this.stub = stub;
    }

    /**
     * Opens the panel, or closes it when open.
     */
    public void showZJ() {
        if (panel == null) {
            // A ViewStub can be inflated only once, so the inflated panel is kept and later calls
            // change its visibility instead.
            panel = stub.inflate();
            info = panel.findViewById(R.id.zj_info);
            panel.findViewById(R.id.zj_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only hides the panel; the next showZJ makes it visible again.
                    panel.setVisibility(View.GONE);
                }
            });
        } else {
            panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        updateData();
    }

    public void updateData() {
        if (panel == null || panel.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder text = new StringBuilder();
        Schedule.Stage stage = activity.getCurrentStage();
        text.append("当前阶段：").append(stage == null ? "--" : stage.display_name);
        Room room = activity.getRoomData();
        if (room != null) {
            text.append(WxUtils.format("\n在线学员：%d/%d人", room.getStudents(true).size(), room.getStudents(false).size()));
            if (room.groups != null) {
                for (Room.Group group : room.groups) {
                    // A group without a member list counts as 0 members. A group Red with 4 ids
                    // and score 80 gives the line Red：4人，平均得分80分.
                    int members = group.user_id_list == null ? 0 : group.user_id_list.size();
                    text.append(WxUtils.format("\n%s：%d人，平均得分%d分", group.name, members, group.score));
                }
            }
        }
        info.setText(text);
    }
}
