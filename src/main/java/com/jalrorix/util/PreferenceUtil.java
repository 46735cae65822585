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
}
