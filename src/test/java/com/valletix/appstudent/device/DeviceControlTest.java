/*
 * Tests the UDP control exchange end to end with one ControlClient, while the test itself serves
 * as message handler for both roles and as DeviceManager listener. RxJava's computation scheduler
 * is replaced by a TestScheduler, so periodic sends and the monitor's checks run only when the
 * test triggers or advances it. Incoming messages are handled once MainLooper.idleUntil idles the
 * main looper. The tests cover the assign, report and alias handshake with later status reports, a
 * silent device going offline and coming back on ping, and stopPing halting pings to every target.
 */
package com.valletix.appstudent.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.holder.ClassIdsBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The UDP exchange on port 12345 over loopback (the setting udp.broadcast points the broadcast there):
 * one ControlClient hears what it sends, so it plays both the assistant and a student tablet here.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest implements ControlClient.MessageHandler, DeviceManager.Listener {
    private final TestScheduler clock = new TestScheduler();
    private final List<String> received = new ArrayList<>();
    private final List<String> changes = new ArrayList<>();
    private final List<Object> posted = new ArrayList<>();
    private final DeviceManager deviceManager = new DeviceManager();
    private ControlClient client;
    private String alias;

    @Before
    public void setUp() throws Exception {
        // The handler is installed before the client is created, so the client's work on the
        // computation scheduler runs on this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Field instance = ControlClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton gives each test a client that starts with this test's handler and
        // scheduler.
        instance.set(null, null);
        client = ControlClient.getInstance();
        client.setMessageHandler(this);
        // This id is the one the device reports, as checked later.
        client.start("pad-7");
        deviceManager.setListener(this);
        EventBus.getDefault().register(this);
        Field transport = ControlClient.class.getDeclaredField("transport");
        transport.setAccessible(true);
        Field running = UdpTransport.class.getDeclaredField("running");
        running.setAccessible(true);
        // The test waits on the transport's private running flag so nothing is sent before the
        // port is bound.
        MainLooper.idleUntil("the port bound", () -> running.getBoolean(transport.get(client)));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        client.stop();
        // The plugins are reset last, after the client has stopped using the test clock.
        RxJavaPlugins.reset();
    }

    @Subscribe
    public void onClassIds(ClassIdsBean bean) {
        posted.add(bean);
    }

    // Both roles' handling, as TodayLessonActivity (student) and AssistDeviceFragment (assistant) do it
    @Override
    public void onMessage(InetAddress address, JsonObject root) {
        String type = root.get("type").getAsString();
        received.add(type);
        switch (type) {
            case "assignSchedule":
                // The student role answers the sender's address with fixed storage figures and
                // model, which the assistant side records.
                client.reportDevice(address, "", "64000", "32000", "Pad", "android");
                break;
            case "assignAlias":
                alias = root.getAsJsonObject("data").get("alias").getAsString();
                break;
            default:
                // Every other type, including reports and pings, goes to the assistant's
                // DeviceManager.
                deviceManager.handleMessage(address, root);
        }
    }

    @Override
    public void onDeviceAdded(DeviceInfo device) {
        changes.add("added " + device.alias);
    }

    @Override
    public void onDeviceChanged(DeviceInfo device) {
        changes.add("status " + device.status);
    }

    @Override
    public void onDeviceReported(DeviceInfo device) {
        // The assistant answers a reported device with its alias, which completes the handshake.
        client.assignAlias(device.address, device.alias);
    }

    @Test
    public void assignedStudentReportsItselfAndGetsAnAlias() throws Exception {
        JsonArray classIds = new JsonArray();
        classIds.add("12");
        client.assignSchedule(classIds);
        // triggerActions runs only the actions already due, here the first assignment send.
        clock.triggerActions();

        MainLooper.idleUntil("alias", () -> alias != null);
        client.stopAssignSchedule();
        // The first device added gets the alias "1".
        assertEquals("1", alias);
        assertEquals(1, posted.size());
        DeviceInfo device = deviceManager.getDevices().get(0);
        assertEquals("pad-7", device.deviceId);
        assertEquals("64000", device.totalSpace);
        assertEquals("32000", device.freeSpace);
        assertEquals("Pad", device.model);
        assertTrue(device.reported);
        assertEquals(InetAddress.getByName("127.0.0.1"), device.address);
        assertEquals("[added 1]", changes.toString());

        // The progress report also carries free space, which replaces the 32000 from the first
        // report.
        client.reportProgress(device.address, alias, "30000", 40, 0);
        MainLooper.idleUntil("progress", () -> device.progress == 40);
        client.reportSchedule(device.address, alias, 1);
        // A schedule report with 1 moves the status to 1 and raises progress to 100.
        MainLooper.idleUntil("ready", () -> device.status == 1);
        assertEquals(100, device.progress);
        assertEquals("30000", device.freeSpace);
    }

    @Test
    public void silentDeviceTurnsOfflineAndPingBringsItBack() throws Exception {
        JsonArray classIds = new JsonArray();
        // An empty class list still gets a report, because this handler replies to any assignment.
        client.assignSchedule(classIds);
        clock.triggerActions();
        MainLooper.idleUntil("device", () -> alias != null);
        client.stopAssignSchedule();
        DeviceInfo device = deviceManager.getDevices().get(0);
        deviceManager.startMonitoring();

        // At 29 s of silence a monitor check leaves the status at 0, and at 31 s (625) it turns 2,
        // so the cut-off lies in between.
        device.lastSeen = System.currentTimeMillis() - 29000;
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        // A condition that is always true idles the looper just once, enough for the check to run.
        MainLooper.idleUntil("check", () -> true);
        assertEquals(0, device.status);

        device.lastSeen = System.currentTimeMillis() - 31000;
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        MainLooper.idleUntil("offline", () -> device.status == 2);
        assertEquals("设备连接异常", device.statusMessage);

        // The client pings itself on loopback, and DeviceManager takes the ping as a sign of life,
        // so the next check sets the status back to 0.
        client.startPing(InetAddress.getByName("127.0.0.1"));
        clock.triggerActions();
        MainLooper.idleUntil("ping", () -> received.contains("ping"));
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        MainLooper.idleUntil("online", () -> device.status == 0);
        deviceManager.stopMonitoring();
    }

    @Test
    public void stopPingStopsPingsToEveryAssistantHeard() throws Exception {
        client.startPing(InetAddress.getByName("127.0.0.1"));
        clock.triggerActions();
        client.startPing(InetAddress.getByName("127.0.0.2"));
        clock.triggerActions();
        // Both targets have answered once, so each ping was sent.
        MainLooper.idleUntil("pings", () -> count("ping") == 2);

        client.stopPing();
        // Advancing 60 s would fire any ping interval still scheduled, and the sleep gives a
        // datagram in flight time to arrive before the count.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        Thread.sleep(300);
        MainLooper.idleUntil("quiet", () -> true);
        assertEquals(2, count("ping"));
    }

    private int count(String type) {
        int count = 0;
        for (String t : received) {
            if (t.equals(type)) {
                count++;
            }
        }
        return count;
    }
}
