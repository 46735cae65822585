/*
 * Runs the device-preparation flow of the assistant's screen with a second tablet process
 * alongside. A temporary copy of the school data, with one lesson video removed, is given to both
 * that tablet and the local server. The shared scan helpers set up the assistant's screen with
 * class 101. The test then steps through finding, naming, lighting, selecting and preparing the
 * tablet. It checks the requests the server logged, the tile colours, the route dialog raised by
 * the assistant's own failed download, and the return to the class list when preparing again.
 */
package com.valletix.appstudent.ui.assist;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.util.FileUtil;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.DownloadStartedEvent;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preparing the room's tablets: the assistant's (this JVM, whose own tablet takes part through
 * EventBus) and a second one (SecondTablet, in its own network namespace).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistDevicesTest {
    private SchoolServer server;
    private SecondTablet tablet;
    private File schoolData;
    /**
     * Set by the EventBus subscriber below and read by a polling wait in the test.
     */
    private boolean ownTabletDownloading;

    @Before
    public void setUp() {
        // Registered before the test body runs so that no download event posted during it is
        // missed. EventBus finds the @Subscribe method only while it stays public.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        Screens.closeAll();
        // The tablet, server and data file are created inside the test, so each is stopped or
        // deleted only if the test got that far.
        if (tablet != null) {
            tablet.stop();
        }
        // The control client is a process-wide singleton, stopped here so none of its state
        // carries into the next test.
        ControlClient.getInstance().stop();
        if (server != null) {
            server.stop();
        }
        if (schoolData != null) {
            schoolData.delete();
        }
    }

    @Subscribe
    public void onOwnTabletDownloading(DownloadStartedEvent event) {
        ownTabletDownloading = true;
    }

    /** The assistant's tablet: its home screen, then his screen (as his login opens it) with class 101 scanned in. */
    static AssistMainActivity assistant(SchoolServer server) throws Exception {
        // The home screen comes first, and it must have cached the routes file before the
        // assistant's screen opens.
        TodayLessonActivity home = Screens.launch(TodayLessonActivity.class, null).get();
        // the tablet keeps the server's video routes
        Screens.idleUntil("routes kept", 30, () -> FileUtil.getCachedFile(home, "routes").exists());
        AssistClassesTest.showQrCode(server.url() + "/qr/classes?vs_class_id=101");
        AssistMainActivity main = AssistClassesTest.openHome().get();
        AssistClassesTest.scanClass(main);
        Screens.idleUntil("class added", 30, () -> Screens.shown(main, "三年级数学A班") != null);
        return main;
    }

    static TextView button(AssistMainActivity main) {
        // The single right-hand button, whose label names the current step.
        return main.findViewById(R.id.assist_device_right_tip1);
    }

    static void press(AssistMainActivity main, String text) {
        // Label and enabled state are asserted first, so a step taken at the wrong time fails on
        // the expected text instead of clicking whatever the button does now.
        assertEquals(text, button(main).getText().toString());
        assertTrue(text + " is enabled", button(main).isEnabled());
        button(main).performClick();
        // Idling the main looper runs the work the click posted before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first tile of the device list shown now, once there is one. */
    static View device(AssistMainActivity main, int list) throws Exception {
        RecyclerView view = main.findViewById(list);
        // Both conditions are polled: the list of the current step must be visible and must have
        // bound its first holder.
        Screens.idleUntil("a device tile", 30, () -> view.isShown() && view.findViewHolderForAdapterPosition(0) != null);
        return view.findViewHolderForAdapterPosition(0).itemView;
    }

    static int background(View tile) {
        // Casts the background to ColorDrawable, so a tile drawn with any other kind of drawable
        // throws instead of returning a colour.
        return ((ColorDrawable) tile.findViewById(R.id.assist_view_device_background).getBackground()).getColor();
    }

    static int color(View view, int id) {
        return view.getResources().getColor(id);
    }

    /** Steps 1 and 2: the tablet found, named and its readiness shown. */
    static View findAndName(AssistMainActivity main, SecondTablet tablet) throws Exception {
        // The second tablet gets a limit of 120 for its first readiness, more than the 20 or 30 of
        // the later waits, before discovery starts.
        tablet.await("ready", 120);
        press(main, "下一步");
        Screens.idleUntil("the tablet found", 30, () -> Screens.shown(main, "共发现1台设备") != null);
        // The second tablet must reach its assist screen under alias 1, the same alias the tile
        // then shows.
        tablet.await("AssistRunningActivity \"1\"", 20);
        View tile = device(main, R.id.assist_scan_device_list);
        assertEquals("1", ((TextView) tile.findViewById(R.id.assist_device_alias)).getText().toString());
        // a tap lights the tablet's screen
        tile.performClick();
        tablet.await("LightActivity", 20);

        press(main, "下一步");
        // lessons within 3 days still to download: red
        Screens.idleUntil("readiness shown", 30, () -> background(device(main, R.id.assist_prepare_device_list))
                == color(main.getWindow().getDecorView(), R.color.colorLightRed));
        // The tile is looked up again once its red background has been seen, and returned for the
        // caller's checks.
        return device(main, R.id.assist_prepare_device_list);
    }

    @Test
    public void tabletIsFoundNamedLitPreparedAndPreparedAgainAfterAnError() throws Exception {
        // The stub data is parsed, the lesson video is removed from its videos object, and the
        // result is written to a temporary file, leaving the stub file itself unchanged.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/school.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // the school's server lacks the video of lesson 5004 (both tablets' stand-ins serve this data)
        data.getAsJsonObject("videos").remove("lesson-5004.mp4");
        schoolData = File.createTempFile("school", ".json");
        Files.write(schoolData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The second tablet gets the file path directly. The local server reads it from the
        // school.data property, which is cleared in finally so that no later server starts on this
        // copy.
        tablet = SecondTablet.start(schoolData.getAbsolutePath());
        System.setProperty("school.data", schoolData.getAbsolutePath());
        try {
            server = Screens.start();
        } finally {
            System.clearProperty("school.data");
        }
        AssistMainActivity main = assistant(server);

        View ready = findAndName(main, tablet);
        // On the red tile the alias is drawn in white.
        assertEquals(color(ready, R.color.colorWhite),
                ((TextView) ready.findViewById(R.id.assist_device_alias)).getCurrentTextColor());
        // the assistant's own tablet got the classes too
        assertEquals("[\"101\"]", server.received("class_future_schedule").get(0).get("vs_class_ids"));
        // unselected, there is nothing to prepare
        ready.findViewById(R.id.assist_device_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unselecting the only tablet leaves nothing to prepare, so the button is disabled. The
        // second click reselects the tablet before preparing starts.
        assertFalse(button(main).isEnabled());
        ready.findViewById(R.id.assist_device_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        press(main, "开始准备");
        // Exactly one report_device request is expected. Its devices field is JSON text, searched
        // for the alias, and its class ids match the scanned class.
        Screens.idleUntil("devices reported", 30, () -> server.received("report_device").size() == 1);
        Map<String, String> report = server.received("report_device").get(0);
        assertEquals("[\"101\"]", report.get("vs_class_ids"));
        assertTrue(report.get("devices"), report.get("devices").contains("\"dev_alias\":\"1\""));
        // the assistant's own tablet downloads too; its failure offers the routes
        Screens.idleUntil("own tablet downloading", 30, () -> ownTabletDownloading);
        // The route dialog is looked up twice: once to wait for it and once to find the second
        // route inside it.
        Screens.idleUntil("route offered", 30, () -> Screens.dialog(main, "网络异常,请切换线路重试") != null);
        assertNotNull(Screens.shown(Screens.dialog(main, "网络异常,请切换线路重试"), "线路二"));

        // the other tablet cannot download lesson 5004 either: its tile turns to the error
        tablet.await("AssistInterruptActivity", 30);
        // The error appears on the tile after the second tablet reaches its interrupt screen. The
        // tile's progress text is then hidden and its background red.
        Screens.idleUntil("error shown", 30, () -> Screens.shown(main, "切换设备线路") != null);
        View preparing = device(main, R.id.assist_prepare_device_list);
        assertEquals(color(preparing, R.color.colorLightRed), background(preparing));
        assertFalse(preparing.findViewById(R.id.assist_device_text_progress).isShown());

        // prepare again: back to the classes, the tablet stops
        press(main, "准备中…");
        // While preparing, the button carries the preparing label, and pressing it asks before
        // leaving the step. Preparing again returns to the class list with the button back at its
        // first step.
        assertNotNull(Screens.dialog(main, "您的课程准备还未完成"));
        Screens.press(main, "重新准备");
        assertTrue(main.findViewById(R.id.assist_device_class_list).isShown());
        assertEquals("下一步", button(main).getText().toString());
        // The second tablet must leave its assist screens within the wait.
        tablet.awaitNot("Assist", 20);
    }
}
