/*
 * Shows a blue blinking screen that closes itself five seconds after it was last resumed. onResume
 * starts the blink and a fresh timer each time. The timer fires on the main thread and calls
 * finish. onDestroy disposes the timer so it cannot fire after the activity is gone.
 */
package com.valletix.appstudent.ui.student;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.valletix.appstudent.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * 灯亮指示界面. 5秒自动finish
 */
public class LightActivity extends RouteListActivity {
    private View rootView;

    private Disposable timerSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        rootView = findViewById(R.id.fl_root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The blink is started again on every resume, not only on the first.
        startBlinkBlue(rootView);
        // The timer of an earlier resume is dropped, so each resume gives five seconds again.
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
        timerSubscription = Observable.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        onTimeout(aLong);
                    }

                    // The value emitted by the timer is not used; only the fact that the timer
                    // fired matters.
                    public void onTimeout(Long aLong) throws Exception {
                        // 亮灯指示结束自动finish界面
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null only if onResume never ran, so the null check covers an activity
        // destroyed before it was first resumed.
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
    }
}
