/*
 * Shows the preview stage before class: a countdown to the start and a count of students present
 * out of all students. The countdown is written on each stage tick. updateJoinNum recomputes the
 * count from the activity's room data when the view is built and again on each room, user-join or
 * user-leave event. A tap anywhere toggles the activity's control bar.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The stage "课前预习" before the class: the time until it starts and how many students are in
 * the room.
 */
public class PreviewFragment extends BaseFragment {
    private TextView timerText;
    private TextView joinNum;

    public static PreviewFragment newInstance() {
        return new PreviewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_preview, container, false);
        timerText = view.findViewById(R.id.timer_text);
        joinNum = view.findViewById(R.id.join_num);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
        // Fills the count at once, since the room data may already be there and no event may come
        // until someone joins or leaves.
        updateJoinNum();
        return view;
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
        if (timerText != null) {
            timerText.setText(WxUtils.format("距离上课还有 %s", WxUtils.makeTimeString(seconds)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoom(RoomEvent event) {
        updateJoinNum();
    }

    @Override
    public void onUserJoin(NewEnterEvent event) {
        updateJoinNum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        updateJoinNum();
    }

    private void updateJoinNum() {
        // An event can come before the fragment is attached or before onCreateView, so a missing
        // activity, view or room skips the update.
        Room room = activity == null ? null : activity.getRoomData();
        if (joinNum == null || room == null) {
            return;
        }
        // Present students come first and all students second: with 5 of 8 students present the
        // text starts 5/8. Users who are not students are left out of both numbers.
        joinNum.setText(WxUtils.format("%d/%d人已进入教室", room.getStudents(true).size(), room.getStudents(false).size()));
    }
}
