/*
 * Stand-in for a fragment of the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name; no registry serves it): the quiz of the stage "中断答题中". Shows the stage's
 * exercises one after another and submits each answer through the class screen.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.bean.Exercise;

import java.util.List;

public class InteruptFragment extends BaseFragment {
    private List<Exercise> exerciseList;
    private LinearLayout content;
    private int index;
    private long shownAt;

    public void setExerciseList(List<Exercise> exerciseList) {
        this.exerciseList = exerciseList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView page = ExercisePanel.page(getContext());
        content = (LinearLayout) page.getChildAt(0);
        showExercise();
        return page;
    }

    private void showExercise() {
        content.removeAllViews();
        if (exerciseList == null || index >= exerciseList.size()) {
            content.addView(ExercisePanel.text(getContext(), "题目都答完了，等老师公布结果吧", 18));
            return;
        }
        content.addView(ExercisePanel.text(getContext(), "第" + (index + 1) + "题，共" + exerciseList.size() + "题", 14));
        content.addView(ExercisePanel.build(getContext(), exerciseList.get(index), new ExercisePanel.Listener() {
            @Override
            public void onAnswer(Exercise exercise, boolean correct, String answer) {
                if (getBaseActivity() != null) {
                    getBaseActivity().submitExercise(exercise, correct, answer, correct ? exercise.score : 0,
                            System.currentTimeMillis() - shownAt);
                }
                index++;
                showExercise();
            }
        }));
        shownAt = System.currentTimeMillis();
    }
}
