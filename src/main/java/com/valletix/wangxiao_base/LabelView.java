/*
 * Draws text with an outline by keeping a second, unattached TextView built from the same
 * attributes, whose paint strokes the glyphs instead of filling them. Before each draw, and only
 * while a non-zero stroke colour is set, the text, size, typeface, gravity and padding are copied
 * to that view. It is then measured and laid out to this view's size and drawn onto the same
 * canvas beneath the normal filled text.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView whose letters get an outline in the stroke colour (none until setStrokeColor).
 * The outline is the same text, size and placing drawn with a stroking paint by a second,
 * unattached TextView.
 */
public class LabelView extends AppCompatTextView {
    private final TextView strokeView;
    private int strokeColor;

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from the same attributes, so its text styling starts out like this view's.
        strokeView = new TextView(context, attrs);
        // A null background means only the stroked letters reach the canvas.
        strokeView.setBackground(null);
        strokeView.getPaint().setStyle(Paint.Style.STROKE);
        strokeView.getPaint().setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        // A TextView paints glyphs in its text colour, so setting the text colour is what colours
        // the outline.
        strokeView.setTextColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A colour value of 0 means no outline, so until setStrokeColor is called only the normal
        // text is drawn.
        if (strokeColor != 0) {
            // Text is copied only when it differs, which avoids a setText on every frame.
            if (!TextUtils.equals(strokeView.getText(), getText())) {
                strokeView.setText(getText());
            }
            strokeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
            strokeView.setTypeface(getTypeface());
            strokeView.setGravity(getGravity());
            strokeView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            // Measured and laid out to this view's exact size on every draw, so wrapping and
            // gravity place the glyphs where super.onDraw places them.
            strokeView.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
            strokeView.layout(0, 0, getWidth(), getHeight());
            // The outline is drawn first, so the filled text covers the inner half of the stroke.
            strokeView.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
