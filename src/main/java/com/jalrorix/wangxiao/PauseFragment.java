/*
 * Shows the pause stage: a countdown until the class goes on, written on each stage tick the
 * activity passes in, and a tap anywhere toggles the activity's control bar. onCreateView keeps
 * the timer view in a field so onStageTimeTick can reach it later.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;

/**
 * The stage "暂停": the class is paused, with the time until it goes on.
 */
public class PauseFragment extends BaseFragment {
    private TextView timerText;

    public static PauseFragment newInstance() {
        return new PauseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_pause, container, false);
        timerText = view.findViewById(R.id.timer_text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
        return view;
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
        // A tick can arrive before onCreateView has built the view, so it is skipped then; the
        // first tick after the view exists fills the text.
        if (timerText != null) {
            timerText.setText(WxUtils.format("%s 后继续上课", WxUtils.makeTimeString(seconds)));
        }
    }
}
