package com.valletix.appstudent.ui.student;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.model.User;
import com.valletix.server.SchoolServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in school server and the screens of one test: a time zone in which it is about noon
 * (the lesson times of the data are relative to now and kept within today), fresh singletons, the
 * screens opened as Android opens them, and a UDP sender in the place of the assistant's tablet.
 */
public final class StudentTestSupport {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();
    public final SchoolServer server;

    public StudentTestSupport() throws Exception {
        long utcHour = System.currentTimeMillis() / 3600000L % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        setStatic(CacheManager.class, "instance", null);
        setStatic(ControlClient.class, "instance", null);
        server = SchoolServer.start(0);
        System.setProperty("server.url", server.url());
        System.setProperty("ping.host", "127.0.0.1");
        System.setProperty("udp.broadcast", "127.0.0.1");
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ends the screens opened so far, last first, as when the app is closed. */
    public void closeScreens() {
        Collections.reverse(controllers);
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
    }

    /** Ends the screens, the downloads, the UDP port and the server. */
    public void close() {
        closeScreens();
        CacheManager.getInstance().cancelAll();
        ControlClient client = ControlClient.getInstance();
        client.stopAssignSchedule();
        client.stopLogin();
        client.stopPing();
        client.stopOnlineCheck();
        client.stop();
        server.stop();
        System.clearProperty("server.url");
        System.clearProperty("school.clock.offset");
        System.clearProperty("school.video.rate");
        System.clearProperty("school.delay.schedule_menu");
        TimeZone.setDefault(zone);
    }

    /** Runs the main looper for that long, for checks that something did not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        MainLooper.idleUntil("settled", () -> System.currentTimeMillis() > end);
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Ends one screen, as when the user leaves it. */
    public void leave(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                controllers.remove(controller);
                return;
            }
        }
    }

    /**
     * Taps today's card at that position and logs a member in: 张小明 (20001, of classes 101 and 103)
     * where the class has him, else its first member. The lesson screen.
     */
    public LessonStartActivity logIn(TodayLessonActivity home, int card) throws Exception {
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        cards.smoothScrollToPosition(card);
        MainLooper.idleUntil("card " + card, () -> cards.findViewHolderForAdapterPosition(card) != null);
        cards.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.cardView).performClick();
        SimpleLoginActivity login = follow(SimpleLoginActivity.class);
        RecyclerView members = login.findViewById(R.id.userList);
        MainLooper.idleUntil("members", () -> members.findViewHolderForAdapterPosition(0) != null);
        List<User> users = (List<User>) get(login, "users");
        int member = users.size() - 1;
        while (member > 0 && !users.get(member).user_id.equals("20001")) {
            member--;
        }
        members.findViewHolderForAdapterPosition(member).itemView.findViewById(R.id.ivUserBg).performClick();
        MainLooper.idleUntil("confirmation", () -> dialog(login) != null);
        click(dialog(login), "确认");
        return follow(LessonStartActivity.class);
    }

    /** The home screen, once its UDP port is bound. */
    public TodayLessonActivity home() throws Exception {
        TodayLessonActivity home = open(TodayLessonActivity.class, null);
        Field transport = ControlClient.class.getDeclaredField("transport");
        transport.setAccessible(true);
        Field running = transport.getType().getDeclaredField("running");
        running.setAccessible(true);
        MainLooper.idleUntil("the UDP port bound", () -> running.getBoolean(transport.get(ControlClient.getInstance())));
        return home;
    }

    /** Opens the screen of that class that the app has started. */
    public <T extends Activity> T follow(Class<T> type) throws Exception {
        return open(type, started(type));
    }

    /** The next intent that starts a screen of that class (those of other classes are passed over). */
    public static Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        MainLooper.idleUntil(type.getSimpleName() + " started", () -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A UDP message to the tablet's port, as the assistant's tablet sends it. */
    public static void udp(String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 12345));
        }
    }

    /** The tablet is given the classes (vs_class_id) and has stored their lessons. */
    public void assign(String classIdsJson) throws Exception {
        int before = server.received("class_future_schedule").size();
        udp("{\"type\":\"assignSchedule\",\"data\":{\"schedules\":" + classIdsJson + "}}");
        MainLooper.idleUntil("the lessons stored", () -> server.received("class_future_schedule").size() > before
                && !CacheManager.getInstance().listAll(app()).isEmpty());
    }

    /** The message dialog that the screen shows (its lib_dialog view), or null. */
    public static View dialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof JalrorixNiceDialog && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Clicks the view under root that shows that text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /** The view under root that shows that text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
