/*
 * Stand-in for a fragment of the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name; no registry serves it): the exercises of a pre-class race. A wrong answer costs
 * a chance; without chances, or only watching, the student just looks on. Each answer goes to
 * the race through the class screen: {"type": "answer", "data": {"exercise_id", "user_answer",
 * "is_correct"}}.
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

import com.google.gson.JsonObject;
import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;

public class RaceExerciseFragment extends BaseFragment {
    private LinearLayout content;
    private TextView timerView;
    private Races.Race race;
    private int index;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView page = ExercisePanel.page(getContext());
        LinearLayout root = (LinearLayout) page.getChildAt(0);
        timerView = ExercisePanel.text(getContext(), "", 14);
        root.addView(timerView);
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        return page;
    }

    @Override
    public void onRaceTimeTick(Races.Race race, int seconds) {
        if (timerView == null) {
            return;
        }
        timerView.setText("答题还剩 " + Math.max(0, seconds - race.show_result_duration) + " 秒");
        if (this.race != race) {
            this.race = race;
            index = 0;
            showExercise();
        }
    }

    private void showExercise() {
        content.removeAllViews();
        if (race.me != null && race.me.watching == 1) {
            content.addView(ExercisePanel.text(getContext(), "你在观战，看看同学们答题吧", 18));
        } else if (race.me != null && race.me.chances <= 0) {
            content.addView(ExercisePanel.text(getContext(), "机会用完了，这一轮你出局了", 18));
        } else if (race.exercises == null || index >= race.exercises.size()) {
            content.addView(ExercisePanel.text(getContext(), "题目都答完了，等待结果", 18));
        } else {
            content.addView(ExercisePanel.build(getContext(), race.exercises.get(index), new ExercisePanel.Listener() {
                @Override
                public void onAnswer(Exercise exercise, boolean correct, String answer) {
                    JsonObject data = new JsonObject();
                    data.addProperty("exercise_id", exercise.id);
                    data.addProperty("user_answer", answer);
                    data.addProperty("is_correct", correct);
                    JsonObject message = new JsonObject();
                    message.addProperty("type", "answer");
                    message.add("data", data);
                    if (getWxActivity() != null) {
                        getWxActivity().postRaceMessage(message.toString());
                    }
                    if (!correct && race.me != null) {
                        race.me.chances--;
                    }
                    index++;
                    showExercise();
                }
            }));
        }
    }
}
