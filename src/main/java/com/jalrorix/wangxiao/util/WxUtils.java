/*
 * Groups small helpers: Chinese-numeral and clock-style formatting, a timestamp, a tablet check,
 * video cache cleanup, opening a share screen through ARouter, and detecting whether the soft
 * keyboard is shown. The two time formatters share one static StringBuilder/Formatter pair, which
 * each call empties before writing.
 */
package com.jalrorix.wangxiao.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheDirs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class WxUtils {

    public static final boolean DEBUG = false;
    /**
     * Request code passed to the share navigation so its result comes back to the activity under
     * this value.
     */
    public static final int REQUEST_SHARE_CHOOSER = 800;

    /**
     * Indexed by how many digits remain after the current one, so the leading digit of a 4-digit
     * number gets 千.
     */
    private static String[] units = {"", "十", "百", "千", "万", "十万", "百万", "千万", "亿", "十亿", 
        "百亿", "千亿", "万亿"};
    private static char[] numArray = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};

    /**
     * Writes a non-negative int in Chinese numerals, e.g. 0 -> 零, 10 -> 十, 25 -> 二十五, 105 -> 一百零五.
     */
    public static String formatInteger(int num) {
        char[] val = String.valueOf(num).toCharArray();
        int len = val.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Worked example, 1010: 一 then 千 is appended. The next 0 precedes a non-zero digit and
            // num is above 100, so 零 is appended. The next 1 keeps 一 because num is not below 100,
            // and 十 follows. The final 0 is skipped, giving 一千零一十.
            int m = Integer.valueOf(val[i] + "");
            boolean isZero = m == 0 && len > 1;
            String unit = units[(len - 1) - i];
            if (isZero){
                // A zero before another zero, or a last zero, adds nothing. A zero before a non-zero
                // digit adds 零 only when num is above 100.
                if(i == len - 1 || '0' == val[i + 1]){
                    //not need add[零]
                    continue;
                }else {
                    if(num > 100){
                        sb.append(numArray[m]);
                    }else{
                        continue;
                    }
                }
            }else {
                // A 1 anywhere but the last digit of a number below 100 drops its 一 and keeps only
                // the unit, so 11 -> 十一 and 111 -> 一百一十一.
                if (m == 1 && i != len - 1 && num < 100) {
                    // a leading 一 before a unit is omitted, e.g. 十 instead of 一十
                }else {
                    sb.append(numArray[m]);
                }
                sb.append(unit);
            }

        }
        return sb.toString();
    }

    public static boolean isTablet(Context context) {
        return Utils.isTablet(context);
    }

    /**
     * The Formatter writes into this builder, so format(...).toString() returns the whole builder.
     */
    static StringBuilder sFormatBuilder = new StringBuilder();
    static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

    public static String makeTimeString(int totalSeconds) {
        // Clears the previous result. Without this, each call's output would be appended to the
        // last one.
        sFormatBuilder.setLength(0);
        // Under one hour gives MM:SS, e.g. 125 → 02:05. Otherwise H:MM:SS, e.g. 3725 → 1:02:05.
        if (totalSeconds < 3600) {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return sFormatter.format("%1$02d:%2$02d", minutes, seconds).toString();
        }
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        return sFormatter.format("%1$d:%2$02d:%3$02d", hours, minutes, seconds).toString();
    }

    /**
     * Same split as makeTimeString, but with 时/分/秒 after the numbers, e.g. 125 → 02分05秒.
     */
    public static String makeTimeString2(int totalSeconds) {
        sFormatBuilder.setLength(0);
        if (totalSeconds < 3600) {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return sFormatter.format("%1$02d分%2$02d秒", minutes, seconds).toString();
        }
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        return sFormatter.format("%1$d时%2$02d分%3$02d秒", hours, minutes, seconds).toString();
    }

    public static String format(String format, Object... args) {
        return Utils.format(format, args);
    }

    /**
     * The pattern has minutes, seconds and milliseconds but no hours.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss:SSS", Locale.US);
    public static String formatCurrentTime() {
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static void cleanVideoCacheDir(Context context) {
        VideoCacheDirs.cleanCacheDir(context);
    }

    public static void showShareDialog(AbsFunctionActivity activity, File image) {
        // The image's absolute path is passed as a string extra, so the route target reads the
        // file from disk.
        ARouter.getInstance().build("/jalrorix/showWxShare").withBoolean("shareImage", true).withString("shareImageFile", image.getAbsolutePath()).navigation(activity, REQUEST_SHARE_CHOOSER);
    }

    public static boolean isKeyboardShow(Activity activity) {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        DisplayMetrics displayMetrics = activity.getWindow().getDecorView().getResources().getDisplayMetrics();
        // The visible frame shrinks when the keyboard covers the window, so the gap below its
        // bottom estimates the keyboard's height.
        int heightDiff = activity.getWindow().getDecorView().getBottom() - r.bottom;
        int thresholdDp = 100;
        // The 100 dp threshold is converted to pixels, e.g. 300 px at density 3, so a smaller gap
        // is not taken for a keyboard.
        return heightDiff > (thresholdDp * displayMetrics.density);
    }
}
