/*
 * Stand-in for the school's API server (not available here): a small working replacement on
 * 127.0.0.1 that serves the classes, members, lessons, menus, video routes and video files of one
 * JSON data file (stubs/school.json, or the file named by the system property "school.data") and
 * computes each answer from the request, and the menus' study pages as plain HTML. Lesson times
 * in the file are relative to today (day offset plus "HH:mm", or minutes from now) and are worked
 * out in local time at each request.
 */
package com.valletix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchoolServer {

    private static final long MINUTE = 60000L;

    private final HttpServer http;
    private final ClassServer classServer;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    /** session id -> user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    /** login codes of PCs signed in by a tablet: code -> user id */
    private final Map<String, String> pcLogins = new ConcurrentHashMap<>();
    /** homework whose credit a student has received: "user id/schedule id" */
    private final Set<String> credited = ConcurrentHashMap.newKeySet();

    private SchoolServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        classServer = new ClassServer(this, http, data);
    }

    public static SchoolServer start(int port) {
        String path = System.getProperty("school.data", "stubs/school.json");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new SchoolServer(port, new JsonParser().parse(in).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The class server started with this one (its test API). */
    public ClassServer classServer() {
        return classServer;
    }

    public void stop() {
        classServer.shutdown();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The parameters (query and form) of each request to an endpoint, e.g. "report_device", oldest first. */
    public List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> list = received.get(endpoint);
        return list == null ? Collections.<Map<String, String>>emptyList() : list;
    }

    public static void main(String[] args) {
        SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/video/")) {
                video(ex, path.substring("/video/".length()));
                return;
            }
            if (path.startsWith("/menu/")) {
                menuPage(ex, path.substring("/menu/".length()).split("/"));
                return;
            }
            String name = path.startsWith("/api/") ? path.substring(5).replaceFirst("^/+", "") : path;
            Map<String, String> params = params(ex);
            received.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(params);
            // an answer held back that many milliseconds, as on a slow line (setting
            // school.delay.<endpoint>, e.g. school.delay.schedule_menu; unset: at once)
            try {
                Thread.sleep(Long.getLong("school.delay." + name, 0L));
            } catch (InterruptedException e) {
                return;
            }
            JsonObject answer = answer(name, params, ex, System.currentTimeMillis());
            byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String name, Map<String, String> p, HttpExchange ex, long now) {
        switch (name) {
            case "login":
                return login(p, ex);
            case "logout":
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                for (String part : cookie == null ? new String[0] : cookie.split(";")) {
                    if (part.trim().startsWith("sessionid=") && sessions.remove(part.trim().substring("sessionid=".length())) != null) {
                        return succ(null);
                    }
                }
                return fail("未登录");
            case "report_device":
            case "report_ready_status":
            case "upload_log":
                return succ(null);
            case "/vschool/receive_credit":
                return receiveCredit(p, user(ex));
            case "get_time":
                JsonObject time = new JsonObject();
                time.addProperty("unixtime", now / 1000 + Long.getLong("school.clock.offset", 0L));
                return succ(time);
            case "speed_detect":
                // the setting school.speed.fail refuses the speed test
                if (Boolean.getBoolean("school.speed.fail")) {
                    return fail("测速服务维护中");
                }
                JsonObject speed = new JsonObject();
                speed.addProperty("video_url", url() + "/video/" + data.get("speed_video").getAsString());
                return succ(speed);
            case "app/video_route":
                // a route key is the host that serves the videos instead of the one in their url
                JsonArray route = new JsonArray();
                for (JsonElement r : data.getAsJsonArray("routes")) {
                    JsonObject line = r.getAsJsonObject().deepCopy();
                    line.addProperty("key", line.get("key").getAsString() + ":" + http.getAddress().getPort());
                    route.add(line);
                }
                JsonObject routes = succ(null);
                routes.add("route", route);
                return routes;
            case "class_future_schedule":
                return futureSchedule(p, now);
            case "class_member":
                return members(p.get("vs_class_id"));
            case "single_class_schedule":
                JsonArray lessons = new JsonArray();
                for (JsonObject s : lessons(now)) {
                    if (s.get("vs_class_id").getAsString().equals(p.get("vs_class_id"))) {
                        lessons.add(s);
                    }
                }
                return list(lessons);
            case "get_schedule_info":
                JsonObject lesson = lesson(p.get("schedule_id"), now);
                if (lesson == null) {
                    return fail("课节不存在");
                }
                JsonObject info = new JsonObject();
                info.add("schedule_dict", lesson);
                return succ(info);
            case "schedule_menu":
                return menus(p.get("schedule_id"), user(ex), now);
            case "query_schedule_args":
            case "demo_enter_class":
                return enterArgs(p.get("schedule_id"), name.equals("demo_enter_class"), user(ex), now);
            case "app/video-size":
                return classServer.videoSize(p.get("video"));
            case "token_fire":
                return pcLogin(p, user(ex));
            case "latest_schedule_refresh":
            case "/qr/classes":
                Set<String> ids = name.equals("/qr/classes") ? Collections.singleton(p.get("vs_class_id")) : ids(p.get("vs_class_ids"));
                if (ids == null) {
                    return fail("参数错误");
                }
                JsonArray classes = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("classes")) {
                    if (ids.contains(c.getAsJsonObject().get("vs_class_id").getAsString())) {
                        classes.add(classInfo(c.getAsJsonObject(), now));
                    }
                }
                return classes.size() == 0 && name.equals("/qr/classes") ? fail("班级不存在") : list(classes);
            default:
                return null;
        }
    }

    private JsonObject login(Map<String, String> p, HttpExchange ex) {
        long time;
        try {
            time = Long.parseLong(p.get("time"));
        } catch (NumberFormatException e) {
            return fail("签名错误");
        }
        if (p.get("dev_id") == null || !md5(p.get("dev_id") + (time + 1)).equalsIgnoreCase(String.valueOf(p.get("sign")))) {
            return fail("签名错误");
        }
        JsonObject user;
        JsonObject answer = new JsonObject();
        if ("助教".equals(p.get("type"))) {
            user = find("assistants", "username", p.get("username"));
            if (user == null || !user.get("password").getAsString().equals(p.get("password"))) {
                return fail("用户名或密码错误");
            }
            answer.add("user_rate", user.get("user_rate"));
            if (user.has("demo_data")) {
                answer.add("demo_data", user.get("demo_data"));
            }
        } else if ("学生".equals(p.get("type"))) {
            user = find("students", "user_id", p.get("user_id"));
            if (user == null) {
                return fail("学员不存在");
            }
            answer.addProperty("role", "学生");
            answer.add("class_score", user.get("class_score"));
        } else {
            return fail("未知的登录类型");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.get("user_id").getAsString());
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        answer.addProperty("sessionid", session);
        answer.add("user_id", user.get("user_id"));
        answer.add("name", user.get("name"));
        answer.add("head_img", user.get("head_img"));
        return succ(answer);
    }

    private JsonObject futureSchedule(Map<String, String> p, long now) {
        Set<String> ids = ids(p.get("vs_class_ids"));
        int days;
        try {
            days = Integer.parseInt(p.containsKey("days") ? p.get("days") : "7");
        } catch (NumberFormatException e) {
            days = 0;
        }
        if (ids == null) {
            return fail("参数错误");
        }
        Calendar to = today(now);
        to.add(Calendar.DAY_OF_MONTH, days);
        String from = format("yyyy-MM-dd", today(now).getTimeInMillis());
        String until = format("yyyy-MM-dd", to.getTimeInMillis());
        Map<String, JsonArray> byDate = new LinkedHashMap<>();
        for (JsonObject s : lessons(now)) {
            String date = s.get("date").getAsString();
            boolean demo = raw(s.get("schedule_id").getAsString()).has("demo");
            if (ids.contains(s.get("vs_class_id").getAsString())
                    && (days < 0 ? demo : !demo && date.compareTo(from) >= 0 && date.compareTo(until) < 0)) {
                byDate.computeIfAbsent(date, k -> new JsonArray()).add(s);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byDate.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("date", e.getKey());
            day.add("schedules", e.getValue());
            list.add(day);
        }
        return list(list);
    }

    private JsonObject members(String classId) {
        JsonObject cls = find("classes", "vs_class_id", classId);
        if (cls == null) {
            return fail("班级不存在");
        }
        List<JsonObject> users = new ArrayList<>();
        for (String[] role : new String[][]{{"students", "学生"}, {"assistants", "助教"}}) {
            for (JsonElement id : cls.getAsJsonArray(role[0])) {
                JsonObject m = find(role[0], "user_id", id.getAsString());
                JsonObject user = new JsonObject();
                user.add("user_id", m.get("user_id"));
                user.add("name", m.get("name"));
                user.add("head_img", m.get("head_img"));
                user.addProperty("role", role[1]);
                user.addProperty("class_score", m.has("class_score") ? m.get("class_score").getAsLong() : 0);
                users.add(user);
            }
        }
        // a ranking: highest score first
        users.sort(Comparator.comparingLong((JsonObject u) -> u.get("class_score").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        users.forEach(list::add);
        JsonObject answer = list(list);
        answer.getAsJsonObject("data").add("vs_class_id", cls.get("vs_class_id"));
        answer.getAsJsonObject("data").add("vs_class_name", cls.get("name"));
        return answer;
    }

    private JsonObject menus(String scheduleId, String userId, long now) {
        JsonObject lesson = lesson(scheduleId, now);
        if (lesson == null) {
            return fail("课节不存在");
        }
        JsonArray done = raw(scheduleId).has("done_menus") ? raw(scheduleId).getAsJsonArray("done_menus") : new JsonArray();
        JsonArray list = new JsonArray();
        int index = 0;
        for (JsonElement template : data.getAsJsonArray("menus")) {
            JsonObject menu = template.getAsJsonObject().deepCopy();
            menu.addProperty("url", url() + "/menu/" + scheduleId + "/" + index++);
            menu.addProperty("is_finish", done.contains(menu.get("name")) ? 1 : 0);
            menu.addProperty("is_received", isHomework(menu) && credited.contains(userId + "/" + scheduleId) ? 1 : 0);
            list.add(menu);
        }
        return list(list);
    }

    private static boolean isHomework(JsonObject menu) {
        return menu.get("group").getAsString().equals("课后作业");
    }

    /** The credit of a lesson's homework (its obj_id, as works) for the session's student, added to the class score once. */
    private synchronized JsonObject receiveCredit(Map<String, String> p, String userId) {
        JsonObject student = userId == null ? null : find("students", "user_id", userId);
        JsonObject lesson = find("schedules", "obj_id", String.valueOf(p.get("obj_id")));
        if (student == null) {
            return fail("请先登录");
        }
        if (lesson == null || !"works".equals(p.get("obj_type")) || !lesson.get("vs_class_id").getAsString().equals(p.get("vs_class_id"))) {
            return fail("参数错误");
        }
        if (!credited.add(userId + "/" + lesson.get("schedule_id").getAsString())) {
            return fail("学分已领取");
        }
        long credit = 0;
        for (JsonElement menu : data.getAsJsonArray("menus")) {
            credit += isHomework(menu.getAsJsonObject()) ? menu.getAsJsonObject().get("gift_score").getAsLong() : 0;
        }
        student.addProperty("class_score", student.get("class_score").getAsLong() + credit);
        return succ(null);
    }

    /** The study page of a lesson's menu: its name, and for homework a button that hands it in to the app. */
    private void menuPage(HttpExchange ex, String[] path) throws IOException {
        JsonArray menus = data.getAsJsonArray("menus");
        int index = path.length == 2 && path[1].matches("\\d{1,4}") ? Integer.parseInt(path[1]) : -1;
        if (raw(path[0]) == null || index < 0 || index >= menus.size()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        JsonObject menu = menus.get(index).getAsJsonObject();
        String name = menu.get("name").getAsString();
        byte[] body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name + "</h1>"
                + (isHomework(menu) ? "<button onclick=\"app.workSubmitted()\">提交作业</button>" : "")
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private JsonObject enterArgs(String scheduleId, boolean demo, String userId, long now) {
        JsonObject lesson = lesson(scheduleId, now);
        if (lesson == null || demo && !raw(scheduleId).has("demo")) {
            return fail(lesson == null ? "课节不存在" : "不是体验课");
        }
        long start = parse(lesson.get("schedule_start").getAsString());
        JsonObject args = new JsonObject();
        if (lesson.has("schedule_real_end")) {
            args.addProperty("command", "review_video");
            args.addProperty("start_at", lesson.get("schedule_start").getAsString());
            args.add("video_url", lesson.get("video_url"));
            args.add("schedule_id", lesson.get("schedule_id"));
            args.add("http_urls", classServer.httpUrls(scheduleId, userId));
        } else if (demo || start <= now) {
            args.addProperty("command", "enter_class_room");
            // a demo lesson starts when it is first entered; the class server keeps each lesson's start from then on
            args.addProperty("start_at", format("yyyy-MM-dd HH:mm:ss", classServer.start(scheduleId, demo ? now : start)));
            args.addProperty("im_group_id", "group-" + scheduleId);
            classServer.enterArgs(args, scheduleId, userId);
        } else {
            args.addProperty("command", "wait");
            args.addProperty("message", "课程未开始，请于" + format("HH:mm", start) + "后进入");
        }
        JsonObject answer = new JsonObject();
        answer.add("args", args);
        return succ(answer);
    }

    /** Signs the login code a PC shows in as the session's user, for that user's class socket; a code signs in once. */
    private JsonObject pcLogin(Map<String, String> p, String user) {
        String token = p.get("token");
        String ws = p.get("ws_url");
        if (user == null || !user.equals(p.get("user_id"))) {
            return fail("请先登录");
        }
        if (!"vschool_pc".equals(p.get("app")) || ws == null || !ws.matches("ws://[^?]*\\?(.*&)?user_id=" + user + "(&.*)?")) {
            return fail("参数错误");
        }
        if (token == null || token.isEmpty() || pcLogins.putIfAbsent(token, user) != null) {
            return fail("二维码已失效，请在电脑上刷新后重新扫码");
        }
        JsonObject answer = succ(null);
        answer.addProperty("description", "电脑端已登录，请在电脑上继续上课");
        return answer;
    }

    /** The user id of the session the request's cookie names, or null. */
    private String user(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("sessionid=")) {
                return sessions.get(part.trim().substring("sessionid=".length()));
            }
        }
        return null;
    }

    private JsonObject classInfo(JsonObject cls, long now) {
        // the first lesson not over yet, else the last one
        JsonObject next = null;
        JsonObject last = null;
        for (JsonObject s : lessons(now)) {
            if (s.get("vs_class_id").equals(cls.get("vs_class_id"))) {
                last = s;
                if (next == null && !s.has("schedule_real_end") && parse(s.get("schedule_end").getAsString()) >= now) {
                    next = s;
                }
            }
        }
        next = next == null ? last : next;
        List<String> names = new ArrayList<>();
        for (JsonElement id : cls.getAsJsonArray("assistants")) {
            names.add(find("assistants", "user_id", id.getAsString()).get("name").getAsString());
        }
        JsonObject o = new JsonObject();
        o.add("vs_class_id", cls.get("vs_class_id"));
        o.add("class_name", cls.get("name"));
        o.add("book_img", cls.get("book_img"));
        o.addProperty("student_count", cls.getAsJsonArray("students").size());
        o.addProperty("assistants", String.join("、", names));
        o.addProperty("server_time", format("yyyy-MM-dd HH:mm:ss", now));
        if (next != null) {
            o.add("schedule_id", next.get("schedule_id"));
            o.add("schedule_start", next.get("schedule_start"));
            o.add("schedule_end", next.get("schedule_end"));
            o.addProperty("start_date_brief", format("MM月dd日", parse(next.get("schedule_start").getAsString())));
        }
        return o;
    }

    /** All lessons with their times worked out for now, earliest first. */
    List<JsonObject> lessons(long now) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("schedules")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            Calendar day = today(now);
            day.add(Calendar.DAY_OF_MONTH, s.has("day") ? s.get("day").getAsInt() : 0);
            long base = day.getTimeInMillis();
            long start;
            if (s.has("start")) {
                String[] hm = s.get("start").getAsString().split(":");
                start = base + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * MINUTE;
            } else {
                // minutes from now, kept within the lesson's day
                start = Math.max(base, Math.min(base + 1439 * MINUTE, now / MINUTE * MINUTE + s.get("start_min").getAsLong() * MINUTE));
            }
            long end = start + s.get("minutes").getAsLong() * MINUTE;
            JsonObject cls = find("classes", "vs_class_id", s.get("vs_class_id").getAsString());
            s.addProperty("schedule_start", format("yyyy-MM-dd HH:mm:ss", start));
            s.addProperty("schedule_end", format("yyyy-MM-dd HH:mm:ss", end));
            if (s.has("finished") && s.get("finished").getAsBoolean()) {
                s.addProperty("schedule_real_end", format("yyyy-MM-dd HH:mm:ss", Math.min(end, now)));
            }
            s.addProperty("date", format("yyyy-MM-dd", start));
            s.addProperty("video_url", url() + "/video/" + s.get("video").getAsString());
            s.add("video_size", data.getAsJsonObject("videos").get(s.get("video").getAsString()));
            s.add("vs_class_name", cls.get("name"));
            s.add("book_img", cls.get("book_img"));
            s.addProperty("student_num", cls.getAsJsonArray("students").size());
            for (String key : new String[]{"day", "start", "start_min", "minutes", "finished", "video", "demo", "done_menus"}) {
                s.remove(key);
            }
            list.add(s);
        }
        list.sort(Comparator.comparing((JsonObject s) -> s.get("schedule_start").getAsString()));
        return list;
    }

    JsonObject lesson(String scheduleId, long now) {
        for (JsonObject s : lessons(now)) {
            if (s.get("schedule_id").getAsString().equals(scheduleId)) {
                return s;
            }
        }
        return null;
    }

    private JsonObject raw(String scheduleId) {
        return find("schedules", "schedule_id", scheduleId);
    }

    JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A JSON array of ids (strings or numbers) as strings; null if it is not one. */
    private static Set<String> ids(String json) {
        try {
            Set<String> ids = new HashSet<>();
            for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
                ids.add(e.getAsString());
            }
            return ids;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A video file of the size the data gives, made of bytes worked out from the name and the position. */
    private void video(HttpExchange ex, String name) throws IOException {
        JsonElement size = data.getAsJsonObject("videos").get(name);
        if (size == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = size.getAsLong();
        long from = 0;
        long to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            to = r[1].isEmpty() ? to : Math.min(to, Long.parseLong(r[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, to - from + 1 == 0 ? -1 : to - from + 1);
        int seed = name.hashCode();
        // bytes per second, as a slow line gives them (setting school.video.rate; unset: full speed)
        long rate = Long.getLong("school.video.rate", 0L);
        byte[] buffer = new byte[65536];
        OutputStream out = ex.getResponseBody();
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buffer.length, to - pos + 1);
            for (int i = 0; i < n; i++, pos++) {
                buffer[i] = (byte) (pos * 31 ^ pos >>> 9 ^ seed);
            }
            out.write(buffer, 0, n);
            if (rate > 0) {
                try {
                    Thread.sleep(n * 1000L / rate);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JsonObject list(JsonArray list) {
        JsonObject data = new JsonObject();
        data.add("list", list);
        return succ(data);
    }

    private static JsonObject succ(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("retcode", "SUCC");
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject fail(String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("retcode", "FAIL");
        answer.addProperty("description", description);
        return answer;
    }

    private static Calendar today(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(millis);
    }

    static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
