package com.valletix.appstudent.ui.assist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.server.SchoolServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the assistant tests share: the stand-in server, fresh singletons, and finding and clicking what a screen shows. */
final class Screens {
    private static final List<ActivityController<? extends Activity>> LAUNCHED = new ArrayList<>();

    private Screens() {
    }

    /** The stand-in school server on loopback, the settings pointing at it, the app's permissions granted, fresh singletons. */
    static SchoolServer start() throws Exception {
        SchoolServer server = SchoolServer.start(0);
        System.setProperty("server.url", server.url());
        System.setProperty("ping.host", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        for (Class<?> type : new Class<?>[]{ControlClient.class, CacheManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    /** Starts the activity as Android would (intent may be null) and keeps it for closeAll. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        LAUNCHED.add(controller);
        return controller;
    }

    /** Builds the activity that the given one started last, as Android would start it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        return launch(type, intent).get();
    }

    /** Destroys what the test started, the last started first, so nothing of it hears later tests' events. */
    static void closeAll() {
        for (int i = LAUNCHED.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = LAUNCHED.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        LAUNCHED.clear();
    }

    /** The TextViews under root that are on screen, with their texts. */
    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The view on screen under root that shows exactly this text, or null. */
    static TextView shown(View root, String text) {
        for (TextView view : texts(root)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    static TextView shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /** The root view of the dialog the activity shows now with that text, or null. */
    static View dialog(FragmentActivity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded() && fragment.getView() != null
                    && shown(fragment.getView(), text) != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Presses the button of that text in a dialog the activity shows, once it shows one. */
    static void press(final FragmentActivity activity, final String button) throws Exception {
        MainLooper.idleUntil("a dialog with " + button, () -> dialog(activity, button) != null);
        shown(dialog(activity, button), button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like MainLooper.idleUntil, with a longer time for what the other tablet's JVM does. */
    static void idleUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
