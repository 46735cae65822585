package com.jalrorix.videocache;

import android.content.Context;

import java.io.File;

public class VideoCacheDirs {

    /**
     * The folder lesson videos are kept in (not created here), on external storage when there is
     * some.
     */
    public static File getCacheDir(Context context) {
        File root = context.getExternalFilesDir(null);
        return new File(root != null ? root : context.getFilesDir(), "video-cache");
    }

    private static CacheProxy proxy;

    /**
     * The cache of the lesson video folder, made on first use.
     */
    public static synchronized CacheProxy getProxy(Context context) {
        if (proxy == null) {
            proxy = new CacheProxy(getCacheDir(context));
        }
        return proxy;
    }

    /**
     * Drops the cache (stopping its fetches); the next getProxy makes a new one.
     */
    public static synchronized void reset() {
        if (proxy != null) {
            proxy.shutdown();
            proxy = null;
        }
    }

    /**
     * Deletes every file of the lesson video folder.
     */
    public static void cleanCacheDir(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
