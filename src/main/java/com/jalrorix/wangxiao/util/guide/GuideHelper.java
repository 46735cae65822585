package com.jalrorix.wangxiao.util.guide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Onboarding hints laid over the screen: a dimmed layer with a frame around the view a hint is
 * about and the hint's text beside it. Each hint is shown once; a tap anywhere closes it.
 */
public class GuideHelper {
    private static final String PREF_PREFIX = "wx_guide_";
    private static WeakReference<View> shownGuide;

    public static void hideGuide() {
        View guide = shownGuide == null ? null : shownGuide.get();
        if (guide != null && guide.getParent() != null) {
            ((ViewGroup) guide.getParent()).removeView(guide);
        }
        shownGuide = null;
    }

    /**
     * The hint about anchor, unless it was shown before.
     */
    public static void showSpecialWxGuide(Activity activity, View anchor, GuideInfo info) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        if (isShown(activity, info.key)) {
            return;
        }
        show(activity, info.text, location, anchor.getWidth(), anchor.getHeight());
        setShown(activity, info.key);
    }

    /**
     * The first hint of a class screen, once per lesson.
     */
    public static void showWxGuide(Activity activity, long lessonId) {
        String key = "lesson_" + lessonId;
        if (isShown(activity, key)) {
            return;
        }
        show(activity, "点屏幕可以显示或隐藏操作栏，横屏时可以全屏观看", null, 0, 0);
        setShown(activity, key);
    }

    private static boolean isShown(Activity activity, String key) {
        return "1".equals(PreferenceUtil.getSharePref(activity, PREF_PREFIX + key, ""));
    }

    private static void setShown(Activity activity, String key) {
        PreferenceUtil.setSharePref(activity, PREF_PREFIX + key, "1");
    }

    /**
     * anchorLocation null: the text in the middle of the screen without a frame.
     */
    private static void show(Activity activity, String text, int[] anchorLocation, int width, int height) {
        hideGuide();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(0x99000000);
        layer.setClickable(true);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
            }
        });
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        int padding = Utils.dp2px(activity, 8);
        textView.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (anchorLocation == null) {
            textParams.gravity = Gravity.CENTER;
        } else {
            View frame = new View(activity);
            GradientDrawable outline = new GradientDrawable();
            outline.setStroke(Utils.dp2px(activity, 2), Color.WHITE);
            outline.setCornerRadius(Utils.dp2px(activity, 4));
            frame.setBackground(outline);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
            frameParams.leftMargin = anchorLocation[0];
            frameParams.topMargin = anchorLocation[1];
            layer.addView(frame, frameParams);
            // Below the anchor when it sits in the upper half of the screen, above it otherwise.
            int screenHeight = decor.getHeight();
            textParams.leftMargin = anchorLocation[0];
            if (anchorLocation[1] + height / 2 < screenHeight / 2) {
                textParams.topMargin = anchorLocation[1] + height;
            } else {
                textParams.gravity = Gravity.BOTTOM;
                textParams.bottomMargin = screenHeight - anchorLocation[1];
            }
        }
        layer.addView(textView, textParams);
        decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shownGuide = new WeakReference<View>(layer);
    }
}
