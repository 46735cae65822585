/*
 * Stand-in for a fragment of the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name; no registry serves it): the exercises of the class with their right answers,
 * in the after-class report.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.bean.Exercise;

import java.util.List;

public class ExerciseReviewFragment extends BaseFragment {
    private List<Exercise> exerciseList;

    public void setExerciseList(List<Exercise> exerciseList) {
        this.exerciseList = exerciseList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView page = ExercisePanel.page(getContext());
        LinearLayout content = (LinearLayout) page.getChildAt(0);
        if (exerciseList == null || exerciseList.isEmpty()) {
            content.addView(ExercisePanel.text(getContext(), "这节课没有题目", 16));
        } else {
            for (int i = 0; i < exerciseList.size(); i++) {
                Exercise exercise = exerciseList.get(i);
                String answer = TextUtils.isEmpty(exercise.answer) ? ExercisePanel.rightOrder(exercise) : exercise.answer;
                content.addView(ExercisePanel.text(getContext(), "第" + (i + 1) + "题  "
                        + (exercise.question == null ? "" : exercise.question.content) + "\n正确答案：" + answer, 16));
            }
        }
        return page;
    }
}
