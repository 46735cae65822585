package com.jalrorix.wangxiao;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.ui.student.StudentTestSupport;
import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.valletix.server.ClassServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A student in the lesson under way (5301, class 103) of the stand-in servers: the tablet on Wi-Fi,
 * the app's routes as its own start registers them, and the class screen that the lesson screen
 * opens through the router.
 */
public final class ClassTestSupport {
    public static final long LESSON = 5301;
    public final StudentTestSupport student;
    public final ClassServer server;
    private final List<WebSocketClient> classmates = new ArrayList<>();

    public ClassTestSupport() throws Exception {
        student = new StudentTestSupport();
        server = student.server.classServer();
        wifi();
        routes();
    }

    /** The tablet's network is Wi-Fi (a class on a mobile network first asks whether to go on). */
    public static void wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The router finds its own services and the app's route files by scanning the installed code,
     * which a test has not: they are added as that scan would find them (the app's groups through
     * its root file), then the router starts again.
     */
    public static void routes() throws Exception {
        ARouter.getInstance().addRouteGroup(new ARouter$$Group$$arouter());
        Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
        ((IRouteRoot) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Root$$appstudent").newInstance()).loadInto(groups);
        for (Map.Entry<String, Class<? extends IRouteGroup>> group : groups.entrySet()) {
            LogisticsCenter.addRouteGroupDynamic(group.getKey(), group.getValue().newInstance());
        }
        for (String router : new String[]{"com.alibaba.android.arouter.launcher.ARouter",
                "com.alibaba.android.arouter.launcher._ARouter"}) {
            Field hasInit = Class.forName(router).getDeclaredField("hasInit");
            hasInit.setAccessible(true);
            hasInit.set(null, false);
        }
        ARouter.init(app());
    }

    /**
     * The class clock is set so that the stage with that index begins now; the student logs in on
     * the lesson and is taken into its class. The screen once it has the room and its stage.
     */
    public WangXiaoActivity enter(int stage) throws Exception {
        server.goTo(LESSON, stage);
        TodayLessonActivity home = student.home();
        student.assign("[\"103\"]");
        student.logIn(home, 0);
        WangXiaoActivity screen = student.follow(WangXiaoActivity.class);
        until("the room", () -> screen.getRoomData() != null && screen.currentStage != null);
        return screen;
    }

    /** Moves the class clock to that stage and waits until the screen is in it. */
    public void stage(WangXiaoActivity screen, int index) throws Exception {
        server.goTo(LESSON, index);
        until("stage " + index, () -> screen.currentStage != null && screen.currentStage.index == index);
    }

    /**
     * Runs the main looper until the condition holds, its clock kept in step with the real one
     * (the class screen's delays and timers count on both).
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long[] last = {System.currentTimeMillis()};
        MainLooper.idleUntil(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.call();
        });
    }

    /** Another user of the lesson on the class socket, as that user's own tablet joins; closed with the rest. */
    public WebSocketClient classmate(long user) throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getPort()
                + "/ws?schedule_id=" + LESSON + "&user_id=" + user)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        classmates.add(client);
        return client;
    }

    /** The fragment shown in that frame, or null. */
    public static Fragment in(WangXiaoActivity screen, int frame) {
        return screen.getSupportFragmentManager().findFragmentById(frame);
    }

    /** The view under root that shows that text, or null. */
    public static View find(View root, String text) {
        return StudentTestSupport.find(root, text);
    }

    public void close() {
        for (WebSocketClient classmate : classmates) {
            classmate.close();
        }
        student.close();
    }
}
