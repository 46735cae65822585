/*
 * Tests the lesson-video download that runs when the home screen is opened again. Each test first
 * opens home, assigns classes and closes the screens so the lessons are cached, then changes the
 * fake server or a system property and opens home a second time. Results are checked in four
 * places: the lesson card's ring and icon, the cached file on disk, the service intents drained
 * from the shadow application, and the requests the server recorded. StudentTestSupport supplies
 * the server and screens; setUp creates it and tearDown closes it.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.jalrorix.util.FileUtil;
import com.jalrorix.wangxiao.ChangeLineHelper;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.cache.VsDownloadInfo;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.valletix.appstudent.ui.student.StudentTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's lesson videos, fetched when the app starts (the home screen opened again). */
@RunWith(RobolectricTestRunner.class)
public class LessonDownloadTest {
    private StudentTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Looks up the cached lesson for a schedule id through the CacheManager singleton, so
     * assertions see the state the app itself wrote.
     */
    private static VsCacheEntity lesson(long scheduleId) {
        return CacheManager.getInstance().getEntity(app(), scheduleId);
    }

    /** The download states handed on to MainService, of the lesson with that schedule id. */
    private static List<Integer> serviceStates(long scheduleId) {
        List<Integer> states = new ArrayList<>();
        Intent intent;
        // Drains every queued started-service intent. Any intent with another action or another
        // entity id fails the test, and the queue is left empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals("com.valletix.appstudent.action.CACHE_EVENT", intent.getAction());
            VsDownloadInfo info = intent.getParcelableExtra("downloadInfo");
            assertEquals(scheduleId, info.entityId);
            states.add(info.state);
        }
        return states;
    }

    private static boolean shows(View card, int drawable) {
        ImageView icon = card.findViewById(R.id.ivLessonPrepare);
        // True only when the card's prepare icon is visible and its drawable was created from the
        // given resource, so a hidden icon or a different icon both count as not shown.
        return icon.getVisibility() == View.VISIBLE && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void downloadsTodaysLessonAtStartWithAProgressRing() throws Exception {
        // Set before the first home() so the server already uses this value when the lesson files
        // are served.
        System.setProperty("school.video.rate", "524288");
        support.home();
        support.assign("[\"101\"]");
        // Closing the screens makes the next home() a fresh start, and that start is what triggers
        // the download.
        support.closeScreens();

        TodayLessonActivity home = support.home();
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        // Scrolling brings card 1 into the layout; until then findViewHolderForAdapterPosition(1)
        // returns null.
        cards.smoothScrollToPosition(1);
        MainLooper.idleUntil("ring", () -> cards.findViewHolderForAdapterPosition(1) != null
                && cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
        View card = cards.findViewHolderForAdapterPosition(1).itemView;
        int ring = (int) StudentTestSupport.get(card.findViewById(R.id.progress), "progress");
        // A value strictly between 0 and 10000 proves the ring was caught mid-download, neither
        // empty nor full.
        assertTrue(String.valueOf(ring), ring > 0 && ring < 10000);
        MainLooper.idleUntil("ready", () -> shows(cards.findViewHolderForAdapterPosition(1).itemView, R.drawable.stu_lesson_prepare));

        VsCacheEntity lesson = lesson(5002);
        // The file size must match exactly, so a partial file fails here.
        assertEquals(1572864, new File(lesson.filePath).length());
        assertFalse(new File(lesson(5001).filePath).exists()); // finished: no download
        // each broadcast (started, first bytes, progress..., done) is handed on; the extras hold
        // the live download info, so all show its last state
        List<Integer> states = serviceStates(5002);
        // There must be at least one broadcast per stage: started, first bytes, at least one
        // progress, done.
        assertTrue(states.toString(), states.size() >= 4);
        assertEquals(4, (int) states.get(states.size() - 1));
        // The ready report is sent asynchronously after the download, so the test polls the
        // server's record of it.
        MainLooper.idleUntil("ready reported", () -> !support.server.received("report_ready_status").isEmpty());
        Map<String, String> report = support.server.received("report_ready_status").get(0);
        assertEquals("[\"101\"]", report.get("vs_class_ids"));
        assertEquals("9002", report.get("milesson_item_id"));
        assertEquals("1", report.get("status"));
    }

    @Test
    public void afterADownloadErrorAnotherRouteRestartsTheDownload() throws Exception {
        // the videos were fetched from a server that has gone away since
        support.home();
        support.assign("[\"101\"]");
        support.closeScreens();
        // The old server stops while the cached routes still point at it, so the second start's
        // download fails.
        support.server.stop();
        // Port 0 lets the OS pick a free port for the replacement server.
        SchoolServer moved = SchoolServer.start(0);
        System.setProperty("server.url", moved.url());
        try {
            TodayLessonActivity home = support.home();
            String route = "127.0.0.1:" + moved.url().replaceFirst(".*:", "");
            // the first start cached the stopped server's routes: wait for the moved server's
            MainLooper.idleUntil("routes", () -> FileUtil.FileToString(FileUtil.getCachedFile(app(), "routes"), "utf-8")
                    .contains("\"" + route + "\""));
            // The download error opens AutoStateActivity, which shows the route error (not the
            // space error) and offers the two routes.
            AutoStateActivity state = support.follow(AutoStateActivity.class);
            assertEquals(View.VISIBLE, state.findViewById(R.id.stu_today_route_error).getVisibility());
            assertEquals(View.GONE, state.findViewById(R.id.stu_today_space_error).getVisibility());
            RecyclerView routes = state.findViewById(R.id.stu_today_route_list);
            assertEquals(2, routes.getAdapter().getItemCount());

            StudentTestSupport.click(routes, "线路一");
            assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
            // The chosen route is stored where ChangeLineHelper reads it back for the home
            // activity.
            assertEquals(route, ChangeLineHelper.getRoute(home));
            MainLooper.idleUntil("error screen closed", state::isFinishing);
            MainLooper.idleUntil("downloaded", () -> new File(lesson(5002).filePath).exists());
            // The restarted download's URL is rebuilt on the chosen route rather than the stopped
            // server's address.
            assertEquals("http://" + route + "/video/lesson-5002.mp4", lesson(5002).download_url);
        } finally {
            // The moved server is stopped even if an assertion fails, so its port and threads do
            // not outlive the test.
            moved.stop();
        }
    }

    @Test
    public void noDownloadAtStartWhileALessonIsRunning() throws Exception {
        support.home();
        // Class 103 brings in a lesson that is under way, and a running lesson suppresses the
        // startup download.
        support.assign("[\"101\",\"103\"]");
        support.closeScreens();
        // Discards the intents of the first start, so the later null check sees only the second
        // start.
        while (shadowOf(app()).getNextStartedService() != null) {
            continue;
        }

        support.home();
        // Two plan requests means the second start has fetched its plan too.
        MainLooper.idleUntil("plan fetched", () -> support.server.received("class_future_schedule").size() == 2);
        // The settle gives any download time to start before the check that none did.
        StudentTestSupport.settle(1000);
        assertEquals(null, shadowOf(app()).getNextStartedService());
        assertFalse(new File(lesson(5002).filePath).exists());
    }

    @Test
    public void planOutOfReachAtStartDownloadsTheCachedLessons() throws Exception {
        support.home();
        support.assign("[\"101\"]");
        support.closeScreens();
        // the API is out of reach, the video files are not
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        support.home();
        // The download still runs from the lessons cached by the first start, even though the plan
        // request fails.
        MainLooper.idleUntil("downloaded", () -> new File(lesson(5002).filePath).exists());
        assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
    }
}
