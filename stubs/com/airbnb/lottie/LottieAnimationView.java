/*
 * Stand-in for Lottie's LottieAnimationView (com.airbnb.android:lottie; the served 2.8.0 is not
 * on this build's class path), a renderer of animation files: it plays no animation and shows the
 * first picture of the animation's image folder (img_0.png) from the assets instead.
 */
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class LottieAnimationView extends ImageView {
    private String animationName;
    private String imageAssetsFolder;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The animation file in the assets.
     */
    public void setAnimation(String assetName) {
        animationName = assetName;
    }

    public void setImageAssetsFolder(String folder) {
        imageAssetsFolder = folder;
    }

    public void setRepeatCount(int count) {
    }

    public void playAnimation() {
        if (animationName == null || imageAssetsFolder == null) {
            return;
        }
        try {
            InputStream in = getContext().getAssets().open(imageAssetsFolder + "/img_0.png");
            try {
                setImageBitmap(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            setImageDrawable(null);
        }
    }

    public void cancelAnimation() {
        setImageDrawable(null);
    }
}
