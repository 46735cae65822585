/*
 * Draws one dot per page in a row centred across the width, with the current page's dot opaque and
 * the others translucent in the same colour. The dot radius is half the view height and dot
 * centres are three radii apart.
 */
package com.valletix.appstudent.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current page's dot filled.
 */
public class XCircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public XCircleIndicator(Context context) {
        this(context, null);
    }

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // Only this setter pulls the current page back to 0 when the count shrinks past it;
        // setCurrentPage stores any value as given.
        if (currentPage >= pageCount) {
            currentPage = 0;
        }
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pages nothing is drawn, and the start position below is never computed.
        if (pageCount <= 0) {
            return;
        }
        float radius = getHeight() / 2f;
        float gap = radius * 3;
        // Centre of the first dot. For width 100 and height 10: radius 5, gap 15, and with three
        // pages the start is (100-30)/2 = 35, giving centres at 35, 50 and 65.
        float start = (getWidth() - gap * (pageCount - 1)) / 2;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? 0xff7c1ed7 : 0x447c1ed7);
            canvas.drawCircle(start + gap * i, radius, radius, paint);
        }
    }
}
