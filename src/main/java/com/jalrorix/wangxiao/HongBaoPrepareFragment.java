/*
 * Shows the red packet stages. The title and tips follow the current stage, the timer follows the
 * stage ticks, and the list holds either news lines or the final results. A stage change clears
 * the list and redraws. In the stages before the results, each SendHongbaoEvent adds a line at the
 * top, and the list is trimmed to MAX_LINES. In the result stage the list is rebuilt from the
 * room's students, sorted by packets grabbed, when the stage starts and on each
 * HongBaoResultEvent. Tapping anywhere toggles the activity's control bar.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The red packet stages in the live area: before the rain a countdown and tips, while it falls
 * who got what, and at "抢红包结果" everyone's haul, most packets first.
 */
public class HongBaoPrepareFragment extends BaseFragment {
    /**
     * The most news lines kept while packets are being opened.
     */
    private static final int MAX_LINES = 20;
    private TextView titleView;
    private TextView tipsView;
    private TextView timerView;
    private LinearLayout listView;

    public static HongBaoPrepareFragment newInstance() {
        return new HongBaoPrepareFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_hong_bao_prepare, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.hong_bao_title);
        tipsView = view.findViewById(R.id.hong_bao_tips);
        timerView = view.findViewById(R.id.timer_text);
        listView = view.findViewById(R.id.hong_bao_list);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
        // Draws whatever stage is current once the view exists; later changes come through
        // onStageChanged.
        showStage();
    }

    private void showStage() {
        if (activity.isCurrentStage("抢红包结果")) {
            titleView.setText("抢红包结果");
            showResult();
        } else if (activity.isCurrentStage("抢红包中")) {
            titleView.setText("红包雨来啦");
            tipsView.setText("点落下的红包就能打开它");
        } else {
            titleView.setText("抢红包");
            tipsView.setText("红包雨马上就要来了，准备好哦");
        }
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
        // Ticks can arrive before the view is created, and they are skipped until timerView is
        // set.
        if (timerView != null) {
            timerView.setText(WxUtils.makeTimeString(seconds));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // A null listView means the view isn't created yet, and showStage would then touch null
        // views.
        if (listView != null) {
            listView.removeAllViews();
            showStage();
        }
    }

    /**
     * Someone opened a packet: the newest news on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendHongBao(SendHongbaoEvent event) {
        Room room = activity.getRoomData();
        // In the result stage, news lines are skipped so they don't mix into the ranking.
        if (listView == null || room == null || activity.isCurrentStage("抢红包结果")) {
            return;
        }
        // An unknown user_id is shown as "同学" instead of a name.
        Room.User user = room.getUser(event.user_id);
        addLine(WxUtils.format("%s 抢到了 %d %s", user == null ? "同学" : user.name, event.count,
                event.content_type), 0);
        // Lines go in at index 0, so the oldest line is last; removing index MAX_LINES after the
        // 21st line keeps the 20 newest. This is checked on every add, so the list is never more
        // than one line over the cap.
        if (listView.getChildCount() > MAX_LINES) {
            listView.removeViewAt(MAX_LINES);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHongBaoResult(HongBaoResultEvent event) {
        if (listView != null && activity.isCurrentStage("抢红包结果")) {
            showResult();
        }
    }

    private void showResult() {
        listView.removeAllViews();
        Room room = activity.getRoomData();
        if (room == null) {
            return;
        }
        // Only a student sees their own totals in the tips; anyone else gets a general heading.
        Room.User me = room.getUser(Utils.getLongLoginUserId(activity));
        if (me != null && me.isStudent()) {
            tipsView.setText(WxUtils.format("你抢到了 %d 个红包，合计 %d", me.hong_bao_count, me.total_hong_bao_count));
        } else {
            tipsView.setText("同学们的红包");
        }
        List<Room.User> students = room.getStudents(false);
        // Sorts in descending order of hong_bao_count, so counts 3 and 5 list 5 first;
        // Collections.sort is stable, so ties keep the room's order.
        Collections.sort(students, new Comparator<Room.User>() {
            @Override
            public int compare(Room.User a, Room.User b) {
                return b.hong_bao_count - a.hong_bao_count;
            }
        });
        for (int i = 0; i < students.size(); i++) {
            Room.User user = students.get(i);
            // i + 1 gives ranks from 1; a null title prints as nothing.
            addLine(WxUtils.format("%d. %s  %d 个红包  合计 %d  %s", i + 1, user.name, user.hong_bao_count,
                    user.total_hong_bao_count, user.hong_bao_title == null ? "" : user.hong_bao_title), -1);
        }
    }

    private void addLine(String text, int index) {
        TextView line = (TextView) getLayoutInflater().inflate(R.layout.layout_wx_hong_bao_line, listView, false);
        line.setText(text);
        // Index 0 puts the line at the top and -1 adds it at the end.
        listView.addView(line, index);
    }
}
