/*
 * Runs CacheManager's downloads against a MockWebServer that serves a 200 KiB byte pattern,
 * honouring or ignoring Range, and records every VsDownloadInfo the manager sends as a local
 * broadcast. Each test starts a download and then idles the main looper until a recorded state
 * appears. It checks the broadcasts, the finished file, the .download partial beside it and the
 * manager's downloadInfos. The cases are a full download with progress, resuming from a partial, a
 * server that ignores Range, a 404 failure that leaves the entry restartable, and cancelling one
 * download and then all of them.
 */
package com.valletix.appstudent.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valletix.appstudent.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerDownloadTest {
    /**
     * The filter must match the action the manager broadcasts, or the receiver records nothing.
     */
    private static final String ACTION = "com.valletix.jalrorix.action_vscache_download";

    private final MockWebServer server = new MockWebServer();
    /**
     * 200 × 1024 = 204800 bytes.
     */
    private final byte[] video = new byte[200 * 1024];
    private final List<Integer> states = new ArrayList<>();
    private final List<VsDownloadInfo> infos = new ArrayList<>();
    private final List<String> ranges = new ArrayList<>();
    private Context context;
    private File target;
    /**
     * These flags are set on the test thread and read on MockWebServer's dispatcher thread, hence
     * volatile.
     */
    private volatile long throttleBytes;
    private volatile boolean ignoreRange;

    @Before
    public void setUp() throws Exception {
        CacheTestSupport.resetCacheManager();
        // The pattern i × 31 (wrapping in a byte) varies from byte to byte, so bytes written at a
        // wrong offset make the content comparison fail.
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 31);
        }
        // Serves the video with Range, as a file server does
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path outside /video/ gets a 404, which the failure test relies on.
                if (!request.getPath().startsWith("/video/")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                ranges.add(range);
                // Stripping non-digits reads the start offset, for example "bytes=50000-" becomes
                // 50000; only an open-ended start offset is understood.
                int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                Buffer body = new Buffer().write(Arrays.copyOfRange(video, from, video.length));
                // A honoured Range gets 206 with the tail of the file, otherwise 200 with the
                // whole file.
                MockResponse response = new MockResponse().setResponseCode(range == null || ignoreRange ? 200 : 206).setBody(body);
                if (throttleBytes > 0) {
                    // At 16 KiB per 100 ms the 204800 bytes take about 12.5 periods, and at 1 KiB
                    // per 100 ms about 200 periods, which is 20 s.
                    response.throttleBody(throttleBytes, 100, TimeUnit.MILLISECONDS);
                }
                return response;
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The space in the file name makes the download write to a path that is not plain ASCII.
        target = new File(context.getFilesDir(), "videos/lesson 1.mp4");
        // LocalBroadcastManager delivers through the main looper, so a receiver runs only when
        // MainLooper.idleUntil idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                VsDownloadInfo info = intent.getParcelableExtra("downloadInfo");
                states.add(info.state);
                infos.add(info);
            }
        }, new IntentFilter(ACTION));
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling here keeps a slow download thread from outliving the test and its server.
        CacheManager.getInstance().cancelAll();
        server.shutdown();
    }

    private String url() {
        // The non-ASCII name is checked at the end of the first test to go out percent-encoded as
        // UTF-8.
        return server.url("/video/第一课.mp4").toString();
    }

    @Test
    public void downloadsTheVideoAndBroadcastsEachState() throws Exception {
        throttleBytes = 16 * 1024; // about 1.3 s, so progress is broadcast too
        // 7L and the school URL come back in the broadcast info, as the asserts at the end show.
        CacheManager.getInstance().startDownload(context, url(), 7L, "http://school/v1.mp4", "lesson 1", target.getPath());

        MainLooper.idleUntil("done", () -> states.contains(4));
        // the receivers get the live object: a broadcast shows the state it holds when it arrives
        assertTrue(states.toString(), states.size() >= 4 && states.contains(2) && states.contains(3));
        assertEquals(4, (int) states.get(states.size() - 1));
        VsDownloadInfo last = infos.get(infos.size() - 1);
        assertEquals(100, last.progressPercent);
        assertEquals(7L, last.entityId);
        assertEquals("http://school/v1.mp4", last.videoUrl);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        // After success the partial file must no longer exist beside the finished file.
        assertFalse(new File(target.getPath() + ".download").exists());
        assertTrue(CacheManager.getInstance().downloadInfos.isEmpty());
        // takeRequest returns the first request the server received, here the only one.
        assertEquals("/video/%E7%AC%AC%E4%B8%80%E8%AF%BE.mp4", server.takeRequest().getPath());
    }

    @Test
    public void resumesFromThePartialFile() throws Exception {
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target.getPath() + ".download")) {
            // The partial holds the first 50000 bytes, so a correct resume asks for the rest.
            out.write(video, 0, 50000);
        }
        CacheManager.getInstance().startDownload(context, url(), 7L, "key", "lesson 1", target.getPath());

        MainLooper.idleUntil("done", () -> states.contains(4));
        // Exactly one request is sent and it starts at the partial's length, so the download
        // resumed instead of starting over.
        assertEquals(Arrays.asList("bytes=50000-"), ranges);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void serverIgnoringTheRangeGivesTheWholeFileOnce() throws Exception {
        ignoreRange = true;
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target.getPath() + ".download")) {
            out.write(video, 0, 50000);
        }
        CacheManager.getInstance().startDownload(context, url(), 7L, "key", "lesson 1", target.getPath());

        MainLooper.idleUntil("done", () -> states.contains(4));
        // The total is 204800, not 50000 more, and the content check then proves the old partial
        // was discarded rather than appended to.
        assertEquals(video.length, infos.get(infos.size() - 1).totalBytes);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failureKeepsTheEntrySoItCanStartAgain() throws Exception {
        // The /missing.mp4 path falls outside /video/, so the server answers 404.
        CacheManager.getInstance().startDownload(context, server.url("/missing.mp4").toString(), 7L, "key", "lesson 1", target.getPath());

        // the task's end is the second broadcast, handlePostResult's; the first (started) may
        // already show the 5 that the download thread set
        MainLooper.idleUntil("failure", () -> states.size() == 2);
        assertEquals(5, (int) states.get(1));
        VsDownloadInfo info = infos.get(infos.size() - 1);
        assertEquals(404, info.errorCode);
        // The failed entry stays in downloadInfos but no longer holds its task, which lets the
        // same key start again.
        assertNull(info.task);
        assertEquals(1, CacheManager.getInstance().downloadInfos.size());
        // A failure must not leave a finished file behind.
        assertFalse(target.exists());

        // the same key starts a new task, now on a working URL
        CacheManager.getInstance().startDownload(context, url(), 7L, "key", "lesson 1", target.getPath());
        MainLooper.idleUntil("done", () -> states.contains(4));
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsThePartialFile() throws Exception {
        throttleBytes = 1024; // about 20 s
        CacheManager cacheManager = CacheManager.getInstance();
        cacheManager.startDownload(context, url(), 7L, "key", "lesson 1", target.getPath());
        // The state the test labels first bytes shows the transfer has begun before it cancels.
        MainLooper.idleUntil("first bytes", () -> states.contains(2));

        cacheManager.cancelDownload("key");
        MainLooper.idleUntil("cancelled", () -> states.contains(0));
        assertTrue(cacheManager.downloadInfos.isEmpty());
        assertFalse(target.exists());
        // The partial is kept so that a later start can resume it.
        assertTrue(new File(target.getPath() + ".download").exists());

        cacheManager.startDownload(context, url(), 8L, "other", "lesson 2", target.getPath() + "2");
        // The second download is under way once a state-2 broadcast comes after the first
        // cancellation's.
        MainLooper.idleUntil("first bytes", () -> states.lastIndexOf(2) > states.indexOf(0));
        cacheManager.cancelAll();
        // A second cancellation broadcast confirms that cancelAll reached the running download.
        MainLooper.idleUntil("all cancelled", () -> states.lastIndexOf(0) > states.indexOf(0));
        assertTrue(cacheManager.downloadInfos.isEmpty());
    }
}
