/*
 * Plays the assistant's UDP messages to a student tablet's home screen and checks each reaction.
 * The messages cover assignment reports, alias, preparation progress, lighting, login and logout,
 * wifi, stopping and closing. A relay handler records every JSON message before passing it to the
 * home screen, so the tablet's own answers, sent back to this address, can be read with last.
 * Login and wifi events from EventBus are kept as short strings. The steps run in order, since
 * each later message acts on the screens the earlier ones opened.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.EnableHolder;
import com.valletix.appstudent.holder.UserLoginBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valletix.appstudent.ui.student.StudentTestSupport.app;
import static com.valletix.appstudent.ui.student.StudentTestSupport.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A student tablet following the assistant's tablet: the UDP messages arrive on the tablet's port
 * from another socket, and what the tablet answers (to the sender's address, here itself) is read
 * on the way back in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantControlTest {
    /**
     * Written from handler and subscriber callbacks while polling conditions iterate them;
     * copy-on-write lists let both happen without a ConcurrentModificationException.
     */
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private StudentTestSupport support;
    private ControlClient.MessageHandler relay;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
        // Registered here and unregistered before the support closes, so later tests' events don't
        // reach this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        support.close();
    }

    @Subscribe
    public void onLogin(UserLoginBean bean) {
        // Stored as, e.g., "20003 in" or "20003 out".
        events.add(bean.getUserId() + (bean.isLogin() ? " in" : " out"));
    }

    @Subscribe
    public void onWifi(EnableHolder holder) {
        events.add("wifi " + holder.isEnable());
    }

    /**
     * Scans every message on each poll, keeping the last match, so the newest message of that type
     * wins; waits until at least one has arrived and returns its "data" object.
     */
    private JsonObject last(String type) throws Exception {
        JsonObject[] found = new JsonObject[1];
        MainLooper.idleUntil(type, () -> {
            for (JsonObject message : messages) {
                if (message.get("type").getAsString().equals(type)) {
                    found[0] = message.getAsJsonObject("data");
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void answersTheAssistantsMessages() throws Exception {
        TodayLessonActivity home = support.home();
        // Replaces the client's handler, so both the assistant's messages and the tablet's answers
        // pass through here before the home screen sees them.
        relay = (address, json) -> {
            messages.add(json);
            home.onMessage(address, json);
        };
        ControlClient.getInstance().setMessageHandler(relay);

        support.assign("[\"101\"]");
        // The device report follows the assignment, carrying the OS and a positive total space as
        // a string.
        JsonObject device = last("reportDevice");
        assertEquals("android", device.get("os").getAsString());
        assertTrue(Long.parseLong(device.get("totalSpace").getAsString()) > 0);
        udp("{\"type\":\"assignSchedule\",\"data\":{\"schedules\":[\"101\"]}}");
        // The tablet answers the assistant's assignment with a schedule report; today's lesson is
        // not downloaded yet.
        assertEquals(3, last("reportSchedule").get("cacheState").getAsInt()); // today's lesson not ready

        udp("{\"type\":\"assignAlias\",\"data\":{\"alias\":\"7\"}}");
        // The alias message opens the running screen with that alias and its progress hidden.
        AssistRunningActivity running = support.follow(AssistRunningActivity.class);
        assertEquals("7", ((TextView) running.findViewById(R.id.stu_device_alias_preparing)).getText().toString());
        assertEquals(View.GONE, running.findViewById(R.id.stu_device_progress).getVisibility());

        // the plan is downloaded; the running screen shows the progress, then the prepared one
        udp("{\"type\":\"schedule\",\"data\":{\"alias\":\"7\"}}");
        // The schedule message shows the progress bar; then the prepared screen replaces the
        // running one.
        MainLooper.idleUntil("progress shown", () -> running.findViewById(R.id.stu_device_progress).getVisibility() == View.VISIBLE);
        AssistInterruptActivity prepared = support.follow(AssistInterruptActivity.class);
        assertTrue(running.isFinishing());
        assertEquals(View.VISIBLE, prepared.findViewById(R.id.stu_device_prepared).getVisibility());
        assertEquals("7", ((TextView) prepared.findViewById(R.id.stu_device_alias_prepared)).getText().toString());
        // Waits until the latest progress report reaches 100, which then carries error code 1.
        MainLooper.idleUntil("done reported", () -> last("reportProgress").get("progress").getAsInt() == 100);
        assertEquals(1, last("reportProgress").get("errorCode").getAsInt());

        udp("{\"type\":\"lightDevice\"}");
        // Fails unless a LightActivity start was requested.
        StudentTestSupport.started(LightActivity.class);
        udp("{\"type\":\"login\",\"data\":{\"userId\":\"20003\"}}");
        udp("{\"type\":\"logout\",\"data\":{\"userId\":\"20003\"}}");
        // Only logout is awaited; the login event must still be the first one recorded.
        MainLooper.idleUntil("logout", () -> events.contains("20003 out"));
        assertEquals("20003 in", events.get(0));

        // Fakes a connected wifi network and broadcasts the connectivity change, which makes the
        // app post an enabled EnableHolder.
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainLooper.idleUntil("wifi", () -> events.contains("wifi true"));

        // stopSchedule finishes the prepared screen; close then finishes the home screen itself.
        udp("{\"type\":\"stopSchedule\"}");
        MainLooper.idleUntil("prepared screen closed", prepared::isFinishing);
        udp("{\"type\":\"close\"}");
        MainLooper.idleUntil("all closed", home::isFinishing);
    }
}
