/*
 * Glide target that routes one load's outcome to a single slot of a HeadGridView: failure shows
 * the error drawable at that index, and success shows the drawable with the current mask flag.
 */
package com.jalrorix.wangxiao.view;

import android.graphics.drawable.Drawable;

import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.tools.GlideUtil;

public class HeadTarget extends GlideUtil.WeakTarget<Drawable> {
    private HeadGridView headGridView;
    private int index;
    /**
     * The flag is read when the resource arrives, so calling setMask before then decides the mask
     * for this load.
     */
    private boolean mask;

    public HeadTarget(HeadGridView headGridView, int index) {
        this.headGridView = headGridView;
        this.index = index;
        this.mask = false;
    }
    public HeadTarget(HeadGridView headGridView, int index, boolean mask) {
        this.headGridView = headGridView;
        this.index = index;
        this.mask = mask;
    }

    /**
     * Changes the mask for the next loaded head.
     */
    public void setMask(boolean mask) {
        this.mask = mask;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        headGridView.showFailedHead(index, errorDrawable);
    }

    @Override
    public void onResourceReady(Drawable drawable) {
        headGridView.showHead(index, drawable, mask);
    }
}
