/*
 * Stand-in for DynamicAnimation of the support library "support-dynamic-animation", which the
 * package registry does not serve: moves a property frame by frame on the thread's Choreographer
 * until the subclass reports the end, then tells the end listeners.
 */
package android.support.animation;

import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public static final ViewProperty SCALE_X = new ViewProperty("scaleX") {
        @Override
        public void setValue(View view, float value) {
            view.setScaleX(value);
        }

        @Override
        public float getValue(View view) {
            return view.getScaleX();
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY") {
        @Override
        public void setValue(View view, float value) {
            view.setScaleY(value);
        }

        @Override
        public float getValue(View view) {
            return view.getScaleY();
        }
    };

    public abstract static class ViewProperty extends FloatPropertyCompat<View> {
        private ViewProperty(String name) {
            super(name);
        }
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    /** Longest step taken for one frame, so a stalled frame does not throw the value far. */
    private static final long MAX_FRAME_MS = 64;

    private final Object target;
    private final FloatPropertyCompat<Object> property;
    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            onFrame(frameTimeNanos);
        }
    };
    float value;
    float velocity;
    private boolean running;
    private long lastFrameNanos;

    @SuppressWarnings("unchecked")
    <K> DynamicAnimation(K target, FloatPropertyCompat<K> property) {
        this.target = target;
        this.property = (FloatPropertyCompat<Object>) property;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        if (!endListeners.contains(listener)) {
            endListeners.add(listener);
        }
        return (T) this;
    }

    /**
     * Starts from the property's present value; must be called on a thread with a Looper (the
     * main thread).
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        value = property.getValue(target);
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void cancel() {
        if (running) {
            end(true);
        }
    }

    private void onFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        long deltaMs = lastFrameNanos == 0 ? 16 : (frameTimeNanos - lastFrameNanos) / 1000000L;
        lastFrameNanos = frameTimeNanos;
        boolean done = updateValue(Math.max(1, Math.min(deltaMs, MAX_FRAME_MS)));
        property.setValue(target, value);
        if (done) {
            end(false);
        } else {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    private void end(boolean canceled) {
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
            listener.onAnimationEnd(this, canceled, value, velocity);
        }
    }

    /**
     * Advances value and velocity by deltaMs; true once the animation has come to its end.
     */
    abstract boolean updateValue(long deltaMs);
}
