/*
 * Forwards to Logger under its default tag; the throwable form appends the whole stack trace to
 * the message.
 */
package com.jalrorix.tools;

import android.util.Log;

import com.jalrorix.util.Logger;

public class LoggerUtil {

    public static void d(String msg) {
        Logger.d(msg);
    }

    public static void e(String msg) {
        Logger.e(msg);
    }

    public static void e(Throwable throwable, String msg) {
        Logger.e(msg + "\n" + Log.getStackTraceString(throwable));
    }
}
