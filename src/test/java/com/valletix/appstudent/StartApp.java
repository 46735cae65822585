package com.valletix.appstudent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.ui.SplashActivity;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, against the stand-in school server on loopback: the launcher
 * activity, then each screen it opens. Prints the screen that is up and saves target/screen.png.
 * Not a test (its name keeps it out of the suite): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start(0);
        System.setProperty("server.url", server.url());
        System.setProperty("ping.host", "127.0.0.1");
        System.setProperty("udp.broadcast", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                end = System.currentTimeMillis() + 4000;
            }
            Thread.sleep(50);
        }
        if (activity instanceof TodayLessonActivity) {
            // the classes of the room, as an assistant's tablet assigns them (-Dclasses=...)
            JsonArray classIds = new JsonArray();
            for (String id : System.getProperty("classes", "101,103").split(",")) {
                classIds.add(id);
            }
            ControlClient.getInstance().assignSchedule(classIds);
            for (int i = 0; i < 80; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            ControlClient.getInstance().stopAssignSchedule();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen up: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }
}
