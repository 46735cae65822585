/*
 * Drives the assistant tablet in this JVM against a second tablet running in its own process, end
 * to end. The assistant finds and names the tablet and starts preparing. The test then waits for
 * the tablet's lessons to reach 100% and for its AssistInterruptActivity screen, then presses the
 * tip that shuts every device down. It ends by checking that the tablet prints "closed" and its
 * process exits. Set-up starts the server; tear-down closes screens, then the tablet, the control
 * client and the server.
 */
package com.valletix.appstudent.ui.assist;

import android.view.View;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Once the room is prepared, the assistant shuts every tablet's app down. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistShutdownTest {
    private SchoolServer server;
    private SecondTablet tablet;

    @Before
    public void setUp() throws Exception {
        // Also points the server URL and ping host at loopback and clears the ControlClient and
        // CacheManager singletons, so each test builds fresh ones.
        server = Screens.start();
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        // Stays null when SecondTablet.start throws before assignment; start removes its namespace
        // itself in that case.
        if (tablet != null) {
            tablet.stop();
        }
        ControlClient.getInstance().stop();
        server.stop();
    }

    @Test
    public void preparedRoomIsShutDown() throws Exception {
        // Null makes the tablet's server use its usual data file.
        tablet = SecondTablet.start(null);
        AssistMainActivity main = AssistDevicesTest.assistant(server);
        AssistDevicesTest.findAndName(main, tablet);
        AssistDevicesTest.press(main, "开始准备");

        // the tablet downloads its lessons and reports itself prepared
        Screens.idleUntil("prepared", 30, () -> Screens.shown(main, "100%") != null);
        View tile = AssistDevicesTest.device(main, R.id.assist_prepare_device_list);
        assertEquals(AssistDevicesTest.color(tile, R.color.colorLightGreen), AssistDevicesTest.background(tile));
        // The tablet prints its screens' class names followed by their quoted texts, so this
        // matches that screen showing the text "1".
        tablet.await("AssistInterruptActivity \"1\"", 20);
        TextView exit = main.findViewById(R.id.assist_device_right_tip2);
        // Polled with the longer Screens wait, since the tip depends on reports arriving from the
        // other JVM.
        Screens.idleUntil("complete", 30, () -> exit.isShown() && exit.isEnabled());
        assertEquals("关闭所有设备", exit.getText().toString());
        assertEquals("完成", AssistDevicesTest.button(main).getText().toString());
        assertTrue(AssistDevicesTest.button(main).isEnabled());

        exit.performClick();
        // "closed" is printed once the tablet has no unfinished activity left; ended then waits
        // for its JVM to exit.
        tablet.await("closed", 20);
        assertTrue("the tablet's app ended", tablet.ended(20));
    }
}
