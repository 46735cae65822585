package com.jalrorix.videocache;

import java.io.File;

/**
 * Told, on the main thread, how much of a url the cache holds.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);

    void onContentLength(long contentLength);
}
