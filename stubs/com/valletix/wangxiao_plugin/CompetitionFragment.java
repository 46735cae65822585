/*
 * Stand-in for a fragment of the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name; no registry serves it): the pre-class race in the live area: when it starts,
 * how many take part and are out, and at the end the ranking the race's statistics give
 * ({"ranks": [{"name", "reward"}]}, best first).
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.event.LongpollEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompetitionFragment extends BaseFragment {
    private TextView stateView;
    private TextView countView;
    private LinearLayout rankView;
    private Races.Race race;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView page = ExercisePanel.page(getContext());
        LinearLayout content = (LinearLayout) page.getChildAt(0);
        stateView = ExercisePanel.text(getContext(), "课前竞答", 20);
        countView = ExercisePanel.text(getContext(), "", 16);
        rankView = new LinearLayout(getContext());
        rankView.setOrientation(LinearLayout.VERTICAL);
        content.addView(stateView);
        content.addView(countView);
        content.addView(rankView);
        return page;
    }

    @Override
    public void onRaceTimeTick(Races.Race race, int seconds) {
        if (stateView == null) {
            return;
        }
        this.race = race;
        int racing = race.exercise_duration + race.show_result_duration;
        if (seconds > racing) {
            stateView.setText("竞答 " + (seconds - racing) + " 秒后开始");
        } else if (seconds >= race.show_result_duration) {
            stateView.setText("竞答进行中");
        } else {
            stateView.setText("公布结果");
        }
        showCounts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongpoll(LongpollEvent event) {
        showCounts();
    }

    @Override
    public void onGetRaceResult(Races.Result result) {
        showCounts();
    }

    @Override
    public void onGetRaceStatistics(String statistics) {
        if (rankView == null) {
            return;
        }
        stateView.setText("竞答结束");
        rankView.removeAllViews();
        JsonObject object = new JsonParser().parse(statistics).getAsJsonObject();
        if (object.has("ranks")) {
            int rank = 1;
            for (JsonElement element : object.getAsJsonArray("ranks")) {
                JsonObject user = element.getAsJsonObject();
                rankView.addView(ExercisePanel.text(getContext(), rank++ + ". "
                        + (user.has("name") ? user.get("name").getAsString() : "") + "  "
                        + (user.has("reward") ? user.get("reward").getAsString() : ""), 15));
            }
        }
    }

    private void showCounts() {
        if (race != null && countView != null) {
            countView.setText("参赛 " + race.total_user_count + " 人，已出局 " + race.failed_user_count
                    + " 人，奖励 " + race.reward_score + " 学分");
        }
    }
}
