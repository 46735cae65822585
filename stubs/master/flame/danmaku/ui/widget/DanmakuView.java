/*
 * Stand-in for DanmakuFlameMaster's DanmakuView (master.flame.danmaku, not served here), a
 * renderer of bullet comments: each text added crosses the view from right to left in one of a
 * few rows. start/show/hide/release as in the library; addDanmaku takes the text and its colour
 * (the library takes a BaseDanmaku item).
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Draws added texts moving right to left across four rows, used in turn, and drops each text after
 * eight seconds. onDraw keeps redrawing while any remain. Texts added before start or after
 * release are dropped.
 */
public class DanmakuView extends View {
    /**
     * Row count and crossing time are fixed here, whereas the library sets line limits and scroll
     * speed through DanmakuContext.
     */
    private static final int ROWS = 4;
    /** time an item takes to cross the view */
    private static final long DURATION_MS = 8000;

    private final List<Item> items = new ArrayList<>();
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private boolean started;
    private int nextRow;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        paint.setShadowLayer(2, 1, 1, 0xFF000000);
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void release() {
        started = false;
        items.clear();
        invalidate();
    }

    public void addDanmaku(CharSequence text, int textColor) {
        if (!started) {
            return;
        }
        TextPaint itemPaint = new TextPaint(paint);
        itemPaint.setColor(textColor);
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, itemPaint));
        Item item = new Item();
        item.layout = new StaticLayout(text, itemPaint, Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        item.row = nextRow;
        item.startTime = SystemClock.uptimeMillis();
        nextRow = (nextRow + 1) % ROWS;
        items.add(item);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        int rowHeight = getHeight() / ROWS;
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            float progress = (now - item.startTime) / (float) DURATION_MS;
            float x = getWidth() - progress * (getWidth() + item.layout.getWidth());
            if (progress >= 1f) {
                iterator.remove();
                continue;
            }
            canvas.save();
            canvas.translate(x, item.row * rowHeight);
            item.layout.draw(canvas);
            canvas.restore();
        }
        if (!items.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    private static class Item {
        StaticLayout layout;
        int row;
        long startTime;
    }
}
