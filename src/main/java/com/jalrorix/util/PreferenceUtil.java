package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String PREF_NAME = "jalrorix";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharePref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setSharePref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setSessionId(Context context, String sessionId) {
        setSharePref(context, "session_id", sessionId);
    }

    public static void setLongLoginUserId(Context context, long userId) {
        prefs(context).edit().putLong("login_user_id", userId).apply();
    }

    /**
     * The id of the user signed in on this tablet, -1 when none.
     */
    public static long getLongLoginUserId(Context context) {
        return prefs(context).getLong("login_user_id", -1L);
    }

    /**
     * The byte size of a class video (by its video id) as last learnt from the server; 0 when not
     * known.
     */
    public static long getVideoSize(Context context, String videoId) {
        return prefs(context).getLong("video_size_" + videoId, 0);
    }

    public static void saveVideoSize(Context context, String videoId, long size) {
        prefs(context).edit().putLong("video_size_" + videoId, size).apply();
    }

    /**
     * The same for the video's HD version.
     */
    public static long getVideoSizeHD(Context context, String videoId) {
        return prefs(context).getLong("video_size_hd_" + videoId, 0);
    }

    public static void saveVideoSizeHD(Context context, String videoId, long size) {
        prefs(context).edit().putLong("video_size_hd_" + videoId, size).apply();
    }
}
