package com.jalrorix.wangxiao;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.wangxiao.bean.Exercise;

/**
 * The exercises of the url extra to answer one after another, each answer checked against the
 * right one.
 */
@Route(path = "/jalrorixWangXiao/verifyExercise")
public class VerifyExerciseActivity extends ExerciseReviewActivity {

    @Override
    protected String pluginFragment() {
        return "com.valletix.wangxiao_plugin.InteruptFragment";
    }

    @Override
    public void submitExercise(Exercise exercise, boolean isCorrect, String userAnswer, int score, long speed) {
        toast(isCorrect ? "回答正确" : "回答错误");
    }
}
