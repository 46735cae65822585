/*
 * Stand-in for a fragment of the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name; no registry serves it): the result of a pre-class race round over the whole
 * screen, until the next round.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.bean.Races;

public class CompetitionResultFragment extends BaseFragment {
    private TextView resultView;
    private TextView countView;
    private TextView timerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView page = ExercisePanel.page(getContext());
        LinearLayout content = (LinearLayout) page.getChildAt(0);
        resultView = ExercisePanel.text(getContext(), "本轮结束", 22);
        countView = ExercisePanel.text(getContext(), "", 16);
        timerView = ExercisePanel.text(getContext(), "", 14);
        content.addView(resultView);
        content.addView(countView);
        content.addView(timerView);
        return page;
    }

    @Override
    public void onRaceTimeTick(Races.Race race, int seconds) {
        if (resultView == null) {
            return;
        }
        if (race.me != null && race.me.watching == 0 && race.me.chances > 0) {
            resultView.setText("恭喜你坚持到了最后！");
        } else {
            resultView.setText("本轮结束");
        }
        countView.setText("坚持到最后 " + (race.total_user_count - race.failed_user_count) + " 人，共 "
                + race.total_user_count + " 人参赛，奖励 " + race.reward_score + " 学分");
        timerView.setText(seconds + " 秒");
    }
}
