/*
 * Lays out a grid of square cells, each made of two stacked ImageViews: a head picture and a badge
 * the same size drawn on top. setSize grows or shrinks three parallel arrays (heads, badges, pulse
 * animators) and adds or removes child views to match, keeping the cells that stay. onMeasure
 * derives one cell size from the width, or from the height when the width is unspecified, and
 * measures every child to it; onLayout then places cells row by row using that measured size.
 * Setters taking an index ignore cells at or beyond size.
 */
package com.valletix.wangxiao_base;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A grid of head pictures, android:numColumns per row (default: all in one row), with square
 * cells. Each cell holds a head and a badge drawn over it (rank, "me" or a plain frame).
 * a(index, res) and b(index, res) set a cell's head and badge by resource (0 empties it);
 * a(index) sets the cell's badge pulsing, b(index) stops it.
 */
public class HeadGridView extends ViewGroup {
    /**
     * One shared filter with saturation 0, so a masked head is drawn in greys only.
     */
    private static final ColorMatrixColorFilter GREY;

    static {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        GREY = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Value of android:numColumns, or 0 when it is absent; columns() turns 0 into one row holding
     * all cells.
     */
    private final int columnsAttr;
    /**
     * The gap between cells in both directions, 4dp converted to pixels.
     */
    private final int space;
    private int size;
    /**
     * heads, badges and pulses are parallel arrays, all of length size; pulses[i] is null while
     * cell i is not pulsing.
     */
    private ImageView[] heads = new ImageView[0];
    private ImageView[] badges = new ImageView[0];
    private ObjectAnimator[] pulses = new ObjectAnimator[0];
    private a clickCallback;

    public HeadGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.numColumns});
        columnsAttr = ta.getInt(0, 0);
        ta.recycle();
        space = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public interface a {
        void onClicked(int position);
    }

    public void setClickCallback(a callback) {
        clickCallback = callback;
    }

    public int getSize() {
        return size;
    }

    /**
     * Sets the number of cells; cells that stay keep their pictures.
     */
    public void setSize(int size) {
        // Returning early keeps the existing views and running animators untouched when the count
        // does not change.
        if (size == this.size) {
            return;
        }
        // This runs before this.size is updated, so b(i) still sees the old size and can stop the
        // cell's pulse before its views are removed.
        for (int i = size; i < this.size; i++) {
            b(i);
            removeView(heads[i]);
            removeView(badges[i]);
        }
        ImageView[] newHeads = new ImageView[size];
        ImageView[] newBadges = new ImageView[size];
        ObjectAnimator[] newPulses = new ObjectAnimator[size];
        for (int i = 0; i < size; i++) {
            // Cells below both the old and the new size keep their views, pictures and any running
            // pulse.
            if (i < this.size) {
                newHeads[i] = heads[i];
                newBadges[i] = badges[i];
                newPulses[i] = pulses[i];
                continue;
            }
            // Each new head's listener captures its own index, so the callback reports the cell
            // that was tapped.
            final int index = i;
            ImageView head = new ImageView(getContext());
            head.setScaleType(ImageView.ScaleType.CENTER_CROP);
            head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallback != null) {
                        clickCallback.onClicked(index);
                    }
                }
            });
            ImageView badge = new ImageView(getContext());
            badge.setScaleType(ImageView.ScaleType.FIT_XY);
            // The head is added before its badge, so the badge is drawn above it.
            addView(head);
            addView(badge);
            newHeads[i] = head;
            newBadges[i] = badge;
        }
        heads = newHeads;
        badges = newBadges;
        pulses = newPulses;
        this.size = size;
        // The cell count changes the rows and columns, so both measuring and layout must run
        // again.
        requestLayout();
    }

    /**
     * The head of cell index from a resource; 0 empties the cell.
     */
    public void a(int index, int res) {
        if (index < size) {
            // Clears any grey mask left by showHead, so a resource head always appears in colour.
            heads[index].clearColorFilter();
            heads[index].setImageResource(res);
        }
    }

    /**
     * The badge of cell index from a resource; 0 removes it.
     */
    public void b(int index, int res) {
        if (index < size) {
            badges[index].setImageResource(res);
        }
    }

    /**
     * Sets the badge of cell index pulsing (the user's own head).
     */
    public void a(int index) {
        // A second call on a cell that is already pulsing is ignored, which keeps at most one
        // animator per cell.
        if (index >= size || pulses[index] != null) {
            return;
        }
        // Scales the badge from 1 to 1.12 over 600 ms, then back over 600 ms, repeating until
        // b(index) cancels it.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(badges[index],
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f));
        pulse.setDuration(600);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
        pulses[index] = pulse;
    }

    public void b(int index) {
        if (index < size && pulses[index] != null) {
            pulses[index].cancel();
            pulses[index] = null;
            // Cancelling leaves the badge at whatever scale it had reached, so it is reset to full
            // size here.
            badges[index].setScaleX(1f);
            badges[index].setScaleY(1f);
        }
    }

    /**
     * A loaded head; mask greys it out (someone not in the class).
     */
    public void showHead(int index, Drawable drawable, boolean mask) {
        if (index < size) {
            heads[index].setImageDrawable(drawable);
            if (mask) {
                heads[index].setColorFilter(GREY);
            } else {
                heads[index].clearColorFilter();
            }
        }
    }

    public void showFailedHead(int index, Drawable drawable) {
        showHead(index, drawable, false);
    }

    private int columns() {
        // Uses numColumns when it is set and otherwise size, with a minimum of 1; an empty grid
        // still gives one column and no division by zero.
        return Math.max(1, columnsAttr > 0 ? columnsAttr : size);
    }

    private int cellSize(int width, int height) {
        int columns = columns();
        // Rows are rounded up: 7 cells in 3 columns gives (7-1)/3+1 = 3 rows, and 0 cells counts
        // as 1 row.
        int rows = (Math.max(size, 1) - 1) / columns + 1;
        if (width > 0) {
            // The width is shared by the columns after padding and gaps. For width 200, no
            // padding, 3 columns and an 8 px gap: (200-16)/3 = 61.
            return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - space * (columns - 1)) / columns);
        }
        // Without a width, the height is split across the rows in the same way.
        return Math.max(0, (height - getPaddingTop() - getPaddingBottom() - space * (rows - 1)) / rows);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columns = columns();
        int rows = (Math.max(size, 1) - 1) / columns + 1;
        // Both AT_MOST and EXACTLY count as known, so the grid takes the full width it is offered.
        boolean widthKnown = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int cell = cellSize(widthKnown ? MeasureSpec.getSize(widthMeasureSpec) : 0,
                MeasureSpec.getSize(heightMeasureSpec));
        int width = widthKnown ? MeasureSpec.getSize(widthMeasureSpec)
                : getPaddingLeft() + getPaddingRight() + columns * cell + space * (columns - 1);
        int height = getPaddingTop() + getPaddingBottom() + rows * cell + space * (rows - 1);
        // An exact height overrides the computed one, but the cells keep the size worked out
        // above.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Every child, head or badge, gets the same exact square size.
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        // The cell size is read back from the first head, which depends on onMeasure having
        // measured all children alike.
        int cell = heads.length == 0 ? 0 : heads[0].getMeasuredWidth();
        for (int i = 0; i < size; i++) {
            // Cell i goes in column i % columns and row i / columns. With 3 columns, cell 4 lands
            // one cell plus one gap right and down from the padding corner.
            int left = getPaddingLeft() + (i % columns) * (cell + space);
            int top = getPaddingTop() + (i / columns) * (cell + space);
            heads[i].layout(left, top, left + cell, top + cell);
            badges[i].layout(left, top, left + cell, top + cell);
        }
    }
}
