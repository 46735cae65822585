/*
 * Sizes the drawable from the paint's current font metrics on every measure and draw, so the icon
 * follows the text size. getSize reports the scaled width and keeps the line's metrics those of
 * the text. draw shifts the canvas so the icon's middle meets the text's middle.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

/**
 * An image in place of the spanned text, as high as the text and centred on it vertically.
 */
public class CenterImageSpan extends ImageSpan {
    private Drawable icon;

    public CenterImageSpan(Context context, @DrawableRes int resourceId) {
        super(context, resourceId);
    }

    /**
     * Fetches the drawable once and caches it, but resets its bounds on each call. Height is
     * descent minus ascent, and width is scaled to keep the aspect ratio: ascent -30 and descent 8
     * give 38, so a 20×10 icon becomes 76×38. The max(1, …) guards keep a missing intrinsic size
     * from dividing by zero or collapsing the width.
     */
    private Drawable getIcon(Paint paint) {
        if (icon == null) {
            icon = getDrawable();
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.descent - fm.ascent;
        int intrinsicHeight = Math.max(1, icon.getIntrinsicHeight());
        int width = Math.max(1, icon.getIntrinsicWidth()) * height / intrinsicHeight;
        icon.setBounds(0, 0, width, height);
        return icon;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getIcon(paint);
        // Giving the line the text's own metrics keeps a tall icon from making the line taller.
        if (fm != null) {
            Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
            fm.ascent = textFm.ascent;
            fm.descent = textFm.descent;
            fm.top = textFm.top;
            fm.bottom = textFm.bottom;
        }
        return drawable.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable drawable = getIcon(paint);
        // With baseline y at 100, ascent -30 and descent 8, the text's middle is at 89, and a 38
        // px high icon is drawn from 70.
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The middle of the text line is half way between ascent and descent below the baseline y.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().bottom / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
