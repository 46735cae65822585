/*
 * Handles cache events one intent at a time on the IntentService worker thread. It reads a
 * VsDownloadInfo from the intent and finds every cache entity with that video URL. It then writes
 * the download's state to each entity, and for some states a progress value as well. Progress
 * events (state 3) are limited to one per second across all downloads through a static timestamp.
 * Completion (state 4) sets progress to 100.
 */
package com.valletix.appstudent.service;

import android.app.IntentService;
import android.content.Intent;

import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.cache.VsDownloadInfo;

import java.util.List;

public class MainService extends IntentService {

    private static final String ACTION_CACHE_EVENT = "com.valletix.appstudent.action.CACHE_EVENT";
    /**
     * Static, so the limit carries over between intents and is shared by every download.
     */
    private static long lastProgressTime;

    public MainService() {
        super("MainService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_CACHE_EVENT:
                    handleCacheEvent(intent);
                    break;
            }
        }
    }

    private void handleCacheEvent(Intent intent) {
        VsDownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");
        if (downloadInfo != null) {
            List<VsCacheEntity> list = CacheManager.getInstance().listByVideoUrl(this, downloadInfo.videoUrl);
            // A download with no matching cache entity changes nothing.
            if (list == null || list.size() == 0)
                return;
            // -1 leaves each entity's progress as it is. For any state other than 3 or 4, only the
            // state is copied.
            int progress = -1;
            switch (downloadInfo.state) {
                case 3:
                    long currentTime = System.currentTimeMillis();
                    // A progress event that comes less than 1000 ms after the last accepted one is
                    // dropped, and no entity is updated.
                    if ((currentTime - lastProgressTime) > 1000) {
                        progress = downloadInfo.progressPercent;
                        lastProgressTime = currentTime;
                    } else {
                        return;
                    }
                    break;
                case 4:
                    progress = 100;
                    break;
            }
            // Each matching entity gets the same state and progress and is saved one at a time.
            for (VsCacheEntity entity : list) {
                if (progress != -1) {
                    entity.progress = progress;
                }
                entity.state = downloadInfo.state;
                CacheManager.getInstance().updateEntity(this, entity);
            }
        }
    }
}
