/*
 * Tests the network page of the assistant's screen, with RxJava time and the device's receive
 * counter under test control. A run pings, asks the server's speed_detect endpoint, downloads the
 * test file, samples the receive counter and colours the speed, delay and stability bands. The
 * button is disabled during the run and re-enabled afterwards with the restart label. Three
 * failure cases end the same way, each with its own toast: no ping reply, a refused speed test and
 * a stopped server.
 */
package com.valletix.appstudent.ui.assist;

import android.os.Looper;
import android.widget.TextView;

import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network test page: ping, the test file from speed_detect, 30 s of sampling, the bands. */
@RunWith(RobolectricTestRunner.class)
public class AssistNetworkTest {
    /**
     * Drives every computation-scheduler timer, so sampling advances only when the test moves this
     * clock.
     */
    private final TestScheduler clock = new TestScheduler();
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        RxJavaPlugins.reset();
        // The receive counter is restored so the values set here do not reach other tests.
        ShadowTrafficStats.restoreDefaults();
        server.stop();
    }

    private static String text(AssistMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pingsDownloadsTheTestFileAndShowsDelaySpeedAndBands() throws Exception {
        AssistMainActivity main = AssistClassesTest.openHome().get();
        main.findViewById(R.id.assist_network_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The counter starts at zero before the run and is the baseline for the first sample.
        ShadowTrafficStats.setTotalRxBytes(0);
        main.findViewById(R.id.assist_network_button).performClick();
        assertFalse(main.findViewById(R.id.assist_network_button).isEnabled());
        assertEquals("测速中…", text(main, R.id.assist_network_button));

        // Polled together, so the delay is shown and the single speed_detect request has been
        // logged before the download is checked.
        MainLooper.idleUntil("delay shown", () -> text(main, R.id.assist_network_delay_value).equals("0ms")
                && server.received("speed_detect").size() == 1);
        File speed = new File(ApiUrls.getDownloadDir(), "speed");
        // 8388608 bytes is 8 × 1048576, the test file's full length, so the wait ends only once
        // the file is completely on disk.
        MainLooper.idleUntil("test file downloaded", () -> speed.length() == 8388608);
        // the device's receive counter: the bytes of the test file came in during the first second
        ShadowTrafficStats.setTotalRxBytes(8388608);
        // With all 8388608 bytes counted in the first second, that second reads 8388608 / 1048576
        // = 8.0 per second.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8.0m/s", text(main, R.id.assist_network_download_value));
        // Twenty-nine more seconds complete the 30-second window with no further bytes counted.
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // 8 MB over 30 s: 0.3 MB/s, 2.1 Mbps, the lowest speed band; 0 ms, the lowest delay band
        assertEquals("0.3m/s", text(main, R.id.assist_network_download_value));
        assertEquals("2.1Mbps", text(main, R.id.assist_network_brand_value));
        int highlight = main.getResources().getColor(R.color.colorLightRed3);
        int dimmed = main.getResources().getColor(R.color.colorLightBlack4);
        // Band 1 of speed, delay and stability is highlighted, while band 2 of speed and delay is
        // dimmed.
        assertEquals(highlight, ((TextView) main.findViewById(R.id.assist_network_speed_value1)).getCurrentTextColor());
        assertEquals(dimmed, ((TextView) main.findViewById(R.id.assist_network_speed_value2)).getCurrentTextColor());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.assist_network_delay_value1)).getCurrentTextColor());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.assist_network_stable_value1)).getCurrentTextColor());
        assertEquals(dimmed, ((TextView) main.findViewById(R.id.assist_network_delay_value2)).getCurrentTextColor());
        assertTrue(main.findViewById(R.id.assist_network_button).isEnabled());
        assertEquals("重新测速", text(main, R.id.assist_network_button));
    }

    @Test
    public void pingWithoutReplyEndsTheTestWithARestart() throws Exception {
        System.setProperty("ping.host", ""); // ping gets no host: no round-trip summary line
        AssistMainActivity main = AssistClassesTest.openHome().get();
        main.findViewById(R.id.assist_network_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.assist_network_button).performClick();
        MainLooper.idleUntil("told", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // Without a ping reply the run stops before any speed_detect request is made.
        assertEquals(0, server.received("speed_detect").size());
        assertTrue(main.findViewById(R.id.assist_network_button).isEnabled());
        assertEquals("重新测速", text(main, R.id.assist_network_button));
    }

    @Test
    public void refusedSpeedTestEndsWithARestart() throws Exception {
        // The flag makes the local server refuse the speed test. It is cleared in finally so that
        // later servers in this JVM answer normally.
        System.setProperty("school.speed.fail", "true");
        try {
            AssistMainActivity main = AssistClassesTest.openHome().get();
            main.findViewById(R.id.assist_network_menu).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.assist_network_button).performClick();
            MainLooper.idleUntil("told", () -> "测速服务维护中".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(main.findViewById(R.id.assist_network_button).isEnabled());
            assertEquals("重新测速", text(main, R.id.assist_network_button));
        } finally {
            System.clearProperty("school.speed.fail");
        }
    }

    @Test
    public void unreachableServerEndsTheTestWithARestart() throws Exception {
        AssistMainActivity main = AssistClassesTest.openHome().get();
        main.findViewById(R.id.assist_network_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops after the page has opened but before the run, so every request the run
        // makes fails.
        server.stop();
        main.findViewById(R.id.assist_network_button).performClick();
        MainLooper.idleUntil("told", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // The delay field still reads 0ms after the failure.
        assertEquals("0ms", text(main, R.id.assist_network_delay_value));
        assertTrue(main.findViewById(R.id.assist_network_button).isEnabled());
        assertEquals("重新测速", text(main, R.id.assist_network_button));
    }
}
