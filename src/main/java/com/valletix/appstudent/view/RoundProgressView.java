/*
 * Draws a ring that fits the square of the view's shorter side. A faint full circle forms the
 * track, and an opaque arc starting at the top is drawn over it, sweeping the progress share of
 * 360 degrees. setProgress stores the clamped value and redraws; onDraw works out every size again
 * from the current width and height.
 */
package com.valletix.appstudent.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top; progress runs from 0 to 10000.
 */
public class RoundProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped rather than rejected: 12000 becomes 10000 and -5 becomes
        // 0.
        this.progress = Math.max(0, Math.min(10000, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 8;
        paint.setStrokeWidth(stroke);
        // The oval is inset by half the stroke so the wide stroke stays inside the view. For a
        // 200x100 view: size 100, stroke 12.5, oval from (56.25, 6.25) to (143.75, 93.75), so the
        // stroke spans x 50..150 and y 0..100.
        float left = (getWidth() - size + stroke) / 2;
        float top = (getHeight() - size + stroke) / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        paint.setColor(0x66ffffff);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xffffffff);
        // An angle of -90 is twelve o'clock; the float 360f is multiplied first, so 2500 gives a
        // 90-degree quarter with no integer truncation.
        canvas.drawArc(oval, -90, 360f * progress / 10000, false, paint);
    }
}
