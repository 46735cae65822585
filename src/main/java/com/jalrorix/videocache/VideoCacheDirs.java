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
}
