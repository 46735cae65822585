/*
 * A horizontal strip with one 40dp square ImageView per smiley in TimSmileUtils, built in the
 * constructor in the order of CODES. Each icon's click handler captures its code and passes it to
 * whichever listener is set at click time; clicks while no listener is set are ignored.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of the chat's smileys; a tap hands the smiley's code to the listener.
 */
public class TimEmojiconMenu extends LinearLayout {
    private EmojiconMenuListener listener;

    public interface EmojiconMenuListener {
        void onExpressionClicked(String code);
    }

    public TimEmojiconMenu(Context context) {
        this(context, null);
    }

    public TimEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 40dp converted to pixels by the screen density, e.g. 40 * 3.0 = 120px on a density-3
        // screen.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        // CODES and ICONS are read by the same index, so the two arrays must keep the same length
        // and order.
        for (int i = 0; i < TimSmileUtils.CODES.length; i++) {
            final String code = TimSmileUtils.CODES[i];
            ImageView icon = new ImageView(context);
            icon.setImageResource(TimSmileUtils.ICONS[i]);
            // The code doubles as the icon's accessibility description.
            icon.setContentDescription(code);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExpressionClicked(code);
                    }
                }
            });
            addView(icon, new LayoutParams(size, size));
        }
    }

    public void setEmojiconMenuListener(EmojiconMenuListener listener) {
        this.listener = listener;
    }
}
