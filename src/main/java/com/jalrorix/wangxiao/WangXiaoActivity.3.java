package com.jalrorix.wangxiao;
import android.graphics.Color;
import android.os.Message;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.AbuseEvent;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.QueryUserStatusEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * 上课页面
 */

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    /**
     * Flower payloads are queued here in arrival order.
     */
    private List<JsonObject> flowerInfoList = new ArrayList<>();
    private ExoVideoFragment videoFragment;
    private Schedule schedule;
    private int errorTimes;
    private boolean hasSchedule;
    /**
     * Clock offset from the pong exchange. It stays 0 until the first pong.
     */
    private long delayTime;
    private int pongReceived;
    /**
     * Becomes true after the first pong, and forces that first offset calculation.
     */
    boolean timeChecked;
    List<PkResult> pkSummaryData;

    private static long randomTime() {
        // nextInt(5) gives 0 to 4, so the result is 5000 to 9000 ms in whole seconds.
        return (new Random().nextInt(5) + 5) * 1000;
    }

    @Override
    protected void handleWsClose(int code, String reason) {
        super.handleWsClose(code, reason);
        hideProgress();
        String hint;
        boolean canRetry = false;
        // Codes 3001 to 3007 show the error without retry. 3008 to 3010 and any unknown code allow
        // a retry.
        switch (code) {
            case 3001:
                hint = "网课不存在\n错误码：" + code;
                break;
            case 3002:
                hint = "网课没有开始\n错误码：" + code;
                break;
            case 3003:
                hint = "网课已经结束了\n错误码：" + code;
                break;
            case 3004:
                hint = "没权限进入教室\n错误码：" + code;
                break;
            case 3005:
                hint = "需要登录\n错误码：" + code;
                break;
            case 3006:
                hint = "已在其它设备登录\n错误码：" + code;
                break;
            case 3007:
                hint = "课程已重置\n错误码：" + code;
                break;
            case 3008:
                hint = "正在为您重新连接...错误码：" + code;
                canRetry = true;
                break;
            case 3009:
                hint = "正在为您重新连接...错误码：" + code;
                canRetry = true;
                break;
            case 3010:
                hint = "正在为您重新连接...错误码：" + code;
                canRetry = true;
                break;
            default:
                hint = "未知错误 错误码：" + code;
                canRetry = true;
        }
        showError(hint, canRetry);
    }

    @Override
    protected void handleWsFail(int code, String reason) {
        super.handleWsFail(code, reason);
        hideProgress();
        showError("正在为您重新连接...\n错误码：" + code, true);
    }

    @Override
    protected void handleWsError(Throwable t) {
        super.handleWsError(t);
        hideProgress();
        showError("连接异常，正在重新连接...", true);
    }

    @Override
    protected void handleWsMessage(final String text) {
        super.handleWsMessage(text);
        // A single try covers the whole array, so one bad element stops the elements after it from
        // being handled. Array elements that are not objects are skipped.
        try {
            JsonParser parser = new JsonParser();
            JsonElement je = parser.parse(text);
            if (je instanceof JsonObject) {
                handleJson(je.getAsJsonObject());
            } else if (je instanceof JsonArray) {
                for (JsonElement element : je.getAsJsonArray()) {
                    if (element instanceof JsonObject) {
                        handleJson(element.getAsJsonObject());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("socket消息处理出错");
        }
    }

    private void handleJson(JsonObject json) {
        // A message without "type" throws here, and handleWsMessage catches it.
        String type = json.get("type").getAsString();
        log("处理Message: type=" + type);
        // Every message of any type re-arms message 101 for 30 seconds from now, so 101 is only
        // delivered after 30 seconds with no message at all.
        handler.removeMessages(101);
        Message msg = handler.obtainMessage(101);
        handler.sendMessageDelayed(msg, 30 * 1000);
        JsonObject data;
        switch (type) {
            case "room":
                data = json.get("data").getAsJsonObject();
                // A room message replaces the whole room. URLs are copied only when links is
                // present, and earlier http_urls entries are otherwise kept.
                room = new Gson().fromJson(data, Room.class);
                if (room != null && room.links != null) {
                    http_urls.put("pk_info", room.links.pk_info);
                    http_urls.put("class_score", room.links.class_score);
                    http_urls.put("exercises_review", room.links.exercises_review);
                    http_urls.put("next_lesson", room.links.next_lesson);
                    http_urls.put("exercise", room.links.exercise);
                    http_urls.put("survey", room.links.survey);
                    http_urls.put("reward_task", room.links.reward_task);
                }
                EventBus.getDefault().post(new RoomEvent());
                // initFirstStage is also called after schedule and pong, so it runs several times
                // as each piece arrives.
                initFirstStage();
                break;
            case "class":
                data = json.get("data").getAsJsonObject();
                Room.Class clazz = new Gson().fromJson(data, Room.Class.class);
                // class and lesson updates that arrive before the first room message are dropped.
                if (room != null) {
                    room.cls = clazz;
                    EventBus.getDefault().post(new RoomEvent());
                }
                break;
            case "lesson":
                data = json.get("data").getAsJsonObject();
                Room.Lesson lesson = new Gson().fromJson(data, Room.Lesson.class);
                if (room != null) {
                    room.lesson = lesson;
                    EventBus.getDefault().post(new RoomEvent());
                }
                break;
            case "users":
            {
                data = json.get("data").getAsJsonObject();
                JsonArray jArray = data.get("users").getAsJsonArray();
                if (room != null && jArray != null) {
                    // Each local user is matched against every entry by id. Only the fields
                    // present in an entry overwrite the stored values, and entries with unknown
                    // ids are ignored.
                    for (Room.User user : room.users) {
                        for (JsonElement element : jArray) {
                            JsonObject object = element.getAsJsonObject();
                            if (object.get("id").getAsLong() == user.id) {
                                if (object.has("correct_exercises_count")) {
                                    user.correct_exercises_count = object.get("correct_exercises_count").getAsInt();
                                }
                                if (object.has("correct_rate")) {
                                    user.correct_rate = object.get("correct_rate").getAsFloat();
                                }
                                if (object.has("exercises_correct_rate")) {
                                    user.exercises_correct_rate = object.get("exercises_correct_rate").getAsFloat();
                                }
                                if (object.has("current_score")) {
                                    user.current_score = object.get("current_score").getAsLong();
                                }
                                if (object.has("finished_exercises_count")) {
                                    user.finished_exercises_count = object.get("finished_exercises_count").getAsInt();
                                }
                                if (object.has("rank_in_class")) {
                                    user.rank_in_class = object.get("rank_in_class").getAsInt();
                                }
                                if (object.has("rank_in_group")) {
                                    user.rank_in_group = object.get("rank_in_group").getAsInt();
                                }
                                if (object.has("exercises_results")) {
                                    user.exercises_results = new Gson().fromJson(object.get("exercises_results"), new TypeToken<List<Long>>() {
                                    }.getType());
                                }
                            }

                        }
                    }
                    EventBus.getDefault().post(new RoomEvent());
                }
            }
                break;
            case "groups":
                data = json.get("data").getAsJsonObject();
                Room r = new Gson().fromJson(data, Room.class);
                if (room != null) {
                    // Only groups is taken from this partial Room, and the rest of the parse is
                    // discarded.
                    room.groups = r.groups;
                    EventBus.getDefault().post(new RoomEvent());
                }
                break;
            case "assign_group":
            {
                data = json.get("data").getAsJsonObject();
                long userId = data.get("user_id").getAsLong();
                long groupId = data.get("group_id").getAsLong();
                if (room != null) {
                    Room.Group group = room.getGroup(groupId);
                    // An id already listed is not added twice. The event below is posted even when
                    // room is null.
                    if (group != null && !group.user_id_list.contains(userId)) {
                        group.user_id_list.add(userId);
                    }
                    Room.User user = room.getUser(userId);
                    if (user != null) {
                        user.group = groupId;
                    }
                }
                EventBus.getDefault().post(new AsignGroupEvent(userId, groupId));

            }
                break;
            case "schedule":
                data = json.get("data").getAsJsonObject();
                Schedule newSchedule = new Gson().fromJson(data, Schedule.class);
                updateSchedule(newSchedule);
                // Set after updateSchedule, before initFirstStage reads state.
                hasSchedule = true;
                initFirstStage();
                break;
            case "enter_stage":
            {
                int index = json.get("data").getAsJsonObject().get("stage_index").getAsInt();
                long start_at = json.get("data").getAsJsonObject().get("start_at").getAsLong();
                // Indexes at or past the end of the stage list are ignored. start_at is written
                // before stageChanged sees the stage.
                if (schedule != null && schedule.stages.size() > index) {
                    Schedule.Stage stage1 = schedule.stages.get(index);
                    stage1.start_at = start_at;
                    stageChanged(stage1, false, false);
                }
            }
                break;
            case "new_user_enter":
            {
                data = json.get("data").getAsJsonObject();
                Room.User user = new Gson().fromJson(data, Room.User.class);
                if (room != null) {
                    if (room.users != null) {
                        boolean needRefreshVideo = false;
                        // contains and indexOf go through Room.User.equals, so whether a user
                        // counts as already present depends on that method.
                        if (!room.users.contains(user)) {
                            room.users.add(user);
                            log("add new user: " + user);
                            needRefreshVideo = true;
                        } else {
                            log("update user: " + user);
                            int index = room.users.indexOf(user);
                            Room.User user1 = room.users.get(index);
                            // For a user already present, only group and living are copied. The
                            // video and danmu refresh runs only when living changed, or when the
                            // user is new.
                            needRefreshVideo = user1.living != user.living;
                            user1.group = user.group;
                            user1.living = user.living;
                        }
                        // Entries for the logged-in user never trigger the enter refresh.
                        if (needRefreshVideo && user.id != Utils.getLongLoginUserId(this)) {
                            userEnterForIm(user, isCurrentStage("课前预习"));
                            showDanmuOnUserEnter(user);
                        }
                    }
                    // Only the first two groups are checked. An id is added once, and only when
                    // user_id_list is non-null.
                    if (room.groups != null && user.isStudent()) {
                        Room.Group group1 = room.groups.get(0);
                        Room.Group group2 = room.groups.get(1);
                        if (user.group == group1.id && group1.user_id_list != null) {
                            if (!group1.user_id_list.contains(user.id))
                                group1.user_id_list.add(user.id);
                        } else if (user.group == group2.id && group2.user_id_list != null) {
                            if (!group2.user_id_list.contains(user.id))
                                group2.user_id_list.add(user.id);
                        }
                    }
                }
                EventBus.getDefault().post(new NewEnterEvent(user));
            }
                break;
            case "user_leave":
            {
                data = json.get("data").getAsJsonObject();
                Room.User user = new Gson().fromJson(data, Room.User.class);
                if (room != null && room.users != null) {
                    // An unknown user leaving still counts as a change and is appended. A known
                    // user's stored record is replaced whole by the leave payload, so the user
                    // stays in room.users either way.
                    boolean needRefreshVideo = true;
                    if (room.users.contains(user)) {
                        int index = room.users.indexOf(user);
                        Room.User user1 = room.users.get(index);
                        needRefreshVideo = user1.living != user.living;
                        room.users.set(index, user);
                    } else {
                        room.users.add(user);
                    }
                    if (needRefreshVideo && user.id != Utils.getLongLoginUserId(this)) {
                        showDanmuOnUserLeave(user);
                        userLeaveForIm(user);
                    }
                }
                // Posted even when room is null.
                EventBus.getDefault().post(new UserLeaveEvent(user.id));
            }
                break;
            case "finished_group":
                data = json.get("data").getAsJsonObject();
                // Only group is updated, and only for users listed with that field.
                if (data.has("users")) {
                    JsonArray array = data.get("users").getAsJsonArray();
                    if (room != null && array != null) {
                        for (Room.User user : room.users) {
                            for (JsonElement element : array) {
                                JsonObject object = element.getAsJsonObject();
                                if (object.get("id").getAsLong() == user.id) {
                                    if (object.has("group"))
                                        user.group = object.get("group").getAsLong();
                                }
                            }
                        }
                    }
                }
                break;
            case "pong":
                pongReceived++;
                long timestamp = json.get("data").getAsJsonObject().get("timestamp").getAsLong();
                long delay = json.get("data").getAsJsonObject().get("delay").getAsLong();
                // The pong echoes a send time as timestamp minus delay, so diff is the elapsed
                // time since then on getCurrentTime's clock. For example, with getCurrentTime()
                // 1200, timestamp 1100 and delay 100: diff = 1200 - 1000 = 200, so t = 100.
                long diff = getCurrentTime() - (timestamp - delay);
                // one-way network latency, estimated as half the round trip
                long t = diff / 2;
                // The clock offset is recomputed on the first pong, and afterwards only when delay
                // is negative or larger than the estimated round trip (2 * t). With the numbers
                // above, 100 > 200 is false, so a later pong like that keeps the earlier offset.
                if (delay < 0 || delay > (2 * t) || !timeChecked) {
                    // delayTime mixes the server timestamp, the one-way latency and start_time,
                    // then subtracts the device clock, so it is an offset against
                    // System.currentTimeMillis().
                    delayTime = timestamp + t + start_time - System.currentTimeMillis();
                    timeChecked = true;
                }
                int buffered = videoFragment == null ? 0 : videoFragment.getDownloadPercent();
                log(WxUtils.format("delay: %d 网络延迟: %d 时钟延迟: %d 视频缓存：%d%%", delay, t, delayTime, buffered));
                // The weak-network tip is held back until more than two pongs have arrived, and
                // then needs a delay above 2000.
                if (pongReceived > 2 && delay > 2000) {
                    showTipsView("当前网络较差，建议您移至网络良好的位置上课。");
                }
                initFirstStage();
                break;
            case "error":
                data = json.get("data").getAsJsonObject();
                if (data.get("message") != null) {
                    String errorMessage = data.get("message").getAsString();
                    log(errorMessage);
                    toast(errorMessage);
                    // errorTimes counts only errors that carry a message.
                    errorTimes++;
                }
                break;
            case "pk_summary":
                data = json.get("data").getAsJsonObject();
                Type listType = new TypeToken<List<PkResult>>() {
                }.getType();
                JsonArray array = data.get("groups_results").getAsJsonArray();
                // Results are stored only during these two stages, and shown at once only in the
                // result stage.
                if (isCurrentStage("中断答题结果公示") || isCurrentStage("中断答题中")) {
                    pkSummaryData = new Gson().fromJson(array, listType);
                }
                if (isCurrentStage("中断答题结果公示")) {
                    showInterruptResult();
                }
                break;
            case "finished_exercise": {
                data = json.get("data").getAsJsonObject();
                long user_id = data.get("user_id").getAsLong();
                int stage_index = data.get("stage_index").getAsInt();
                long score = data.get("score").getAsLong();
                long time_consume = data.get("time_consume").getAsLong();
                float correct_rate = data.get("correct_rate").getAsFloat();
                EventBus.getDefault().post(new FinishExerciseEvent(user_id, stage_index, score, time_consume, correct_rate));
            }
                break;
            case "hong_bao_access": {
                data = json.get("data").getAsJsonObject();
                String access = data.get("access").getAsString();
                EventBus.getDefault().post(new HongBaoAccessEvent(access));
            }
                break;
            case "hong_bao_content": {
                data = json.get("data").getAsJsonObject();
                long id = data.get("id").getAsLong();
                String content_type = data.get("content_type").getAsString();
                long count = data.get("count").getAsLong();
                EventBus.getDefault().post(new HongBaoContentEvent(id, content_type, count));
            }
                break;
            case "prepare_hong_bao_falling":{
                data = json.get("data").getAsJsonObject();
                JsonArray array1 = data.get("users").getAsJsonArray();
                if (room != null && array1 != null) {
                    for (Room.User user : room.users) {
                        for (JsonElement element : array1) {
                            JsonObject object = element.getAsJsonObject();
                            if (object.get("id").getAsLong() == user.id) {
                                // Only the hong bao permission flag changes. No event is posted
                                // for it.
                                if (object.has("allowed_to_hong_bao"))
                                    user.allowed_to_hong_bao = object.get("allowed_to_hong_bao").getAsBoolean();
                            }
                        }
                    }
                }
            }
                break;
            case "hong_bao_stop_falling":{
                data = json.get("data").getAsJsonObject();
                JsonArray array1 = data.get("users").getAsJsonArray();
                if (room != null && array1 != null) {
                    for (Room.User user : room.users) {
                        for (JsonElement element : array1) {
                            JsonObject object = element.getAsJsonObject();
                            if (object.get("id").getAsLong() == user.id) {
                                if (object.has("hong_bao_count"))
                                    user.hong_bao_count = object.get("hong_bao_count").getAsInt();
                                if (object.has("hong_bao_title"))
                                    user.hong_bao_title = object.get("hong_bao_title").getAsString();
                                if (object.has("total_hong_bao_count"))
                                    user.total_hong_bao_count = object.get("total_hong_bao_count").getAsInt();
                            }
                        }
                    }
                    // Posted only when room and users are present.
                    EventBus.getDefault().post(new HongBaoResultEvent());
                }
            }
                break;
            case "send_hong_bao":{
                data = json.get("data").getAsJsonObject();
                long user_id = data.get("user_id").getAsLong();
                long count = data.get("count").getAsLong();
                String content_type = data.get("content_type").getAsString();
                EventBus.getDefault().post(new SendHongbaoEvent(user_id, count, content_type));
            }
                break;
            case "message_to_user":{
                data = json.get("data").getAsJsonObject();
                long fromUserId = data.get("from_user_id").getAsLong();
                String message = data.get("message").getAsString();
                addMsgToUseForIm(message, room.getUser(fromUserId));
                showDanmu(message, Color.RED);
            }
                break;
            case "flower_to_user":{
                data = json.get("data").getAsJsonObject();
                long target_user_id = data.get("target_user_id").getAsLong();
                long from_user_id = data.get("from_user_id").getAsLong();
                int remaincount = data.get("remaincount").getAsInt();
                // A flower that arrives before the room, or that names an unknown user, returns
                // with nothing counted or queued.
                if (room == null)
                    return;
                Room.User toUser = room.getUser(target_user_id);
                Room.User fromUser = room.getUser(from_user_id);
                if (toUser == null || fromUser == null)
                    return;
                toUser.flower_count++;
                EventBus.getDefault().post(new ReceiveFlowerEvent());
                // The sender's count is replaced by remaincount only when the logged-in user sent
                // it. Other senders' counts are left as they are.
                if (from_user_id == Utils.getLongLoginUserId(this))
                    fromUser.flower_count = remaincount;
                // Each accepted flower payload is appended here before handleFlowerDelay runs.
                flowerInfoList.add(data);
                handleFlowerDelay();
            }
                break;
            case "report_abuse":{
                data = json.get("data").getAsJsonObject();
                long target_user_id = data.get("target_user_id").getAsLong();
                long from_user_id = data.get("from_user_id").getAsLong();
                String message = data.get("message").getAsString();
                EventBus.getDefault().post(new AbuseEvent(target_user_id, from_user_id, message));
            }
                break;
            case "forbid_user_talk":{
                data = json.get("data").getAsJsonObject();
                long target_user_id = data.get("target_user_id").getAsLong();
                long duration = data.get("duration").getAsLong();
                // duration is in seconds. For example, 60 gives a lift time of now + 60000 ms.
                // Bans for other users are ignored.
                if (target_user_id == Utils.getLongLoginUserId(this))
                    liftBanTime = System.currentTimeMillis() + duration * 1000;
            }
                break;
            case "unblock_user_talk":{
                // Clears the ban whatever user the message names.
                liftBanTime = 0;
            }
                break;
            case "query_user_state":{
                EventBus.getDefault().post(new QueryUserStatusEvent());
            }
                break;
            case "dian_zan":{
                data = json.get("data").getAsJsonObject();
                long targetUserId = data.get("target_user_id").getAsLong();
                long fromUserId = data.get("from_user_id").getAsLong();
                EventBus.getDefault().post(new FavorEvent(targetUserId, fromUserId));
            }
                break;
            case "ping":
            // These types only reset the 30-second timer above.
            case "login_on_other_device":
            default:
                break;
        }
    }

    private void sendPing() {
        JsonObject msg = new JsonObject();
        // Uses the same getCurrentTime clock that the pong handling measures against.
        msg.addProperty("timestamp", getCurrentTime());
        sendWsMessage("ping", msg.toString());
    }

}
