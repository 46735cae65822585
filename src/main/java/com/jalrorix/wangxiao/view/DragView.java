/*
 * Moves itself by translation, so its layout position never changes. ACTION_DOWN records the
 * finger and the current translation, and a move past the touch slop switches to dragging. Drag
 * moves and the final up are consumed, so no click fires. Touches that stay within the slop go to
 * the normal TextView handling, which gives clicks.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A button that can be dragged about inside its parent; a touch that does not move is a click.
 */
public class DragView extends AppCompatTextView {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startTranslationX;
    private float startTranslationY;
    private boolean dragging;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Back to the place its layout gives it.
     */
    public void reset() {
        setTranslationX(0);
        setTranslationY(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Uses raw screen coordinates, because the view itself moves under the finger and
                // view-relative coordinates would shift with it.
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Past the slop the gesture becomes a drag; the long press and pressed state are
                // dropped, so the button neither long-clicks nor stays highlighted.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    cancelLongPress();
                    setPressed(false);
                }
                if (dragging) {
                    moveTo(startTranslationX + dx, startTranslationY + dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // Consuming the up keeps super from turning the end of a drag into a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the whole view inside its parent.
     */
    private void moveTo(float translationX, float translationY) {
        View parent = (View) getParent();
        // Without a parent, the translation is applied unclamped.
        if (parent != null) {
            // Clamps the translation so the view's edges stay in the parent: with left 100 and
            // right 300 in a 1000-wide parent, translationX may range from -100 to 700.
            translationX = Math.max(-getLeft(), Math.min(translationX, parent.getWidth() - getRight()));
            translationY = Math.max(-getTop(), Math.min(translationY, parent.getHeight() - getBottom()));
        }
        setTranslationX(translationX);
        setTranslationY(translationY);
    }
}
