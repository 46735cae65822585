package com.jalrorix.wangxiao;

import java.lang.ref.WeakReference;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The bullet comments (danmu) over the class: shown while switched on (setDanmuShow, showDanmu)
 * and the screen mode has room for them (setDanmuVisible).
 */
public class DanMuHelper {
    private static DanMuHelper instance;
    private WeakReference<DanmakuView> viewRef = new WeakReference<>(null);
    private boolean show;
    private boolean visible = true;

    public static synchronized DanMuHelper getInstance() {
        if (instance == null) {
            instance = new DanMuHelper();
        }
        return instance;
    }

    /**
     * The view the danmu go to (the class screen's); the switches start over.
     */
    public void bind(DanmakuView view) {
        viewRef = new WeakReference<>(view);
        show = false;
        visible = true;
        apply();
    }

    /**
     * Starts the view taking danmu.
     */
    public void initDanmu() {
        DanmakuView view = viewRef.get();
        if (view != null) {
            view.start();
        }
    }

    /**
     * Switches the danmu on.
     */
    public void showDanmu() {
        setDanmuShow(true);
    }

    /**
     * One danmu, if they are shown now; hasImage: the text carries spans (pictures, colours) to
     * keep.
     */
    public void showDanmu(CharSequence text, int color, boolean hasImage) {
        DanmakuView view = viewRef.get();
        if (view != null && show && visible) {
            view.addDanmaku(hasImage ? text : text.toString(), color);
        }
    }

    /**
     * The user's switch.
     */
    public void setDanmuShow(boolean show) {
        this.show = show;
        apply();
    }

    /**
     * The screen mode's: false where there is no room for danmu.
     */
    public void setDanmuVisible(boolean visible) {
        this.visible = visible;
        apply();
    }

    private void apply() {
        DanmakuView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (show && visible) {
            view.show();
        } else {
            view.hide();
        }
    }
}
