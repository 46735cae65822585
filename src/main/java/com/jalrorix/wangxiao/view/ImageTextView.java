package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Text centred on an image (a rank badge with its number, a like mark with its count).
 */
public class ImageTextView extends AppCompatTextView {

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * 0 removes the image.
     */
    public void setImageResource(int resId) {
        setBackgroundResource(resId);
    }
}
