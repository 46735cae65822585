/*
 * Scales each item of a discrete scroll view around its centre according to its offset p. The
 * centred item (p = 0) is drawn at full size, and items one step away (|p| = 1) are drawn at 85%.
 * When elevation is enabled and the platform is Lollipop or later, the same weight also raises the
 * item, up to 8 dp.
 */
package com.valletix.appstudent.ui.student;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.jalrorix.util.Utils;
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import com.yarolegovich.discretescrollview.transform.Pivot;

class CenterScaleTransformer implements DiscreteScrollItemTransformer {
    private Pivot pivotX = Pivot.X.CENTER.create();
    private Pivot pivotY = Pivot.Y.CENTER.create();
    private float minScale = .85f;
    private float maxScale = 1.0f;
    private float scaleRange = (maxScale - minScale);
    private float elevation;
    private boolean elevationEnabled;

    CenterScaleTransformer(Context context, boolean elevationEnabled) {
        elevation = Utils.dp2px(context, 8.0f);
        this.elevationEnabled = elevationEnabled;
    }

    @Override
    public void transformItem(View view, float p) {
        pivotX.setOn(view);
        pivotY.setOn(view);

        float av = 1f - Math.abs(p);
        // The scale is linear in |p|: for p = 0.5, av = 0.5 and the scale is 0.85 + 0.15 × 0.5 =
        // 0.925.
        float scaleFactor = minScale + (scaleRange * av);

        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

        if (elevationEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(av * elevation);
        }
    }
}
