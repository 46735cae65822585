/*
 * Schedules a one-shot delay with RxJava: Observable.timer emits a single 0 after the delay and
 * then completes, and both signals are delivered to the IRxNext callback on the Android main
 * thread.
 */
package com.jalrorix.tools;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class RxTimerUtil {

    /**
     * After the given milliseconds calls onTick(0) and then onFinish() on the main thread.
     */
    public void timer(long milliseconds, final IRxNext next) {
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long number) {
                        next.onTick(number);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors go only to the log; onFinish is not called in that case.
                        LoggerUtil.e(throwable, "timer");
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        next.onFinish();
                    }
                });
    }

    public interface IRxNext {
        void onTick(Long number);

        void onFinish();
    }
}
