/*
 * Provides static helpers that animate views: a two-phase card flip around the Y axis, a scale-in
 * from zero, a back-and-forth position swap of two views, and a spring animation wrapped in an
 * RxJava Observable. The flip helpers chain two ObjectAnimators, where the first one's end
 * listener swaps visibility and starts the second. SpringBuilder holds spring settings and end
 * listeners, and springAnim builds a fresh SpringAnimation from it for each subscription.
 */
package com.jalrorix.wangxiao.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.animation.DynamicAnimation;
import android.support.animation.FloatPropertyCompat;
import android.support.animation.SpringAnimation;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.List;

public class AnimUtil {
    /**
     * Runs in two halves: oldView turns 0→90 degrees with acceleration, then newView turns -90→0
     * with overshoot. The caller's listener goes on the second half only. With flipBack true, the
     * second half instead ends by calling flip again with the views swapped, a 1000 ms delay and
     * flipBack false. The listener then hears only the end of the return flip.
     */
    public static void flip(final View oldView, final View newView, long time, long startDelay, boolean flipBack, Animator.AnimatorListener listener){
        // Only oldView shows during the first half; newView stays hidden until it is edge-on.
        oldView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.INVISIBLE);
        final ObjectAnimator oldAnimator = ObjectAnimator.ofFloat(oldView, "rotationY", 0.0f, 90.0f);
        final ObjectAnimator newAnimator = ObjectAnimator.ofFloat(newView, "rotationY", -90.0f, 0.0f);

        oldAnimator.setInterpolator(new AccelerateInterpolator());
        newAnimator.setInterpolator(new OvershootInterpolator(1.5f));

        // The delay is set only on the first half, because the second half is started from its end
        // listener and so follows it at once.
        oldAnimator.setStartDelay(startDelay);
        oldAnimator.setDuration(time);
        newAnimator.setDuration(time);
        newAnimator.removeAllListeners();
        if (flipBack) {
            newAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The same duration is reused for the return trip, and false stops the
                    // recursion after one bounce.
                    flip(newView, oldView, time, 1000, false, listener);
                }
            });
        } else {
            newAnimator.addListener(listener);
        }
        oldAnimator.removeAllListeners();
        // At 90 degrees oldView is edge-on, so swapping visibility here is not seen before newView
        // starts from -90.
        oldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oldView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.VISIBLE);
                newAnimator.start();
            }
        });
        oldAnimator.start();
    }

    /**
     * Same two-phase flip as flip, but both halves are linear and there is no flip-back option.
     * The listener fires when newView reaches 0 degrees.
     */
    public static void flipHongBao(final View oldView, final View newView, long time, long startDelay, Animator.AnimatorListener listener){
        oldView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.INVISIBLE);
        final ObjectAnimator oldAnimator = ObjectAnimator.ofFloat(oldView, "rotationY", 0.0f, 90.0f);
        final ObjectAnimator newAnimator = ObjectAnimator.ofFloat(newView, "rotationY", -90.0f, 0.0f);

        oldAnimator.setInterpolator(new LinearInterpolator());
        newAnimator.setInterpolator(new LinearInterpolator());

        oldAnimator.setStartDelay(startDelay);
        oldAnimator.setDuration(time);
        newAnimator.setDuration(time);
        newAnimator.removeAllListeners();
        newAnimator.addListener(listener);
        oldAnimator.removeAllListeners();
        oldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oldView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.VISIBLE);
                newAnimator.start();
            }
        });
        oldAnimator.start();
    }

    /**
     * The single-value holders take the view's current scale as their start value, so the reset to
     * 0 just above makes this a grow from 0 to 1 over the given time.
     */
    public static void animScale(View view, long time, Animator.AnimatorListener listener) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        PropertyValuesHolder sizeX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
        PropertyValuesHolder sizeY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, sizeX, sizeY);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(time);
        animator.addListener(listener);
        animator.start();
    }

    /**
     * Each view slides to the other's left position and back, then repeats. A repeat count of 5
     * gives 6 cycles, and the set's 300 ms duration applies to each child, so the whole run is
     * about 1800 ms. Because each cycle returns to a translation of 0, the views end where they
     * started and their layout is unchanged.
     */
    public static void reorder(View view1, View view2, Animator.AnimatorListener listener) {
        int left1 = view1.getLeft();
        int left2 = view2.getLeft();
        // Example: left1 = 0 and left2 = 200 move view1 0→200→0 while view2 moves 0→-200→0.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, left2 - left1, 0);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, left1 - left2, 0);
        ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(view1, holder1);
        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(view2, holder2);
        int repeat = 5;
        animator1.setRepeatCount(repeat);
        animator2.setRepeatCount(repeat);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(animator1, animator2);
        set.removeAllListeners();
        set.addListener(listener);
        set.start();
    }

    /**
     * Builds a cold Observable that builds and starts a spring on each subscription. It emits the
     * end callback's cancelled flag once and then completes. Disposing the subscription cancels
     * the spring. subscribeOn the main thread is needed because DynamicAnimation may only be
     * started on the main thread.
     */
    public static Observable<Boolean> springAnim(final SpringBuilder springBuilder) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                // The end listener is added to the shared builder before build(), so the animation
                // built here includes it.
                final SpringAnimation springAnimation = springBuilder
                        .addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation animation, boolean cancelled, float value, float velocity) {
                                emitter.onNext(cancelled);
                                emitter.onComplete();
                            }
                        }).build();
                springAnimation.start();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        springAnimation.cancel();
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Gathers spring settings and end listeners, then builds a new SpringAnimation on each build()
     * call. Call setStiffness with a positive value first, since SpringForce rejects non-positive
     * stiffness and the field defaults to 0.
     */
    public static class SpringBuilder {
        private View view;
        private FloatPropertyCompat<View> viewProperty;
        private float finalPosition;
        private float stiffness;
        private float dampingRatio;
        /**
         * The list persists across builds, so every build attaches every listener added so far.
         */
        private List<DynamicAnimation.OnAnimationEndListener> endListener = new ArrayList<>();

        public SpringBuilder(View view, FloatPropertyCompat<View> viewProperty) {
            this.view = view;
            this.viewProperty = viewProperty;
        }

        public SpringBuilder setFinalPosition(float finalPosition) {
            this.finalPosition = finalPosition;
            return this;
        }

        public SpringBuilder setStiffness(float stiffness) {
            this.stiffness = stiffness;
            return this;
        }

        public SpringBuilder setDampingRatio(float dampingRatio) {
            this.dampingRatio = dampingRatio;
            return this;
        }

        public SpringBuilder addEndListener(DynamicAnimation.OnAnimationEndListener listener) {
            endListener.add(listener);
            return this;
        }

        public SpringAnimation build() {
            // If setFinalPosition was never called, the spring targets 0.
            SpringAnimation springAnimation = new SpringAnimation(view, viewProperty, finalPosition);
            springAnimation.getSpring().setStiffness(stiffness);
            springAnimation.getSpring().setDampingRatio(dampingRatio);
            for (DynamicAnimation.OnAnimationEndListener listener : endListener) {
                springAnimation.addEndListener(listener);
            }
            return springAnimation;
        }
    }
}
