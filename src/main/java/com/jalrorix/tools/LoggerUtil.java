package com.jalrorix.tools;

import android.util.Log;

public class LoggerUtil {
    private static final String TAG = "jalrorix";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable throwable, String msg) {
        Log.e(TAG, msg, throwable);
    }
}
