/*
 * Shared entry point for the video cache. It opens the cache database once and keeps a single
 * greenDAO session for the query and write helpers, and it tracks in-memory download records keyed
 * by video URL. startDownload adds or refreshes a record and starts a task on a single-thread
 * executor when the record has none. The cancel and remove methods stop tasks and drop records,
 * and deleteEntity removes the cached files before the row.
 */
package com.valletix.appstudent.cache;

import android.content.Context;
import android.text.TextUtils;

import com.jalrorix.util.Logger;

import org.greenrobot.greendao.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager {
    private static CacheManager instance;
    private CacheDaoSession session;
    /**
     * Package-private list of download records; a lookup scans it in order and returns the first
     * match.
     */
    final List<VsDownloadInfo> downloadInfos = new ArrayList<>();
    /**
     * The executor has one worker thread, so work submitted to it runs one item at a time, in
     * submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    private CacheManager() {
    }

    /**
     * The first call opens the writable database through VsCacheDbHelper with the application
     * context and builds the session. Later calls return that same session and ignore the context
     * they pass.
     */
    public CacheDaoSession getSession(Context context) {
        if (session == null) {
            VsCacheDbHelper helper = new VsCacheDbHelper(context.getApplicationContext(), "jalrorix_wxcache.db", null);
            Database db = helper.getWritableDb();
            CacheDaoMaster cacheDaoMaster = new CacheDaoMaster(db);
            session = cacheDaoMaster.newSession();
        }
        return session;
    }

    VsDownloadInfo findDownloadInfo(String videoUrl) {
        for (VsDownloadInfo downloadInfo : downloadInfos) {
            // Entries are keyed by the videoUrl passed in. TextUtils.equals lets a null key match
            // a null lookup.
            if (TextUtils.equals(videoUrl, downloadInfo.videoUrl)) {
                return downloadInfo;
            }
        }
        return null;
    }

    /**
     * videoUrl is the lookup key and filePath is the stored file name. For an existing entry, only
     * name and url change, while filePath and scheduleId keep their first values.
     */
    public void startDownload(final Context context, String url, long scheduleId, final String videoUrl,
                              String name, String filePath) {
        VsDownloadInfo downloadInfo = findDownloadInfo(videoUrl);
        if (downloadInfo == null) {
            downloadInfo = new VsDownloadInfo(videoUrl, url, scheduleId);
            downloadInfo.filePath = filePath; // 缓存文件存放文件名
            downloadInfo.name = name; // 视频名称
            downloadInfos.add(downloadInfo);
        } else {
            downloadInfo.name = name;
            downloadInfo.url = url;
        }

        // A record that already holds a task is not started again, so repeated calls for the same
        // videoUrl never run two tasks for one record.
        if (downloadInfo.task == null) {
            Logger.d("startDownload: name = " + name + ", filePath = " + filePath + ", url = " + url);
            downloadInfo.task = new VsCacheDownloadTask(context.getApplicationContext(), downloadInfo);
            downloadInfo.task.executeOnExecutor(executor);
        }
    }

    /**
     * Does nothing unless the URL has a record with a task. It then cancels the task with
     * cancel(true), and removeDownloadInfo also calls the task's cancelDownload before dropping
     * the record.
     */
    public void cancelDownload(String videoUrl) {
        VsDownloadInfo downloadInfo = findDownloadInfo(videoUrl);
        if (downloadInfo != null && downloadInfo.task != null) {
            downloadInfo.task.cancel(true);
            removeDownloadInfo(videoUrl);
        }
    }

    /**
     * Removing through the list iterator allows records to be dropped while looping. Every record
     * is removed and each task is cancelled with cancel(true), but cancelDownload is not called on
     * the tasks here.
     */
    public void cancelAll() {
        ListIterator<VsDownloadInfo> it = downloadInfos.listIterator();
        while (it.hasNext()) {
            VsDownloadInfo downloadInfo = it.next();
            if (downloadInfo != null && downloadInfo.task != null) {
                downloadInfo.task.cancel(true);
            }
            it.remove();
        }
    }

    void removeDownloadInfo(String videoUrl) {
        VsDownloadInfo downloadInfo = findDownloadInfo(videoUrl);
        if (downloadInfo != null) {
            if (downloadInfo.task != null) {
                downloadInfo.task.cancelDownload();
            }
            downloadInfos.remove(downloadInfo);
        }
    }

    void removeDownloadInfo(VsDownloadInfo downloadInfo) {
        downloadInfos.remove(downloadInfo);
    }

    /**
     * unique() gives null when no row has this scheduleId; the SCHEDULE_ID column is UNIQUE, so
     * several matches cannot occur.
     */
    public VsCacheEntity getEntity(Context context, long scheduleId) {
        return getInstance().getSession(context).getVsCacheEntityDao().queryBuilder()
                .where(VsCacheEntityDao.Properties.scheduleId.eq(scheduleId))
                .build().unique();
    }

    public List<VsCacheEntity> listByVideoUrl(Context context, String videoUrl) {
        return getInstance().getSession(context).getVsCacheEntityDao().queryBuilder()
                .where(VsCacheEntityDao.Properties.videoUrl.eq(videoUrl))
                .build().list();
    }

    /**
     * Matches the date column by exact string and returns rows with the earliest scheduleStart
     * first.
     */
    public List<VsCacheEntity> listByDate(Context context, String date) {
        return getInstance().getSession(context).getVsCacheEntityDao().queryBuilder()
                .orderAsc(VsCacheEntityDao.Properties.scheduleStart)
                .where(VsCacheEntityDao.Properties.date.eq(date))
                .build().list();
    }

    public List<VsCacheEntity> listAll(Context context) {
        return getInstance().getSession(context).getVsCacheEntityDao().queryBuilder()
                .orderAsc(VsCacheEntityDao.Properties.scheduleStart)
                .build().list();
    }

    public void insertEntity(Context context, VsCacheEntity entity) {
        getInstance().getSession(context).getVsCacheEntityDao().insert(entity);
    }

    public void updateEntity(Context context, VsCacheEntity entity) {
        getInstance().getSession(context).getVsCacheEntityDao().update(entity);
    }

    /**
     * A null entity is ignored. The cached file at filePath and its partial copy at the same path
     * plus ".download" are each deleted if present, and then the row is removed; the results of
     * the file deletes are not checked.
     */
    public void deleteEntity(Context context, VsCacheEntity entity) {
        if (entity == null) {
            return;
        }
        File file = new File(entity.filePath);
        if (file.exists()) {
            file.delete();
        }

        File temp = new File(file.getAbsolutePath() + ".download");
        if (temp.exists()) {
            temp.delete();
        }

        getSession(context).getVsCacheEntityDao().delete(entity);
    }
}
