package com.jalrorix.wangxiao;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.tools.CerticationUtil;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.detect.FaceDetectActivity;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.b.g;
import io.reactivex.b.h;
import io.reactivex.b.q;
import io.reactivex.disposables.b;
import io.reactivex.e.a;
import io.reactivex.e_2;
import io.reactivex.t;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private int FaceDetectRequestCode = 32;
    private Subscription preloadDisposable;
    private ZJHelper zjHelper;
    private Schedule schedule;
    private long classTimeAfterRelaxStartAt;
    private long videoAfterRelaxStartAt;
    private long delayTime;
    private boolean isAllBaned;
    private boolean isFaceDetect;
    private boolean isFirstTime;
    private boolean isShowEvaluate;
    private boolean mCanShowGuide;
    private boolean needInitStage;
    private int pongReceived;

    // 非强制全屏时解除屏幕锁定
    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    private void sendPong(long req_time) {
        // res_time is on the same start_time base as the request. For example, req_time 1000 and
        // res_time 1150 report a delay of 150.
        long res_time = System.currentTimeMillis() - start_time;
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", res_time);
        json.addProperty("delay", res_time - req_time);
        sendWsMessage("pong", json.toString());
    }

    private void getSchedule(boolean day_only) {
        JsonObject json = null;
        // With day_only the request carries no_content=true; otherwise it is sent with no payload.
        if (day_only) {
            json = new JsonObject();
            json.addProperty("no_content", true);
        }
        sendWsMessage("get_schedule", json != null ? json.toString() : null);
    }

    public void getRoom() {
        sendWsMessage("get_room", null);
    }

    public boolean isAllBan() {
        return isAllBaned;
    }

    @Override
    public long getLessonId() {
        // -1 means the room or its lesson is not known yet.
        if (room == null || room.lesson == null) return -1;
        return room.lesson.id;
    }

    @Override
    public long getClassId() {
        if (room == null || room.cls == null) return -1;
        return room.cls.id;
    }

    void getGroups() {
        sendWsMessage("get_groups", null);
    }

    void getUsers() {
        sendWsMessage("get_users", null);
    }

    void getSchoolClass() {
        sendWsMessage("get_class", null);
    }

    void getLesson() {
        sendWsMessage("get_lesson", null);
    }

    void chooseGroup() {
        sendWsMessage("choose_group", null);
    }

    void dianZan(long target_user_id, long from_user_id) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", target_user_id);
        json.addProperty("from_user_id", from_user_id);
        sendWsMessage("dian_zan", json.toString());
    }

    void openHongBao(long id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        sendWsMessage("open_hong_bao", json.toString());
    }

    void getHongBaoAccess() {
        sendWsMessage("get_hong_bao_access", null);
    }

    void reportVideoCached(long ts) {
        JsonObject json = new JsonObject();
        json.addProperty("buffered_at", ts);
        sendWsMessage("video_buffered", json.toString());
    }

    void reportVideoLoading(long startAt, long endAt, boolean dataBuffered) {
        JsonObject json = new JsonObject();
        json.addProperty("start_at", startAt);
        json.addProperty("end_at", endAt);
        json.addProperty("data_buffered", dataBuffered);
        sendWsMessage("video_loading", json.toString());
    }

    @Override
    public void submitExercise(Exercise exercise, boolean isCorrect, String userAnswer, int score, long speed) {
        // Submissions are dropped silently when no stage is current.
        if (getCurrentStage() == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("exercise_id", exercise.id);
        json.addProperty("stage_index", getCurrentStage().index);
        json.addProperty("is_correct", isCorrect);
        json.addProperty("user_answer", userAnswer);
        json.addProperty("score", score);
        json.addProperty("speed", speed);
        sendWsMessage("submit_exercise", json.toString());
    }

    void getPkSummary() {
        sendWsMessage("get_pk_summary", null);
    }

    void messageToRobot(String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("message", msg);
        sendWsMessage("message_to_robot", json.toString());
    }

    public void messageToUser(long targetUserId, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
        json.addProperty("message", msg);
        sendWsMessage("message_to_user", json.toString());

        // The socket message is always sent. The IM copy goes out only when both sender and target
        // are found in the room.
        Room.User from_user = room.getUser(Utils.getLoginUserId(this));
        Room.User to_user = room.getUser(targetUserId);
        if (from_user != null && to_user != null) {
            sendPrivateMsgForIm(msg, from_user, to_user);
        }
    }

    public void flowerToUser(int flowerCount, long targetUserId) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
        json.addProperty("count", flowerCount);
        sendWsMessage("flower_to_user", json.toString());
    }

    public void banUser(long targetUserId, long duration) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
        // Bans are scoped to the current IM group.
        json.addProperty("group_id", im_group_id);
        json.addProperty("duration", duration);
        sendWsMessage("forbid_user_talk", json.toString());
    }

    public void unbanUser(long targetUserId) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
        json.addProperty("group_id", im_group_id);
        sendWsMessage("unblock_user_talk", json.toString());
    }

    public void reportAbuse(String targetUserId, String msgSeq, String msgContent, String reason) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
        json.addProperty("msg_seq", msgSeq);
        json.addProperty("msg_content", msgContent);
        json.addProperty("grp_id", im_group_id);
        json.addProperty("reason", reason);
        sendWsMessage("report_abuse", json.toString());
    }

    public void addFriend(Room.User user) {
        boolean isCertication = CerticationUtil.isCertication(this);
        // Friend requests need real-name certification. Otherwise only a toast is shown and no
        // request is made.
        if (!isCertication) {
            toast("根据相关规定，在课后进行实名认证后，才能添加好友。");
            return;
        }
        ApiHandler.getBaseApi().addFriend(String.valueOf(user.id), "req", "请加我为好友吧！")
                .b(a.b())
                .a(io.reactivex.a.b.a.a())
                .b(new g<FriendResult>() {
                    @Override
                    public void accept(FriendResult payLoad) throws Exception {
                        toast(payLoad.description);
                    }
                });
    }

    public void uploadFaceStatus() {
        JsonObject json = new JsonObject();
        json.addProperty("switchon", true);
        json.addProperty("userpresent", userPresent);
        json.addProperty("focus", focus);
        sendWsMessage("upload_user_state", json.toString());
    }

    public void requestPC(String token) {
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .requestTokenFire("vschool_pc", token, Utils.getLoginUserId(this), Utils.encodeString(ws_url))
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<JsonObject>() {
                    @Override
                    public void onSubscribe(b d) {

                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        if (jsonObject != null) {
                            String retcode = jsonObject.get("retcode").getAsString();
                            String description = "";
                            if (jsonObject.has("description")) {
                                description = jsonObject.get("description").getAsString();
                            }
                            // Only "SUCC" closes the activity, and only after the dialog is
                            // confirmed. Other codes just show the description, which is empty
                            // when absent.
                            if ("SUCC".equals(retcode)) {
                                showDialog("提示", description, "确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                            } else {
                                showDialog("提示", description, "确定", null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void updateSchedule(Schedule s) {
        // A full schedule replaces the old one. The end of the first recess stage is computed only
        // here, as start_at + max_duration, for example 1200000 + 600000 = 1800000.
        if (!s.partial) {
            schedule = s;
            if (schedule.stages != null && schedule.stages.size() > 0) {
                for (Schedule.Stage stage : schedule.stages) {
                    if (TextUtils.equals(stage.name, "课间休息")) {
                        classTimeAfterRelaxStartAt = stage.start_at + stage.max_duration;
                        break;
                    }
                }
            }
        } else {
            // Partial updates are dropped until a full schedule has arrived. Stages are merged by
            // index, and indexes beyond the known list are ignored.
            if (schedule == null) return;
            schedule.current_stage = s.current_stage;

            for (Schedule.Stage stage : s.stages) {
                if (stage.index < schedule.stages.size()) {
                    Schedule.Stage s2 = schedule.stages.get(stage.index);
                    // Only positive values and JsonObject content overwrite a stage, so zero or
                    // non-object fields in a partial update keep the previous values.
                    if (stage.duration > 0) {
                        s2.duration = stage.duration;
                    }
                    if (stage.start_at > 0) {
                        s2.start_at = stage.start_at;
                    }
                    if (stage.content != null && stage.content instanceof JsonObject) {
                        s2.content = stage.content;
                    }
                }
            }
        }
    }

    private void preloadExercises() {
        // Only "中断答题中" stages are read. Their content must be a JsonObject holding an "exercises"
        // array.
        e_2.a(schedule.stages)
                .a(new q<Schedule.Stage>() {
                    @Override
                    public boolean test(Schedule.Stage stage) throws Exception {
                        return stage.name.equals("中断答题中");
                    }
                })
                .d(new h<Schedule.Stage, List<Exercise>>() {
                    @Override
                    public List<Exercise> apply(Schedule.Stage stage) throws Exception {
                        Type exerciseListType = new TypeToken<List<Exercise>>() {
                        }.getType();
                        JsonArray exercisesArr = ((JsonObject) stage.content).get("exercises").getAsJsonArray();
                        List<Exercise> exercises = new Gson().fromJson(exercisesArr, exerciseListType);
                        return exercises;
                    }
                })
                .c(new h<List<Exercise>, e_2<Exercise>>() {
                    @Override
                    public e_2<Exercise> apply(List<Exercise> exercises) throws Exception {
                        return e_2.a(exercises);
                    }
                })
                .d(new h<Exercise, List<String>>() {
                    @Override
                    public List<String> apply(Exercise exercise) throws Exception {
                        Context context = getApplicationContext();
                        List<String> urls = new ArrayList<>();
                        if (exercise.question != null) {
                            // Image attachments are collected for Glide preloading. Voice
                            // attachments and reference files are downloaded into the file cache
                            // inside this mapping, and only when not already cached.
                            if ("图片".equals(exercise.question.attach_type)) {
                                urls.add(exercise.question.attach);
                            } else if ("语音".equals(exercise.question.attach_type)) {
                                File cacheFile = FileUtil.getCachedFile(context, exercise.question.attach);
                                if (!cacheFile.exists()) {
                                    Logger.d("downloadFile:" + exercise.question.attach);
                                    NetworkUtil.downloadFile(getOkHttpClient(), exercise.question.attach, cacheFile);
                                }
                            }
                            if (!TextUtils.isEmpty(exercise.question.reference)) {
                                File cacheFile = FileUtil.getCachedFile(context, exercise.question.reference);
                                if (!cacheFile.exists()) {
                                    Logger.d("downloadFile:" + exercise.question.reference);
                                    NetworkUtil.downloadFile(getOkHttpClient(), exercise.question.reference, cacheFile);
                                }
                            }
                        }
                        if (exercise.options != null) {
                            for (Exercise.OptionsBean options : exercise.options) {
                                if (options.content_type.equals("图片")) {
                                    urls.add(options.content);
                                }
                            }
                        }
                        if (exercise.source_sequence != null) {
                            for (Exercise.ContentBean options : exercise.source_sequence) {
                                if (options.content_type.equals("图片")) {
                                    urls.add(options.content);
                                }
                            }
                        }
                        if (exercise.destination_sequence != null) {
                            for (Exercise.ContentBean options : exercise.destination_sequence) {
                                if (options.content_type.equals("图片")) {
                                    urls.add(options.content);
                                }
                            }
                        }
                        return urls;
                    }
                })
                .b(a.b())
                .a(io.reactivex.a.b.a.a())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Demand is unbounded, so every URL list is delivered as it is produced.
                        // The subscription is kept in preloadDisposable, and cancelling it stops
                        // further emissions.
                        s.request(Long.MAX_VALUE);
                        preloadDisposable = s;
                    }

                    @Override
                    public void onNext(List<String> strings) {
                        for (String url : strings) {
                            Logger.d("preload:" + url);
                            GlideUtil.preload(getApplicationContext(), url);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Any failure ends the whole preload stream, so exercises after the
                        // failing one are not preloaded.
                        Logger.e("onError:" + t);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 根据schedule，找到当前状态，并进行相应处理
     */
    private void initFirstStage() {
        // Runs only once pong, schedule and room have all arrived and needInitStage is set. Each
        // arrival can call this, and clearing the flag first makes later calls return early.
        if (pongReceived == 0) return;
        if (!hasSchedule) return;
        if (room == null) return;
        if (!needInitStage) return;
        needInitStage = false;

        Room.User user = room.getUser(Utils.getLoginUserId(this));
        if (user != null && user.face_detect_state != null) {
            focus = user.face_detect_state.focus;
            userPresent = user.face_detect_state.userpresent;
        }

        hideProgress();
        log("网课成功开启...");

        getFirstVideo();

        Schedule.Stage stage = findCurrentStage();
        stageChanged(stage, true, false);

        mCanShowGuide = true;
        // isFirstTime becomes true after the first run, so preload, tips, guide and orientation
        // setup happen once per activity even if the stage is initialised again.
        if (!isFirstTime) {
            isFirstTime = true;
            preloadExercises();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTips();
                }
            }, 500);
            checkShowZJ();
            checkAudioPermission();
            checkShowGuide();
            subscribeOritation();
        }

        if (!isCurrentStage("课前预习")) {
            setLandScrape();
            lockScreen(true);
            // Removing the pending unlock first keeps repeated calls from stacking unlocks. The
            // screen unlocks 3000 ms later unless full screen is forced.
            handler.removeCallbacks(unLockScreenRunnable);
            handler.postDelayed(unLockScreenRunnable, 3000);
        }

        // Tablets open the camera in every stage except "课前预习". Phones open it only in "视频授课" or
        // "课间休息".
        if (!isCurrentStage("课前预习") && WxUtils.isTablet(this)) {
            initCamera();
        }

        if (!WxUtils.isTablet(this)) {
            if (isCurrentStage("视频授课") || isCurrentStage("课间休息"))
                initCamera();
        }
    }

    /***
     * 按 schedule.current_stage 取当前阶段，未开始取第一个，越界取最后一个
     */
    private Schedule.Stage findCurrentStage() {
        Logger.i("findCurrentStage：" + schedule.current_stage);
        // Expects a schedule with a non-empty stages list; an empty list throws here.
        if (schedule.current_stage == -1) {
            return schedule.stages.get(0);
        }
        if (schedule.current_stage >= schedule.stages.size()) {
            return schedule.stages.get(schedule.stages.size() - 1);
        }
        return schedule.stages.get(schedule.current_stage);
    }

    private Video first_video;
    private long first_video_start;
    private boolean hasSchedule;
    private FrameLayout viewCountDownLayout;

    private ExoVideoFragment videoFragment;

    private void getFirstVideo() {
        if (schedule == null || schedule.stages == null) return;
        // Only the first "视频授课" or "课间休息" stage is used. Its start_at becomes the origin for
        // getClassTime. If no such stage exists, the fields keep their previous values.
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("视频授课") || stage.name.equals("课间休息")) {
                first_video = new Gson().fromJson(stage.content, Video.class);
                first_video_start = stage.start_at;
                Logger.d("视频地址获取：" + first_video.url);
                break;
            }
        }
    }

    private long leftInterruptTime; // 所有未答题的总时间
    private void calLeftInterruptTime() {
        leftInterruptTime = 0;
        // Sums max_duration of the interrupt-answer and result stages after the current stage.
        // With no current stage, all of them count. For example, two remaining stages of 60000 and
        // 30000 give 90000.
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("中断答题中") || stage.name.equals("中断答题结果公示")) {
                if ((currentStage != null) && (currentStage.index >= stage.index)) {
                    //已答过的无需处理
                    continue;
                }
                leftInterruptTime += stage.max_duration;
            }
        }
        log("计算剩余答题时间: " + leftInterruptTime);
    }

    /***
     * 获得服务器时间（根据时间矫正后）
     */
    public long getCurrentTime() {
        // Elapsed time since start_time, shifted by the offset in delayTime. For example, 5000
        // elapsed plus a delayTime of 200 gives 5200. sendPong uses the same base without the
        // offset.
        return System.currentTimeMillis() + delayTime - start_time;
    }

    public long getClassTime() {
        // Clamped to 0 before the first video starts. It is also 0 while first_video_start is
        // unset, because no video or recess stage has been found.
        long time = getCurrentTime() - first_video_start;
        if (time <= 0)
            time = 0;
        if (first_video_start == 0) {
            time = 0;
        }
        return time;

    }

    public long getLeftTime() {
        // Remaining video time plus unanswered interrupt time; 0 while no video fragment exists.
        if (videoFragment != null) {
            return videoFragment.getVideoLeft() + leftInterruptTime;
        }
        return 0;
    }

    public long focus;
    public long userPresent;

    @Override
    protected void onStageTimerTick(int seconds) {
        Logger.i("onStageTimerTick: " + seconds);
        notifyFragmentTick(seconds);

        zjHelper.updateData();
        if (isCurrentStage("课前预习")) {
            if ((TextUtils.isEmpty(race_url)) && !isFaceDetect && !isOldDevice() && hasCamera) {
                isFaceDetect = true;
                setLandScrape();
                lockScreen(true);
                Intent intent = new Intent(this, FaceDetectActivity.class);
                intent.putExtra("sec", seconds - 4);
                startActivityForResult(intent, FaceDetectRequestCode);
            } else if (seconds >= 30 && seconds <= 55 && !isFaceDetect && !isOldDevice() && hasCamera) {
                isFaceDetect = true;
                setLandScrape();
                lockScreen(true);
                Intent intent = new Intent(this, FaceDetectActivity.class);
                intent.putExtra("sec", seconds - 13);
                startActivityForResult(intent, FaceDetectRequestCode);
            }
            if (seconds <= 10) {
                showCountDownTime(seconds);
            }
        } else if (isCurrentStage("抢红包准备")) {
            if (seconds <= 5) {
                showCountDownTime(seconds);
            }
        } else if (isCurrentStage("视频授课")) {
            if (videoFragment != null && hasCamera) {
                handLiftCard();
            }
            // The evaluation check runs only on ticks where seconds ends in 6, so once every 10
            // ticks. It fires only when videoLeft is within 280000..320000.
            if (seconds % 10 == 6 && videoFragment != null) {
                long videoLeft = videoFragment.getVideoLeft();
                if (videoLeft <= 320000 && videoLeft >= 280000 && !isShowEvaluate && !isOldDevice() && hasFastEvaluation) {
                    showEvaluate();
                }
            }
        } else {
            if (viewCountDownLayout != null) {
                viewCountDownLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hand-lift check driven by video position. The baseline videoAfterRelaxStartAt is taken once,
     * on the first tick after the corrected clock passes the end of recess. Before that it is 0,
     * so diff is the raw video position in ms. If no recess stage exists,
     * classTimeAfterRelaxStartAt stays 0 and the baseline is taken on the first tick.
     */
    private void handLiftCard() {
        int currentTime = (int) videoFragment.getVideoCurrentPosition();
        if (getCurrentTime() > classTimeAfterRelaxStartAt && videoAfterRelaxStartAt == 0) {
            videoAfterRelaxStartAt = currentTime;
        }
        int diff = (int) (currentTime - videoAfterRelaxStartAt);
        int diffSec = diff / 1000;
        if (diffSec < 20) {
            if (tempUserCompare == 0) {
                tempUserCompare = userPresent;
            }
        } else {
            // The first check runs while diffSec is 60..62 and compares the userPresent gain
            // against the value recorded in the first 20 seconds. For example, a baseline of 10000
            // and a current value of 50000 gives 40000 > 39000, so the OK card is shown. The
            // baseline is then moved to the current value, so the next check measures from here.
            if (diffSec <= 62 && diffSec >= 60) {
                if (userPresent - tempUserCompare > 39000) {
                    showLiftOkCard();
                } else {
                    showLiftFailCard();
                }
                tempUserCompare = userPresent;
            } else if (diffSec < 160) {
                if (tempUserCompare == 0) {
                    tempUserCompare = userPresent;
                }
            } else {
                // The second check runs while diffSec is 360..362 and needs a gain above 199000
                // since the first check. Resetting to 0 lets the next "< 160" tick record a fresh
                // baseline.
                if (diffSec <= 362 && diffSec >= 360) {
                    if (userPresent - tempUserCompare > 199000) {
                        showLiftOkCard();
                    } else {
                        showLiftFailCard();
                    }
                    tempUserCompare = 0;
                }
            }
        }
    }

    private long tempUserCompare;
}
