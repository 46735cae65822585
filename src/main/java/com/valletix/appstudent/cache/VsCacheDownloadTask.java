/*
 * Downloads one file described by a VsDownloadInfo on a background thread. It resumes from a
 * partial temp file and reports each stage as a local broadcast with the info object attached.
 * onPreExecute sets state 1, the read loop sets 2 on the first chunk and 3 on throttled progress,
 * onPostExecute sets 4 or 5, and cancellation sets 0. The same downloadInfo is changed on both the
 * worker thread and the main thread. Its task field is cleared when the task finishes or is
 * cancelled.
 */
package com.valletix.appstudent.cache;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.NetWorkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VsCacheDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private Context context;
    private VsDownloadInfo downloadInfo;
    /**
     * Set after the first chunk is read, so the state-2 broadcast goes out at most once per task.
     */
    private boolean progressNotified;

    VsCacheDownloadTask(Context context, VsDownloadInfo downloadInfo) {
        this.context = context;
        this.downloadInfo = downloadInfo;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before any network work, so listeners learn the download has
        // started.
        downloadInfo.state = 1;
        Intent intent = new Intent("com.valletix.jalrorix.action_vscache_download");
        intent.putExtra("downloadInfo", downloadInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return download(voids);
    }

    protected Boolean download(Void... voids) {
        File destFile = new File(downloadInfo.filePath);
        // Missing parent directories are created so the temp file and the rename target can both
        // be made.
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        // Bytes are written to a sibling temp file. destFile only appears at filePath after the
        // rename, so a half-written file never sits there.
        File tempFile = new File(destFile.getAbsolutePath() + ".download");
        long startPos = 0; // 开始位置
        long fileLength; // 文件总大小
        // The length of an existing temp file is the resume offset, and the Range header asks the
        // server only for the bytes after it. A server that ignores the header answers 200 with the
        // whole file, which is then written from the start.
        if (tempFile.exists())
            startPos = tempFile.length();
        long downloadSize = 0;
        OkHttpClient client = NetWorkHelper.getOkHttpClient();
        Response response = null;
        RandomAccessFile file = null;
        try {
            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(Utils.encodeString(downloadInfo.url))
                    .header("RANGE", "bytes=" + startPos + "-")
                    .addHeader("Accept-Encoding", "deflate")
                    .addHeader("Accept", "*/*")
                    .build();
            Call call = client.newCall(request);
            response = call.execute();
            if (response.isSuccessful()) {
                if (response.code() != 206)
                    startPos = 0;
                byte[] buffer = new byte[1024 * 10];
                // contentLength counts only the remaining bytes, so the total is offset plus
                // remaining: 300000 + 700000 = 1000000. An unknown length (-1) stays -1.
                long contentLength = response.body().contentLength();
                fileLength = contentLength < 0 ? -1 : startPos + contentLength;
                downloadInfo.totalBytes = fileLength;
                InputStream inputStream = response.body().byteStream();
                file = new RandomAccessFile(tempFile, "rw");
                // Writing starts at the resume offset, so new bytes follow the bytes already in
                // the temp file.
                file.seek(startPos);
                int readLen;
                downloadInfo.lastUpdateTime = System.currentTimeMillis();
                // isCancelled is checked before each read of up to 10240 bytes. The loop also ends
                // when read reports end of stream.
                while (!isCancelled() && (readLen = inputStream.read(buffer)) > 0) {
                    if (!progressNotified) {
                        downloadInfo.state = 2;
                        Intent intent = new Intent("com.valletix.jalrorix.action_vscache_download");
                        intent.putExtra("downloadInfo", downloadInfo);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        progressNotified = true;
                    }
                    file.write(buffer, 0, readLen);
                    downloadSize += readLen;
                    // downloadedBytes counts from the start of the file and includes resumed
                    // bytes. downloadSize counts only the bytes read in this run.
                    downloadInfo.downloadedBytes = startPos + downloadSize;
                    // 512000 of 1024000 bytes gives 50. Progress is only considered when the whole
                    // percent changes; it stays 0 while the total is unknown.
                    int percent = downloadInfo.totalBytes > 0 ? (int) (downloadInfo.downloadedBytes * 100 / downloadInfo.totalBytes) : 0;
                    if (downloadInfo.progressPercent != percent) {
                        downloadInfo.progressPercent = percent;
                        long currentTime = System.currentTimeMillis();
                        // A broadcast goes out only when more than 1000 ms have passed since
                        // lastUpdateTime. That value is set once before the loop, so after the
                        // first second every percent change is broadcast. Speed is this run's
                        // bytes per second: 2000000 bytes over 4000 ms gives 500000.
                        float timeDiff = (float) (currentTime - downloadInfo.lastUpdateTime);
                        if (timeDiff > 1000f) {
                            downloadInfo.state = 3;
                            downloadInfo.speed = downloadSize / timeDiff * 1000;
                            Intent intent = new Intent("com.valletix.jalrorix.action_vscache_download");
                            intent.putExtra("downloadInfo", downloadInfo);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
                // The millisecond difference is divided as a long before the float conversion, so
                // only whole seconds count: 2500 ms becomes 2. A run shorter than one second keeps
                // the speed from the last progress broadcast.
                float costTime = (System.currentTimeMillis() - downloadInfo.lastUpdateTime) / 1000;
                if (costTime > 0) {
                    downloadInfo.speed = downloadSize / costTime;
                }
                file.close();
                // An old file at filePath is removed first. On cancel the temp file stays behind,
                // so a later task can resume from it.
                deleteFile(destFile);
                if (!isCancelled()) {
                    tempFile.renameTo(destFile);
                }
                inputStream.close();
                if (response.body() != null)
                    response.body().close();
                // True is returned even when the loop stopped because of cancellation. AsyncTask
                // then calls onCancelled instead of onPostExecute.
                return true;
            } else {
                LoggerUtil.e(response.code() + ", " + response.message());
                // On a non-2xx reply the HTTP code and message are stored on downloadInfo, and the
                // method falls through to return false.
                downloadInfo.state = 5;
                downloadInfo.errorCode = response.code();
                downloadInfo.errorMessage = response.message();
                if (response.body() != null)
                    response.body().close();
            }
        } catch (Exception e) {
            // Any exception removes whatever sits at filePath but keeps the temp file, so a later
            // task can resume. errorCode -1 marks a failure that has no HTTP status.
            deleteFile(destFile);
            e.printStackTrace();
            LoggerUtil.e(e, "下载出错：" + e.getMessage());
            downloadInfo.state = 5;
            downloadInfo.errorCode = -1;
            downloadInfo.errorMessage = e.getMessage();
        } finally {
            // Closes the file and the body on the error and exception paths, which skip the closes
            // in the success branch.
            try {
                if (file != null)
                    file.close();
            } catch (IOException ignored) {
            }
            if (response != null && response.body() != null)
                response.body().close();
        }
        return false;
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * cancel(true) also interrupts the worker thread. The read loop stops before its next chunk.
     */
    public void cancelDownload() {
        cancel(true);
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        handleCancelled(aBoolean);
    }

    /**
     * Runs on the main thread. Setting state 0 and clearing task detach this task from
     * downloadInfo.
     */
    protected void handleCancelled(Boolean aBoolean) {
        downloadInfo.state = 0;
        downloadInfo.task = null;
        Intent intent = new Intent("com.valletix.jalrorix.action_vscache_download");
        intent.putExtra("downloadInfo", downloadInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        handlePostResult(aBoolean);
    }

    protected void handlePostResult(Boolean aBoolean) {
        // false comes both from a non-2xx reply and from a caught exception, and both end in state
        // 5.
        if (aBoolean) {
            downloadInfo.state = 4;
            Logger.d("download", "视频下载完成");
            // Only a completed download is passed to CacheManager.removeDownloadInfo.
            CacheManager.getInstance().removeDownloadInfo(downloadInfo);
        } else {
            downloadInfo.state = 5;
        }
        // Cleared on both outcomes, as in handleCancelled, so downloadInfo no longer refers to
        // this finished task.
        downloadInfo.task = null;
        Intent intent = new Intent("com.valletix.jalrorix.action_vscache_download");
        intent.putExtra("downloadInfo", downloadInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
