/*
 * Wraps a range of a TextView's characters in spans, each running an endless animator whose value
 * becomes its character's baseline shift. Builder.build copies the text, puts one span on each
 * character, staggers their start delays when the wave is on, and sets the text back. The
 * animators start lazily, the first time the text is measured or drawn. stopJumping tears down
 * every span and removes them from the text. The spans and the JumpingBeans hold the TextView only
 * weakly, so a running loop does not keep the view alive.
 */
package com.jalrorix.wangxiao.view;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Makes some characters of a TextView jump up and down in a loop (the dots of "请等待...").
 */
public final class JumpingBeans {
    private final JumpingBeanSpan[] spans;
    private final WeakReference<TextView> textView;

    private JumpingBeans(JumpingBeanSpan[] spans, TextView textView) {
        this.spans = spans;
        this.textView = new WeakReference<>(textView);
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /**
     * Stops the animation and takes the jumping spans out of the text.
     */
    public void stopJumping() {
        // Teardown comes first: it stops each animator and zeroes its shift, so nothing redraws
        // the view while the spans are taken out.
        for (JumpingBeanSpan span : spans) {
            span.teardown();
        }
        TextView view = textView.get();
        if (view != null && view.getText() instanceof Spanned) {
            // The spans are removed from a mutable copy, and setting the copy back lays the
            // characters out on their own baseline again.
            SpannableStringBuilder text = new SpannableStringBuilder(view.getText());
            for (JumpingBeanSpan span : spans) {
                text.removeSpan(span);
            }
            view.setText(text);
        }
    }

    public static final class Builder {
        /** Part of each loop in which a character is in the air. */
        private static final float ANIMATED_RANGE = 0.65f;
        private final TextView textView;
        private int startPos;
        private int endPos;
        private boolean wave = true;
        private int loopDuration = 1300;

        Builder(TextView textView) {
            this.textView = textView;
        }

        /**
         * Characters from start (inclusive) to end (exclusive) jump.
         */
        public Builder makeTextJump(int start, int end) {
            startPos = start;
            // Only the end is clamped, and to the text's length at this moment, so set the text
            // before calling this.
            endPos = Math.min(end, textView.getText().length());
            return this;
        }

        /**
         * true: the characters jump one after another; false: all at once.
         */
        public Builder setIsWave(boolean wave) {
            this.wave = wave;
            return this;
        }

        public Builder setLoopDuration(int loopDuration) {
            this.loopDuration = loopDuration;
            return this;
        }

        public JumpingBeans build() {
            SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
            int count = Math.max(endPos - startPos, 0);
            JumpingBeanSpan[] spans = new JumpingBeanSpan[count];
            // Spreads the starts over the airborne part of the loop: 1300 ms, 0.65 and 3
            // characters give (int) (845 / 3) = 281, so the delays are 0, 281 and 562 ms. The zero
            // check avoids dividing by an empty range.
            int charDelay = count == 0 ? 0 : (int) (loopDuration * ANIMATED_RANGE / count);
            for (int i = 0; i < count; i++) {
                spans[i] = new JumpingBeanSpan(textView, loopDuration, wave ? i * charDelay : 0, ANIMATED_RANGE);
                // One span per character; exclusive on both sides, so text inserted next to it is
                // not pulled into the jump.
                text.setSpan(spans[i], startPos + i, startPos + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(text);
            return new JumpingBeans(spans, textView);
        }
    }

    /**
     * Shifts its character's baseline up by up to half the text's ascent.
     */
    private static final class JumpingBeanSpan extends SuperscriptSpan implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<TextView> textView;
        private final int loopDuration;
        private final int delay;
        private final float animatedRange;
        private ValueAnimator animator;
        private int shift;

        JumpingBeanSpan(TextView textView, int loopDuration, int delay, float animatedRange) {
            this.textView = new WeakReference<>(textView);
            this.loopDuration = loopDuration;
            this.delay = delay;
            this.animatedRange = animatedRange;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // The ascent is only known from the paint, so the animator is made on the first pass;
            // assigning the shift replaces the fixed raise of SuperscriptSpan with the animated
            // one.
            start(paint.ascent());
            paint.baselineShift = shift;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            start(paint.ascent());
            paint.baselineShift = shift;
        }

        private void start(float ascent) {
            // Measure and draw call this on every pass; the guard keeps one animator per span, and
            // since teardown leaves the animator set, a torn-down span never restarts.
            if (animator != null) {
                return;
            }
            // The cast binds before the division: an ascent of -28.5 becomes -28 and the peak -14,
            // a negative shift that raises the character.
            animator = ValueAnimator.ofInt(0, (int) ascent / 2);
            animator.setDuration(loopDuration);
            // The delay applies only before the first loop; as every loop has the same length,
            // each character keeps its offset from the others.
            animator.setStartDelay(delay);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // Up and down in the first part of the loop, resting for the rest of it.
                    return input > animatedRange ? 0f : (float) Math.sin(input / animatedRange * Math.PI);
                }
            });
            animator.addUpdateListener(this);
            animator.start();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            TextView view = textView.get();
            if (view == null) {
                // Once the view is collected, the loop stops itself.
                teardown();
                return;
            }
            shift = (int) animation.getAnimatedValue();
            view.invalidate();
        }

        void teardown() {
            if (animator != null) {
                animator.removeAllUpdateListeners();
                animator.cancel();
            }
            shift = 0;
        }
    }
}
