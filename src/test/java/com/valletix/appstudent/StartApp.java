/*
 * Walks the app through its real screen sequence under Robolectric in a landscape tablet
 * configuration, with a local SchoolServer and with system properties pointing the server URL,
 * ping host and UDP broadcast at loopback. start() builds the launcher activity, then keeps idling
 * the main looper and building whichever activity the current screen started, until no newer
 * screen appears. On the today-lesson screen it broadcasts a class assignment, and when -Dstudent
 * is given it goes on through enter() to log a student in and watch a lesson. enter() and follow()
 * read the application's queue of started activities in turn. The last screen's decor view is
 * drawn to a PNG.
 */
package com.valletix.appstudent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.ClassTestSupport;
import com.jalrorix.wangxiao.bean.Schedule;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.ui.SplashActivity;
import com.valletix.appstudent.ui.student.SimpleLoginActivity;
import com.valletix.appstudent.ui.student.StudentTestSupport;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, against the stand-in school server on loopback: the launcher
 * activity, then each screen it opens, on a tablet's landscape screen. Prints the screen that is
 * up and saves target/screen.png.
 * Not a test (its name keeps it out of the suite): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start(0);
        // These properties are set before the first activity is built, so the app finds them when
        // it reads them.
        System.setProperty("server.url", server.url());
        System.setProperty("ping.host", "127.0.0.1");
        System.setProperty("udp.broadcast", "127.0.0.1");
        // Granting at the application level makes the screens' permission checks succeed, so they
        // don't stop at a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        // setup() takes the activity through create, start and resume, so its views exist and its
        // startup work is posted.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first screen gets 8 s to open another one, and each new screen resets the deadline
        // to 4 s after it appeared, so the loop ends once a screen has stayed up that long with
        // nothing newer started.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only intents started by the current activity are seen here, and reading one removes
            // it from the queue.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The started intent is passed along, so the new screen's getIntent() carries the
                // extras its opener put in.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                end = System.currentTimeMillis() + 4000;
            }
            // The pause gives network and background threads time to post results before the next
            // idle.
            Thread.sleep(50);
        }
        if (activity instanceof TodayLessonActivity) {
            // the classes of the room, as an assistant's tablet assigns them (-Dclasses=...)
            JsonArray classIds = new JsonArray();
            // With no -Dclasses the default splits into the two ids "101" and "103".
            for (String id : System.getProperty("classes", "101,103").split(",")) {
                classIds.add(id);
            }
            ControlClient.getInstance().assignSchedule(classIds);
            // 80 rounds of 50 ms give the replies about 4 s to come back and be handled on the
            // main looper before the assignment stops.
            for (int i = 0; i < 80; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            ControlClient.getInstance().stopAssignSchedule();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String card = System.getProperty("student");
        if (card != null && activity instanceof TodayLessonActivity) {
            // The card number is used as an adapter position in enter(), and a value that isn't a
            // number makes parseInt throw.
            activity = enter((TodayLessonActivity) activity, Integer.parseInt(card));
        }
        System.out.println("Screen up: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, and a zero width or height would make
        // createBitmap throw; NATIVE graphics mode makes draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module directory when run
        // through Maven.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * The first student of the class on that card logs in (-Dstudent=card). A lesson under way then
     * opens its class, which runs for -Dseconds (default 60), its stages printed as they come.
     */
    private static Activity enter(TodayLessonActivity home, int card) throws Exception {
        ClassTestSupport.wifi();
        ClassTestSupport.routes();
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        // RecyclerView creates holders only after layout, so the test waits until the card's
        // position is bound before clicking it.
        ClassTestSupport.until("card " + card, () -> cards.findViewHolderForAdapterPosition(card) != null);
        cards.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.cardView).performClick();
        // The cast requires the login screen to be the next one started, and any other screen
        // throws ClassCastException.
        SimpleLoginActivity login = (SimpleLoginActivity) follow();
        RecyclerView members = login.findViewById(R.id.userList);
        ClassTestSupport.until("members", () -> members.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is the first member listed for that class.
        members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivUserBg).performClick();
        // The confirmation dialog is shown asynchronously after the click, so the test polls for
        // it before pressing its button by label.
        ClassTestSupport.until("confirmation", () -> StudentTestSupport.dialog(login) != null);
        StudentTestSupport.click(StudentTestSupport.dialog(login), "确认");
        Activity lesson = follow();
        Activity screen;
        // When the lesson screen opens no further screen, the wait inside follow() fails with an
        // AssertionError, and the lesson screen itself is returned.
        try {
            screen = follow();
        } catch (AssertionError notUnderWay) {
            return lesson;
        }
        String shown = null;
        long last = System.currentTimeMillis();
        // The deadline is counted in real time, for example 1000 × 60 = 60000 ms with the default.
        for (long end = last + 1000L * Integer.getInteger("seconds", 60); last < end; ) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            // The looper's clock is advanced by the real time that passed, about 100 ms per round,
            // so delayed messages such as stage timers fire at real pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The stage is null when the screen is not a BaseActivity or has no stage yet, and a
            // name is printed only when it differs from the last one printed.
            Schedule.Stage stage = screen instanceof BaseActivity ? ((BaseActivity) screen).currentStage : null;
            if (stage != null && !stage.name.equals(shown)) {
                shown = stage.name;
                System.out.println("Stage: " + shown);
            }
        }
        return screen;
    }

    /** The screen the app starts next, opened as Android opens it. */
    private static Activity follow() throws Exception {
        // A one-element array lets the lambda store the intent it found, because a captured local
        // must be effectively final.
        Intent[] next = {null};
        // This reads the application's queue, so it catches a start made by any activity, not only
        // the last one built.
        ClassTestSupport.until("the next screen", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().get();
    }
}
