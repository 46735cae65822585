/*
 * An ImageSpan that scales its drawable to the text's ascent-to-descent height and draws it
 * vertically centred on the text. getSize sets the drawable's bounds and the line metrics; draw
 * calls getSize again so the bounds match the current paint before it translates the canvas.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image in place of the spanned text, as high as the text and centred on its line.
 */
public class ImageSpanAlignCenter extends ImageSpan {

    public ImageSpanAlignCenter(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
        int height = textFm.descent - textFm.ascent;
        // Width keeps the drawable's aspect ratio at the new height; Math.max(1, ...) avoids a
        // division by zero when an intrinsic size is 0 or -1. Example: a 64x32 drawable with text
        // height 20 gives 64*20/32 = 40.
        int width = Math.max(1, drawable.getIntrinsicWidth()) * height / Math.max(1, drawable.getIntrinsicHeight());
        drawable.setBounds(0, 0, width, height);
        // Copying the text's own metrics means the span neither grows nor shrinks the line it sits
        // on.
        if (fm != null) {
            fm.ascent = textFm.ascent;
            fm.descent = textFm.descent;
            fm.top = textFm.top;
            fm.bottom = textFm.bottom;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        getSize(paint, text, start, end, null);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        canvas.save();
        // y is the baseline and ascent is negative, so (descent+ascent)/2 is the text's centre
        // relative to it; subtracting half the drawable height centres the drawable there. E.g.
        // ascent -24, descent 6, height 30: (6-24)/2 - 15 = -24.
        canvas.translate(x, y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().bottom / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
