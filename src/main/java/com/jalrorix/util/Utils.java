package com.jalrorix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Percent-encodes what a URL can't hold as it is (spaces, non-ASCII text such as a Chinese file
     * name), leaving the URL's own characters alone.
     */
    public static String encodeString(String str) {
        StringBuilder builder = new StringBuilder();
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            if (b > 32 && b < 127) {
                builder.append((char) b);
            } else {
                builder.append(String.format("%%%02X", b & 0xff));
            }
        }
        return builder.toString();
    }

    /**
     * Root of the school server without a trailing "/", from the system property server.url.
     */
    public static String getBaseUrl(Context context) {
        return System.getProperty("server.url", "");
    }

    public static long getLongLoginUserId(Context context) {
        return PreferenceUtil.getLongLoginUserId(context);
    }

    /**
     * The signed-in user's id as text (the id the chat knows the user by).
     */
    public static String getLoginUserId(Context context) {
        return String.valueOf(getLongLoginUserId(context));
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time in ms since the epoch; 0 when the text is no such time.
     */
    public static long parseTimeString2(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A count for display: as it is below 10000, else in 万 with one decimal (12345 gives "1.2万").
     */
    public static String formatCount(Context context, int count) {
        return count < 10000 ? String.valueOf(count) : format("%.1f万", count / 10000f);
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.CHINA, format, args);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A byte count (as text) in whole megabytes, e.g. "2097152" gives "2M". Text that is no number
     * is returned as it is.
     */
    public static String formatLengthM(String length) {
        try {
            return (Long.parseLong(length.trim()) / (1024 * 1024)) + "M";
        } catch (NumberFormatException e) {
            return length;
        }
    }

    /**
     * Milliseconds as "HH:mm:ss"; negative values show as zero.
     */
    public static String formatCountDownTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String timeFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen size in pixels: {width, height}.
     */
    public static int[] getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
