/*
 * Keeps at most one running timer per instance. timer() and interval() both call cancel() first
 * and then store their new subscription in the one disposable field, so starting either replaces
 * whatever was running. Callbacks are delivered on the Android main thread, and errors are only
 * printed.
 */
package com.jalrorix.wangxiao.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Timers whose callbacks run on the main thread; cancel() stops the one running.
 */
public class RxTimerUtil {
    private Disposable disposable;

    /**
     * onFinish once, after the given milliseconds.
     */
    public void timer(long milliseconds, final IRxNext next) {
        cancel();
        // Observable.timer emits a single 0 and completes; that value is ignored, and onFinish
        // runs from the completion action.
        disposable = Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long number) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        next.onFinish();
                    }
                });
    }

    /**
     * A countdown of the given milliseconds: onTick with the whole seconds left, once a second
     * starting now (5000 ms gives 5, 4, 3, 2, 1), then onFinish.
     */
    public void interval(long milliseconds, final IRxNext next) {
        cancel();
        // Counts whole seconds, truncated: 2500 ms ticks 2, then 1, and finishes at 2 s. Anything
        // under 1000 ms gives 0, so the only emission is 0 and onFinish runs at once without a
        // tick.
        final long seconds = milliseconds / 1000;
        // Emits seconds + 1 values, 0 through seconds, the first with no delay; the last one is
        // the finish signal rather than a tick.
        disposable = Observable.intervalRange(0, seconds + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long number) {
                        if (number < seconds) {
                            next.onTick(seconds - number);
                        } else {
                            next.onFinish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    public void cancel() {
        // Does nothing when no timer was started or the last one has already ended.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public interface IRxNext {
        void onTick(Long number);

        void onFinish();
    }
}
