/*
 * Draws a 120-degree arc of a fixed colour that turns once every two seconds, inset by half its
 * stroke so the line stays inside the view. startAnim shows the view and starts the animator,
 * whose updates move the arc's start angle and redraw it; detaching from the window cancels the
 * animator.
 */
package com.jalrorix.wangxiao.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A line running round a head picture, drawn in the inset the head leaves free.
 */
public class SurroundLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float startAngle;

    public SurroundLineView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFC000);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The width of the free ring round the head; the line is drawn in it.
     */
    public void setLineWidth(int width) {
        paint.setStrokeWidth(Math.max(width, 1));
        invalidate();
    }

    public void startAnim() {
        setVisibility(VISIBLE);
        // A running animator is kept, so repeated calls only make the view visible again.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets a later startAnim build a new animator once the view is
            // attached again.
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // A stroke is centred on its path, so the oval is inset by half of it: a 200 px view with
        // a 10 px line gets an oval from 5 to 195.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(oval, startAngle, 120f, false, paint);
    }
}
