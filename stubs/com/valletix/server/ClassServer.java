/*
 * Stand-in for the school's live class server (not available here): a small working replacement on
 * 127.0.0.1 beside SchoolServer. A WebSocket carries the class (clock, stages, room, groups,
 * exercises, red packets, flowers, likes); SchoolServer's HTTP port serves the class links under
 * /class/ (contests with their long poll, after-class report, homework, survey, medals). The lesson
 * plan is the "class_room" part of the school data; each lesson's state is kept in memory, on a
 * clock of ms since the lesson's start, which is fixed the first time the lesson is entered.
 */
package com.valletix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static com.valletix.server.SchoolServer.format;
import static com.valletix.server.SchoolServer.parse;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs on three kinds of threads: the socket library's for connections and messages, the ticker's
 * for stage changes, and the HTTP server's for class links. A lesson's state is touched only while
 * holding that Lesson's monitor. The exception is conns, which is concurrent so that onClose can
 * drop a socket before taking the lock.
 */
public class ClassServer extends WebSocketServer {

    /**
     * Link names offered to clients. Each becomes /class/<name>/<schedule>/<user> on the school's
     * HTTP port, and every one has a case in answer().
     */
    private static final String[] LINKS = {"pk_info", "class_score", "exercises_review", "next_lesson", "exercise", "survey", "reward_task"};

    private final SchoolServer school;
    /**
     * The whole school data; data below is its class_room part, while videos and menus are read
     * from here.
     */
    private final JsonObject all;
    private final JsonObject data;
    /**
     * Released by onStart, so the constructor returns only once the socket server has started and
     * clients can be handed its port.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * One thread, so two ticks never run at the same time.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps a schedule id to the lesson start in epoch ms, rounded down to a whole second. It is
     * kept apart from lessons so that goTo and start can set it before a Lesson is built; reset
     * clears both.
     */
    private final Map<Long, Long> starts = new ConcurrentHashMap<>();
    /**
     * Lessons built on demand by lesson(); reset removes one so that the next use rebuilds it from
     * the data.
     */
    private final Map<Long, Lesson> lessons = new ConcurrentHashMap<>();
    /**
     * Records per message type or link name. The lists are copy-on-write, so a reader can iterate
     * while socket and HTTP threads append.
     */
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    /** A lesson under way: its people, stages and what the users did. Guarded by itself. */
    private static class Lesson {
        long id;
        /**
         * Schedule end minus schedule start, in ms.
         */
        long length;
        JsonObject info;
        /**
         * File name of the lesson video: video_url with everything up to "/video/" cut off, so
         * "x/video/a.mp4" gives "a.mp4".
         */
        String video;
        /**
         * -2 until the first client connects, -1 before the first stage, else the stage index last
         * entered. tick sends stage messages only when current() differs from it.
         */
        int stage = -2;
        /**
         * One JSON object per stage of class_room.stages, with its index, names, start_at offset
         * in ms and duration.
         */
        List<JsonObject> plan = new ArrayList<>();
        /**
         * Exercise ids of all stages in plan order. quizStage maps each to its stage index, so an
         * id listed in two stages appears twice here but points to the later stage.
         */
        List<Long> quiz = new ArrayList<>();
        Map<Long, Integer> quizStage = new HashMap<>();
        /**
         * Everyone in the class by user id, in role order: students, assistants, teacher, AI
         * instructor. This order is also the order of room users, stats and race winners.
         */
        Map<Long, JsonObject> people = new LinkedHashMap<>();
        /**
         * Maps an open socket to its user; onOpen leaves at most one socket per user.
         */
        Map<WebSocket, Long> conns = new ConcurrentHashMap<>();
        /**
         * Time of each user's first connection, used by isLater.
         */
        Map<Long, Long> seen = new HashMap<>();
        /**
         * Maps a student to a group id in order of assignment, which is also the order of each
         * group's member list.
         */
        Map<Long, Long> group = new LinkedHashMap<>();
        /**
         * Per student, maps an exercise id to the first answer data submitted for it.
         */
        Map<Long, Map<Long, JsonObject>> answers = new HashMap<>();
        Map<Long, Integer> flowersSent = new HashMap<>();
        Map<Long, Integer> flowersGot = new HashMap<>();
        /**
         * Per user, the people that user liked, each at most once.
         */
        Map<Long, List<Long>> praised = new HashMap<>();
        /**
         * Packets handed out, keyed "stage/user/packet id"; the stage index of the grab stage
         * serves as the round.
         */
        Map<String, JsonObject> packets = new HashMap<>();
        /**
         * Per round, each user's sum of packet credits.
         */
        Map<Integer, Map<Long, Integer>> grabbed = new HashMap<>();
        /**
         * Per race index, each joined user's {chances left, watching}.
         */
        Map<Integer, Map<Long, int[]>> racers = new HashMap<>();
        /**
         * Per race index, its long-poll messages, with ids 1, 2, 3 in order.
         */
        Map<Integer, List<JsonObject>> raceMessages = new HashMap<>();
    }

    ClassServer(SchoolServer school, HttpServer http, JsonObject data) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.school = school;
        this.all = data;
        this.data = data.getAsJsonObject("class_room");
        setReuseAddr(true);
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the flag is set again and construction goes on.
            Thread.currentThread().interrupt();
        }
        http.createContext("/class/", this::http);
        ticker.scheduleWithFixedDelay(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        // The ticker stops first so that no stage is entered while sockets close; stop waits up to
        // 1 s for them.
        ticker.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What clients sent, by message type or link name: its fields plus schedule_id and user_id, oldest first. */
    public List<Map<String, String>> received(String type) {
        // The list returned is the one being appended to, so it grows with later messages; a type
        // never seen gives an empty list.
        List<Map<String, String>> list = received.get(type);
        return list == null ? Collections.<Map<String, String>>emptyList() : list;
    }

    /** Moves the lesson's clock so that the stage with that index starts now; the next tick enters it. */
    public void goTo(long scheduleId, int index) {
        // Example: stage start_at 300000, now 1000123456. The start becomes (1000123456 - 300000)
        // / 1000 * 1000 = 999823000, so the clock reads 300456 and current() gives that stage.
        // Rounding down only moves the clock forward, never before start_at. This overwrites any
        // start that start() would otherwise keep.
        starts.put(scheduleId, (System.currentTimeMillis() - at(lesson(scheduleId), index)) / 1000 * 1000);
    }

    /** Forgets the lesson (state and start) and closes its connections with 3007. */
    public void reset(long scheduleId) {
        // The lesson is removed before its sockets are closed, so their onClose finds no lesson
        // and sends no user_leave. The next connection rebuilds the lesson and fixes a new start.
        Lesson l = lessons.remove(scheduleId);
        starts.remove(scheduleId);
        for (WebSocket c : l == null ? Collections.<WebSocket>emptySet() : l.conns.keySet()) {
            c.close(3007, "reset");
        }
    }

    /** Sends a message of that type and data to every connection of the lesson, e.g. a room the class has changed. */
    public void push(long scheduleId, String type, JsonObject data) {
        // Only a lesson already built by a connection or request is found here; push does not
        // create one. The lock keeps this message from mixing into a handler's run of messages.
        Lesson l = lessons.get(scheduleId);
        synchronized (l) {
            send(l, null, type, data);
        }
    }

    /** The lesson's start, fixed on first use at the given time (whole seconds). */
    long start(String scheduleId, long start) {
        // The first caller fixes the start. Later calls get the stored value whatever start they
        // pass, and so does a start set by goTo. Example: 1700000000999 becomes 1700000000000.
        return starts.computeIfAbsent(Long.parseLong(scheduleId), k -> start / 1000 * 1000);
    }

    /** Adds ws_url, race_url (lessons with contests) and http_urls for that user to the enter args. */
    void enterArgs(JsonObject args, String scheduleId, String userId) {
        // Without a user id the URL has no user_id, and onOpen then refuses the connection with
        // 3005. race_url is added only for schedule ids listed under
        // class_room.races.schedule_ids.
        args.addProperty("ws_url", "ws://127.0.0.1:" + getPort() + "/ws?schedule_id=" + scheduleId + (userId == null ? "" : "&user_id=" + userId));
        if (hasRaces(Long.parseLong(scheduleId))) {
            args.addProperty("race_url", link(scheduleId, userId, "races"));
        }
        args.add("http_urls", httpUrls(scheduleId, userId));
    }

    /** The lesson's class links for that user, by name (also those of a replay). */
    JsonObject httpUrls(String scheduleId, String userId) {
        JsonObject urls = new JsonObject();
        for (String key : LINKS) {
            urls.addProperty(key, link(scheduleId, userId, key));
        }
        return urls;
    }

    /** Answer of /api/app/video-size: the video's file size; the one file serves both qualities. */
    JsonObject videoSize(String video) {
        // Looks the name up in the "videos" table of the whole data; gives null for no video or an
        // unknown name.
        JsonElement size = video == null ? null : all.getAsJsonObject("videos").get(video);
        return size == null ? null : obj("size", size, "hd_size", size, "video_id", video);
    }

    // ---- lessons, their clock and stages

    private Lesson lesson(long id) {
        Lesson l = lessons.get(id);
        // A lesson is built only when none exists, and its info is then asked from the school for
        // the current time. If a lesson exists, info stays null and the check below returns that
        // lesson. If the school knows no such lesson, the result is null.
        JsonObject info = l != null ? null : school.lesson(String.valueOf(id), System.currentTimeMillis());
        if (info == null) {
            return l;
        }
        l = new Lesson();
        l.id = id;
        l.info = info;
        l.length = parse(info.get("schedule_end").getAsString()) - parse(info.get("schedule_start").getAsString());
        l.video = info.get("video_url").getAsString().replaceFirst(".*/video/", "");
        JsonObject cls = school.find("classes", "vs_class_id", info.get("vs_class_id").getAsString());
        for (String[] role : new String[][]{{"students", "学生"}, {"assistants", "助教"}, {"teacher", "老师"}, {"ai_instructor", "AI助教"}}) {
            // Each role uses the class's own list if it has one, else the single class_room entry
            // under that role name. An entry is either a person object or a user id looked up in
            // the school table named after the role. The id comes from "id", else "user_id";
            // class_score defaults to 0.
            for (JsonElement p : cls.has(role[0]) ? cls.getAsJsonArray(role[0]) : singleton(data.get(role[0]))) {
                JsonObject u = p.isJsonObject() ? p.getAsJsonObject() : school.find(role[0], "user_id", p.getAsString());
                long uid = (u.has("id") ? u.get("id") : u.get("user_id")).getAsLong();
                l.people.put(uid, obj("id", uid, "name", u.get("name"), "head_img", u.get("head_img"), "role", role[1], "class_score", u.has("class_score") ? u.get("class_score") : 0));
            }
        }
        long at = 0;
        JsonArray plan = data.getAsJsonArray("stages");
        for (int i = 0; i < plan.size(); i++) {
            JsonObject s = plan.get(i).getAsJsonObject();
            // Every stage but the last takes its own seconds; the last is stretched to reach the
            // lesson's end. Example: stages of 600 s and 300 s in a lesson of 1200000 ms give
            // 600000 and max(300000, 600000) = 600000, so the plan ends with the schedule.
            long length = i < plan.size() - 1 ? s.get("seconds").getAsLong() * 1000 : Math.max(s.get("seconds").getAsLong() * 1000, l.length - at);
            l.plan.add(obj("index", i, "name", s.get("name"), "display_name", s.has("display_name") ? s.get("display_name") : s.get("name"),
                    "start_at", at, "max_duration", length, "duration", length, "exercises", s.get("exercises"), "is_prepare_interrupt", s.get("is_prepare_interrupt")));
            for (JsonElement e : s.has("exercises") ? s.getAsJsonArray("exercises") : new JsonArray()) {
                l.quiz.add(e.getAsLong());
                l.quizStage.put(e.getAsLong(), i);
            }
            at += length;
        }
        // Two threads may build the same lesson at once. putIfAbsent keeps the first, and the
        // other copy is dropped, so every caller shares one object.
        Lesson old = lessons.putIfAbsent(id, l);
        return old != null ? old : l;
    }

    private long clock(Lesson l) {
        Long start = starts.get(l.id);
        // The result is ms since the fixed start, or -1 when no start is fixed. -1 lies before
        // every start_at, so current() then gives -1.
        return start == null ? -1 : System.currentTimeMillis() - start;
    }

    private long at(Lesson l, int index) {
        return l.plan.get(index).get("start_at").getAsLong();
    }

    private String name(Lesson l, int index) {
        return index < 0 ? "" : l.plan.get(index).get("name").getAsString();
    }

    /** Index of the running stage, -1 before the start; after the last stage's end still the last. */
    private int current(Lesson l) {
        int index = -1;
        for (int i = 0; i < l.plan.size(); i++) {
            // Keeps the highest index whose start_at is not after the clock. Example: starts 0,
            // 600000 and 900000 with clock 650000 give 1. Two stages with the same start give the
            // later one.
            index = at(l, i) <= clock(l) ? i : index;
        }
        return index;
    }

    /** Index of the last stage of that name begun so far, -1 if none. */
    private int last(Lesson l, String name) {
        int index = -1;
        // Looks only at stages 0..current(), so a stage still to come is not found. Example: names
        // A, B, A give 0 when current is 1 and 2 when current is 2.
        for (int i = 0; i <= current(l); i++) {
            index = name(l, i).equals(name) ? i : index;
        }
        return index;
    }

    private boolean begun(Lesson l, String name) {
        return last(l, name) >= 0;
    }

    private boolean hasRaces(long id) {
        // The schedule id is parsed to a JSON number and compared with JsonPrimitive.equals. It
        // therefore matches numbers in schedule_ids, but not the same digits written as a string.
        return data.getAsJsonObject("races").getAsJsonArray("schedule_ids").contains(new JsonParser().parse(String.valueOf(id)));
    }

    /** Enters each lesson's next stage when its time comes, with the messages that stage starts with. */
    private void tick() {
        // A task of a ScheduledExecutorService that throws is never run again, so errors are
        // caught and printed to keep the ticks going.
        try {
            lessons.values().forEach(this::tick);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void tick(Lesson l) {
        synchronized (l) {
            int index = current(l);
            // Nothing is sent while nobody is connected, and stage is not updated then. Only the
            // stage that is current now gets entered: if the clock jumped over several stages
            // (through goTo, or while the lesson was empty), the stages in between get no
            // messages.
            if (index == l.stage || l.conns.isEmpty()) {
                return;
            }
            // stage is stored before the -1 check, so a move to -1 is also remembered and not
            // retried.
            l.stage = index;
            if (index < 0) {
                return;
            }
            send(l, null, "enter_stage", obj("stage_index", index, "start_at", at(l, index)));
            String name = name(l, index);
            JsonArray users = new JsonArray();
            for (long id : l.people.keySet()) {
                // In the group result stage, each connected student without a group is assigned
                // one first, each with its own assign_group message. Then everyone who has a group
                // is listed.
                if (name.equals("分组结果公示")) {
                    if (l.conns.containsValue(id)) {
                        assign(l, id);
                    }
                    if (l.group.containsKey(id)) {
                        users.add(obj("id", id, "group", l.group.get(id)));
                    }
                } else if (name.equals("抢红包准备")) {
                    users.add(obj("id", id, "allowed_to_hong_bao", mayGrab(l, id)));
                } else if (name.equals("抢红包结果") && isStudent(l, id)) {
                    users.add(hongBao(l, id, obj("id", id)));
                }
            }
            // Stages with none of these names send only enter_stage, apart from the interruption
            // result stage below.
            String type = name.equals("分组结果公示") ? "finished_group" : name.equals("抢红包准备") ? "prepare_hong_bao_falling" : name.equals("抢红包结果") ? "hong_bao_stop_falling" : null;
            if (type != null) {
                send(l, null, type, obj("users", users));
            } else if (name.equals("中断答题结果公示")) {
                send(l, null, "pk_summary", obj("groups_results", pkResults(l)));
            }
        }
    }

    // ---- WebSocket

    @Override
    public void onStart() {
        // Lets the constructor go on.
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Strips the path and the ? from the request target: "/ws?schedule_id=7&user_id=3" gives
        // "schedule_id=7&user_id=3".
        Map<String, String> q = query(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", ""));
        // The lesson is built here even for a connection that is then refused.
        Lesson l = lesson(number(q.get("schedule_id")));
        long user = number(q.get("user_id"));
        // Refusal codes, checked in this order: 3005 no user_id; 3001 unknown lesson; 3004 neither
        // student nor assistant, so the teacher and AI instructor can't connect; 3003 the lesson
        // has a real end. A user_id that is not a number reads as 0.
        int code = q.get("user_id") == null ? 3005 : l == null ? 3001 : !isStudent(l, user) && !isInstructor(l, user) ? 3004 : l.info.has("schedule_real_end") ? 3003 : 0;
        if (code == 0) {
            // The first accepted connection fixes the start at the schedule start, unless goTo
            // fixed it already. After that, 3002 means before the start and 3003 means at or past
            // the lesson's length.
            start(String.valueOf(l.id), parse(l.info.get("schedule_start").getAsString()));
            code = clock(l) < 0 ? 3002 : clock(l) >= l.length ? 3003 : 0;
        }
        if (code != 0) {
            conn.close(code, "refused");
            return;
        }
        // Holds {lesson id, user id}; onClose and onMessage find the lesson through it. A refused
        // socket has none, so its messages and close are ignored.
        conn.setAttachment(new long[]{l.id, user});
        List<WebSocket> replaced = new ArrayList<>();
        synchronized (l) {
            boolean back = l.conns.containsValue(user);
            for (Map.Entry<WebSocket, Long> e : l.conns.entrySet()) {
                // Older sockets of the same user are removed inside the lock and closed below.
                // Removing them here means their onClose finds nothing to remove and sends no
                // user_leave. Checking the result of remove skips a socket that onClose removed
                // meanwhile.
                if (e.getValue() == user && l.conns.remove(e.getKey()) != null) {
                    replaced.add(e.getKey());
                }
            }
            l.conns.put(conn, user);
            // Only the first connection counts, so reconnecting doesn't make a user late.
            l.seen.putIfAbsent(user, System.currentTimeMillis());
            // the first client finds the running stage in the schedule; later ones are entered by tick
            l.stage = l.stage == -2 ? current(l) : l.stage;
            if (!back) {
                // A user who still had a socket is not announced again. Viewer -1 matches nobody,
                // so flower_count in this message is the number of flowers the user received.
                send(l, null, "new_user_enter", user(l, user, -1, stats(l)));
            }
            // Someone who joins after the group result stage has begun gets a group at once,
            // without waiting for a stage.
            if (begun(l, "分组结果公示")) {
                assign(l, user);
            }
        }
        // closed outside the lock: the socket library holds a connection's lock while it calls onClose
        for (WebSocket c : replaced) {
            c.close(3006, "logged in elsewhere");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        long[] key = conn.getAttachment();
        Lesson l = key == null ? null : lessons.get(key[0]);
        // The socket is removed outside the lock. remove gives null for sockets that onOpen
        // already replaced, so those send nothing. user_leave goes out only when the user has no
        // other socket left.
        if (l != null && l.conns.remove(conn) != null) {
            synchronized (l) {
                if (!l.conns.containsValue(key[1])) {
                    send(l, null, "user_leave", user(l, key[1], -1, stats(l)));
                }
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        long[] key = conn.getAttachment();
        Lesson l = key == null ? null : lessons.get(key[0]);
        if (l != null) {
            // Each message is handled under the lesson's lock. Any runtime error, such as bad JSON
            // or a missing field, is printed and answered with an error to the sender's socket
            // only.
            synchronized (l) {
                try {
                    handle(l, conn, key[1], text);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(conn, "error", obj("message", "消息有误"));
                }
            }
        }
    }

    private void handle(Lesson l, WebSocket conn, long user, String text) {
        JsonObject msg = new JsonParser().parse(text).getAsJsonObject();
        String type = msg.get("type").getAsString();
        JsonElement d = msg.get("data");
        // The data may be missing or null (taken as empty), a JSON string holding an object
        // (parsed), or an object.
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject() : d.isJsonPrimitive() ? new JsonParser().parse(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        // Recorded before the switch, so unknown types and rejected requests are recorded too.
        record(type, data, l.id, user);
        switch (type) {
            case "ping":
                long now = clock(l);
                // Both times are on the lesson clock. delay is the clock minus the client's
                // timestamp, e.g. 5000 - 4800 = 200, and 0 when the client sends none.
                reply(conn, "pong", obj("timestamp", now, "delay", now - (data.has("timestamp") ? data.get("timestamp").getAsLong() : now)));
                break;
            case "get_schedule":
                // With no_content true, stages come without content. The plan's exercises and
                // is_prepare_interrupt fields are never sent; only what content() derives from
                // them is.
                boolean partial = data.has("no_content") && data.get("no_content").getAsBoolean();
                JsonArray stages = new JsonArray();
                for (JsonObject s : l.plan) {
                    JsonObject stage = s.deepCopy();
                    stage.remove("exercises");
                    stage.remove("is_prepare_interrupt");
                    if (!partial) {
                        stage.add("content", content(l, s, user));
                    }
                    stages.add(stage);
                }
                reply(conn, "schedule", obj("partial", partial, "current_stage", current(l), "stages", stages));
                break;
            case "get_room":
                JsonObject links = new JsonObject();
                for (String key : LINKS) {
                    links.addProperty(key, link(String.valueOf(l.id), String.valueOf(user), key));
                }
                // Stats are computed once and shared by every user entry and by the groups.
                Map<Long, JsonObject> stats = stats(l);
                JsonArray users = new JsonArray();
                for (long id : l.people.keySet()) {
                    users.add(user(l, id, user, stats));
                }
                reply(conn, "room", obj("class", obj("id", l.info.get("vs_class_id"), "class_name", l.info.get("vs_class_name")), "lesson", lessonInfo(l),
                        "links", links, "users", users, "groups", groups(l, stats)));
                break;
            case "choose_group":
                // Only students may choose, and only once the 学员翻牌中 stage has begun. assign sends
                // assign_group to everyone when it places the student; if the student already has
                // a group, only the asker is told which.
                if (!isStudent(l, user) || !begun(l, "学员翻牌中")) {
                    reply(conn, "error", obj("message", "现在不能分组"));
                } else if (!assign(l, user)) {
                    reply(conn, "assign_group", obj("user_id", user, "group_id", l.group.get(user)));
                }
                break;
            case "submit_exercise":
                submit(l, conn, user, data);
                break;
            case "get_pk_summary":
                reply(conn, "pk_summary", obj("groups_results", pkResults(l)));
                break;
            case "dian_zan":
                long liked = data.get("target_user_id").getAsLong();
                // A user can like each person once; a repeat or an unknown target is dropped
                // without a reply.
                List<Long> list = l.praised.computeIfAbsent(user, k -> new ArrayList<>());
                if (l.people.containsKey(liked) && !list.contains(liked)) {
                    list.add(liked);
                    send(l, null, "dian_zan", obj("target_user_id", liked, "from_user_id", user));
                }
                break;
            case "flower_to_user":
                long target = data.get("target_user_id").getAsLong();
                int count = data.has("count") ? data.get("count").getAsInt() : 1;
                // Each user may give class_room.flowers over the whole lesson. Example: with 10
                // allowed and 7 given, a count of 3 is accepted with remaincount 0, while a count
                // of 4 or 0 gets the error.
                int left = this.data.get("flowers").getAsInt() - l.flowersSent.getOrDefault(user, 0);
                if (!l.people.containsKey(target) || count <= 0 || count > left) {
                    reply(conn, "error", obj("message", "鲜花不够了"));
                    break;
                }
                l.flowersSent.merge(user, count, Integer::sum);
                l.flowersGot.merge(target, count, Integer::sum);
                send(l, null, "flower_to_user", obj("target_user_id", target, "from_user_id", user, "remaincount", left - count, "count", count));
                break;
            case "get_hong_bao_access":
                // Access is open during stages whose names start with 抢红包, except the result
                // stage, for connected students. Opening packets later needs the 抢红包中 stage
                // itself.
                boolean rain = name(l, current(l)).startsWith("抢红包") && !name(l, current(l)).equals("抢红包结果");
                reply(conn, "hong_bao_access", obj("access", rain && mayGrab(l, user) ? "allowed" : "denied"));
                break;
            case "open_hong_bao":
                openHongBao(l, conn, user, data.get("id").getAsLong());
                break;
            default:
                // the rest (video_buffered, video_loading, upload_user_state, ...) is only recorded
        }
    }

    private void submit(Lesson l, WebSocket conn, long user, JsonObject data) {
        // The data must carry exercise_id and stage_index, and also score, speed and is_correct,
        // which the sums below and stats read.
        long exercise = data.get("exercise_id").getAsLong();
        int stage = data.get("stage_index").getAsInt();
        // Rejects an exercise that is not in that stage, a stage not yet begun, or a sender who is
        // not a student.
        if (!Integer.valueOf(stage).equals(l.quizStage.get(exercise)) || stage > current(l) || !isStudent(l, user)) {
            reply(conn, "error", obj("message", "题目不存在或还没开始"));
            return;
        }
        Map<Long, JsonObject> mine = l.answers.computeIfAbsent(user, k -> new LinkedHashMap<>());
        // Only the first answer to an exercise counts; a repeat gets no reply at all.
        if (mine.putIfAbsent(exercise, data) != null) {
            return;
        }
        Map<Long, JsonObject> stats = stats(l);
        JsonArray users = new JsonArray();
        for (JsonObject s : stats.values()) {
            users.add(s);
        }
        // Every accepted answer sends everyone's updated figures.
        send(l, null, "users", obj("users", users));
        long[] sum = new long[4];
        // Sums only this stage's exercises and returns quietly while any of them is unanswered.
        // finished_exercise and pk_summary therefore go out once, on the stage's last answer.
        // Example: answers scoring 10, 0 and 5 with two correct give score 15 and correct_rate
        // 2/3.
        for (long id : l.quiz) {
            JsonObject a = l.quizStage.get(id) == stage ? mine.get(id) : null;
            if (l.quizStage.get(id) == stage && a == null) {
                return;
            }
            sum[0] += a == null ? 0 : 1;
            sum[1] += a == null ? 0 : a.get("score").getAsLong();
            sum[2] += a == null ? 0 : a.get("speed").getAsLong();
            sum[3] += a != null && a.get("is_correct").getAsBoolean() ? 1 : 0;
        }
        send(l, null, "finished_exercise", obj("user_id", user, "stage_index", stage, "score", sum[1], "time_consume", sum[2], "correct_rate", sum[3] / (float) sum[0]));
        send(l, null, "pk_summary", obj("groups_results", pkResults(l)));
    }

    /** Hands out the round's packets in turn, whatever ids the clients give them; the same id again gets the same packet. */
    private void openHongBao(Lesson l, WebSocket conn, long user, long id) {
        // The round is the index of the running stage, so each 抢红包中 stage is its own round.
        int round = current(l);
        if (!name(l, round).equals("抢红包中") || !mayGrab(l, user)) {
            reply(conn, "error", obj("message", "现在不能抢红包"));
            return;
        }
        Map<Long, Integer> got = l.grabbed.computeIfAbsent(round, k -> new HashMap<>());
        JsonObject packet = l.packets.get(round + "/" + user + "/" + id);
        if (packet == null) {
            // A new key takes the next entry of class_room.hong_bao.packets, counting every user's
            // packets in the round. Once the pool is used up, packets are empty (count 0).
            // Example: with 3 packets in the pool, the fourth opening in the round gets an empty
            // one and no send_hong_bao.
            JsonArray pool = data.getAsJsonObject("hong_bao").getAsJsonArray("packets");
            int taken = 0;
            for (String k : l.packets.keySet()) {
                taken += k.startsWith(round + "/") ? 1 : 0;
            }
            JsonObject p = taken < pool.size() ? pool.get(taken).getAsJsonObject() : obj("content_type", "空", "count", 0);
            packet = obj("id", id, "content_type", p.get("content_type"), "count", p.get("count"));
            l.packets.put(round + "/" + user + "/" + id, packet);
            // Empty packets are counted into grabbed too, adding 0.
            got.merge(user, packet.get("count").getAsInt(), Integer::sum);
            if (packet.get("count").getAsInt() > 0) {
                send(l, null, "send_hong_bao", obj("user_id", user, "count", packet.get("count"), "content_type", packet.get("content_type")));
            }
        }
        reply(conn, "hong_bao_content", packet);
    }

    private boolean mayGrab(Lesson l, long id) {
        // Being connected now is part of the rule, so a student who has dropped out can't grab.
        return isStudent(l, id) && l.conns.containsValue(id);
    }

    /** Adds the user's red packet figures to o: this round's packets and title, the credits of the lesson's packets. */
    private JsonObject hongBao(Lesson l, long id, JsonObject o) {
        // Figures come from the last grab stage begun. That index is -1 when none has begun, and
        // then no packet key matches.
        int last = last(l, "抢红包中");
        Map<Long, Integer> round = l.grabbed.getOrDefault(last, Collections.<Long, Integer>emptyMap());
        int mine = round.getOrDefault(id, 0);
        o.addProperty("hong_bao_count", l.packets.keySet().stream().filter(k -> k.startsWith(last + "/" + id + "/")).count());
        // mine is 0 whenever the round has no entries, so Collections.max only ever sees a
        // non-empty map. Takers tied for the best amount all get the best title.
        o.addProperty("hong_bao_title", mine == 0 ? "下次加油" : mine == Collections.max(round.values()) ? "手气最佳" : "收获满满");
        // The total adds up the user's credits from every round.
        o.addProperty("total_hong_bao_count", l.grabbed.values().stream().mapToInt(m -> m.getOrDefault(id, 0)).sum());
        return o;
    }

    /** Puts an unassigned student into the smaller group and tells everyone; false if already in one. */
    private boolean assign(Lesson l, long id) {
        if (!isStudent(l, id) || l.group.containsKey(id)) {
            return false;
        }
        // Picks the group with the fewest members; the strict < keeps the first of several equal
        // groups in class_room.groups order. Example: A with 2, B with 1 and C with 1 gives B.
        // With no groups listed, the student gets group 0.
        long best = 0;
        int size = Integer.MAX_VALUE;
        for (JsonElement g : data.getAsJsonArray("groups")) {
            long gid = g.getAsJsonObject().get("id").getAsLong();
            int n = Collections.frequency(l.group.values(), gid);
            best = n < size ? gid : best;
            size = Math.min(n, size);
        }
        l.group.put(id, best);
        send(l, null, "assign_group", obj("user_id", id, "group_id", best));
        return true;
    }

    private void reply(WebSocket conn, String type, JsonObject data) {
        // Sockets that have closed are skipped, not sent to.
        if (conn.isOpen()) {
            conn.send(obj("type", type, "data", data).toString());
        }
    }

    /** Sends to every connection of the lesson, or only to those of one user. */
    private void send(Lesson l, Long user, String type, JsonObject data) {
        for (Map.Entry<WebSocket, Long> e : l.conns.entrySet()) {
            if (user == null || e.getValue().equals(user)) {
                reply(e.getKey(), type, data);
            }
        }
    }

    // ---- what the room and the stages hold

    /** Room.Lesson: the teacher and AI instructor of the data, the class's assistant as instructor. */
    private JsonObject lessonInfo(Lesson l) {
        JsonObject o = obj("id", l.id, "lesson_name", l.info.get("schedule_name"));
        // Copied so that the data's instructor is not changed. The first assistant of the class
        // fills in id, name and head image, unless the data already gives an id.
        JsonObject instructor = data.getAsJsonObject("instructor").deepCopy();
        for (JsonObject p : l.people.values()) {
            if (p.get("role").getAsString().equals("助教") && !instructor.has("id")) {
                instructor.add("id", p.get("id"));
                instructor.add("name", p.get("name"));
                instructor.add("head_img", p.get("head_img"));
            }
        }
        String[][] roles = {{"teacher_", "teacher"}, {"instructor_", null}, {"AI_instructor_", "ai_instructor"}};
        for (String[] role : roles) {
            JsonObject p = role[1] == null ? instructor : data.getAsJsonObject(role[1]);
            for (String key : new String[]{"id", "name", "head_img", "full_body_shot", "introduction", "sign", "favorable_good_rate"}) {
                // A key missing from the source is added as JSON null, since JsonObject.add stores
                // null that way.
                o.add(role[0] + key, p.get(key));
            }
        }
        return o;
    }

    /** A Room.User as the viewer sees it: flower_count is the viewer's own flowers left, others' flowers received. */
    private JsonObject user(Lesson l, long id, long viewer, Map<Long, JsonObject> stats) {
        JsonObject o = l.people.get(id).deepCopy();
        String role = o.get("role").getAsString();
        // The teacher and AI instructor come from class_room. They count as living without a
        // connection, and their fixed flower_count is added to what they received.
        JsonObject virtual = role.equals("老师") ? data.getAsJsonObject("teacher") : role.equals("AI助教") ? data.getAsJsonObject("ai_instructor") : null;
        o.addProperty("group", l.group.getOrDefault(id, 0L));
        o.addProperty("living", virtual != null || l.conns.containsValue(id));
        o.addProperty("is_later", isLater(l, id) ? 1 : 0);
        // Example: with 10 flowers allowed and 3 given, viewers see 7 for themselves, while others
        // see the flowers this user received.
        o.addProperty("flower_count", id == viewer ? data.get("flowers").getAsInt() - l.flowersSent.getOrDefault(id, 0)
                : l.flowersGot.getOrDefault(id, 0) + (virtual != null ? virtual.get("flower_count").getAsInt() : 0));
        // Non-students have no stats and so no medals.
        o.addProperty("achieve_count", stats.containsKey(id) ? medals(l, id, stats).size() : 0);
        for (Map.Entry<String, JsonElement> e : stats.getOrDefault(id, new JsonObject()).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        // praise_list is whom this user liked; praise_count is how many users liked this user.
        o.add("praise_list", array(l.praised.getOrDefault(id, Collections.<Long>emptyList())));
        o.addProperty("praise_count", l.praised.values().stream().filter(p -> p.contains(id)).count());
        o.addProperty("allowed_to_hong_bao", mayGrab(l, id));
        return hongBao(l, id, o);
    }

    /** Answer figures of each student with ranks (the fields of the "users" message, plus those of PkResult.Rank). */
    private Map<Long, JsonObject> stats(Lesson l) {
        Map<Long, JsonObject> stats = new LinkedHashMap<>();
        List<Long> ranked = new ArrayList<>();
        for (long id : l.people.keySet()) {
            if (!isStudent(l, id)) {
                continue;
            }
            Map<Long, JsonObject> mine = l.answers.getOrDefault(id, Collections.<Long, JsonObject>emptyMap());
            long[] sum = new long[4];
            JsonArray results = new JsonArray();
            for (long q : l.quiz) {
                // An exercise counts as begun once its stage's start_at is not after the clock.
                // results holds, per exercise, the score, or -1 if begun but unanswered, or -2 if
                // not begun.
                boolean begun = at(l, l.quizStage.get(q)) <= clock(l);
                JsonObject a = mine.get(q);
                results.add(a != null ? a.get("score").getAsLong() : begun ? -1 : -2);
                sum[0] += begun ? 1 : 0;
                sum[1] += a == null ? 0 : a.get("score").getAsLong();
                sum[2] += a == null ? 0 : a.get("speed").getAsLong();
                sum[3] += a != null && a.get("is_correct").getAsBoolean() ? 1 : 0;
            }
            // correct_rate divides by answers given and exercises_correct_rate by exercises begun.
            // unfinish_exercises is begun minus answered, and exercise_total_time is the speed sum
            // divided by 1000. Students without answers keep rank_in_class 0 and rank_in_group -1.
            stats.put(id, obj("id", id, "current_score", sum[1], "correct_exercises_count", sum[3], "finished_exercises_count", mine.size(),
                    "correct_rate", mine.isEmpty() ? 0f : sum[3] / (float) mine.size(), "exercises_correct_rate", sum[0] == 0 ? 0f : sum[3] / (float) sum[0],
                    "rank_in_class", 0, "rank_in_group", -1, "exercises_results", results,
                    "error_exercises", mine.size() - sum[3], "unfinish_exercises", sum[0] - mine.size(), "exercise_total_time", sum[2] / 1000));
            if (!mine.isEmpty()) {
                ranked.add(id);
            }
        }
        // Best score first. List.sort is stable, so equal scores keep people order. Class ranks
        // start at 1 and group ranks at 0, because merge returns the group's new count: two
        // members scoring 30 and 20 get 0 and 1.
        ranked.sort((a, b) -> Long.compare(stats.get(b).get("current_score").getAsLong(), stats.get(a).get("current_score").getAsLong()));
        Map<Long, Integer> inGroup = new HashMap<>();
        for (int i = 0; i < ranked.size(); i++) {
            stats.get(ranked.get(i)).addProperty("rank_in_class", i + 1);
            if (l.group.containsKey(ranked.get(i))) {
                stats.get(ranked.get(i)).addProperty("rank_in_group", inGroup.merge(l.group.get(ranked.get(i)), 1, Integer::sum) - 1);
            }
        }
        return stats;
    }

    /** Room.Group list: score is the members' average. */
    private JsonArray groups(Lesson l, Map<Long, JsonObject> stats) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            JsonArray members = new JsonArray();
            long sum = 0;
            for (Map.Entry<Long, Long> m : l.group.entrySet()) {
                // Members come in order of assignment. Every member is a student, so stats has
                // them all. The average uses integer division: scores 25 and 20 give 22.
                if (m.getValue() == g.get("id").getAsLong()) {
                    members.add(m.getKey());
                    sum += stats.get(m.getKey()).get("current_score").getAsLong();
                }
            }
            g.addProperty("score", members.size() == 0 ? 0 : sum / members.size());
            g.add("user_id_list", members);
            list.add(g);
        }
        return list;
    }

    /** Each group's PkResult: average score and its members best first. */
    private JsonArray pkResults(Lesson l) {
        Map<Long, JsonObject> stats = stats(l);
        JsonArray list = new JsonArray();
        for (JsonElement e : groups(l, stats)) {
            JsonObject g = e.getAsJsonObject();
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement id : g.getAsJsonArray("user_id_list")) {
                members.add(stats.get(id.getAsLong()));
            }
            // finished_exercise below is true only when the student answered something and left
            // nothing begun unanswered.
            members.sort((a, b) -> Long.compare(b.get("current_score").getAsLong(), a.get("current_score").getAsLong()));
            JsonArray rank = new JsonArray();
            for (JsonObject s : members) {
                JsonObject p = l.people.get(s.get("id").getAsLong());
                rank.add(obj("user_id", s.get("id"), "name", p.get("name"), "head_img", p.get("head_img"), "score", s.get("current_score"),
                        "finished_exercise", s.get("unfinish_exercises").getAsInt() == 0 && s.get("finished_exercises_count").getAsInt() > 0,
                        "correct_exercises", s.get("correct_exercises_count"), "error_exercises", s.get("error_exercises"),
                        "unfinish_exercises", s.get("unfinish_exercises"), "exercise_total_time", s.get("exercise_total_time")));
            }
            list.add(obj("group_id", g.get("id"), "name", g.get("name"), "img", g.get("img"), "average_score", g.get("score"), "rank", rank));
        }
        return list;
    }

    private JsonElement content(Lesson l, JsonObject stage, long user) {
        int index = stage.get("index").getAsInt();
        switch (stage.get("name").getAsString()) {
            case "课前预习":
                return hasRaces(l.id) ? obj("race_url", link(String.valueOf(l.id), String.valueOf(user), "races")) : new JsonObject();
            case "视频授课":
                long at = 0;
                for (int i = 0; i < index; i++) {
                    // The lesson video runs on across all 视频授课 stages, so each stage starts where
                    // the earlier ones ended. Example: with video stages 0 (600000 ms) and 2,
                    // stage 2 starts the video at 600000.
                    at += name(l, i).equals("视频授课") ? l.plan.get(i).get("max_duration").getAsLong() : 0;
                }
                return obj("url", school.url() + "/video/" + l.video + "?video=" + l.video, "video_start_at", at);
            case "课间休息":
                // The break video is named in class_room and always plays from the start.
                String video = data.get("break_video").getAsString();
                return obj("url", school.url() + "/video/" + video + "?video=" + video, "video_start_at", 0);
            case "中断答题中":
                // The stage's exercises, given as full objects from class_room.exercises.
                return obj("exercises", exercises(stage.getAsJsonArray("exercises")));
            case "中断答题结果公示":
                return obj("is_prepare_interrupt", stage.has("is_prepare_interrupt") && stage.get("is_prepare_interrupt").getAsBoolean());
            case "布置作业":
                return homework(l);
            default:
                return new JsonObject();
        }
    }

    private JsonArray exercises(JsonArray ids) {
        JsonArray list = new JsonArray();
        // Output follows the order of the ids, and an id not in the data adds nothing. Ids compare
        // as JSON values, so the number 5 doesn't match the string "5".
        for (JsonElement id : ids) {
            for (JsonElement e : data.getAsJsonArray("exercises")) {
                if (e.getAsJsonObject().get("id").equals(id)) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /** Zuoye: each item opens the lesson menu it names and is worth that menu's credit. */
    private JsonObject homework(Lesson l) {
        // Works on a copy so that the data keeps its menu names. Each item's menu name is looked
        // up in the whole data's menus: the menu's index makes the target link and its gift_score
        // becomes the item's score. If several menus share a name, the last one wins; with none,
        // the item gets no target.
        JsonObject work = data.getAsJsonObject("homework").deepCopy();
        JsonArray menus = all.getAsJsonArray("menus");
        for (JsonElement e : work.getAsJsonArray("exercise")) {
            JsonObject item = e.getAsJsonObject();
            for (int i = 0; i < menus.size(); i++) {
                if (menus.get(i).getAsJsonObject().get("name").equals(item.get("menu"))) {
                    item.addProperty("target", school.url() + "/menu/" + l.id + "/" + i);
                    item.add("score", menus.get(i).getAsJsonObject().get("gift_score"));
                }
            }
            item.remove("menu");
        }
        return work;
    }

    // ---- HTTP: the class links and the contests

    /** A class link: lesson and user in the path, so that callers may add a query (the survey gets "?level=n"). */
    private String link(String scheduleId, String userId, String name) {
        // Example: "<school url>/class/survey/7/3". A null user id becomes "null" in the path,
        // which answer() reads as user 0.
        return school.url() + "/class/" + name + "/" + scheduleId + "/" + userId;
    }

    private void http(HttpExchange ex) throws IOException {
        try {
            // The segments are "", "class", name, schedule id and user id. A path without both ids
            // leaves the array too short, and the exception is answered with 500.
            String[] path = (ex.getRequestURI().getPath() + "///").split("/");
            String name = path[2];
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            // Ids from the path override the same keys in the query.
            p.put("schedule_id", path[3]);
            p.put("user_id", path[4]);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // a posted race message {type, data: {exercise_id, user_answer, is_correct}} is taken with its data's fields
            JsonObject posted = body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : null;
            if (posted != null) {
                // Top-level fields go in first, then the data object's fields, which win on equal
                // keys. A body that is not a JSON object is ignored, and the request then counts
                // as not posted.
                p.putAll(fields(posted));
                p.putAll(fields(posted.has("data") && posted.get("data").isJsonObject() ? posted.getAsJsonObject("data") : new JsonObject()));
            }
            // Every request is recorded, even one for an unknown link or lesson.
            received.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(p);
            Lesson l = lesson(number(p.get("schedule_id")));
            Object answer = null;
            if (l != null) {
                // The answer is built under the lesson's lock. A long poll holds the lock only
                // while it is not waiting, since Object.wait releases the monitor.
                synchronized (l) {
                    answer = answer(l, name, number(p.get("user_id")), p, posted != null);
                }
            }
            // No answer, from an unknown link or lesson, gives 404. The survey's HTML string is
            // sent as text/html and JSON as application/json.
            byte[] out = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof JsonElement ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object answer(Lesson l, String name, long user, Map<String, String> p, boolean post) {
        Map<Long, JsonObject> stats = stats(l);
        // Non-students get zero figures and rank_in_group -1; race is 0 when the query has none.
        JsonObject me = stats.getOrDefault(user, obj("current_score", 0, "rank_in_group", -1, "rank_in_class", 0, "exercises_correct_rate", 0));
        JsonObject person = l.people.getOrDefault(user, obj("name", "", "head_img", ""));
        int race = (int) number(p.get("race"));
        switch (name) {
            case "pk_info":
                // my_rank_in_group is 1-based here; an unranked or ungrouped student gets 0.
                return obj("groups_results", pkResults(l), "my_score", me.get("current_score"), "my_rank_in_group", me.get("rank_in_group").getAsInt() + 1);
            case "class_score":
                return classScore(l, user, stats, person);
            case "exercises_review":
                return obj("exercises", exercises(array(l.quiz)));
            case "next_lesson":
                // Takes the first lesson in the school's list that belongs to the same class, is
                // another schedule and starts later. The start times are compared as text.
                for (JsonObject s : school.lessons(System.currentTimeMillis())) {
                    if (s.get("vs_class_id").equals(l.info.get("vs_class_id")) && !s.get("schedule_id").equals(l.info.get("schedule_id"))
                            && s.get("schedule_start").getAsString().compareTo(l.info.get("schedule_start").getAsString()) > 0) {
                        return obj("tips", "下节课预告", "time", format("MM月dd日 HH:mm", parse(s.get("schedule_start").getAsString())), "name", s.get("schedule_name"),
                                "desc", "班级：" + s.get("vs_class_name").getAsString() + "<br>科目：" + s.get("category").getAsString());
                    }
                }
                return obj("tips", "本班暂无后续课程", "time", "", "name", "", "desc", "");
            case "exercise":
                return homework(l);
            case "survey":
                // a rating comes as ?level=0..4 (recorded); the page asks for one
                JsonObject survey = data.getAsJsonObject("survey");
                // Example: ?level=2 gives the thanks text followed by levels[2]; without level,
                // the title asks for a rating. A level outside the list throws and is answered
                // with 500.
                return "<html><body><p>" + (p.containsKey("level") ? survey.get("thanks").getAsString() + survey.getAsJsonArray("levels").get((int) number(p.get("level"))).getAsString()
                        : survey.get("title").getAsString()) + "</p></body></html>";
            case "reward_task":
                return medalInfo(l, user, stats, person, me);
            case "races":
                JsonArray races = new JsonArray();
                for (int i = 0; i < raceList().size(); i++) {
                    // One entry per race in class_room.races.list, with its status at this moment.
                    races.add(obj("status", raceStatus(l, i), "url", raceLink(l, user, "race", i), "start_at", format("yyyy-MM-dd HH:mm:ss", raceStart(l, i))));
                }
                return obj("total", races.size(), "races", races, "statistics_url", link(String.valueOf(l.id), String.valueOf(user), "race_statistics"),
                        "rule", obj("chances", data.getAsJsonObject("races").get("chances"), "reward", data.getAsJsonObject("races").get("reward")));
            case "race":
                return race(l, race, user);
            case "race_message":
                // A posted JSON-object body is an answer; anything else is a poll.
                return post ? raceAnswer(l, race, user, p) : poll(l, race, user, p);
            case "race_result":
            case "race_statistics":
                // the racers still in a race share its reward; the statistics add up the races whose exercises are
                // over (their result can't change; a client asks for them when its countdown of the last race ends)
                JsonArray winners = new JsonArray();
                for (long id : l.people.keySet()) {
                    int won = 0;
                    for (int i = 0; i < raceList().size(); i++) {
                        int[] r = l.racers.getOrDefault(i, Collections.<Long, int[]>emptyMap()).get(id);
                        boolean counts = name.equals("race_result") ? i == race
                                : System.currentTimeMillis() - raceStart(l, i) >= raceLength(i) - raceList().get(i).getAsJsonObject().get("result").getAsLong() * 1000;
                        won += counts && r != null && r[0] > 0 ? reward(l, i) : 0;
                    }
                    if (won > 0) {
                        JsonObject who = l.people.get(id);
                        winners.add(obj("user_id", id, "name", who.get("name"), "head_img", who.get("head_img"), "reward", won + "学分", "reward_score", won, "thumbnail", who.get("head_img")));
                    }
                }
                // race_result also carries the race's counts; the statistics list each winner's
                // total.
                return name.equals("race_result") ? raceCounts(l, race, obj("winners", winners)) : obj("ranks", winners);
            default:
                return null;
        }
    }

    /** ClassScore: answer score, team win bonus and red packet credits against the class average. */
    private JsonObject classScore(Lesson l, long user, Map<Long, JsonObject> stats, JsonObject person) {
        Map<Long, int[]> credits = new HashMap<>();
        int bonus = data.get("team_win_score").getAsInt();
        for (long id : stats.keySet()) {
            // Three credits per student: the answer score, the team bonus if the student's group
            // wins, and the red packet credits.
            credits.put(id, new int[]{stats.get(id).get("current_score").getAsInt(), teamWon(l, id, stats) ? bonus : 0, hongBao(l, id, new JsonObject()).get("total_hong_bao_count").getAsInt()});
        }
        int[] mine = credits.getOrDefault(user, new int[3]);
        String[][] items = {{"答题学分", "课堂练习的得分"}, {"团队胜利学分", "获胜队伍每人加" + bonus + "学分"}, {"红包学分", "红包雨抢到的学分"}};
        JsonArray details = new JsonArray();
        for (int i = 0; i < items.length; i++) {
            final int k = i;
            // Each average is the integer mean over students; Math.max keeps it at 0 when there
            // are no students.
            details.add(obj("desc", items[i][0], "personal", mine[i], "average", credits.values().stream().mapToInt(c -> c[k]).sum() / Math.max(1, credits.size()), "explain", items[i][1]));
        }
        // rank is the share of other students with a strictly lower total: with 5 students and 3
        // of them below, it is 3/4 = 0.75. With fewer than 2 students it is 0. A non-student gets
        // all zeros.
        long below = credits.values().stream().filter(c -> c[0] + c[1] + c[2] < mine[0] + mine[1] + mine[2]).count();
        return obj("head_img", person.get("head_img"), "name", person.get("name"), "rank", credits.size() < 2 ? 0f : below / (float) (credits.size() - 1), "scoreDetails", details);
    }

    private boolean teamWon(Lesson l, long id, Map<Long, JsonObject> stats) {
        long mine = -1;
        long other = -1;
        for (JsonElement g : groups(l, stats)) {
            // The student's group must have a strictly higher average than every other group, so a
            // tie loses. A student without a group never wins, and members of a sole group always
            // win.
            boolean own = l.group.containsKey(id) && g.getAsJsonObject().get("id").getAsLong() == l.group.get(id);
            mine = own ? g.getAsJsonObject().get("score").getAsLong() : mine;
            other = own ? other : Math.max(other, g.getAsJsonObject().get("score").getAsLong());
        }
        return mine > other;
    }

    /** The medals of the data the student earned, by their rule. */
    private JsonArray medals(Lesson l, long id, Map<Long, JsonObject> stats) {
        JsonObject s = stats.get(id);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("medals")) {
            String rule = e.getAsJsonObject().get("rule").getAsString();
            // all_correct needs at least one answer and no begun exercise wrong or unanswered.
            // hong_bao needs any red packet credit. Any other rule means having connected at some
            // time and not being late.
            boolean won = rule.equals("all_correct") ? s.get("finished_exercises_count").getAsInt() > 0 && s.get("unfinish_exercises").getAsInt() + s.get("error_exercises").getAsInt() == 0
                    : rule.equals("team_win") ? teamWon(l, id, stats)
                    : rule.equals("hong_bao") ? hongBao(l, id, new JsonObject()).get("total_hong_bao_count").getAsInt() > 0
                    : l.seen.containsKey(id) && !isLater(l, id);
            if (won) {
                list.add(obj("id", e.getAsJsonObject().get("id")));
            }
        }
        return list;
    }

    /** MedalQueryInfo: the medals and a comment worked out from the student's figures. */
    private JsonObject medalInfo(Lesson l, long user, Map<Long, JsonObject> stats, JsonObject person, JsonObject me) {
        // Only students have medals; others get error_code 1.
        if (!stats.containsKey(user)) {
            return obj("error_code", 1, "medal_msg", new JsonArray());
        }
        // The rate is cut, not rounded: 0.666 gives 66%.
        String correct = String.format("答题正确率%d%%", (int) (me.get("exercises_correct_rate").getAsFloat() * 100));
        String rank = me.get("rank_in_class").getAsInt() > 0 ? "班级排名第" + me.get("rank_in_class").getAsInt() : "暂无排名";
        JsonObject comment = obj("title", person.get("name").getAsString() + "的课堂表现",
                "focus_evaluation", "没有专注度数据",
                "pk_evaluation", !l.group.containsKey(user) ? "没有参加PK" : teamWon(l, user, stats) ? "你的队伍赢得了PK" : "你的队伍没有赢得PK",
                "attendance_evaluation", isLater(l, user) ? "本节课迟到了" : "按时到课", "exercise_correct_rate_evaluation", correct, "rank_evaluation", rank,
                "hong_bao_evaluation", "共抢到红包学分" + hongBao(l, user, new JsonObject()).get("total_hong_bao_count").getAsInt(),
                "forbid_talk_evaluation", "发言文明", "bye", data.get("bye"));
        return obj("error_code", 0, "medal_msg", medals(l, user, stats), "user_name", person.get("name"), "user_headimg", person.get("head_img"),
                "camera_capture", "", "lesson_evaluation", correct + "，" + rank, "medal_guide", data.get("medal_guide"), "lesson_evaluation_v2", comment);
    }

    private JsonArray raceList() {
        return data.getAsJsonObject("races").getAsJsonArray("list");
    }

    private long raceLength(int i) {
        JsonObject r = raceList().get(i).getAsJsonObject();
        // The three phase lengths are in seconds; the sum is in ms.
        return (r.get("wait").getAsLong() + r.get("exercise").getAsLong() + r.get("result").getAsLong()) * 1000;
    }

    /** Races run one after the other from "at" seconds into the lesson. */
    private long raceStart(Lesson l, int i) {
        // Counts from the lesson's fixed start, or from the schedule start when none is fixed yet.
        // Example: with at 120 and races of 90 s each, race 0 starts 120000 ms and race 1 210000
        // ms after the lesson start.
        long start = starts.getOrDefault(l.id, parse(l.info.get("schedule_start").getAsString())) + data.getAsJsonObject("races").get("at").getAsLong() * 1000;
        for (int j = 0; j < i; j++) {
            start += raceLength(j);
        }
        return start;
    }

    private String raceLink(Lesson l, long user, String name, int i) {
        return link(String.valueOf(l.id), String.valueOf(user), name) + "?race=" + i;
    }

    private String raceStatus(Lesson l, int i) {
        long t = System.currentTimeMillis() - raceStart(l, i);
        // t is ms since the race's start: negative means not begun, and the race runs for its
        // whole length after that.
        return t < 0 ? "未开始" : t < raceLength(i) ? "进行中" : "已结束";
    }

    /** The race's reward shared by those still in it. */
    private int reward(Lesson l, int race) {
        // An integer share among racers with chances left. The divisor is at least 1, so with none
        // left the share is the whole reward. Example: reward 100 with 3 left gives 33 each.
        long left = l.racers.getOrDefault(race, Collections.<Long, int[]>emptyMap()).values().stream().filter(r -> r[0] > 0).count();
        return data.getAsJsonObject("races").get("reward").getAsInt() / (int) Math.max(1, left);
    }

    private JsonObject raceCounts(Lesson l, int race, JsonObject o) {
        Map<Long, int[]> racers = l.racers.getOrDefault(race, Collections.<Long, int[]>emptyMap());
        o.addProperty("total_user_count", racers.size());
        o.addProperty("failed_user_count", racers.values().stream().filter(r -> r[0] <= 0).count());
        o.addProperty("reward_score", reward(l, race));
        return o;
    }

    /** Races.User: chances left (0: out of the race), watching 0/1. */
    private JsonObject racer(long id, int[] r) {
        return obj("id", id, "chances", r[0], "watching", r[1]);
    }

    private JsonObject race(Lesson l, int i, long user) {
        JsonObject r = raceList().get(i).getAsJsonObject();
        Map<Long, int[]> racers = l.racers.getOrDefault(i, Collections.<Long, int[]>emptyMap());
        JsonArray users = new JsonArray();
        for (Map.Entry<Long, int[]> e : racers.entrySet()) {
            users.add(racer(e.getKey(), e.getValue()));
        }
        // timestamp is ms since the race's start, negative before it. A user who has not joined
        // yet is shown with full chances and not watching.
        return raceCounts(l, i, obj("status", raceStatus(l, i), "url", raceLink(l, user, "race", i),
                "start_at", format("yyyy-MM-dd HH:mm:ss", raceStart(l, i)), "timestamp", System.currentTimeMillis() - raceStart(l, i),
                "wait_duration", r.get("wait"), "exercise_duration", r.get("exercise"), "show_result_duration", r.get("result"), "exercises", exercises(r.getAsJsonArray("exercises")),
                "me", racer(user, racers.getOrDefault(user, new int[]{data.getAsJsonObject("races").get("chances").getAsInt(), 0})), "users", users,
                "message_url", raceLink(l, user, "race_message", i), "result_url", raceLink(l, user, "race_result", i)));
    }

    /** Long poll: joins the user to the race ("welcome"), then waits up to timeout s for messages after last-message-id. */
    private JsonArray poll(Lesson l, int race, long user, Map<String, String> p) {
        Map<Long, int[]> racers = l.racers.computeIfAbsent(race, k -> new LinkedHashMap<>());
        // Only people of the lesson are joined. Their first poll adds them with full chances and
        // the watching value from the query, and tells everyone through a welcome message.
        if (!racers.containsKey(user) && l.people.containsKey(user)) {
            int[] r = {data.getAsJsonObject("races").get("chances").getAsInt(), (int) number(p.get("watching"))};
            racers.put(user, r);
            raceMessage(l, race, "welcome", racer(user, r));
        }
        // The wait is capped at 30 s; without timeout it is 0, so the poll returns at once.
        // Clients send the last message id they got, so only newer messages come back.
        long until = System.currentTimeMillis() + Math.min(30, number(p.get("timeout"))) * 1000;
        JsonArray out = new JsonArray();
        while (true) {
            for (JsonObject m : l.raceMessages.computeIfAbsent(race, k -> new ArrayList<>())) {
                if (m.get("id").getAsLong() > number(p.get("last-message-id"))) {
                    out.add(m);
                }
            }
            long wait = until - System.currentTimeMillis();
            if (out.size() > 0 || wait <= 0) {
                return out;
            }
            try {
                // Waiting on the lesson frees its lock for other handlers, and raceMessage's
                // notifyAll wakes this loop to scan again. The loop returns on the first pass that
                // finds any message, or empty-handed on timeout or interrupt.
                l.wait(wait);
            } catch (InterruptedException e) {
                return out;
            }
        }
    }

    /** A posted answer of the race: a wrong one costs a chance ("fail"); at 0 the racer is out. */
    private JsonObject raceAnswer(Lesson l, int race, long user, Map<String, String> p) {
        int[] r = l.racers.getOrDefault(race, Collections.<Long, int[]>emptyMap()).get(user);
        // Only an answer posted with is_correct "false" during the running phase costs a chance,
        // and only for a joined racer who still has one. Correct answers change nothing. The reply
        // is the race's counts.
        if (r != null && r[0] > 0 && "false".equals(p.get("is_correct")) && raceStatus(l, race).equals("进行中")) {
            r[0]--;
            raceMessage(l, race, "fail", obj("id", user, "chances", r[0]));
        }
        return raceCounts(l, race, new JsonObject());
    }

    private void raceMessage(Lesson l, int race, String type, JsonObject user) {
        List<JsonObject> messages = l.raceMessages.computeIfAbsent(race, k -> new ArrayList<>());
        // Ids run 1, 2, 3 per race, taken from the list size, and each message carries the user
        // and the race's counts at that moment. notifyAll needs the lesson's monitor, which every
        // caller holds through answer().
        messages.add(obj("id", messages.size() + 1, "type", type, "data", raceCounts(l, race, obj("user", user))));
        l.notifyAll();
    }

    // ---- small tools

    /** Came first after the first video stage had begun. */
    private boolean isLater(Lesson l, long id) {
        Long seen = l.seen.get(id);
        // Only the first 视频授课 stage counts: a user is late when the first connection came after
        // the lesson start plus that stage's start_at. Without such a stage, a fixed start or a
        // connection, nobody is late.
        for (int i = 0; i < l.plan.size() && seen != null && starts.containsKey(l.id); i++) {
            if (name(l, i).equals("视频授课")) {
                return seen > starts.get(l.id) + at(l, i);
            }
        }
        return false;
    }

    private boolean isStudent(Lesson l, long id) {
        return l.people.containsKey(id) && l.people.get(id).get("role").getAsString().equals("学生");
    }

    private boolean isInstructor(Lesson l, long id) {
        // Only assistants count as instructors here.
        return l.people.containsKey(id) && l.people.get(id).get("role").getAsString().equals("助教");
    }

    private static Map<String, String> fields(JsonObject data) {
        Map<String, String> r = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            // Primitives become their text and other values their JSON: {"a":1,"b":[2]} gives a =
            // "1" and b = "[2]".
            r.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return r;
    }

    private void record(String type, JsonObject data, long scheduleId, long user) {
        Map<String, String> r = fields(data);
        r.put("schedule_id", String.valueOf(scheduleId));
        r.put("user_id", String.valueOf(user));
        received.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(r);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair without = gets the value "". Keys and values are URL-decoded, and a later
                // duplicate key wins. UTF-8 is always supported, so the catch is never reached.
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    private static long number(String text) {
        try {
            // A missing or non-numeric value gives 0, since Long.parseLong also throws
            // NumberFormatException for null.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonArray array(List<Long> ids) {
        JsonArray list = new JsonArray();
        ids.forEach(list::add);
        return list;
    }

    private static JsonArray singleton(JsonElement e) {
        JsonArray list = new JsonArray();
        list.add(e);
        return list;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            // Takes key, value pairs. JSON values are added as they are, numbers and booleans as
            // primitives, and anything else as its text; null values are left out. Example:
            // obj("a", 1, "b", null, "c", true) gives {"a":1,"c":true}.
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) pairs[i], v.toString());
            }
        }
        return o;
    }
}
