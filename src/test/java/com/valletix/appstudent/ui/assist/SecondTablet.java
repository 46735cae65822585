package com.valletix.appstudent.ui.assist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valletix.appstudent.App;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A second student tablet for the assistant's tests: the app's own TodayLessonActivity with its own
 * stand-in school server, in a JVM of its own inside a network namespace joined to this machine by
 * a veth pair (both tablets bind UDP port 12345). start() (in the test's JVM) builds the namespace
 * and starts it; run() (in the tablet's JVM) is the tablet: it launches what the app starts, and
 * prints "tablet: " lines telling its screens and what they show, until "close" finishes its
 * activities or its time is up. Not a test itself (its name keeps it out of the suite).
 */
@RunWith(RobolectricTestRunner.class)
public class SecondTablet {
    static final String NAMESPACE = "appstudent-tablet";
    static final String HOST_LINK = "apstab0";
    static final String TABLET_LINK = "apstab1";
    static final String HOST_ADDRESS = "10.211.5.1";
    static final String TABLET_ADDRESS = "10.211.5.2";

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int heard;
    private Process process;
    private String broadcast;

    /** Builds the namespace and starts the tablet there; schoolData names its server's data file (null: the usual one). */
    static SecondTablet start(String schoolData) throws Exception {
        SecondTablet tablet = new SecondTablet();
        removeNamespace();
        try {
            ip("netns", "add", NAMESPACE);
            ip("link", "add", HOST_LINK, "type", "veth", "peer", "name", TABLET_LINK);
            ip("link", "set", TABLET_LINK, "netns", NAMESPACE);
            ip("addr", "add", HOST_ADDRESS + "/24", "dev", HOST_LINK);
            ip("link", "set", HOST_LINK, "up");
            ip("netns", "exec", NAMESPACE, "ip", "addr", "add", TABLET_ADDRESS + "/24", "dev", TABLET_LINK);
            ip("netns", "exec", NAMESPACE, "ip", "link", "set", TABLET_LINK, "up");
            ip("netns", "exec", NAMESPACE, "ip", "link", "set", "lo", "up");
            tablet.process = new ProcessBuilder(command(schoolData)).redirectErrorStream(true).start();
        } catch (Exception | AssertionError e) {
            removeNamespace();
            throw e;
        }
        // this JVM's tablet (the assistant's) reaches the other one at its address, and it this one
        tablet.broadcast = System.getProperty("udp.broadcast");
        System.setProperty("udp.broadcast", TABLET_ADDRESS);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(tablet.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("tablet: ")) {
                        System.out.println(line);
                        tablet.lines.add(line.substring("tablet: ".length()));
                    }
                }
            } catch (IOException e) {
                // the tablet ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return tablet;
    }

    /** The tablet's JVM, in the namespace, with this JVM's class path. */
    private static List<String> command(String schoolData) {
        List<String> command = new ArrayList<>();
        for (String part : new String[]{"ip", "netns", "exec", NAMESPACE,
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dudp.broadcast=" + HOST_ADDRESS, "-Drobolectric.usePreinstrumentedJars=false",
                "-Dtablet.seconds=150", "-XX:TieredStopAtLevel=1"}) {
            command.add(part);
        }
        if (schoolData != null) {
            command.add("-Dschool.data=" + schoolData);
        }
        command.add("org.junit.runner.JUnitCore");
        command.add(SecondTablet.class.getName());
        return command;
    }

    /**
     * Waits, the main looper of this JVM running, until the tablet prints a line containing the
     * text after the line the last wait found.
     */
    void await(String text, long seconds) throws Exception {
        await("a line with \"" + text + "\"", line -> line.contains(text), seconds);
    }

    /** Waits likewise until the tablet shows its screens without the text. */
    void awaitNot(String text, long seconds) throws Exception {
        await("its screens without \"" + text + "\"", line -> line.startsWith("shows ") && !line.contains(text), seconds);
    }

    private void await(String what, Predicate<String> wanted, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            for (int i = heard; i < lines.size(); i++) {
                if (wanted.test(lines.get(i))) {
                    heard = i + 1;
                    return;
                }
            }
            assertTrue("the tablet did not say " + what + "; it said " + lines.subList(heard, lines.size())
                    + (process.isAlive() ? "" : " and ended"), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    boolean ended(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    /** Ends the tablet if it still runs and removes its namespace and link. */
    void stop() throws Exception {
        if (process.isAlive()) {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
        removeNamespace();
        if (broadcast == null) {
            System.clearProperty("udp.broadcast");
        } else {
            System.setProperty("udp.broadcast", broadcast);
        }
    }

    private static void removeNamespace() throws Exception {
        run(true, "ip", "link", "del", HOST_LINK);
        run(true, "ip", "netns", "del", NAMESPACE);
    }

    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        run(false, command);
    }

    private static void run(boolean mayFail, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(String.join(" ", command) + " did not end", p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(String.join(" ", command) + ": " + output, mayFail || p.exitValue() == 0);
    }

    /** The tablet itself, in its own JVM. */
    @Test
    public void run() throws Exception {
        SchoolServer server = SchoolServer.start(0);
        System.setProperty("server.url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        Robolectric.buildActivity(TodayLessonActivity.class).setup();
        Field transport = ControlClient.class.getDeclaredField("transport");
        transport.setAccessible(true);
        Object udp = transport.get(ControlClient.getInstance());
        Field running = udp.getClass().getDeclaredField("running");
        running.setAccessible(true);
        long end = System.currentTimeMillis() + Long.getLong("tablet.seconds", 90) * 1000;
        while (!running.getBoolean(udp) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        System.out.println("tablet: ready");
        String shown = "";
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // one message at a time, and what it started is launched before the next, as on Android
            while (true) {
                for (Activity activity : App.getInstance().getActivities()) {
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null) {
                        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Activity.class), next).setup();
                    }
                }
                if (looper.isIdle()) {
                    break;
                }
                looper.runOneTask();
            }
            List<Activity> live = new ArrayList<>();
            for (Activity activity : App.getInstance().getActivities()) {
                if (!activity.isFinishing()) {
                    live.add(activity);
                }
            }
            if (live.isEmpty()) {
                System.out.println("tablet: closed");
                break;
            }
            StringBuilder now = new StringBuilder();
            for (Activity activity : live) {
                now.append(activity.getClass().getSimpleName());
                if (!(activity instanceof TodayLessonActivity)) {
                    for (TextView text : Screens.texts(activity.getWindow().getDecorView())) {
                        now.append(" \"").append(text.getText()).append('"');
                    }
                }
                now.append("; ");
            }
            if (!now.toString().equals(shown)) {
                shown = now.toString();
                System.out.println("tablet: shows " + shown);
            }
            Thread.sleep(20);
        }
        ControlClient.getInstance().stop();
        server.stop();
    }
}
