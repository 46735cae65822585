/*
 * Logs to Android's logcat and keeps a copy of every line in one static buffer that UploadLogUtil
 * reads and clears. Each public method writes to logcat first, then record appends a timestamped
 * "level/tag: message" line; access to the buffer is synchronized so threads can log at the same
 * time.
 */
package com.jalrorix.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "jalrorix";
    /**
     * 256 * 1024 = 262144 characters, not bytes.
     */
    private static final int MAX_LOG_LENGTH = 256 * 1024;
    private static final StringBuilder LOG_TEXT = new StringBuilder();

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        record("D", tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        record("I", tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        record("E", TAG, msg);
    }

    public static void e(Throwable throwable, String msg) {
        Log.e(TAG, msg, throwable);
        // The buffer gets only the throwable's toString, not its stack trace.
        record("E", TAG, msg + ": " + throwable);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        record("E", tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        record("W", tag, msg);
    }

    /**
     * Keeps what was logged so it can be uploaded; the oldest half is dropped once the text grows
     * past MAX_LOG_LENGTH.
     */
    private static synchronized void record(String level, String tag, String msg) {
        LOG_TEXT.append(Utils.timeFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS"))
                .append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (LOG_TEXT.length() > MAX_LOG_LENGTH) {
            // The cut is by character count, so it can fall mid-line; e.g. at 262150 characters
            // the first 131075 are dropped.
            LOG_TEXT.delete(0, LOG_TEXT.length() / 2);
        }
    }

    public static synchronized String getLogText() {
        return LOG_TEXT.toString();
    }

    public static synchronized void clearLog() {
        LOG_TEXT.setLength(0);
    }
}
