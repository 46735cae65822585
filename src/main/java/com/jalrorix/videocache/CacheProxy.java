package com.jalrorix.videocache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalrorix.util.Logger;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The video cache: a url's file in the cache folder (named by FileNameGenerator, as the lesson
 * download writes it) is complete once it exists; while a url is fetched into the cache, its
 * listeners learn the percentage held.
 */
public class CacheProxy {
    private final File cacheDir;
    private final FileNameGenerator nameGenerator = new FileNameGenerator();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Map<String, Call> downloads = new HashMap<>();

    public CacheProxy(File cacheDir) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    public File getCacheFile(String url) {
        return new File(cacheDir, nameGenerator.generate(url));
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    /**
     * The cached file's uri when the url is cached; otherwise the url itself, while the url is
     * fetched into the cache in the background.
     */
    public synchronized String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        if (!downloads.containsKey(url)) {
            startCaching(url, file);
        }
        return url;
    }

    public synchronized void registerCacheListener(final CacheListener listener, final String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(url, list);
        }
        list.add(listener);
        final File file = getCacheFile(url);
        if (file.exists()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCacheAvailable(file, url, 100);
                }
            });
        }
    }

    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Stops the fetches under way (their partial files stay for no one).
     */
    public synchronized void shutdown() {
        for (Call call : downloads.values()) {
            call.cancel();
        }
        downloads.clear();
    }

    private void startCaching(final String url, final File file) {
        final Call call = NetWorkHelper.getOkHttpClient().newCall(new Request.Builder().url(url).build());
        downloads.put(url, call);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(file.getPath() + ".download");
                try {
                    Response response = call.execute();
                    try {
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        long length = response.body().contentLength();
                        notifyLength(url, length);
                        InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(temp);
                        try {
                            byte[] buffer = new byte[64 * 1024];
                            long done = 0;
                            int percent = -1;
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                                done += count;
                                // 100 only once the file is complete under its own name
                                if (length > 0 && Math.min(99, done * 100 / length) != percent) {
                                    percent = (int) Math.min(99, done * 100 / length);
                                    notifyPercent(url, temp, percent);
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        response.close();
                    }
                    if (temp.renameTo(file)) {
                        notifyPercent(url, file, 100);
                    }
                } catch (IOException e) {
                    Logger.d("视频缓存中断：" + url + "，" + e);
                    temp.delete();
                } finally {
                    synchronized (CacheProxy.this) {
                        downloads.remove(url);
                    }
                }
            }
        }, "video-cache").start();
    }

    private void notifyLength(final String url, final long length) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : listenersOf(url)) {
                    listener.onContentLength(length);
                }
            }
        });
    }

    private void notifyPercent(final String url, final File file, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : listenersOf(url)) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }

    private synchronized List<CacheListener> listenersOf(String url) {
        List<CacheListener> list = listeners.get(url);
        return list == null ? new ArrayList<CacheListener>() : new ArrayList<>(list);
    }
}
