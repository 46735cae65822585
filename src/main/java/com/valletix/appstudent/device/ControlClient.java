/*
 * Singleton that speaks a JSON-over-UDP protocol: each outgoing command is a Gson object with a
 * "type" string and an optional "data" object, handed to a UdpTransport either as a broadcast or
 * as a datagram to one address. The repeating commands (lock, assignSchedule, schedule, ping,
 * login) and the online check each run on their own Rx interval, and its Disposable is kept in a
 * field so that starting one again disposes the previous one. start must run before any message
 * can go out. Incoming datagrams return through onMessage, which stamps the last lock time read by
 * the online check and forwards the parsed object to the registered handler.
 */
package com.valletix.appstudent.device;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valletix.appstudent.holder.ClassIdsBean;
import com.valletix.appstudent.holder.ScheduleSentEvent;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ControlClient implements UdpTransport.MessageReceiver {
    /**
     * Put into the data of ping and of every report message; it is set only by the first start
     * call that creates the transport.
     */
    private String deviceId;
    /**
     * Written on the online-check timer's thread and read by isOnline from other threads, hence
     * volatile.
     */
    private volatile boolean online;
    /**
     * Held weakly, so the handler does not keep its owner alive; once it is collected, messages
     * are no longer forwarded.
     */
    private WeakReference<MessageHandler> listener;

    public interface MessageHandler {
        void onMessage(InetAddress address, JsonObject root);
    }

    private UdpTransport transport;
    /**
     * Address the current ping timer targets; startPing compares against it to avoid restarting,
     * and stopPing clears it.
     */
    private InetAddress deviceAddress;
    private Disposable lockTimer;
    private Disposable scheduleTimer;
    private Disposable pingTimer;
    private Disposable scheduleReportTimer;
    private Disposable loginTimer;
    private Disposable onlineTimer;
    /**
     * Time in ms of the last received "lock" message. It stays 0 until one arrives, so the online
     * check reports offline before that.
     */
    private long lastLockTime;

    private static ControlClient instance;

    private ControlClient() {
    }

    /**
     * Lazily creates the single instance, checking again inside the class lock so that concurrent
     * first calls create only one.
     */
    public static ControlClient getInstance() {
        if (instance == null) {
            synchronized (ControlClient.class) {
                if (instance == null) {
                    instance = new ControlClient();
                }
            }
        }
        return instance;
    }

    /**
     * Only a call made while no transport exists takes effect: it records the id, binds on port
     * 12345 (also the destination port of every send) and routes received datagrams to onMessage.
     * Later calls keep the old id.
     */
    public synchronized void start(String deviceId) {
        if (transport == null) {
            this.deviceId = deviceId;
            transport = new UdpTransport(12345);
            transport.setReceiver(this);
            transport.start();
        }
    }

    /**
     * Despite the name, it only re-reads the local IPv4 address that the transport uses to drop
     * its own datagrams.
     */
    public void startListening() {
        if (transport != null) {
            transport.refreshLocalAddress();
        }
    }

    /**
     * Dropping the transport lets a later start create a new one; running timers stay alive, but
     * their bodies skip sending while it is null.
     */
    public void stop() {
        if (transport != null) {
            transport.stop();
            transport = null;
        }
    }

    public void setMessageHandler(MessageHandler handler) {
        this.listener = new WeakReference<>(handler);
    }

    /**
     * Ticks immediately and then every 10 s, so the flag can lag a lock by up to one period.
     * Example: a lock at t=3 s gives online at the t=10 tick (7 s elapsed) and offline at t=20 (17
     * s elapsed).
     */
    public void startOnlineCheck() {
        stopOnlineCheck();
        // Online while a "lock" message arrived within the last 10 seconds
        onlineTimer = Observable.interval(0, 10, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                online = System.currentTimeMillis() - lastLockTime < 10000L;
            }
        });
    }

    /**
     * Disposing leaves online at its last value, and isOnline keeps returning it.
     */
    public void stopOnlineCheck() {
        if (onlineTimer != null) {
            onlineTimer.dispose();
        }
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The JSON is built once and rebroadcast right away and then every 3 s until stopLock or
     * another startLock replaces the timer.
     */
    public void startLock() {
        stopLock();
        final JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("lock"));
        lockTimer = Observable.interval(0, 3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (transport != null) {
                    transport.broadcast(root.toString());
                }
            }
        });
    }

    public void stopLock() {
        if (lockTimer != null) {
            lockTimer.dispose();
        }
    }

    /**
     * Wraps the array as data.schedules and rebroadcasts it every 3 s from the first tick. Each
     * broadcast also posts the same ClassIdsBean on the default EventBus, so subscribers get one
     * event per broadcast, not one per call.
     */
    public void assignSchedule(final JsonArray schedules) {
        stopAssignSchedule();
        final JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("assignSchedule"));
        JsonObject data = new JsonObject();
        data.add("schedules", schedules);
        root.add("data", data);

        final ClassIdsBean classIdsBean = new ClassIdsBean(schedules);

        scheduleTimer = Observable.interval(0, 3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (transport != null) {
                    transport.broadcast(root.toString());
                    EventBus.getDefault().post(classIdsBean);
                }
            }
        });
    }

    public void stopAssignSchedule() {
        if (scheduleTimer != null) {
            scheduleTimer.dispose();
        }
    }

    /**
     * Every 10 s, starting immediately, sends each listed device a "schedule" message carrying its
     * own alias to its current address, and posts the shared ScheduleSentEvent once per device
     * sent. The list is iterated anew at each tick.
     */
    public void startScheduleReport(final List<DeviceInfo> deviceList) {
        if (scheduleReportTimer != null) {
            scheduleReportTimer.dispose();
        }
        final ScheduleSentEvent event = new ScheduleSentEvent();
        scheduleReportTimer = Observable.interval(0, 10, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (transport != null) {
                    for (DeviceInfo device : deviceList) {
                        JsonObject root = new JsonObject();
                        root.add("type", new JsonPrimitive("schedule"));
                        JsonObject data = new JsonObject();
                        data.add("alias", new JsonPrimitive(device.alias));
                        root.add("data", data);
                        transport.sendTo(device.address, root.toString());
                        EventBus.getDefault().post(event);
                    }
                }
            }
        });
    }

    /**
     * Ends the report timer, then sends one "stopSchedule" datagram to each listed device.
     */
    public void stopSchedule(List<DeviceInfo> deviceList) {
        if (scheduleReportTimer != null) {
            scheduleReportTimer.dispose();
        }
        for (DeviceInfo device : deviceList) {
            JsonObject root = new JsonObject();
            root.add("type", new JsonPrimitive("stopSchedule"));
            transport.sendTo(device.address, root.toString());
        }
    }

    /**
     * A single datagram with data.alias to one address; it is not repeated, so a lost packet is
     * not resent.
     */
    public void assignAlias(InetAddress address, String alias) {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("assignAlias"));
        JsonObject data = new JsonObject();
        data.add("alias", new JsonPrimitive(alias));
        root.add("data", data);
        transport.sendTo(address, root.toString());
    }

    /**
     * Sends a bare "lightDevice" command to one address, once.
     */
    public void lightDevice(InetAddress address) {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("lightDevice"));
        transport.sendTo(address, root.toString());
    }

    /**
     * Broadcasts a bare "close" command once.
     */
    public void sendClose() {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("close"));
        transport.broadcast(root.toString());
    }

    /**
     * Keeps at most one ping target. A call for the address already being pinged (compared by host
     * string) returns without restarting, while a new address replaces the timer. Pings carry this
     * device's id every 30 s from the first tick, and DeviceManager.handleMessage turns each one
     * into a fresh address and last-seen time for that id.
     */
    public void startPing(final InetAddress address) {
        if (deviceAddress != null && address.getHostAddress().equals(deviceAddress.getHostAddress())) {
            return;
        }
        deviceAddress = address;
        final JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("ping"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        root.add("data", data);
        if (pingTimer != null) {
            pingTimer.dispose();
        }
        pingTimer = Observable.interval(0, 30, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (transport != null) {
                    transport.sendTo(address, root.toString());
                }
            }
        });
    }

    /**
     * Clearing the address lets the next startPing for the same host start again.
     */
    public void stopPing() {
        deviceAddress = null;
        if (pingTimer != null) {
            pingTimer.dispose();
        }
    }

    /**
     * Sent once to one address. Its fields match what DeviceManager.handleMessage reads for
     * "reportDevice" (totalSpace, freeSpace, model, os); the alias sent here is not read there,
     * because DeviceManager numbers aliases itself.
     */
    public void reportDevice(InetAddress address, String alias, String totalSpace, String freeSpace, String model, String osName) {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("reportDevice"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("totalSpace", new JsonPrimitive(totalSpace));
        data.add("freeSpace", new JsonPrimitive(freeSpace));
        data.add("model", new JsonPrimitive(model));
        data.add("model", new JsonPrimitive(model));
        data.add("os", new JsonPrimitive(osName));
        root.add("data", data);
        transport.sendTo(address, root.toString());
    }

    /**
     * DeviceManager stores cacheState, and a value of 1 marks the device finished with progress
     * 100.
     */
    public void reportSchedule(InetAddress address, String alias, int cacheState) {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("reportSchedule"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("cacheState", new JsonPrimitive(cacheState));
        root.add("data", data);
        transport.sendTo(address, root.toString());
    }

    /**
     * On the receiving side, errorCode becomes the DeviceInfo status, so it uses the same codes; 3
     * and 4 also set a message.
     */
    public void reportProgress(InetAddress address, String alias, String freeSpace, int progress, int errorCode) {
        JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("reportProgress"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("freeSpace", new JsonPrimitive(freeSpace));
        data.add("progress", new JsonPrimitive(progress));
        data.add("errorCode", new JsonPrimitive(errorCode));
        root.add("data", data);
        transport.sendTo(address, root.toString());
    }

    /**
     * Rebroadcasts the login with userId every 3 s from the first tick until stopLogin or a new
     * startLogin replaces it.
     */
    public void startLogin(String userId) {
        stopLogin();
        final JsonObject root = new JsonObject();
        root.add("type", new JsonPrimitive("login"));
        JsonObject data = new JsonObject();
        data.add("userId", new JsonPrimitive(userId));
        root.add("data", data);
        loginTimer = Observable.interval(0, 3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (transport != null) {
                    transport.broadcast(root.toString());
                }
            }
        });
    }

    public void stopLogin() {
        if (loginTimer != null) {
            loginTimer.dispose();
        }
    }

    /**
     * A single broadcast, skipped entirely when start has not run or stop was called.
     */
    public void logout(String userId) {
        if (transport != null) {
            JsonObject root = new JsonObject();
            root.add("type", new JsonPrimitive("logout"));
            JsonObject data = new JsonObject();
            data.add("userId", new JsonPrimitive(userId));
            root.add("data", data);
            transport.broadcast(root.toString());
        }
    }

    @Override
    public void onMessage(InetAddress address, String message) {
        // Runs on the main thread, because UdpTransport posts each datagram there. The text must
        // be a JSON object with a string "type". A lock refreshes lastLockTime before the handler
        // sees it, and every message, including lock, is forwarded.
        JsonObject root = new JsonParser().parse(message).getAsJsonObject();
        if (TextUtils.equals(root.get("type").getAsString(), "lock")) {
            lastLockTime = System.currentTimeMillis();
        }
        if (listener.get() != null) {
            listener.get().onMessage(address, root);
        }
    }
}
