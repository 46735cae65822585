/*
 * Runs one live class session from start to finish. It reads the session endpoints from the
 * intent, builds the screen in three handler-driven init steps, opens the class websocket, and
 * then lets server messages and two countdown timers drive the interface. handleJson parses each
 * socket message into the shared room and schedule objects and tells fragments through EventBus;
 * initFirstStage waits until a pong, a schedule and a room have all arrived before it picks the
 * first stage. stageChanged swaps fragments, background music, camera and video for a new stage,
 * and is reached from enter_stage messages, from initFirstStage and from the stage timer's end.
 * During the preview stage a separate race flow runs from HTTP race data, its own countdown and
 * long polling, and it can force full screen; all stage and race timing uses getCurrentTime, the
 * lesson time corrected by the offset estimated from pong replies.
 */
package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.commonlib.view.emojicon.ImageSpanAlignCenter;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.tools.CerticationUtil;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheDirs;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.detect.FaceDetectActivity;
import com.jalrorix.wangxiao.event.AbuseEvent;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.ForceFullScreenEvent;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.QueryUserStatusEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.TriggerPrivateMessageEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.DragView;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.utils.TimUtils;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.ui.widget.DanmakuView;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import retrofit2.Response;

/**
 * 上课页面
 * 上课界面
 * <p>
 * <pre>
 *      #{@link com.jalrorix.wangxiao.bean.Schedule.Stage}表示课程的某一个阶段，包含阶段的名字，开始时间和时长等信息
 *      #通过更新{@link #currentStage}来切换阶段，并更新UI
 * </pre>
 */
@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private static final String TAG = "WangXiaoActivity";
    /**
     * Key under which the support fragment activity keeps its fragment state in the saved bundle.
     * onCreate nulls it before super.onCreate, so after a restart no old fragment is restored and
     * the init steps create them again.
     */
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    /**
     * While false, its default, stageChanged drops any new stage whose index is below the current
     * stage's index, so a late or repeated message cannot move the class backwards.
     */
    private boolean allowStageFallback;
    private LottieAnimationView lottieAnimationView; //显示抬牌卡片的animationView

    /**
     * Floating button that checkShowZJ shows only to an instructor while forceFullscreen is off.
     * Each screen layout re-anchors it and calls reset on it, and a click opens zjHelper's panel.
     */
    private DragView zjBtn;
    /**
     * Built in onCreate over the vs_layout_zj stub. onStageTimerTick calls updateData on it every
     * stage second, so it must exist before the first stage timer starts.
     */
    private ZJHelper zjHelper;

    /**
     * Screen modes stored through setScreenMode: portrait, tablet landscape with the side IM
     * panel, and full screen. changeLayout and changeFullscreen choose among them, and resetInput,
     * changeDanmuVisible and handleBackPress branch on the stored value.
     */
    public static final int MODE_FULLSCREEN = 2;
    public static final int MODE_LANDSCRAPE = 1;
    public static final int MODE_PORTRAIT = 0;
    /**
     * Handler message codes dispatched in handleMessage; MSG_INIT and MSG_NET_TRAFFIC are declared
     * further down, next to the code that uses them.
     */
    private static final int MSG_BACK_PRESS = 104;
    private static final int MSG_HIDE_SCORE_EXPLAIN = 106;
    private static final int MSG_HIDE_TIPS = 105;
    private static final int MSG_PING_TIMEOUT = 101;
    private static final int MSG_RECONNECT = 107;
    /**
     * A ping goes out every 10 s. Every incoming socket message re-arms a 30 s MSG_PING_TIMEOUT,
     * so 30 s of silence from the server triggers a silent reconnect through showError.
     */
    private static final long PING_INTERVAL = 10000L;
    private static final long PONG_TIMEOUT = 30000L;
    /**
     * Race phases stored in race_state. onRaceTimerTick moves from NONE to PREPARE, RACING and
     * RESULT as the countdown falls; onRaceTimerFinished resets to NONE, or sets ALL_RESULT after
     * the last race. RACING and RESULT count as forced full screen and block the guide.
     */
    private static final int RACE_STATE_ALL_RESULT = 4;
    public static final int RACE_STATE_NONE = 0;
    public static final int RACE_STATE_PREPARE = 1;
    public static final int RACE_STATE_RACING = 2;
    public static final int RACE_STATE_RESULT = 3;
    /**
     * Public stage names. In this class only STAGE_VIDEO is read, in initCamera and
     * notifyVideoState; the other stage checks here compare literal names, so both must match the
     * names the server sends.
     */
    public static final String STAGE_FANPAI = "\u5b66\u5458\u7ffb\u724c\u4e2d";
    public static final String STAGE_FANPAI_DONE = "\u5206\u7ec4\u7ed3\u679c\u516c\u793a";
    public static final String STAGE_FANPAI_ING = "\u5b66\u5458\u7ffb\u724c\u7ed3\u679c";
    public static final String STAGE_HONGBAO = "\u62a2\u7ea2\u5305\u51c6\u5907";
    public static final String STAGE_HONGBAO_ING = "\u62a2\u7ea2\u5305\u4e2d";
    public static final String STAGE_HONGBAO_RESULT = "\u62a2\u7ea2\u5305\u7ed3\u679c";
    public static final String STAGE_INTERUPT = "\u4e2d\u65ad\u7b54\u9898\u4e2d";
    public static final String STAGE_INTERUPT_RESULT = "\u4e2d\u65ad\u7b54\u9898\u7ed3\u679c\u516c\u793a";
    public static final String STAGE_KEHOU = "\u56de\u653e\u5236\u4f5c\u4e2d";
    public static final String STAGE_PAUSE = "\u6682\u505c";
    public static final String STAGE_SAVING = "\u6570\u636e\u4fdd\u5b58\u4e2d";
    public static final String STAGE_VIDEO = "\u89c6\u9891\u6388\u8bfe";
    public static final String STAGE_VIDEO_REST = "\u8bfe\u95f4\u4f11\u606f";
    public static final String STAGE_YUXI = "\u8bfe\u524d\u9884\u4e60";
    public static final String STAGE_ZUOYE = "\u5e03\u7f6e\u4f5c\u4e1a";
    /**
     * Countdown images for counts 1 to 10. showCountDownTime picks entry count - 1, so a count of
     * 3 shows the third image, and a count outside 1..10 never reaches this array.
     */
    private static final int[] COUNT_DOWN_NUMBER = {R.drawable.wx_hongbao_count_down_1,
            R.drawable.wx_hongbao_count_down_2,
            R.drawable.wx_hongbao_count_down_3,
            R.drawable.wx_hongbao_count_down_4,
            R.drawable.wx_hongbao_count_down_5,
            R.drawable.wx_hongbao_count_down_6,
            R.drawable.wx_hongbao_count_down_7,
            R.drawable.wx_hongbao_count_down_8,
            R.drawable.wx_hongbao_count_down_9,
            R.drawable.wx_hongbao_count_down_10};
    /**
     * The one IM or user dialog currently open. Each show method calls hideIMDialog first, so
     * opening a new dialog closes the previous one.
     */
    private BaseNiceDialog baseNiceDialog;
    /**
     * Camera preview fragment; null when none was created or after destroyCamera. initCamera
     * checks it, so this field is what keeps a second instance from being added.
     */
    private CameraFragment cameraFragment;
    private ViewGroup cameraLayout;
    //切换线路帮助类
    private ChangeLineHelper changeLineHelper;
    /**
     * Wall-clock ms of the last video URL switch; changeLine rejects a manual switch within 10 000
     * ms of it.
     */
    private long changeLineTime;
    /**
     * Lesson time in ms at which the first break stage ends (its start_at plus max_duration), set
     * when a full schedule arrives. handLiftCard records the video position once getCurrentTime
     * passes it.
     */
    private long classTimeAfterRelaxStartAt;
    private ViewGroup contentLayout;
    /**
     * Offset in ms added to the local clock so getCurrentTime matches the server's lesson time;
     * pong replies set it.
     */
    private long delayTime;
    /**
     * Number of server "error" messages that carried a message; at 5 or more, onDestroy uploads
     * the log.
     */
    private int errorTimes;
    private ViewGroup evaluateLayout;
    /**
     * Video content and start time of the first video or break stage, found by getFirstVideo.
     * delayInitVideo uses the video to start buffering before that stage, getClassTime counts from
     * the start time, and autoChangeLine and startAutoFix read its url.
     */
    private Video first_video;
    private long first_video_start;
    /**
     * Counts startAutoFix calls in this session; the count is passed to AutoFixActivity as
     * fix_times.
     */
    private int fixTimes;
    /**
     * Face-detection values sent by uploadFaceStatus. initFirstStage seeds both from the user's
     * face_detect_state, and handLiftCard measures the growth of userPresent against thresholds.
     */
    public long focus;
    private BaseFragment fullscreenFragment;//全屏的时候展示的Fragment
    /**
     * Cleared on each socket open and set when a schedule message is handled; initFirstStage does
     * nothing until it is true.
     */
    private boolean hasSchedule;
    private ViewGroup imLayout;
    private InteruptResultHelper interuptResultHelper;
    private boolean isAllBaned;
    /**
     * Set when the exit dialog opens, so further back presses do nothing. Only the stay button
     * clears it; the exit button finishes the activity.
     */
    private boolean isBackPressed;
    /**
     * True from socket open until a fatal error. sendWsMessage drops every message while it is
     * false, and checkShowGuide skips the guide.
     */
    boolean isConnected;
    private boolean isEvaluateAnim;
    private boolean isFaceDetect;
    /**
     * Starts false and becomes true on the first completed initFirstStage. This makes exercise
     * preloading, tips, the instructor button, the audio test, the guide and the orientation
     * subscription run once per activity, even after reconnects.
     */
    private boolean isFirstTime;
    private boolean isShareBitmapBuild;
    private boolean isShowCard; //是否抬牌卡片正在显示
    /**
     * Set when the rating panel is shown and not cleared anywhere in this class, so the evaluation
     * appears at most once per activity.
     */
    private boolean isShowEvaluate;
    private ImageView ivCountDown;
    private ImageView ivLiftCardTips; //显示抬牌卡片的imageView
    /**
     * Total received bytes at the previous sample; 0 means no sample yet, so the first call only
     * records the total.
     */
    private long lastTotalBytes;
    /**
     * Recomputed by calLeftInterruptTime on every stage change and added to the video's remaining
     * time by getLeftTime.
     */
    private long leftInterruptTime; // 所有未答题的总时间
    private BaseFragment liveFragment;//上课展示的Fragment
    private ViewGroup liveLayout;
    /**
     * False until the first stage is set up. From then on, every screen mode change hides the
     * guide and checks it again 3 s later.
     */
    private boolean mCanShowGuide;
    /**
     * The 3 s guide re-check timer. It is disposed before a new one starts, so only the latest
     * mode change leads to a check.
     */
    private Disposable mDisposable;
    private MainFragment mainFragment;
    private MainImFragment mainImFragment;
    /**
     * Set on every socket open and cleared when initFirstStage gets past its checks, so
     * first-stage setup runs once per connection, as soon as pong, schedule and room are all in.
     */
    private boolean needInitStage;
    /**
     * Set when the cached video size does not match the expected size. onDestroy then uploads the
     * log with a note, unless the error-count upload runs instead.
     */
    private boolean needUploadLog;
    /**
     * Last sample from printNetSpeed: bytes received over one 4 s interval divided by 4096.
     */
    private int netSpeed;//kb/s
    /**
     * Subscription of the ping interval, captured in onSubscribe; stopPingTimer disposes it.
     */
    private Disposable pingDisposable;
    List<PkResult> pkSummaryData;
    /**
     * Number of pong replies in this activity. initFirstStage waits for the first so that
     * delayTime is set, and the weak-network tip waits for more than two.
     */
    private int pongReceived;
    /**
     * Subscription of the exercise preload pipeline, cancelled in onDestroy.
     */
    private Subscription preloadDisposable;
    private int raceCountdown;//当前比赛的倒计时
    /**
     * Offset for races: the race's start plus the server's timestamp minus the local clock. It is
     * computed on each first fetch and logged.
     */
    private long raceDelay;
    /**
     * Result for each race index, sized to races.total by parseRaces and filled by getRaceResult.
     * A slot stays null until that race's result arrives.
     */
    private Races.Result[] raceResults;//比赛结果列表
    /**
     * Timestamp of the latest race fetched.
     */
    private long raceTimestamp;
    private Races races;//比赛列表
    /**
     * Delay before the next reconnect. It grows on each silent reconnect (see delayReconnect) and
     * goes back to 0 when the socket opens.
     */
    private long reconnectDelayTime;
    private ViewGroup rootLayout;
    private Schedule schedule;
    private SelectUserFragment selectUserFragment;
    /**
     * One-shot request for full screen. changeFullscreen sets it on a phone before rotating, and
     * the next changeLayout reads it and then clears it, whatever the orientation.
     */
    private boolean shouldFullscreen;
    /**
     * Set when showTips runs during an interruption stage; the next video or break stage shows the
     * tips and clears it.
     */
    private boolean showTipsLater;
    private SlidingTabLayout slidingTabLayout;
    private PageAdapter tabAdapter;
    private ViewGroup tabLayout;
    /**
     * Current tab, written by the ViewPager listener.
     */
    private int tabPosition;
    private ViewPager tabVp;
    /**
     * userPresent value at the start of a lift-card window; 0 means not recorded yet (see
     * handLiftCard).
     */
    private long userPresentBaseline;
    private int liftCheckedAt; //最近一次抬牌检查的时间点（秒）
    /**
     * False until the first pong, which always sets delayTime. Later pongs change the offset only
     * when the reported delay does not fit the round trip.
     */
    boolean timeChecked;
    private TvPlayFragment tvPlayFragment;
    /**
     * Passed to MediaVideoFragment when it is built; changeVideoUrl replaces it with the requested
     * cache mode.
     */
    public boolean useSysPlayer;
    public long userPresent;
    private ViewGroup userSelectLayout;
    /**
     * Video position in ms recorded at the first lift-card tick after the break ends. Lift-card
     * windows are measured from it; it is 0 until recorded.
     */
    private long videoAfterRelaxStartAt;
    private MediaVideoFragment videoFragment;
    private FrameLayout viewCountDownLayout;
    /**
     * True while the user selector is shown; handleBackPress closes the selector before it would
     * show the exit dialog.
     */
    private boolean isUserSelectShow = false;
    /**
     * Queue of flower messages waiting to be shown. The flower_to_user handler appends to the end,
     * and flowerRunnable takes one from the front every 500 ms.
     */
    private List<JsonObject> flowerInfoList = new ArrayList<>();
    /**
     * Index into races.races of the race being run; -1 until parseRaces picks one. getCurrentRace
     * and the race timer methods need it to be 0 or more.
     */
    private int currentRaceIndex = -1;
    private int race_state = RACE_STATE_NONE;
    /**
     * Rating item last tapped, so the next tap can rebind it back to its plain colors; -1 before
     * any tap.
     */
    private int evaluatePosition = -1;
    /**
     * Request code for FaceDetectActivity; onActivityResult matches on it.
     */
    private int FaceDetectRequestCode = 32;

    // 非强制全屏时解除屏幕锁定
    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlocking is skipped while fullscreen is forced, so the lock stays on until that
            // ends.
            // The orientation lock from changeFullscreen is released after 2 s, but it stays while
            // full screen is forced by a race or an interrupted quiz.
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    // 取出队列中的下一条送花消息，展示到聊天和弹幕
    private Runnable flowerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run shows one queued flower and then calls handleFlowerDelay, which posts this
            // runnable again after 500 ms, so a burst drains one entry per half second. The entry
            // is removed before the room and user checks, so an entry whose users are unknown is
            // dropped and the run returns without re-posting; the next flower message starts the
            // chain again.
            if (flowerInfoList.size() > 0) {
                JsonObject flowerInfo = flowerInfoList.get(0);
                flowerInfoList.remove(0);
                long targetUserId = flowerInfo.get("target_user_id").getAsLong();
                long fromUserId = flowerInfo.get("from_user_id").getAsLong();
                int count = flowerInfo.get("count").getAsInt();
                if (room == null) {
                    return;
                }
                Room.User targetUser = room.getUser(targetUserId);
                Room.User fromUser = room.getUser(fromUserId);
                if (targetUser == null || fromUser == null) {
                    return;
                }
                addFlowerMsgForIm(targetUser, fromUser, count);
                showDanmuOnFlower(targetUser, fromUser, count);
                handleFlowerDelay();
            }
        }
    };

    public void setTabPosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    public Schedule getScheduleData() {
        return schedule;
    }

    public List<PkResult> getPkSummaryData() {
        return pkSummaryData;
    }

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        isAllBaned = intent.getBooleanExtra("im_banned", false);
        // ws_url is also saved to preferences as wx_ws_url, and requestPC sends it encoded.
        ws_url = intent.getStringExtra("ws_url");
        race_url = intent.getStringExtra("race_url");
        PreferenceUtil.setSharePref(this, "wx_ws_url", ws_url);
        // Class start as epoch ms; getCurrentTime and sendPong subtract it to get lesson time.
        start_time = Utils.parseTimeString2(intent.getStringExtra("start_at"));
        im_group_id = intent.getStringExtra("im_group_id");
        // The seven endpoint URLs arrive as a JSON object string. A missing key or bad JSON
        // throws, the catch logs it, and keys stored before the failure stay; a room message with
        // links later overwrites all seven.
        String http_urls_str = intent.getStringExtra("http_urls");
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(http_urls_str).getAsJsonObject();
            http_urls.put("pk_info", jsonObject.get("pk_info").getAsString());
            http_urls.put("class_score", jsonObject.get("class_score").getAsString());
            http_urls.put("exercises_review", jsonObject.get("exercises_review").getAsString());
            http_urls.put("next_lesson", jsonObject.get("next_lesson").getAsString());
            http_urls.put("exercise", jsonObject.get("exercise").getAsString());
            http_urls.put("survey", jsonObject.get("survey").getAsString());
            http_urls.put("reward_task", jsonObject.get("reward_task").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            log("解析http_urls出错:" + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //简单的fragment管理
        if (savedInstanceState != null) {
            // The fragment state is removed before super.onCreate reads it, so restored fragments
            // cannot appear next to the new ones that the init steps create.
            savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
        }
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole class.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Volume keys change the media stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDarkStatusIcon(true);
        setContentView(R.layout.activity_wang_xiao);
        liveLayout = findViewById(R.id.live_frame);
        contentLayout = findViewById(R.id.content_layout);
        cameraLayout = findViewById(R.id.camera_frame);
        slidingTabLayout = findViewById(R.id.tabs);
        tabVp = findViewById(R.id.tab_vp);
        imLayout = findViewById(R.id.im_frame);
        tabLayout = findViewById(R.id.tab_frame);
        evaluateLayout = findViewById(R.id.layout_evaluate);
        ViewStub vsLayoutZj = findViewById(R.id.vs_layout_zj);
        zjBtn = findViewById(R.id.zj_btn);
        // Setting this listener before zjHelper is assigned below works because clicks can only
        // arrive after onCreate returns.
        zjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjHelper.showZJ();
            }
        });
        zjHelper = new ZJHelper(this, vsLayoutZj);
        rootLayout = findViewById(R.id.root_layout);
        userSelectLayout = findViewById(R.id.user_select_frame);
        DanmakuView danmakuView = findViewById(R.id.wx_danmakuView);
        // Binds the shared DanMuHelper to this screen's danmaku view; initDanmu starts it later,
        // in init step 2.
        DanMuHelper.getInstance().bind(danmakuView);

        // tipsView and tvScoreExplain are hidden again through the MSG_HIDE_TIPS and
        // MSG_HIDE_SCORE_EXPLAIN handler messages.
        tipsView = findViewById(R.id.tips_text);
        tvScoreExplain = findViewById(R.id.tvScoreExplain);


        changeLineHelper = new ChangeLineHelper(this);

        ViewStub vsLayout = findViewById(R.id.interrupt_result_frame);
        // The helper inflates the interruption-result panel from this stub when it is first
        // needed.
        interuptResultHelper = new InteruptResultHelper(this, vsLayout);
        ivLiftCardTips = findViewById(R.id.iv_lift_card_tips);


        lottieAnimationView = findViewById(R.id.lottie_layer_name);
        log(">>>>>网校进入");
        // init starts the delayed setup steps; printNetSpeed starts its 4 s sampling loop.
        init();
        playWelcome();
        printNetSpeed();
    }

    private void checkAudioPermission() {
        // The audio test runs only below API 23; on newer versions this method does nothing and
        // audioPermission keeps its current value. The test runs on an io thread, and a
        // RuntimeException from the audio setup counts as no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> e) throws Exception {
                    try {
                        initAudioUtil(null);
                        audioPermission = testAudio() > 0;
                    } catch (RuntimeException e1) {
                        audioPermission = false;
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    private void init() {
        // Step 1 is posted 200 ms later, after the layout for the current orientation has been
        // applied.
        updateLoading("正在初始化...");
        initDebug();
        changeLayout(isPortrait());
        sendInitMessage(1, 200);
    }

    private static final int MSG_INIT = 102;
    private static final int MSG_NET_TRAFFIC = 108;

    private void sendInitMessage(int type, long delay) {
        // The step number travels in arg1, and handleInitMessage dispatches on it.
        Message msg = handler.obtainMessage(MSG_INIT, type, 0);
        handler.sendMessageDelayed(msg, delay);
    }

    private void handleInitMessage(int type) {
        // Step 1 builds the main and tab fragments, plus the IM frame on tablets with IM, and
        // posts step 2 after 500 ms. Step 2 needs mainFragment from step 1, because initDanmu
        // calls it.
        if (type == 1) {
            //主页面
            initMainFrame();
            initPortraitTab();
            //拓展页面
            if (hasIM && WxUtils.isTablet(this)) {
                initMainImFrame();
            }
            //socket
            sendInitMessage(2, 500);
        } else if (type == 2) {
            // Without a network, the dialog's only button finishes the activity, and step 3 is
            // never posted.
            if (!NetworkUtil.isNetworkConnected(this)) {
                showDialog("提示", "没有网络，请检查网络连接", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return;
            }
            // On mobile data the socket starts only after the user taps continue, while IM login,
            // danmaku and step 3 go ahead at once.
            if (!NetworkUtil.isWiFi(this)) {
                showDialog("正在用手机网络在线上课", "继续观看将消耗手机流量", "继续", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateLoading("正在开启网课...");
                        startWs();
                    }
                }, "退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                updateLoading("正在开启网课...");
                startWs();
            }
            if (hasIM) {
                loginIm();
            }
            initDanmu();
            sendInitMessage(3, 1000);
        } else if (type == 3) {
            // Step 3 starts the engine whose callbacks arrive in initResult, onVolume and
            // onResult.
            initEngine();
        }
    }

    private void updateLoading(String message) {
        // Reuses the open progress dialog when there is one. Otherwise it opens a cancelable one,
        // and cancelling it finishes the activity.
        if (getLoadingDialog() != null) {
            updateProgress(message);
        } else {
            showCancelableProgress(message, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    private TextView delayText;
    private TextView debugBtn, tipsView, tvScoreExplain;

    private void initDebug() {
        delayText = findViewById(R.id.delay_text);
        debugBtn = findViewById(R.id.debug_btn);
    }

    private void checkShowZJ() {
        // The button is visible only when the logged-in user is in the room, is an instructor, and
        // forceFullscreen is off. This runs once, from initFirstStage.
        long userId = Utils.getLongLoginUserId(this);
        Room room  = getRoomData();
        Room.User me = room == null ? null : room.getUser(userId);
        boolean isInstructor = me != null && me.isInstructor();
        int visibility = (isInstructor && !forceFullscreen) ? View.VISIBLE : View.GONE;
        zjBtn.setVisibility(visibility);
    }


    private void initMainFrame() {
        // commitAllowingStateLoss lets this run from a delayed handler message even after state
        // has been saved.
        mainFragment = MainFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, mainFragment).commitAllowingStateLoss();
    }

    private void initMainImFrame() {
        mainImFragment = MainImFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.im_frame, mainImFragment).commitAllowingStateLoss();
    }

    private void initPortraitTab() {
        // Keeps neighbouring pages alive off screen; getSchoolmateView, getScoreProblemView and
        // getTeacherView cast tab fragments taken from tabAdapter.
        tabVp.setOffscreenPageLimit(3);
        tabAdapter = new PageAdapter(getSupportFragmentManager(), hasIM);
        tabVp.setAdapter(tabAdapter);

        slidingTabLayout.setViewPager(tabVp);
        tabVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 2 holds the chat fragment: selecting it refreshes the chat UI and shows the
                // send-flower guide, while page 1 shows the teacher guide. Any page change resets
                // the chat input.
                TabImFragment imFragment = tabAdapter.getImFragment();
                if (position == 2 && imFragment != null) {
                    imFragment.updateImUi();
                }
                if (imFragment != null) {
                    imFragment.resetInput();
                }
                setTabPosition(position);
                // 位置引导
                try {
                    // Guides run only once a lesson id is known. A failure while finding a guide
                    // anchor is caught, so it cannot break the page change.
                    if (getLessonId() != -1 && imFragment != null) {
                        if (position == 2) {
                            // 跳到聊天界面 显示送鲜花
                            GuideHelper.showSpecialWxGuide(WangXiaoActivity.this, imFragment.chatInput, GuideInfo.SEND_FLOWER);
                        } else if (position == 1) {
                            // 跳到老师排行 显示老师信息
                            GuideHelper.showSpecialWxGuide(WangXiaoActivity.this, getTeacherView(), GuideInfo.WATCH_TEACHER_INFO);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab clicks only move the ViewPager; the page listener above does the rest.
        slidingTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                tabVp.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    private void initCamera() {
        // Does nothing without a camera, on old devices, or when the fragment already exists, so
        // repeated calls from layout and stage changes add at most one instance. The flag passed
        // in tells the fragment whether the video stage is current.
        if (!hasCamera || isOldDevice()) return;
        if (cameraFragment != null) return;
        Logger.e(TAG, "初始化相机");
        cameraFragment = CameraFragment.newInstance(isCurrentStage(STAGE_VIDEO));
        getSupportFragmentManager().beginTransaction().replace(R.id.camera_frame, cameraFragment).commitAllowingStateLoss();
    }

    private void destroyCamera() {
        // Clearing the field lets a later initCamera create a new instance.
        if (cameraFragment == null) return;
        Logger.e(TAG, "销毁相机");
        getSupportFragmentManager().beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
        cameraFragment = null;
    }

    public void stopCamera() {
        if (cameraFragment != null) {
            cameraFragment.stopCamera(true);
        }
    }

    public void startCamera() {
        // The start is delayed 500 ms and the field is checked again, because the fragment may be
        // destroyed within that time.
        if (cameraFragment == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraFragment != null) {
                    cameraFragment.startCamera();
                }
            }
        }, 500);
    }

    private void notifyVideoState(String stage) {
        if (cameraFragment == null) {
            return;
        }
        // Face detection is on only during the video stage. stageChanged calls this at the end of
        // every real switch.
        cameraFragment.setFaceDetecting(TextUtils.equals(stage, STAGE_VIDEO));
    }

    @Override
    protected void onDestroy() {
        // Stops the timers, race long polling and every pending handler message, so no callback
        // touches the finished activity. Five or more server errors upload the plain log;
        // otherwise a video size mismatch uploads it with a note giving the user id and the saved
        // phone number.
        super.onDestroy();
        stopStageTimer();
        stopPingTimer();
        stopRaceTimer();
        if (preloadDisposable != null) {
            preloadDisposable.cancel();
        }
        if (interuptResultHelper != null) interuptResultHelper.hide();
        if (changeLineHelper != null) changeLineHelper.destroy();
        LongpollHelper.getInstance().stop();
        log("<<<<<网校退出");
        handler.removeCallbacksAndMessages(null);
        boolean error = errorTimes >= 5;
        if (error) {//上传日志
            UploadLogUtil.uploadLog(getApplicationContext(), false, false);
        } else if (needUploadLog) {
            String phone = PreferenceUtil.getSharePref(this, "user_phone", "");
            String msg = "用户" + Utils.getLoginUserId(this) + "（" + phone + "）缓存视频大小有问题";
            UploadLogUtil.uploadLog(getApplicationContext(), false, true, msg, false);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (changeLineHelper != null) {
            changeLineHelper.dismiss();
        }
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        changeLayout(portrait);
    }

    public void showTipsView(String tipStr) {
        // The text is replaced at once, and the slide-in runs only when the view was hidden. Each
        // call moves the hide to 2 s after the latest call, so tips shown one after another stay
        // up until 2 s after the last.
        tipsView.setText(tipStr);
        if (tipsView.getVisibility() != View.VISIBLE) {
            if (!isOldDevice()) {
                TransitionSet set = new TransitionSet();
                set.addTransition(new Slide(Gravity.LEFT).addTarget(tipsView));
                TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), set);
            }
            tipsView.setVisibility(View.VISIBLE);
        }
        // 105: 隐藏提示
        handler.removeMessages(MSG_HIDE_TIPS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_TIPS, 2000);
    }

    private void hideTipsView() {
        // On old devices the view disappears without a transition.
        if (tipsView.getVisibility() == View.GONE) return;
        if (!isOldDevice()) {
            TransitionSet set = new TransitionSet();
            set.addTransition(new Slide(Gravity.RIGHT).addTarget(tipsView).setDuration(2000L));
            TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), set);
        }
        tipsView.setVisibility(View.GONE);
    }

    /**
     * 屏幕模式切换后重置输入、隐藏选人框，并延迟重新检查引导
     */
    private void onScreenChanged() {
        // Runs after every mode change, via setScreenMode. Once mCanShowGuide is set, the guide is
        // hidden and a new 3 s timer, replacing any pending one, checks it again, so quick
        // successive changes lead to a single check.
        if (mainFragment != null) {
            mainFragment.resetInput();
        }
        hideUserSelector();
        notifyScreenChanged();
        if (mCanShowGuide) {
            GuideHelper.hideGuide();
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            mDisposable = Observable.timer(3000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    checkShowGuide();
                }
            });
        }
    }

    private void notifyScreenChanged() {
        // Fragments listen for this event to adapt to the new screenMode.
        EventBus.getDefault().post(new ScreenChangedEvent(screenMode));
    }

    @Override
    public void showStatusBar(boolean show) {
        super.showStatusBar(show);
        showStatusBarPadding(show);
    }

    private void showStatusBarPadding(boolean showStatusBar) {
        // With the status bar visible, the root is padded by its height so the content starts
        // below it.
        if (showStatusBar) {
            rootLayout.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    // 屏幕模式 0: 竖屏, 1: 平板横屏, 2: 全屏
    private void changeLayout(boolean portrait) {
        // Landscape goes full screen when fullscreen is forced, when changeFullscreen asked for
        // it, or on any phone; only tablet landscape keeps the side panel and creates the camera
        // here. The layout helpers get isFirst = true, so no transition runs, and shouldFullscreen
        // is cleared on every call.
        if (portrait) {
            setScreenMode(MODE_PORTRAIT);
            showStatusBar(true);
            portScreenAnim();
        } else {
            if (forceFullscreen || shouldFullscreen || !WxUtils.isTablet(this)) {
                showStatusBar(false);
                setScreenMode(MODE_FULLSCREEN);
                fullScreenAnim(true);
            } else {
                showStatusBar(true);
                setScreenMode(MODE_LANDSCRAPE);
                landScreenAnim(true);
                initCamera();
            }
        }
        shouldFullscreen = false;
    }

    @Override
    public void changeFullscreen() {
        // From full screen, a tablet drops to side-panel landscape without rotating and a phone
        // rotates to portrait. From portrait, both rotate to landscape, and onConfigurationChanged
        // then calls changeLayout; from tablet landscape it goes full screen in place. After a
        // rotation the orientation is locked, and unLockScreenRunnable releases it 2 s later,
        // replacing any pending release.
        if (screenMode == MODE_FULLSCREEN) {
            if (WxUtils.isTablet(this)) {
                showStatusBar(true);
                setScreenMode(MODE_LANDSCRAPE);
                landScreenAnim(false);
            } else {
                setPortrait();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            }
        } else if (screenMode == MODE_PORTRAIT) {
            if (WxUtils.isTablet(this)) {
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            } else {
                // On a phone this flag makes the coming changeLayout choose full screen.
                shouldFullscreen = true;
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            }
        } else {
            showStatusBar(false);
            setScreenMode(MODE_FULLSCREEN);
            fullScreenAnim(false);
        }
    }

    private boolean isForceFullScreen() {
        // Full screen counts as forced by the forceFullscreen flag, while a race is running or
        // showing results, and during both interruption stages. Back press and the delayed unlock
        // both respect it.
        return forceFullscreen ||
                race_state == RACE_STATE_RACING ||
                race_state == RACE_STATE_RESULT ||
                isCurrentStage("中断答题中") ||
                isCurrentStage("中断答题结果公示");
    }

    private void portScreenAnim() {
        // In these layout params, 0 means the parent and -1 clears a constraint. Portrait puts the
        // 16:9 content at the top, the 4:3 camera in the bottom corner of the content starting at
        // the camera guideline, and the instructor button at the parent's bottom right; tabs are
        // shown and the IM frame hidden.
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        p.dimensionRatio = "16:9";
        p.topToTop = 0;
        p.bottomToBottom = -1;
        p.rightToRight = 0;
        contentLayout.setLayoutParams(p);

        ConstraintLayout.LayoutParams p2 = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        p2.dimensionRatio = "4:3";
        p2.topToTop = -1;
        p2.leftToLeft = R.id.v_guideline_camera1;
        p2.leftToRight = -1;
        p2.bottomToBottom = R.id.content_layout;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.LayoutParams p3 = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        p3.leftToLeft = -1;
        p3.rightToRight = 0;
        p3.bottomToBottom = 0;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();

        imLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void landScreenAnim(boolean isFirst) {
        // isFirst skips the bounds transition, so the first layout and rotations apply at once;
        // old devices never animate.
        if (!isFirst && !isOldDevice()) {
            TransitionManager.beginDelayedTransition(contentLayout, new TransitionSet().addTransition(new ChangeBounds()));
        }
        // Tablet landscape bounds the 16:9 content by the top and right guidelines and puts a 16:9
        // camera beside it, aligned to its top. The button moves to the content's bottom left, the
        // IM frame is shown and the tabs hidden.
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        p.dimensionRatio = "16:9";
        p.topToTop = R.id.h_guideline1;
        p.bottomToBottom = -1;
        p.rightToRight = R.id.v_guideline1;
        contentLayout.setLayoutParams(p);

        if (!isFirst && !isOldDevice()) {
            TransitionManager.beginDelayedTransition(cameraLayout, new TransitionSet().addTransition(new ChangeBounds()));
        }
        ConstraintLayout.LayoutParams p2 = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        p2.dimensionRatio = "16:9";
        p2.topToTop = R.id.content_layout;
        p2.leftToRight = R.id.content_layout;
        p2.leftToLeft = -1;
        p2.bottomToBottom = -1;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.LayoutParams p3 = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        p3.leftToLeft = 0;
        p3.rightToRight = -1;
        p3.bottomToBottom = R.id.content_layout;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();
        imLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    private void fullScreenAnim(boolean isFirst) {
        if (!isFirst && !isOldDevice()) {
            TransitionManager.beginDelayedTransition(contentLayout, new TransitionSet().addTransition(new ChangeBounds()));
        }
        // The null ratio and parent constraints on all sides stretch the content over the whole
        // screen; the camera goes back to the 4:3 corner spot used in portrait.
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        p.dimensionRatio = null;
        p.topToTop = 0;
        p.bottomToBottom = 0;
        p.rightToRight = 0;
        contentLayout.setLayoutParams(p);

        if (!isFirst && !isOldDevice()) {
            TransitionManager.beginDelayedTransition(cameraLayout, new TransitionSet().addTransition(new ChangeBounds()));
        }
        ConstraintLayout.LayoutParams p2 = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        p2.dimensionRatio = "4:3";
        p2.topToTop = -1;
        p2.leftToLeft = R.id.v_guideline_camera1;
        p2.leftToRight = -1;
        p2.bottomToBottom = R.id.content_layout;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.LayoutParams p3 = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        p3.leftToLeft = 0;
        p3.rightToRight = -1;
        p3.bottomToBottom = R.id.content_layout;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();

        imLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setScreenMode(int mode) {
        // Every mode change goes through here, so onScreenChanged runs after each one.
        super.setScreenMode(mode);
        onScreenChanged();
    }

    @Override
    public void onBackPressed() {
        // Back presses are merged: each press cancels a pending one and posts a new one 100 ms
        // later, so a quick double press runs handleBackPress once.
        GuideHelper.hideGuide();
        // 104: 处理返回键
        handler.removeMessages(MSG_BACK_PRESS);
        Message msg = handler.obtainMessage(MSG_BACK_PRESS);
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public void sendText(String text) {
        // Each sent message starts the speaking cool-down.
        super.sendText(text);
        setImLimit();
    }

    @Override
    public void sendCustomText(String text) {
        super.sendCustomText(text);
        setImLimit();
    }

    private void setImLimit() {
        // Closes the input, refreshes the IM view and disables input on every chat host while the
        // 5 s interval ticks, showing the timer's number in the hint; onFinish enables input again
        // and restores the default hint.
        resetInput();
        refreshIm(true, false, false);
        RxTimerUtil rxTimerUtil = new RxTimerUtil();
        rxTimerUtil.interval(5 * 1000L, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {
                setInputEnable(false);
                setInputHint("还有" + number + "秒才能发言");
            }

            @Override
            public void onFinish() {
                setInputEnable(true);
                setInputHint("发个弹幕呗~");
            }
        });
    }

    protected boolean resetInput() {
        // Picks the input host for the current mode: the side IM panel in tablet landscape, the
        // chat tab in portrait, the main fragment in full screen. handleBackPress treats true as a
        // back press already handled.
        if (mainImFragment != null && getScreenMode() == MODE_LANDSCRAPE) {
            return mainImFragment.resetInput();
        }
        if (getScreenMode() == MODE_PORTRAIT) {
            TabImFragment fragment = tabAdapter.getImFragment();
            if (fragment != null) {
                return fragment.resetInput();
            }
        }
        if (getScreenMode() == MODE_FULLSCREEN) {
            return mainFragment.resetInput();
        }
        return false;
    }

    private void setInputEnable(boolean enable) {
        // Applied to every host whatever the mode, so switching mode during the cool-down keeps
        // all hosts in the same state.
        if (mainImFragment != null) {
            mainImFragment.setInputEnable(enable);
        }
        TabImFragment fragment = tabAdapter.getImFragment();
        if (fragment != null) {
            fragment.setInputEnable(enable);
        }
        mainFragment.setInputEnable(enable);
    }

    private void setInputHint(String hint) {
        if (mainImFragment != null) {
            mainImFragment.setInputHint(hint);
        }
        TabImFragment fragment = tabAdapter.getImFragment();
        if (fragment != null) {
            fragment.setInputHint(hint);
        }
        mainFragment.setInputHint(hint);
    }

    public View getSchoolmateView() {
        ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
        return ((TabPointFragment) tabAdapter.getFragment(0)).getGridGroupNotStartView();
    }

    public View getScoreProblemView() {
        ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
        return ((TabPointFragment) tabAdapter.getFragment(0)).getScoreProblemView();
    }

    public View getTeacherView() {
        ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
        return ((TabLessonFragment) tabAdapter.getFragment(1)).getTeacherView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles the server timeout, init steps, the merged back press, tip hiding, reconnects
        // and traffic sampling; any other message goes to the base class.
        switch (msg.what) {
            case MSG_PING_TIMEOUT: // 长时间无服务器响应
                showError("长时间未收到服务器响应，正在重新连接...", true);
                return true;
            case MSG_INIT: // 初始化
                handleInitMessage(msg.arg1);
                return true;
            case MSG_BACK_PRESS: // 返回键
                handleBackPress();
                return true;
            case MSG_HIDE_TIPS: // 隐藏提示
                hideTipsView();
                return true;
            case MSG_HIDE_SCORE_EXPLAIN: // 隐藏学分说明
                hideScoreExplain();
                return true;
            case MSG_RECONNECT: // 重连
                // A reconnect is tried only with a network. Otherwise it is postponed again with
                // the current delay, which does not grow.
                if (NetworkUtil.isNetworkConnected(WangXiaoActivity.this)) {
                    log("重连中...");
                    startWs();
                } else {
                    delayReconnect(false);
                }
                return true;
            case MSG_NET_TRAFFIC: // 网速统计
                printNetSpeed();
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    private void printNetSpeed() {
        // Samples every 4 s and turns the difference into roughly KB per second: 409 600 bytes in
        // one interval gives 409 600 / 4096 = 100. The int cast applies to the difference before
        // the division. When the platform reports UNSUPPORTED nothing is logged and the loop
        // stops.
        long total = TrafficStats.getTotalRxBytes();
        if (total != TrafficStats.UNSUPPORTED) {
            if (lastTotalBytes != 0) {
                long size = total - lastTotalBytes;
                netSpeed = (int) size / 4096;
                log("net speed: " + netSpeed + "k/s");
            }
            lastTotalBytes = total;
            handler.sendEmptyMessageDelayed(MSG_NET_TRAFFIC, 4000);
        }
    }

    private void handleBackPress() {
        // Checks run in order and the first match wins: a dialog already open, closing the input,
        // leaving full screen when neither the control bar lock nor a forced full screen holds,
        // then closing the user selector. Only after these does the exit dialog appear.
        if (isBackPressed) return;
        if (resetInput()) return;
        if (screenMode == MODE_FULLSCREEN && !isControlBarLocked() && !isForceFullScreen()) {
            changeFullscreen();
            return;
        }
        if (isUserSelectShow) {
            hideUserSelector();
            return;
        }
        if (currentStage == null) return;
        isBackPressed = true;
        // Stage names map to dialog texts. Any other stage, including video, keeps the default
        // warning about losing the attendance credit.
        int type = -1;
        switch (currentStage.name) {
            case "课前预习":
                type = 0;
                break;
            case "课间休息":
                type = 1;
                break;
            case "抢红包准备":
                type = 2;
                break;
            case "抢红包中":
                type = 3;
                break;
            case "抢红包结果":
                type = 4;
                break;
            case "回放制作中":
                type = 5;
                break;
        }
        String title = "是否确认退出教室";
        String text = "当前正在上课中，退出将无法获得全勤学分，请不要退出教室哦！";
        String leftBtnText = "仍要退出";
        String rightBtnText = "继续上课";
        switch (type) {
            case 0:
                text = "课程即将开始，现在退出可能会迟到，建议再耐心等待下哦！";
                leftBtnText = "仍要退出";
                rightBtnText = "留在教室";
                break;
            case 1:
                text = "休息时间很短，不建议退出教室哦！";
                leftBtnText = "去去就回";
                rightBtnText = "留在教室";
                break;
            case 2:
                text = "当前正在抢红包，退出将错过现金红包哦！";
                leftBtnText = "仍要退出";
                rightBtnText = "继续抢红包";
                break;
            case 3:
            case 4:
                text = "当前正在抢红包，退出将错过现金红包哦！";
                leftBtnText = "仍要退出";
                rightBtnText = "继续抢红包";
                break;
            case 5:
                text = "课程已经结束，别忘了查看PK结果、答题解析等内容哦~";
                leftBtnText = "确认";
                rightBtnText = "取消";
                break;
        }
        // The positive button stays in class and clears isBackPressed; the other button finishes
        // the activity.
        showDialog(title, text, rightBtnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBackPressed = false;
            }
        }, leftBtnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void stopWs() {
        super.stopWs();
    }

    @Override
    protected void handleWsOpen(String msg) {
        // A successful open resets the reconnect backoff, marks the stage for re-initialising,
        // starts pinging and arms the 30 s timeout. The schedule is requested with no_content when
        // one is already held and in full otherwise, and the room only when none is held;
        // initFirstStage runs once pong, schedule and room are in.
        super.handleWsOpen(msg);
        reconnectDelayTime = 0;
        needInitStage = true;
        isConnected = true;
        setPingTimer();
        sendPing();
        // 101: 30秒内无服务器响应则重连
        Message msg1 = handler.obtainMessage(MSG_PING_TIMEOUT);
        handler.sendMessageDelayed(msg1, PONG_TIMEOUT);
        hasSchedule = false;
        if (schedule != null) {
            getSchedule(true);
        } else {
            getSchedule(false);
        }
        if (room == null) {
            getRoom();
        }
    }

    private void sendWsMessage(String type, String data) {
        if (!isConnected) return;
        // Builds the envelope by concatenation, so data must already be JSON text; null becomes
        // {}. For type ping and data {"timestamp":5000} it sends
        // {"type":"ping","data":{"timestamp":5000}}. Nothing is sent before the socket opens or
        // after a fatal error.
        String json = "{\"type\":\"" + type + "\",\"data\":" + (data == null ? "{}" : data) + "}";
        WsHelper.getInstance().sendWsMessage(json);
    }

    private void setPingTimer() {
        // Any previous interval is disposed first. The ticks run on a new thread, so sendPing is
        // called off the main thread.
        stopPingTimer();
        Observable.interval(PING_INTERVAL, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                pingDisposable = disposable;
            }

            @Override
            public void onNext(Long aLong) {
                sendPing();
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void stopPingTimer() {
        if (pingDisposable != null && !pingDisposable.isDisposed())
            pingDisposable.dispose();
    }

    private void showError(String content, boolean isReconnect) {
        // Both paths stop pinging and clear the timeout. The reconnect path closes the socket and
        // schedules a retry without telling the user. The other path stops the stage timer, tells
        // fragments through WsErrorEvent, and shows a dialog whose only button finishes the
        // activity.
        stopPingTimer();
        handler.removeMessages(MSG_PING_TIMEOUT);
        if (isReconnect) {
            stopWs();
            Logger.d("静默重连: " + content);
            delayReconnect(true);
        } else {
            Logger.d("showError: " + content);
            isConnected = false;
            disposeOritation();
            stopStageTimer();
            EventBus.getDefault().post(new WsErrorEvent());
            showDialog("提示", content, "退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void delayReconnect(boolean needAddTime) {
        // 107: 重连
        handler.removeMessages(MSG_RECONNECT);
        // The delay grows by 5 to 9 s on each silent reconnect while it is below 30 s. For example
        // it goes from 0 to 7 000, 13 000, 22 000 and 31 000, then stays there. needAddTime is
        // false when offline, which reuses the current delay.
        if (needAddTime && reconnectDelayTime < 30 * 1000) reconnectDelayTime += randomTime();
        Logger.d("delay " + reconnectDelayTime + "ms 后重连...");
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, reconnectDelayTime);
    }

    private static long randomTime() {
        // nextInt(5) gives 0 to 4, so the result is 5 000 to 9 000 ms in steps of 1 000.
        return (new Random().nextInt(5) + 5) * 1000;
    }

    @Override
    protected void handleWsClose(int code, String reason) {
        super.handleWsClose(code, reason);
        // Close codes 3001 to 3007 end the class with a dialog; 3008 to 3010 and any unknown code
        // reconnect silently.
        hideProgress();
        String hint;
        boolean canRetry = false;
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
        // A failed connection reconnects silently, the same way handleWsError does.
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
        try {
            // A frame holds either one message object or an array of them, and array elements that
            // are not objects are skipped. An exception in any handler stops the rest of that
            // frame and is only logged.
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
        // Every message, of any type, pushes the ping timeout back to 30 s, so the connection
        // counts as alive as long as anything arrives.
        String type = json.get("type").getAsString();
        log("处理Message: type=" + type);
        handler.removeMessages(MSG_PING_TIMEOUT);
        Message msg = handler.obtainMessage(MSG_PING_TIMEOUT);
        handler.sendMessageDelayed(msg, PONG_TIMEOUT);
        JsonObject data;
        switch (type) {
            // A full room replaces the held one, and its links replace the seven endpoint URLs
            // taken from the intent.
            case "room":
                data = json.get("data").getAsJsonObject();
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
                initFirstStage();
                break;
            // class, lesson and groups are partial updates and are ignored until a full room is
            // held.
            case "class":
                data = json.get("data").getAsJsonObject();
                Room.Class clazz = new Gson().fromJson(data, Room.Class.class);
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
            // For each user whose id matches an entry, only the fields present in that entry are
            // copied, so a partial update leaves the other fields alone. Entries with unknown ids
            // are ignored, and the loop visits every user for every entry.
            case "users":
            {
                data = json.get("data").getAsJsonObject();
                JsonArray jArray = data.get("users").getAsJsonArray();
                if (room != null && jArray != null) {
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
                Room partialRoom = new Gson().fromJson(data, Room.class);
                if (room != null) {
                    room.groups = partialRoom.groups;
                    EventBus.getDefault().post(new RoomEvent());
                }
                break;
            // The group list and the user's group are updated when both are known; the event is
            // posted even without a room.
            case "assign_group":
            {
                data = json.get("data").getAsJsonObject();
                long userId = data.get("user_id").getAsLong();
                long groupId = data.get("group_id").getAsLong();
                if (room != null) {
                    Room.Group group = room.getGroup(groupId);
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
            // A full schedule replaces the held one, and a partial one is merged into it (see
            // updateSchedule).
            case "schedule":
                data = json.get("data").getAsJsonObject();
                Schedule newSchedule = new Gson().fromJson(data, Schedule.class);
                updateSchedule(newSchedule);
                hasSchedule = true;
                initFirstStage();
                break;
            case "enter_stage":
            {
                // The stage index must be inside the held schedule. The stage's start_at is
                // overwritten with the server's value before stageChanged computes the stage timer
                // from it.
                int index = json.get("data").getAsJsonObject().get("stage_index").getAsInt();
                long start_at = json.get("data").getAsJsonObject().get("start_at").getAsLong();
                if (schedule != null && schedule.stages.size() > index) {
                    Schedule.Stage stage = schedule.stages.get(index);
                    stage.start_at = start_at;
                    stageChanged(stage, false, false);
                }
            }
                break;
            // contains and indexOf use Room.User's equality. A new user, or a known one whose
            // living flag changed, is announced in chat and danmaku unless it is the logged-in
            // user. A student whose group id matches the first or second group is added to that
            // group's list if missing.
            case "new_user_enter":
            {
                data = json.get("data").getAsJsonObject();
                Room.User user = new Gson().fromJson(data, Room.User.class);
                if (room != null) {
                    if (room.users != null) {
                        boolean needRefreshVideo = false;
                        if (!room.users.contains(user)) {
                            room.users.add(user);
                            log("add new user: " + user);
                            needRefreshVideo = true;
                        } else {
                            log("update user: " + user);
                            int index = room.users.indexOf(user);
                            Room.User known = room.users.get(index);
                            needRefreshVideo = known.living != user.living;
                            known.group = user.group;
                            known.living = user.living;
                        }
                        if (needRefreshVideo && user.id != Utils.getLongLoginUserId(this)) {
                            userEnterForIm(user, isCurrentStage("课前预习"));
                            showDanmuOnUserEnter(user);
                        }
                    }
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
                // Posted even when no room is held yet.
                EventBus.getDefault().post(new NewEnterEvent(user));
            }
                break;
            // The stored user is replaced by the message's copy. An unknown user is added and
            // announced; a known one is announced only when its living flag changed.
            case "user_leave":
            {
                data = json.get("data").getAsJsonObject();
                Room.User user = new Gson().fromJson(data, Room.User.class);
                if (room != null && room.users != null) {
                    boolean needRefreshVideo = true;
                    if (room.users.contains(user)) {
                        int index = room.users.indexOf(user);
                        Room.User known = room.users.get(index);
                        needRefreshVideo = known.living != user.living;
                        room.users.set(index, user);
                    } else {
                        room.users.add(user);
                    }
                    if (needRefreshVideo && user.id != Utils.getLongLoginUserId(this)) {
                        showDanmuOnUserLeave(user);
                        userLeaveForIm(user);
                    }
                }
                EventBus.getDefault().post(new UserLeaveEvent(user.id));
            }
                break;
            // Updates only the group of each listed user; no event is posted.
            case "finished_group":
                data = json.get("data").getAsJsonObject();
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
                // Worked example, assuming the peer reports delay as its time minus the ping's
                // timestamp, as sendPong does. Ping sent at lesson time 9 800, now 10 000, reply
                // timestamp 12 000 with delay 2 200: timestamp - delay = 9 800, diff = 200 round
                // trip, t = 100. Since 2 200 exceeds 2t, delayTime is reset, and getCurrentTime
                // becomes 12 100.
                long diff = getCurrentTime() - (timestamp - delay);
                // one-way network latency, estimated as half the round trip
                long t = diff / 2;
                // The offset is recomputed on the first pong, and later only when delay is
                // negative or larger than the whole round trip, so small jitter does not move the
                // clock.
                if (delay < 0 || delay > (2 * t) || !timeChecked) {
                    delayTime = timestamp + t + start_time - System.currentTimeMillis();
                    timeChecked = true;
                }
                int buffered = videoFragment == null ? 0 : videoFragment.getDownloadPercent();
                log(WxUtils.format("delay: %d 网络延迟: %d 时钟延迟: %d 视频缓存：%d%%", delay, t, delayTime, buffered));
                // The weak-network tip appears only after more than two pongs, and only when the
                // reported delay is over 2 s.
                if (pongReceived > 2 && delay > 2000) {
                    showTipsView("当前网络较差，建议您移至网络良好的位置上课。");
                }
                // A pong is one of the conditions initFirstStage waits for.
                initFirstStage();
                break;
            case "error":
                data = json.get("data").getAsJsonObject();
                // Each error that has a message is shown and counts toward the log upload in
                // onDestroy.
                if (data.get("message") != null) {
                    String errorMessage = data.get("message").getAsString();
                    log(errorMessage);
                    toast(errorMessage);
                    errorTimes++;
                }
                break;
            case "pk_summary":
                data = json.get("data").getAsJsonObject();
                Type listType = new TypeToken<List<PkResult>>() {
                }.getType();
                JsonArray array = data.get("groups_results").getAsJsonArray();
                // The summary is kept only during interruption stages. In the result stage it
                // shows at once; if it arrives during the answering stage, stageChanged shows it
                // when the result stage begins.
                if (isCurrentStage("中断答题结果公示") || isCurrentStage("中断答题中")) {
                    pkSummaryData = new Gson().fromJson(array, listType);
                }
                if (isCurrentStage("中断答题结果公示")) {
                    showInterruptResult();
                }
                break;
            // finished_exercise, hong_bao_access, hong_bao_content and send_hong_bao are only
            // unpacked into events for the fragments.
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
            // Marks for each listed user whether they may take part; no event is posted.
            case "prepare_hong_bao_falling":{
                data = json.get("data").getAsJsonObject();
                JsonArray array1 = data.get("users").getAsJsonArray();
                if (room != null && array1 != null) {
                    for (Room.User user : room.users) {
                        for (JsonElement element : array1) {
                            JsonObject object = element.getAsJsonObject();
                            if (object.get("id").getAsLong() == user.id) {
                                if (object.has("allowed_to_hong_bao"))
                                    user.allowed_to_hong_bao = object.get("allowed_to_hong_bao").getAsBoolean();
                            }
                        }
                    }
                }
            }
                break;
            // Copies the result counts to each listed user, then HongBaoResultEvent tells the
            // fragments.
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
                // The sender passed on is null when no room is held or the user is unknown.
                addMsgToUseForIm(message, room == null ? null : room.getUser(fromUserId));
                showDanmu(message, Color.RED);
            }
                break;
            case "flower_to_user":{
                data = json.get("data").getAsJsonObject();
                long target_user_id = data.get("target_user_id").getAsLong();
                long from_user_id = data.get("from_user_id").getAsLong();
                int remaincount = data.get("remaincount").getAsInt();
                // return leaves handleJson here, so an unknown sender or target drops the whole
                // message.
                if (room == null)
                    return;
                Room.User toUser = room.getUser(target_user_id);
                Room.User fromUser = room.getUser(from_user_id);
                if (toUser == null || fromUser == null)
                    return;
                // The count changes at once, but the chat and danmaku line is queued and shown
                // later by flowerRunnable.
                toUser.flower_count++;
                EventBus.getDefault().post(new ReceiveFlowerEvent());
                // When the logged-in user sent the flowers, their stored count becomes the
                // remaining count from the server.
                if (from_user_id == Utils.getLongLoginUserId(this))
                    fromUser.flower_count = remaincount;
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
                // Only a ban on the logged-in user sets liftBanTime. duration is in seconds, so
                // 600 gives now + 600 000 ms.
                if (target_user_id == Utils.getLongLoginUserId(this))
                    liftBanTime = System.currentTimeMillis() + duration * 1000;
            }
                break;
            case "unblock_user_talk":{
                // Clears the ban whichever user the message names.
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
                // A server ping is answered with the local time.
                sendPong(json.get("data").getAsJsonObject().get("timestamp").getAsLong());
                break;
            // login_on_other_device and any unknown type are ignored.
            case "login_on_other_device":
            default:
                break;
        }
    }

    private void sendPing() {
        JsonObject msg = new JsonObject();
        // The timestamp is in corrected lesson time, so the reply's delay is measured against the
        // same clock.
        msg.addProperty("timestamp", getCurrentTime());
        sendWsMessage("ping", msg.toString());
    }

    private void sendPong(long req_time) {
        // Lesson time from the raw local clock, without delayTime; delay tells the server how far
        // this is from its ping timestamp.
        long res_time = System.currentTimeMillis() - start_time;
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", res_time);
        json.addProperty("delay", res_time - req_time);
        sendWsMessage("pong", json.toString());
    }

    private void getSchedule(boolean day_only) {
        JsonObject json = null;
        // day_only adds no_content: true; the full request sends {}.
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
        // Without a current stage there is no stage_index to attach, so nothing is sent.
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

        // Needs a held room. The message is echoed into the local chat only when both users are
        // known.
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

    /**
     * duration is in seconds; the teacher dialog passes 600 and 7 200.
     */
    public void banUser(long targetUserId, long duration) {
        JsonObject json = new JsonObject();
        json.addProperty("target_user_id", targetUserId);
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
        // Users without real-name certification get a toast, and no request is made.
        boolean isCertication = CerticationUtil.isCertication(this);
        if (!isCertication) {
            toast("根据相关规定，在课后进行实名认证后，才能添加好友。");
            return;
        }
        ApiHandler.getBaseApi().addFriend(String.valueOf(user.id), "req", "请加我为好友吧！")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FriendResult>() {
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
        // On SUCC the description is shown, and confirming finishes this activity; other retcodes
        // only show it. Network errors are dropped.
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .requestTokenFire("vschool_pc", token, Utils.getLoginUserId(this), Utils.encodeString(ws_url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        if (jsonObject != null) {
                            String retcode = jsonObject.get("retcode").getAsString();
                            String description = "";
                            if (jsonObject.has("description")) {
                                description = jsonObject.get("description").getAsString();
                            }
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
        // A full schedule replaces the held one and sets classTimeAfterRelaxStartAt from the first
        // break stage: start_at 600 000 and max_duration 300 000 give 900 000. A partial one needs
        // a held schedule and is merged into it.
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
            if (schedule == null) return;
            schedule.current_stage = s.current_stage;

            // Each partial stage's index is used as its position in the held list, and indexes out
            // of range are skipped. Only a positive duration or start_at, and object content,
            // overwrite the held values, so zero, negative or missing values keep them.
            for (Schedule.Stage stage : s.stages) {
                if (stage.index < schedule.stages.size()) {
                    Schedule.Stage existing = schedule.stages.get(stage.index);
                    if (stage.duration > 0) {
                        existing.duration = stage.duration;
                    }
                    if (stage.start_at > 0) {
                        existing.start_at = stage.start_at;
                    }
                    if (stage.content != null && stage.content instanceof JsonObject) {
                        existing.content = stage.content;
                    }
                }
            }
        }
    }

    private void preloadExercises() {
        // Runs on an io thread over the answering-interruption stages. Exercises are parsed from
        // each stage's content, missing audio and reference files are downloaded into the cache,
        // and image URLs from the question, options and both sequences are collected. The URLs
        // then reach GlideUtil.preload on the main thread, and any exception ends the stream in
        // onError.
        Flowable.fromIterable(schedule.stages)
                .filter(new Predicate<Schedule.Stage>() {
                    @Override
                    public boolean test(Schedule.Stage stage) throws Exception {
                        return stage.name.equals("中断答题中");
                    }
                })
                .map(new Function<Schedule.Stage, List<Exercise>>() {
                    @Override
                    public List<Exercise> apply(Schedule.Stage stage) throws Exception {
                        Type exerciseListType = new TypeToken<List<Exercise>>() {
                        }.getType();
                        JsonArray exercisesArr = ((JsonObject) stage.content).get("exercises").getAsJsonArray();
                        return new Gson().fromJson(exercisesArr, exerciseListType);
                    }
                })
                .flatMap(new Function<List<Exercise>, Flowable<Exercise>>() {
                    @Override
                    public Flowable<Exercise> apply(List<Exercise> exercises) throws Exception {
                        return Flowable.fromIterable(exercises);
                    }
                })
                .map(new Function<Exercise, List<String>>() {
                    @Override
                    public List<String> apply(Exercise exercise) throws Exception {
                        Context context = getApplicationContext();
                        List<String> urls = new ArrayList<>();
                        if (exercise.question != null) {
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // An unbounded request, so every stage is processed without further
                        // requests.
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
        // Runs once per connection, after pong, schedule and room are all in and the open flag is
        // set. Each of the three message handlers calls it, and the last of them to arrive gets
        // past these checks.
        if (pongReceived == 0) return;
        if (!hasSchedule) return;
        if (room == null) return;
        if (!needInitStage) return;
        needInitStage = false;

        // Restores the face values the server held for this user.
        Room.User user = room.getUser(Utils.getLoginUserId(this));
        if (user != null && user.face_detect_state != null) {
            focus = user.face_detect_state.focus;
            userPresent = user.face_detect_state.userpresent;
        }

        hideProgress();
        log("网课成功开启...");

        getFirstVideo();

        // After a reconnect this same path applies the server's current stage; if the stage is
        // unchanged, stageChanged only restarts its timer.
        Schedule.Stage stage = findCurrentStage();
        stageChanged(stage, true, false);

        mCanShowGuide = true;
        if (!isFirstTime) {
            isFirstTime = true;
            preloadExercises();
            // Tips wait 500 ms for the stage UI to settle.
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

        // Outside preview the screen turns landscape and is locked for 3 s, replacing any pending
        // unlock.
        if (!isCurrentStage("课前预习")) {
            setLandScrape();
            lockScreen(true);
            handler.removeCallbacks(unLockScreenRunnable);
            handler.postDelayed(unLockScreenRunnable, 3000);
        }

        // Tablets get the camera in every stage except preview; phones only in the video and break
        // stages.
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
        // Worked example: with 5 stages, current_stage -1 gives stage 0, 7 gives stage 4, and 2
        // gives stage 2.
        Logger.i("findCurrentStage：" + schedule.current_stage);
        if (schedule.current_stage == -1) {
            return schedule.stages.get(0);
        }
        if (schedule.current_stage >= schedule.stages.size()) {
            return schedule.stages.get(schedule.stages.size() - 1);
        }
        return schedule.stages.get(schedule.current_stage);
    }

    private void getFirstVideo() {
        // The first stage named video or break wins, and its content is parsed into Video. If none
        // is found, the fields keep their earlier values.
        if (schedule == null || schedule.stages == null) return;
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("视频授课") || stage.name.equals("课间休息")) {
                first_video = new Gson().fromJson(stage.content, Video.class);
                first_video_start = stage.start_at;
                Logger.d("视频地址获取：" + first_video.url);
                break;
            }
        }
    }

    private void calLeftInterruptTime() {
        // Sums max_duration over both interruption stage kinds whose index is above the current
        // one. Stages 4 and 5 with 60 000 and 20 000 ms give 80 000 at current index 3; at index 4
        // only stage 5 counts, giving 20 000.
        leftInterruptTime = 0;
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
        // Local clock plus offset minus class start. With start_time 1 000 000, now 1 060 000 and
        // delayTime 500, it returns 60 500 ms into the lesson.
        return System.currentTimeMillis() + delayTime - start_time;
    }

    public long getClassTime() {
        // Time since the first video stage began; never negative, and 0 while that start is
        // unknown.
        long time = getCurrentTime() - first_video_start;
        if (time <= 0)
            time = 0;
        if (first_video_start == 0) {
            time = 0;
        }
        return time;

    }

    public long getLeftTime() {
        // Remaining video time plus the interruption stages still to come; 0 before a video
        // fragment exists.
        if (videoFragment != null) {
            return videoFragment.getVideoLeft() + leftInterruptTime;
        }
        return 0;
    }

    @Override
    protected void onStageTimerTick(int seconds) {
        // Every stage tick updates the fragments and the instructor panel, then runs the work for
        // the current stage.
        Logger.i("onStageTimerTick: " + seconds);
        notifyFragmentTick(seconds);

        zjHelper.updateData();
        if (isCurrentStage("课前预习")) {
            // During preview, face detection opens once: straight away when there is no race URL,
            // otherwise when seconds is between 30 and 55. The sec extra is seconds minus 4 or
            // minus 13, and the screen stays locked landscape until onActivityResult unlocks it.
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
            // The large countdown shows while seconds is 10 or less in preview and 5 or less in
            // red-packet preparation.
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
            // On ticks whose seconds end in 6, checks whether the video has between 280 and 320 s
            // left; if fast evaluation is on, the rating panel then opens once.
            if (seconds % 10 == 6 && videoFragment != null) {
                long videoLeft = videoFragment.getVideoLeft();
                if (videoLeft <= 320000 && videoLeft >= 280000 && !isShowEvaluate && !isOldDevice() && hasFastEvaluation) {
                    showEvaluate();
                }
            }
        } else {
            // Any other stage hides a countdown left over from the previous stage.
            if (viewCountDownLayout != null) {
                viewCountDownLayout.setVisibility(View.GONE);
            }
        }
    }

    private void handLiftCard() {
        // Video position in ms. While videoAfterRelaxStartAt is 0, windows count from the video
        // start; after it is recorded, they count from the position at the first tick past the
        // break's end.
        int currentTime = (int) videoFragment.getVideoCurrentPosition();
        if (getCurrentTime() > classTimeAfterRelaxStartAt && videoAfterRelaxStartAt == 0) {
            videoAfterRelaxStartAt = currentTime;
        }
        int diff = (int) (currentTime - videoAfterRelaxStartAt);
        int diffSec = diff / 1000;
        // The first 20 s of a window set the baseline.
        if (diffSec < 20) {
            if (userPresentBaseline == 0) {
                userPresentBaseline = userPresent;
            }
        } else {
            // The first check runs once, on the first tick while diffSec is 60..62, and compares
            // the userPresent gain against the value recorded in the first 20 seconds. For
            // example, a baseline of 10000 and a current value of 50000 gives 40000 > 39000, so
            // the OK card is shown. The baseline is then moved to the current value, so the next
            // check measures from here.
            if (diffSec <= 62 && diffSec >= 60 && liftCheckedAt != 60) {
                if (userPresent - userPresentBaseline > 39000) {
                    showLiftOkCard();
                } else {
                    showLiftFailCard();
                }
                userPresentBaseline = userPresent;
                liftCheckedAt = 60;
            } else if (diffSec < 160) {
                if (userPresentBaseline == 0) {
                    userPresentBaseline = userPresent;
                }
            } else {
                // The second check runs once, on the first tick while diffSec is 360..362, and
                // needs a gain above 199000 since the first check. Resetting to 0 lets the next
                // "< 160" tick record a fresh baseline.
                if (diffSec <= 362 && diffSec >= 360 && liftCheckedAt != 360) {
                    if (userPresent - userPresentBaseline > 199000) {
                        showLiftOkCard();
                    } else {
                        showLiftFailCard();
                    }
                    userPresentBaseline = 0;
                    liftCheckedAt = 360;
                }
            }
        }
    }

    /**
     * 显示正确抬牌卡片
     */
    private void showLiftOkCard() {
        // Only one card at a time. Timeline from the call: the card slides in; at 1 000 ms the
        // correct animation plays; at 1 600 ms the tip fades in over 800 ms; at 5 000 ms both fade
        // out over 800 ms, after which they are hidden and isShowCard clears.
        if (isShowCard) {
            return;
        }
        isShowCard = true;
        ivLiftCardTips.setVisibility(View.VISIBLE);
        ivLiftCardTips.setAlpha(0f);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.setAlpha(1f);
        ivLiftCardTips.setImageResource(R.drawable.wx_lift_ok_card_tips);
        ivLiftCardTips.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ivLiftCardTips != null) {
                    ValueAnimator animator = ObjectAnimator.ofFloat(1, 0);
                    animator.setDuration(800);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float value = (float) valueAnimator.getAnimatedValue();
                            ivLiftCardTips.setAlpha(value);
                            lottieAnimationView.setAlpha(value);
                            // The last value of a 1-to-0 animator is exactly 0, so the views are
                            // hidden when it ends.
                            if (value == 0f) {
                                ivLiftCardTips.setVisibility(View.GONE);
                                lottieAnimationView.setVisibility(View.GONE);
                                isShowCard = false;
                            }
                        }
                    });
                    animator.start();
                }
            }
        }, 5000);

        Animation rightIn = AnimationUtils.loadAnimation(WangXiaoActivity.this, R.anim.push_right_in);
        lottieAnimationView.clearAnimation();
        lottieAnimationView.startAnimation(rightIn);
        lottieAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setAnimation("correct_card.json");
                lottieAnimationView.setImageAssetsFolder("images/correct_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.playAnimation();
                ivLiftCardTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator animator = ObjectAnimator.ofFloat(0, 1);
                        animator.setDuration(800);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float value = (float) valueAnimator.getAnimatedValue();
                                ivLiftCardTips.setAlpha(value);
                            }
                        });
                        animator.start();
                    }
                }, 600);
            }
        }, 1000);
    }

    /**
     * 显示错误抬牌卡片
     */
    private void showLiftFailCard() {
        // Same timeline and reset as showLiftOkCard, with the fail animation and tip image.
        if (isShowCard) {
            return;
        }
        isShowCard = true;
        ivLiftCardTips.setVisibility(View.VISIBLE);
        ivLiftCardTips.setAlpha(0f);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.setAlpha(1f);
        ivLiftCardTips.setImageResource(R.drawable.wx_lift_fail_card_tips);
        Animation rightIn = AnimationUtils.loadAnimation(WangXiaoActivity.this, R.anim.push_right_in);
        lottieAnimationView.clearAnimation();
        lottieAnimationView.startAnimation(rightIn);
        lottieAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setAnimation("fail_card.json");
                lottieAnimationView.setImageAssetsFolder("images/fail_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.playAnimation();
                ivLiftCardTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator animator = ObjectAnimator.ofFloat(0, 1);
                        animator.setDuration(800);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float value = (float) valueAnimator.getAnimatedValue();
                                ivLiftCardTips.setAlpha(value);
                            }
                        });
                        animator.start();
                    }
                }, 600);
            }
        }, 1000);
        ivLiftCardTips.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ivLiftCardTips != null) {
                    ValueAnimator animator = ObjectAnimator.ofFloat(1, 0);
                    animator.setDuration(800);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float value = (float) valueAnimator.getAnimatedValue();
                            ivLiftCardTips.setAlpha(value);
                            lottieAnimationView.setAlpha(value);
                            if (value == 0f) {
                                ivLiftCardTips.setVisibility(View.GONE);
                                lottieAnimationView.setVisibility(View.GONE);
                                isShowCard = false;
                            }
                        }
                    });
                    animator.start();
                }
            }
        }, 5000);
    }

    /**
     * 定时器
     */
    @Override
    protected void onStageTimerFinished() {
        Logger.i("onStageTimerFinished");
        if (schedule == null) return;
        // This advances to the next stage by index. It uses currentStage.index + 1 as a list
        // position, so it needs each stage's index to equal its position in schedule.stages. With
        // no current stage, or on the last one, it falls back to the server's current_stage, as
        // findCurrentStage reads it.
        Schedule.Stage nextStage = currentStage != null && currentStage.index < schedule.stages.size() - 1 ? schedule.stages.get(currentStage.index + 1)
                : findCurrentStage();
        // isFirstStage is false for timer-driven changes; isTimerChanged only affects the log text.
        stageChanged(nextStage, false, true);
    }

    private void notifyFragmentTick(int nextSecond) {
        // Each non-null page and the interruption-result helper receive the current stage and
        // second; nothing is sent before a stage exists.
        if (currentStage == null) return;
        if (liveFragment != null) {
            liveFragment.onStageTimeTick(currentStage, nextSecond);
        }
        if (videoFragment != null) {
            videoFragment.onStageTimeTick(currentStage, nextSecond);
        }
        if (mainFragment != null) {
            mainFragment.onStageTimeTick(currentStage, nextSecond);
        }
        if (fullscreenFragment != null) {
            fullscreenFragment.onStageTimeTick(currentStage, nextSecond);
        }
        if (interuptResultHelper != null) {
            interuptResultHelper.onStageTimeTick(currentStage, nextSecond);
        }
    }

    private void onForceFullScreen() {
        // Fragments listen for this event to react when an interruption stage forces full screen.
        EventBus.getDefault().post(new ForceFullScreenEvent());
    }

    private void delayInitVideo(long delay) {
        // After the delay, creates the player for the first video so it can buffer during earlier
        // stages, or the TV fragment when there is no video. The real URL is resolved once and
        // kept in video_url, and an existing fragment is left alone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasVideo) {
                    if (videoFragment == null && first_video != null) {
                        if (TextUtils.isEmpty(video_url)) {
                            video_url = ChangeLineHelper.getRealVideoUrl(WangXiaoActivity.this, first_video.url);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        videoFragment = MediaVideoFragment.newInstance(video_url
                                , first_video.video_start_at, useSysPlayer);
                        transaction.replace(R.id.video_frame, videoFragment);
                        transaction.commitAllowingStateLoss();
                    }
                } else {
                    if (tvPlayFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        tvPlayFragment = TvPlayFragment.newInstance();
                        transaction.replace(R.id.video_frame, tvPlayFragment);
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }, delay);
    }

    /**
     * 显示中断答题
     */
    private void showInterrupt() {
        // The answering page is loaded from the plugin by class name, and its exercises are handed
        // over by reflection through setExerciseList, so both names must match the plugin.
        Type listType = new TypeToken<List<Exercise>>() {
        }.getType();
        JsonArray array = ((JsonObject) currentStage.content).get("exercises").getAsJsonArray();
        List<Exercise> exerciseList = new Gson().fromJson(array, listType);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.InteruptFragment", BaseFragment.class);
        Reflect.on(fullscreenFragment).call("setExerciseList", exerciseList);
        transaction.replace(R.id.fullscreen_frame, fullscreenFragment, "中断答题中");
        transaction.commitAllowingStateLoss();
        interuptResultHelper.hide();
    }

    private void showInterruptResult() {
        Logger.d("showInterruptResult");
        // The current stage's content must contain is_prepare_interrupt.
        boolean is_prepare_interrupt = ((JsonObject) currentStage.content).get("is_prepare_interrupt").getAsBoolean();
        interuptResultHelper.show(is_prepare_interrupt, pkSummaryData);
    }

    /**
     * 显示课前预习
     */
    public void showPreview() {
        // Preview replaces the live page and drops any full-screen page left from a previous
        // stage.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        liveFragment = PreviewFragment.newInstance();
        transaction.replace(R.id.live_frame, liveFragment, "课前预习");
        if (fullscreenFragment != null) {
            transaction.remove(fullscreenFragment);
            fullscreenFragment = null;
        }
        transaction.commitAllowingStateLoss();
        interuptResultHelper.hide();
    }

    /**
     * Switches UI, music, camera and video to newStage. isFirstStage is only passed to KeHouFragment.
     * Every real change ends with notifyVideoState and a StageChangeEvent, including for names not
     * listed in the switch.
     */
    private void stageChanged(final Schedule.Stage newStage, boolean isFirstStage, boolean isTimerChanged) {
        String msg = isTimerChanged ? "定时器" : "websocket";
        log("场景切换: " + currentStage + " -> " + newStage + ", 原因：" + msg);
        if (newStage == null) {
            return;
        }
        if (!allowStageFallback && currentStage != null && newStage.index < currentStage.index) {
            Logger.d("不允许场景后退，直接返回");
            return;
        }

        // Time already spent in the stage, clamped. With max_duration 60 000: -3 000 becomes 0 and
        // the timer gets 60 000; 70 000 becomes 60 000 and no timer starts; -500 is left as it is
        // and gives 60 500.
        long timePast = getCurrentTime() - newStage.start_at;
        log("max_duration:" + newStage.max_duration + ", start_at:" + newStage.start_at + ", delayTime:" + delayTime + ", passTime:" + timePast);
        if (timePast < -1000) {
            Logger.e("wrong stage passed time: " + timePast);
            timePast = 0;
        }
        if (timePast > newStage.max_duration) {
            Logger.e("wrong stage passed time: " + timePast);
            timePast = newStage.max_duration;
        }

        long nextTimerDelay = newStage.max_duration - timePast;
        if (nextTimerDelay > 0) {
            log("设置定时：" + nextTimerDelay);
            startStageTimer(nextTimerDelay);
        }
        // For the same stage again, as after a reconnect, only the timer is rescheduled and the UI
        // stays as it is.
        if (newStage.equals(currentStage)) {
            Logger.d("同一场景不切换，更新定时器");
            return;
        }
        // currentStage is set before calLeftInterruptTime, which skips stages up to this index.
        currentStage = newStage;
        calLeftInterruptTime();
        switch (newStage.name) {
            case "中断答题中":
                handleFullscreen(true);
                GuideHelper.hideGuide();
                if (isPortrait()) {
                    setLandScrape();
                }
                stopAllBgMusic();
                onForceFullScreen();
                hideUserSelector();
                // Clearing the old summary makes the result stage wait for a fresh pk_summary.
                pkSummaryData = null;
                showInterrupt();
                if (videoFragment != null) {
                    // The player gets preSeek while the full-screen page covers it.
                    videoFragment.preSeek();
                }
                hideIMDialog();
                hideScoreExplain();
                break;

            case "中断答题结果公示":
                handleFullscreen(true);
                GuideHelper.hideGuide();
                if (isPortrait()) {
                    setLandScrape();
                }
                stopAllBgMusic();
                onForceFullScreen();
                hideUserSelector();
                if (pkSummaryData != null) {
                    showInterruptResult();
                }
                if (videoFragment != null) {
                    videoFragment.preSeek();
                }
                break;
            case "回放制作中":
                handleFullscreen(false);
                stopAllBgMusic();
                startBgMusic();
                liveFragment = KeHouFragment.newInstance(isFirstStage);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.live_frame, liveFragment, "回放制作中");
                if (fullscreenFragment != null) {
                    transaction.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                transaction.commitAllowingStateLoss();
                interuptResultHelper.hide();
                break;

            case "课前预习":
                // While a race is running the switch is skipped, so the race pages stay. The video
                // fragment is built 10 s later so it can buffer.
                if (race_state == RACE_STATE_NONE) {
                    handleFullscreen(false);
                    showPreview();
                    stopAllBgMusic();
                    startBgMusic();
                    delayInitVideo(10000);
                    if (requestRaces) {
                        requestRaces();
                    }
                }
                break;

            case "学员翻牌中":
            case "学员翻牌结果":
            case "分组结果公示": {
                handleFullscreen(false);
                FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
                // The three grouping stages share one FenZuFragment; only the first of them
                // creates it and restarts the music.
                if (liveFragment == null || !(liveFragment instanceof FenZuFragment)) {
                    liveFragment = FenZuFragment.newInstance();
                    transaction1.replace(R.id.live_frame, liveFragment, "学员翻牌中");
                    stopAllBgMusic();
                    startBgMusic();
                }
                if (fullscreenFragment != null) {
                    transaction1.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                transaction1.commitAllowingStateLoss();
                delayInitVideo(2000);
                interuptResultHelper.hide();
                break;
            }

            case "抢红包准备":
            case "抢红包中":
                handleFullscreen(false);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                if (liveFragment == null || !(liveFragment instanceof HongBaoPrepareFragment)) {
                    liveFragment = HongBaoPrepareFragment.newInstance();
                    t.replace(R.id.live_frame, liveFragment, "抢红包准备");
                }
                stopAllBgMusic();
                startBgMusic();
                //抢红包
                fullscreenFragment = HongBaoFragment.newInstance();
                t.replace(R.id.fullscreen_frame, fullscreenFragment, "抢红包中");
                if (hasVideo) {
                    if (videoFragment != null) {
                        t.remove(videoFragment);
                        videoFragment = null;
                    }
                } else {
                    if (tvPlayFragment != null) {
                        t.remove(tvPlayFragment);
                        tvPlayFragment = null;
                    }
                }
                t.commitAllowingStateLoss();
                hideUserSelector();
                interuptResultHelper.hide();
                if (!WxUtils.isTablet(this)) {
                    destroyCamera();
                }
                break;

            case "抢红包结果":
                handleFullscreen(false);
                FragmentTransaction t2 = getSupportFragmentManager().beginTransaction();
                if (fullscreenFragment != null) {
                    t2.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                liveFragment = HongBaoPrepareFragment.newInstance();
                t2.replace(R.id.live_frame, liveFragment, "抢红包准备");
                t2.commitAllowingStateLoss();
                interuptResultHelper.hide();
                break;

            case "布置作业":
                handleFullscreen(false);
                FragmentTransaction t3 = getSupportFragmentManager().beginTransaction();
                stopAllBgMusic();
                startBgMusic();
                liveFragment = ZuoYeFragment.newInstance();
                t3.replace(R.id.live_frame, liveFragment, "布置作业");
                if (fullscreenFragment != null) {
                    t3.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                t3.commitAllowingStateLoss();
                interuptResultHelper.hide();
                break;

            case "暂停":
                handleFullscreen(false);
                FragmentTransaction t4 = getSupportFragmentManager().beginTransaction();
                stopAllBgMusic();
                startBgMusic();
                liveFragment = PauseFragment.newInstance();
                t4.replace(R.id.live_frame, liveFragment, "暂停");
                if (fullscreenFragment != null) {
                    t4.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                t4.commitAllowingStateLoss();
                interuptResultHelper.hide();
                break;

            case "视频授课":
            case "课间休息":
                checkShowGuide();
                stopAllBgMusic();
                pkSummaryData = null;
                FragmentTransaction videoTransaction = getSupportFragmentManager().beginTransaction();
                // Video and break remove the live and full-screen pages. An existing player keeps
                // playing with only its start updated; a new one is created when none exists. The
                // control bar is shown and the camera created.
                if (liveFragment != null) {
                    videoTransaction.remove(liveFragment);
                    liveFragment = null;
                }
                if (fullscreenFragment != null) {
                    videoTransaction.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                if (hasVideo) {
                    Video videoContent = new Gson().fromJson(newStage.content, Video.class);
                    if (videoContent != null) {
                        if (videoFragment == null) {
                            if (TextUtils.isEmpty(video_url)) {
                                video_url = ChangeLineHelper.getRealVideoUrl(this, videoContent.url);
                            }
                            videoFragment = MediaVideoFragment.newInstance(video_url, videoContent.video_start_at, useSysPlayer);
                            videoTransaction.replace(R.id.video_frame, videoFragment);
                        } else {
                            videoFragment.setVideoStart(videoContent.video_start_at);
                        }
                    }
                } else {
                    if (tvPlayFragment == null) {
                        tvPlayFragment = TvPlayFragment.newInstance();
                        videoTransaction.replace(R.id.video_frame, tvPlayFragment);
                    }
                }
                videoTransaction.commitAllowingStateLoss();
                if (showTipsLater) {
                    showTips();
                    showTipsLater = false;
                }
                showControlBar(true);
                interuptResultHelper.hide();
                handleFullscreen(false);
                initCamera();
                break;
            default:
                break;
        }
        // Every real switch ends here, including stage names without a case.
        notifyVideoState(newStage.name);
        EventBus.getDefault().post(new StageChangeEvent(newStage));
    }

    public boolean isLessonFinish() {
        return isCurrentStage("回放制作中");
    }

    private void showTips() {
        // is_later of the logged-in user decides the late tips; 0 means not late.
        int isLater = 0;
        if (room!=null && room.users!=null) {
            for (int i = 0; i < room.users.size(); i++) {
                Room.User user = room.users.get(i);
                if (user.id == Utils.getLongLoginUserId(this)) {
                    isLater = user.is_later;
                    break;
                }
            }
        }
        String text = null;
        if (isCurrentStage("课间休息") && isLater != 0) {
            text = "当前处在课间休息，下半场即将开始，下次不要迟到了！";
        } else if (isCurrentStage("视频授课") && isLater != 0) {
            text = "当前处在上课中，下次不要迟到了哦！";
        } else if (isCurrentStage("中断答题中") || isCurrentStage("中断答题结果公示")) {
            // During interruption stages the tip waits for the next video or break stage.
            showTipsLater = true;
        } else if (isCurrentStage("抢红包准备") || isCurrentStage("抢红包中") || isCurrentStage("抢红包结果") || isCurrentStage("回放制作中") || isCurrentStage("数据保存中")) {
            text = "当前课程已经结束，稍后可以观看回放！";
        }
        if (text != null) {
            showTipsView(text);
        }
    }

    private void handleFullscreen(boolean show) {
        if (show) {
            showStatusBar(false);
            resetInput();
            lockScreen(true);
        } else {
            // In full screen mode the status bar stays hidden after a full-screen page.
            if (screenMode != MODE_FULLSCREEN) {
                showStatusBar(true);
            }
            lockScreen(false);
        }
    }

    public void startBgMusic() {
        if (currentStage == null) return;
        playStageBgMusic(currentStage.name);
    }

    /**
     * Stages not listed play nothing.
     */
    public void playStageBgMusic(String stage) {
        switch (stage) {
            case "课前预习":
                playRaceBgMusic();
                break;
            case "布置作业":
                playBgMusic("04布置作业-背景音乐.mp3");
                break;
            case "学员翻牌中":
            case "学员翻牌结果":
            case "分组结果公示":
                playBgMusic("02分组-背景音乐.mp3");
                break;
            case "回放制作中":
                playBgMusic("08公布结果-背景音乐.mp3");
                break;
            case "抢红包准备":
            case "抢红包中":
                playBgMusic("05抢红包-背景音乐.mp3");
                break;
        }
    }

    private void playRaceBgMusic() {
        // Race 0 gets the longer waiting track; the result state plays nothing.
        switch (race_state) {
            case RACE_STATE_NONE:
                playBgMusic("01课前预习-背景音乐.mp3");
                break;
            case RACE_STATE_PREPARE:
                playBgMusic(getCurrentRaceIndex() == 0 ? "01预习-等待竞答35s版.mp3" : "01预习-等待竞答10s版.mp3");
                break;
            case RACE_STATE_RACING:
                playBgMusic("01预习-答题中.mp3");
                break;
            case RACE_STATE_ALL_RESULT:
                playBgMusic("01预习-等待竞答35s版.mp3");
                break;
        }
    }

    private void initSelectUserFragment() {
        // The fragment is created on first use and reset on later opens.
        if (selectUserFragment != null) {
            selectUserFragment.reset();
        } else {
            selectUserFragment = SelectUserFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.user_select_frame, selectUserFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void playStateChange(boolean playReady, int state) {
        super.playStateChange(playReady, state);
        if (fullscreenFragment != null) {
            fullscreenFragment.playStateChange(playReady, state);
        }
        if (liveFragment != null) {
            liveFragment.playStateChange(playReady, state);
        }
        // state 3: player ready
        if (playReady && state == 3) {
            // Ready with state 3 sets every volume to 0; any other report sets it back to 1 unless
            // the activity is paused.
            setVolumeAll(0);
        } else if (!isPaused) {
            setVolumeAll(1);
        }
    }

    @Override
    public void playUpdate(long duration, long position, long bufferPosition) {
        super.playUpdate(duration, position, bufferPosition);
        if (liveFragment != null) {
            liveFragment.playUpdate(duration, position, bufferPosition);
        }
    }

    public void showUserSelector() {
        // The control bar and input are closed first, so they do not overlap the selector.
        forceHideControlBar();
        isUserSelectShow = true;
        userSelectLayout.setVisibility(View.VISIBLE);
        initSelectUserFragment();
    }

    public void hideUserSelector() {
        if (selectUserFragment != null) {
            selectUserFragment.hideInput();
        }
        isUserSelectShow = false;
        userSelectLayout.setVisibility(View.GONE);
    }

    private void initDanmu() {
        // Needs mainFragment from init step 1. In portrait the danmaku is hidden (see
        // changeDanmuVisible).
        if (hasIM) {
            DanMuHelper.getInstance().showDanmu();
        }
        DanMuHelper.getInstance().initDanmu();
        mainFragment.changeDanmuByStage();
        changeDanmuVisible();
    }

    public void changeDanmuVisible() {
        // Danmaku shows only in the two landscape modes.
        if (getScreenMode() == MODE_PORTRAIT) {
            setDanmuVisible(false);
        } else {
            setDanmuVisible(true);
        }
    }

    @Override
    public void toggleControlBar() {
        if (mainFragment != null && !mainFragment.isDetached()) {
            mainFragment.toggleControlBar();
        }
    }

    private void showControlBar(boolean auto) {
        if (mainFragment != null && !mainFragment.isDetached()) {
            // auto true shows the bar; false closes the input and hides it.
            if (auto) {
                mainFragment.showControlBar();
            } else {
                mainFragment.resetInput();
                mainFragment.hideControlBar();
            }
        }
    }

    private void forceHideControlBar() {
        if (mainFragment != null && !mainFragment.isDetached()) {
            mainFragment.resetInput();
            mainFragment.hideControlBar();
        }
    }

    @Override
    public boolean isControlBarLocked() {
        return mainFragment != null && mainFragment.isLocked;
    }

    @Override
    protected Bitmap getScreenBitmap() {
        Bitmap bitmap;
        if (isCurrentStage("中断答题中") && fullscreenFragment != null) {
            bitmap = fullscreenFragment.getScreenShot();
        } else if (liveFragment != null) {
            liveLayout.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(liveLayout.getDrawingCache());
            liveLayout.setDrawingCacheEnabled(false);
        } else {
            bitmap = videoFragment.captureVideoShot();
        }
        return bitmap;
    }

    @Override
    protected void addScreenShotLayout(View layout) {
        // The preview is 200 dp wide, 8 dp from the left edge and from the content's bottom edge.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(Utils.dp2px(this, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Utils.dp2px(this, 8.0F);
        layoutParams.bottomMargin = Utils.dp2px(this, 8.0F);
        layoutParams.leftToLeft = ConstraintSet.PARENT_ID;
        layoutParams.bottomToBottom = R.id.content_layout;
        rootLayout.addView(layout, layoutParams);
    }

    @Override
    protected void onPause() {
        // Leaving the foreground stops the camera, mutes sound and stops the music; onResume
        // reverses all three for the current stage.
        super.onPause();
        log("退到后台");
        stopCamera();
        setVolumeAll(0);
        stopAllBgMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("回到前台");
        startCamera();
        setVolumeAll(1);
        startBgMusic();
    }

    protected void handleFlowerDelay() {
        // Each new flower resets the 500 ms wait, and flowerRunnable re-posts after each entry, so
        // the queue drains one per 500 ms once a burst ends.
        handler.removeCallbacks(flowerRunnable);
        handler.postDelayed(flowerRunnable, 500);
    }

    public void checkShowGuide() {
        // The guide needs a connection, a room and a lesson. It is also skipped during the
        // interruption stage and race states 1 to 3.
        if (!isConnected || room == null || room.lesson == null) {
            return;
        }
        if (isCurrentStage("中断答题中")
                || race_state == RACE_STATE_PREPARE
                || race_state == RACE_STATE_RACING
                || race_state == RACE_STATE_RESULT) {
            return;
        }
        GuideHelper.showWxGuide(this, room.lesson.id);
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public void changeLine() {
        // Lines can be switched only during video and break stages, at most once every 10 s.
        if (!isCurrentStage("视频授课") && !isCurrentStage("课间休息")) {
            toast("仅在课程直播中可切换线路");
        } else {
            if (System.currentTimeMillis() - changeLineTime < 10000L) {
                toast("请不要频繁切换线路");
                return;
            }
            changeLineHelper.changeLine(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangeLine(ChangeLineEvent event) {
        // Automatic events compare the cached file size with the server's size for the video id in
        // the first video's url. Sizes kept in preferences are reused, and 0 means unknown and
        // triggers a fetch. Manual events switch the cache mode at once.
        if (event.autoChange) {
            String videoId = HttpUrl.parse(first_video.url).queryParameter("video");
            long size = PreferenceUtil.getVideoSize(this, videoId);
            long sizeHD = PreferenceUtil.getVideoSizeHD(this, videoId);
            if (size == 0 || sizeHD == 0) {
                getVideoSize(event, videoId);
            } else {
                checkVideoSize(event, size, sizeHD);
            }
        } else {
            changeVideoUrl(event.useSysCache);
        }
    }

    private void checkVideoSize(ChangeLineEvent event, long size, long sizeHD) {
        // A URL containing vga=HD is compared with the HD size. A mismatch marks the log for
        // upload and switches the line automatically.
        long correctSize = event.url.contains("vga=HD") ? sizeHD : size;
        if (event.length != correctSize) {
            Logger.d(WxUtils.format("视频文件大小不符，应为：%d，实际：%d", correctSize, event.length));
            needUploadLog = true;
            changeLineHelper.changeLine(true);
        } else {
            Logger.d("视频文件大小一致");
        }
    }

    private void getVideoSize(ChangeLineEvent event, String videoId) {
        // Up to 3 retries. The sizes are saved under the video id the server returns before the
        // check runs.
        String url = Utils.getBaseUrl(this) + "/api/app/video-size?video=" + videoId;
        ApiHandler.getBaseApi().commonJsonGet(url)
                .retry(3).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        long size = jsonObject.get("size").getAsLong();
                        long sizeHD = jsonObject.get("hd_size").getAsLong();
                        String videoId = jsonObject.get("video_id").getAsString();
                        PreferenceUtil.saveVideoSize(WangXiaoActivity.this, videoId, size);
                        PreferenceUtil.saveVideoSizeHD(WangXiaoActivity.this, videoId, sizeHD);
                        Logger.d(WxUtils.format("视频大小：%d，hd大小：%d", size, sizeHD));
                        checkVideoSize(event, size, sizeHD);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取视频大小失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void startAutoFix() {
        // The player is removed and the video cache dirs reset; AutoFixActivity gets the original
        // url and the attempt count.
        fixTimes++;
        Intent i = new Intent(this, AutoFixActivity.class);
        i.putExtra("origin_url", first_video.url);
        i.putExtra("fix_times", fixTimes);
        startActivity(i);
        VideoCacheDirs.reset();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(videoFragment);
        fragmentTransaction.commitAllowingStateLoss();
        videoFragment = null;
    }

    public boolean changeVideoUrl(boolean useSysCache) {
        // The video comes from the current stage's content in video and break stages, from
        // first_video in preview, and is null otherwise. It returns false only when the cache mode
        // and resolved URL match the running player; otherwise it returns true, even when no video
        // was found and nothing changed.
        boolean sameCacheMode = useSysPlayer == useSysCache;
        useSysPlayer = useSysCache;
        Video video = null;
        if (isCurrentStage("视频授课") || isCurrentStage("课间休息")) {
            Gson gson = new Gson();
            video = gson.fromJson(currentStage.content, Video.class);
        } else if (isCurrentStage("课前预习")) {
            video = first_video;
        }
        if (video != null) {
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            if (sameCacheMode && videoFragment != null && video_url.equals(videoFragment.getUrl())) {
                Logger.d("url未改变，参数未改变，不需要切换: " + video_url);
                return false;
            }
            changeVideoUrl(video_url, video.video_start_at, useSysCache);
        }
        return true;
    }

    private void changeVideoUrl(String video_url, int video_start_at, boolean useSysCache) {
        Logger.d("切换线路: " + video_url + ", 使用系统下载=" + useSysCache);
        changeLineTime = System.currentTimeMillis();
        VideoCacheDirs.reset();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Uses the video_url field, which the public overload has just set to the same value. The
        // new player replaces the old one in video_frame, and the switch time is recorded for the
        // 10 s limit.
        videoFragment = MediaVideoFragment.newInstance(this.video_url, video_start_at, useSysCache);
        videoFragment.changeLoadingText("直播线路切换中...");
        fragmentTransaction.replace(R.id.video_frame, videoFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showUserDetail(Room.User user) {
        // Shows name, medals, credits, current score and rank in group. rank_in_group is 0-based,
        // so 0 is displayed as rank 1, and -1 shows "--".
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_fenzu_user_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        TextView userName = holder.getView(R.id.user_name);
                        TextView userScore = holder.getView(R.id.user_score);
                        ImageView userHead = holder.getView(R.id.user_head);
                        TextView tvCurrentScore = holder.getView(R.id.tvCurrentScore);
                        TextView tvCurrentRank = holder.getView(R.id.tvCurrentRank);
                        holder.getView(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideIMDialog();
                            }
                        });
                        userName.setText(user.name);
                        userScore.setText(WxUtils.format("勋章 %d枚    学分 %d分", user.achieve_count, user.class_score));
                        tvCurrentScore.setText(WxUtils.format("%d分", user.current_score));
                        tvCurrentRank.setText(user.rank_in_group == -1 ? "--" : WxUtils.format("第%s", WxUtils.formatInteger(user.rank_in_group+1)));
                        GlideUtil.loadImage(WangXiaoActivity.this, user.head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, userHead);
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showZhuJiaoDetail(final int type) {
        // type 0 shows the AI instructor, 1 the instructor, and any other value the teacher. The
        // flower count comes from the room user with that id, or 0 when absent, and the good rate
        // is rounded half up to one decimal: 97.25 shows 97.3%.
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_zhujiao_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        TextView zhujiaoName = holder.getView(R.id.zhujiao_name);
                        ImageView zhujiaoHead = holder.getView(R.id.zhujiao_head);
                        TextView zhujiaoTitle = holder.getView(R.id.zhujiao_title);
                        TextView zhujiaoInfo = holder.getView(R.id.tvZhuJiaoInfo);
                        zhujiaoInfo.setMovementMethod(new ScrollingMovementMethod());
                        ImageView zhujiaoBg = holder.getView(R.id.ivZhuJiaoBg);
                        TextView tvFavorRate = holder.getView(R.id.tvFavorRate);
                        TextView tvFlowerCount = holder.getView(R.id.tvFlowerCount);
                        holder.getView(R.id.ivZhuJiaoClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideIMDialog();
                            }
                        });
                        Room data = getRoomData();
                        if (data != null && data.lesson != null) {
                            int flowerCount = 0;
                            String title;
                            String bg;
                            String name;
                            String info;
                            String head;
                            BigDecimal goodRate;
                            if (type == 0) {
                                Room.User teacher = room.getUser(room.lesson.AI_instructor_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.AI_instructor_full_body_shot;
                                info = data.lesson.AI_instructor_introduction;
                                name = data.lesson.AI_instructor_name;
                                head = data.lesson.AI_instructor_head_img;
                                title = data.lesson.AI_instructor_sign;
                                goodRate = new BigDecimal(data.lesson.AI_instructor_favorable_good_rate);
                            } else if (type == 1) {
                                Room.User teacher = room.getUser(room.lesson.instructor_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.instructor_full_body_shot;
                                info = data.lesson.instructor_introduction;
                                name = data.lesson.instructor_name;
                                head = data.lesson.instructor_head_img;
                                title = data.lesson.instructor_sign;
                                goodRate = new BigDecimal(data.lesson.instructor_favorable_good_rate);
                            } else {
                                Room.User teacher = room.getUser(room.lesson.teacher_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.teacher_full_body_shot;
                                info = data.lesson.teacher_introduction;
                                name = data.lesson.teacher_name;
                                head = data.lesson.teacher_head_img;
                                title = data.lesson.teacher_sign;
                                goodRate = new BigDecimal(data.lesson.teacher_favorable_good_rate);
                            }
                            GlideUtil.loadImage(WangXiaoActivity.this, bg, R.drawable.wx_zhujiao_alert_ai_bg, R.drawable.wx_zhujiao_alert_ai_bg, false, 1, zhujiaoBg);
                            zhujiaoName.setText(name);
                            tvFlowerCount.setText(WxUtils.format("%s朵", Utils.formatCount(WangXiaoActivity.this, flowerCount)));
                            tvFavorRate.setText(WxUtils.format("%s%%", String.valueOf(goodRate.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())));
                            zhujiaoInfo.setText(info);
                            zhujiaoTitle.setText(title);
                            GlideUtil.loadImage(WangXiaoActivity.this, head, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, zhujiaoHead);
                        }

                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showScoreExplain() {
        // The note stays up until 2 s after the latest call.
        handler.removeMessages(MSG_HIDE_SCORE_EXPLAIN);
        tvScoreExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SCORE_EXPLAIN, 2000);
    }

    private void hideScoreExplain() {
        tvScoreExplain.setVisibility(View.GONE);
    }

    public void showCountDownTime(int count) {
        // The views are looked up on first use. Counts 1 to 10 show their image with the countdown
        // sound and a scale-and-fade transition; any other count hides the layout.
        if (viewCountDownLayout == null) {
            viewCountDownLayout = findViewById(R.id.viewCountdownLayout);
            ivCountDown = viewCountDownLayout.findViewById(R.id.wx_iv_count_down);
        }
        if (count > 0 && count <= 10) {
            viewCountDownLayout.setVisibility(View.VISIBLE);
            ivCountDown.setVisibility(View.GONE);
            playSound("05抢红包-倒计时.mp3");
            ivCountDown.setImageResource(COUNT_DOWN_NUMBER[count - 1]);
            if (!isOldDevice()) {
                TransitionSet transition = new TransitionSet().addTransition(new Scale(3.5f))
                        .addTransition(new Fade())
                        .setInterpolator(new FastOutLinearInInterpolator());
                TransitionManager.beginDelayedTransition(viewCountDownLayout, transition);
            }
            ivCountDown.setVisibility(View.VISIBLE);
        } else {
            viewCountDownLayout.setVisibility(View.GONE);
        }
    }

    private void showAbuseReasonDialog(final String messageId, final String msgContent, final Room.User user) {
        // The chosen reason is reported together with the user's id, the message id and the
        // content.
        baseNiceDialog = TimUtils.showChooseAbuseReasonDialog(this, new TimUtils.AbuseListener() {
            @Override
            public void onReportAbuse(String reason) {
                reportAbuse(String.valueOf(user.id), messageId, msgContent, reason);
            }
        });
    }

    public void showStudentDialog(final String messageId, final String msgContent, final Room.User user, boolean isZhujiao) {
        // Menus open only when getImStatus() is 2. Students get the report item after an empty
        // first slot; any other user gets no menu.
        if (user == null) {
            return;
        }
        if (getImStatus() == 2) {
            View.OnClickListener addFriendListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFriend(user);
                }
            };
            View.OnClickListener reportListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAbuseReasonDialog(messageId, msgContent, user);
                }
            };
            boolean isStudent = user.isStudent();
            String[] items;
            View.OnClickListener[] listeners;
            if (isZhujiao && isStudent) {
                items = new String[]{null, "举报"};
                listeners = new View.OnClickListener[]{null, reportListener};
            } else if (!isZhujiao && isStudent) {
                items = new String[]{null, "举报"};
                listeners = new View.OnClickListener[]{null, reportListener};
            } else {
                return;
            }
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    public void showTeacherDialog(final String msgId, final String msgContent, final Room.User user, boolean isZhujiao, boolean ban) {
        // items and listeners are matched by position, so their orders must stay aligned. Ban
        // durations are in seconds: 600 for ten minutes and 2 * 3600 for the whole lesson.
        if (user == null) {
            return;
        }
        if (getImStatus() == 2) {
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMsg(msgId, user);
                }
            };
            View.OnClickListener ban10mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banUser(user.id, 600);
                }
            };
            View.OnClickListener banTodayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banUser(user.id, 2 * 3600);
                }
            };
            View.OnClickListener whisperListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new TriggerPrivateMessageEvent(user));
                }
            };
            View.OnClickListener addFriendListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFriend(user);
                }
            };
            View.OnClickListener unbanListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unbanUser(user.id);
                }
            };
            String[] items;
            View.OnClickListener[] listeners;
            if (isZhujiao) {
                if (ban) {
                    items = new String[]{"私信", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, banTodayListener, unbanListener};
                } else {
                    items = new String[]{"私信", "撤除消息", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, deleteListener, ban10mListener, banTodayListener, unbanListener};
                }
            } else {
                if (ban) {
                    items = new String[]{"私信", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, banTodayListener, unbanListener};
                } else {
                    items = new String[]{"私信", "禁言十分钟", "撤除消息", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, deleteListener, banTodayListener, unbanListener};
                }
            }
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    public void showInstructorDialog(final String msgId, final Room.User user) {
        // Only the delete item for this user's message.
        if (user == null) {
            return;
        }
        if (getImStatus() == 2) {
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMsg(msgId, user);
                }
            };
            String[] items = new String[]{"撤除消息"};
            View.OnClickListener[] listeners = new View.OnClickListener[]{deleteListener};
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    protected void hideIMDialog() {
        // A dialog is dismissed and forgotten only while it is showing; allowing state loss lets
        // this run after onSaveInstanceState.
        if (baseNiceDialog != null && baseNiceDialog.getDialog() != null && baseNiceDialog.getDialog().isShowing()) {
            baseNiceDialog.dismissAllowingStateLoss();
            baseNiceDialog = null;
        }
    }

    @Override
    public void showDanmuAt(List<AtInfo> infos) {
        // Type 0 parts are text with smiley images; type 1 parts are mentions, and a mention of
        // the logged-in user, matched by the "nmb_" prefixed id, is colored. hasSmile becomes true
        // once any part had smileys or a colored mention, stays true after that, and is passed on
        // to DanMuHelper.
        Spanny span = new Spanny();
        boolean hasSmile = false;
        for (AtInfo info : infos) {
            if (info.type == 0) {
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(info.content);
                if (TimSmileUtils.addSmiles(this, spannable)) {
                    hasSmile = true;
                } else if (!hasSmile) {
                    hasSmile = false;
                } else {
                    hasSmile = true;
                }
                span.append(spannable);
            }
            if (info.type == 1) {
                if (info.userId != null && info.userId.equals("nmb_" + Utils.getLoginUserId(this))) {
                    span.append("@" + info.nickName + " ", new ForegroundColorSpan(-16729601));
                    hasSmile = true;
                } else {
                    span.append("@").append(info.nickName).append(" ");
                }
            }
        }
        DanMuHelper.getInstance().showDanmu(span, Color.WHITE, hasSmile);
    }


    public void showDanmuOnFlower(Room.User accepter, Room.User sender, int count) {

        // The line reads sender, gift word, receiver, flower word and an inline flower icon, in
        // red.
        Spanny spanny = new Spanny()
                .append(sender.name)
                .append("送给")
                .append(accepter.name)
                .append("鲜花")
                .append("[鲜花]", new ImageSpanAlignCenter(this, R.drawable.wx_send_flower));

        DanMuHelper.getInstance().showDanmu(spanny, Color.RED, true);
    }

    private void showDanmuOnUserEnter(Room.User user){
        Spanny spanny = new Spanny()
                .append(user.name, new ForegroundColorSpan(-16729601))
                .append("进入教室");

        DanMuHelper.getInstance().showDanmu(spanny, -16729601, true);
    }

    private void showDanmuOnUserLeave(Room.User user){
        Spanny spanny = new Spanny()
                .append(user.name, new ForegroundColorSpan(-16729601))
                .append("离开教室");

        DanMuHelper.getInstance().showDanmu(spanny, -16729601, true);
    }


    @Override
    protected void showDanmuOfType(String content, int type) {
        if (type == 1) {
            showDanmu(content, Color.WHITE);
        } else if (type == 2) {
            showDanmu(content, Color.RED);
        } else if (type == 3) {
            showDanmu(content, -16729601);
        }
    }

    private void showDanmu(String text, int color) {
        // Smiley codes become images, and the flag says whether any were found.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        boolean isSmiledText = TimSmileUtils.addSmiles(this, spannable);
        DanMuHelper.getInstance().showDanmu(spannable, color, isSmiledText);
    }

    /**
     * 设置弹幕显示、隐藏
     * @param show
     */
    public void setDanmuShow(boolean show) {
        DanMuHelper.getInstance().setDanmuShow(show);
    }

    public void setDanmuVisible(boolean visible) {
        DanMuHelper.getInstance().setDanmuVisible(visible);
    }

    @Override
    public void initResult(boolean success, int errCode, String errMsg) {
        super.initResult(success, errCode, errMsg);
        // Engine callbacks go to the full-screen page only while it is visible and the activity is
        // not finishing.
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineInit(success);
        }
    }

    @Override
    public void onVolume(int volume) {
        super.onVolume(volume);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineVolume(volume);
        }
    }

    @Override
    public void onResult(EvalResult result) {
        super.onResult(result);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineResult(result);
        }
    }

    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    private void requestRaces() {
        // No race URL means no races for this class. The list is fetched with up to 3 retries and
        // parsed on the main thread.
        if (TextUtils.isEmpty(race_url)) {
            log("race_url为空");
            return;
        }
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race_url))
                .retry(3)
                .map(new Function<JsonObject, Races>() {
                    @Override
                    public Races apply(JsonObject json) throws Exception {
                        log("requestRaces: " + json);
                        return new Gson().fromJson(json, Races.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Races>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Races races) {
                        parseRaces(races);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("race_url error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void parseRaces(final Races races) {
        // Picks the first race in progress, else the first not started, else none; statuses ended,
        // not started, not started pick index 1. raceResults is sized to total, and getRaceResult
        // writes at list indexes.
        this.races = races;
        log("race总共场次：" + races.total);
        raceResults = new Races.Result[races.total];
        currentRaceIndex = -1;
        int next = -1;
        for (int i = 0; i < races.races.size(); i++) {
            Races.Race it = races.races.get(i);
            if ("进行中".equals(it.status)) {
                currentRaceIndex = i;
                break;
            } else if ("未开始".equals(it.status)) {
                if (next == -1) {
                    log("该场未开始：" + i);
                    next = i;
                }
            } else {
                log("该场已结束：" + i);
            }
        }
        if (currentRaceIndex == -1) {
            log("未找到进行中场次");
            if (next != -1) {
                log("选择下一个未开始场次");
                currentRaceIndex = next;
            }
        }
        if (currentRaceIndex == -1) {
            log("全部场次都已结束");
            return;
        }
        log("选择场次：" + currentRaceIndex);
        requestRace(currentRaceIndex, true);
    }

    private void requestRace(final int index, final boolean first) {
        // The fetched details replace the list entry before they are parsed.
        Races.Race race = races.races.get(index);
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race.url))
                .retry(3)
                .map(new Function<JsonObject, Races.Race>() {
                    @Override
                    public Races.Race apply(JsonObject json) throws Exception {
                        return new Gson().fromJson(json, Races.Race.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Races.Race>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Races.Race race) {
                        races.races.set(index, race);
                        parseRace(index, race, first);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("requestRace error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    private void parseRace(final int index, Races.Race race, boolean first) {
        raceTimestamp = race.timestamp;
        if (first) {
            long start = Utils.parseTimeString2(race.start_at);
            raceDelay = start + race.timestamp - System.currentTimeMillis();
            log("服务器本地时间差ms: " + raceDelay);
            // If the server's offset has already reached the race's total length, this race is
            // skipped and the next index is fetched as a first fetch, so that race gets its timer
            // and fragment below. After the last race there is none to fetch.
            if (race.timestamp >= race.getTotalTimeMs()) {
                log("本场timestamp已过，请求下一场数据");
                if (currentRaceIndex == races.races.size() - 1) {
                    log("全部场次都已结束");
                    return;
                }
                currentRaceIndex++;
                requestRace(currentRaceIndex, true);
                return;
            }
            // Race time left in ms: a total of 120 000 with timestamp 45 000 runs the race timer
            // for 75 000.
            long remaining = race.getTotalTimeMs() - race.timestamp;
            log("本场总时间：" + race.getTotalTimeMs() + ", timestamp：" + race.timestamp + ", 剩余时间：" + remaining);
            initRaceFragment();
            startRaceTimer(remaining);
            updateWatchState(race, remaining);
        }
        // Long polling follows the latest race fetched, so the next-race prefetch in
        // onRaceTimerTick moves polling to that race.
        startLongPoll(index);
    }

    private void updateWatchState(Races.Race race, long remaining) {
        // Walks back from the last exercise, adding each max_duration to the result time while the
        // sum stays below remaining; the first exercise that does not fit is the one running.
        // Result 5 000, three exercises of 20 000, remaining 30 000: the last gives 25 000, which
        // fits, and the middle gives 45 000, so the index is 1. The user watches unless the index
        // is 0; negative chances leave the flag alone.
        int result_duration = race.show_result_duration;
        int index = 0;
        // Walk back from the last exercise to find the one running at the remaining time
        for (int i = race.exercises.size() - 1; i >= 0; i--) {
            Exercise exercise = race.exercises.get(i);
            if (exercise.max_duration + result_duration < remaining) {
                result_duration += exercise.max_duration;
            } else {
                index = i;
                break;
            }
        }
        Races.User user = race.me;
        if (user.chances >= 0) {
            user.watching = index == 0 ? 0 : 1;
        }
    }

    public List<Races.Race> getRaces() {
        // Needs races to have been fetched; getCurrentRace also needs currentRaceIndex to be 0 or
        // more.
        return races.races;
    }

    public Races.Result[] getRaceResults() {
        return raceResults;
    }

    public Races.Race getCurrentRace() {//获取当前比赛
        return getRaces().get(currentRaceIndex);
    }
    //获取当前比赛结果
    private void getRaceResult(final int index) {
        // The result is stored at its race index and handed to both pages.
        Races.Race race = races.races.get(index);
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race.result_url))
                .retry(3)
                .map(new Function<JsonObject, Races.Result>() {
                    @Override
                    public Races.Result apply(JsonObject jsonObject) throws Exception {
                        log("getRaceResult: " + jsonObject);
                        return new Gson().fromJson(jsonObject, Races.Result.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Races.Result>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Races.Result result) {
                        raceResults[index] = result;
                        if (fullscreenFragment != null) {
                            fullscreenFragment.onGetRaceResult(result);
                        }
                        if (liveFragment != null) {
                            liveFragment.onGetRaceResult(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceResult error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    //显示比赛页面
    private void initRaceFragment() {
        // The competition page is loaded from the plugin by class name and replaces the live page;
        // the guide is hidden first.
        GuideHelper.hideGuide();
        liveFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.live_frame, liveFragment)
                .commitAllowingStateLoss();
    }
    //展示比赛答题的全屏页面
    private void initRaceExerciseFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.RaceExerciseFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fullscreen_frame, fullscreenFragment)
                .commitAllowingStateLoss();
    }
    //展示比赛结果的全屏页面
    private void initRaceResultFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionResultFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fullscreen_frame, fullscreenFragment)
                .commitAllowingStateLoss();

    }
    /**
     * Worked example with exercise_duration 20 and show_result_duration 5: 26 and above is
     * prepare, 25 down to 5 is racing, and 4 to 0 is result. In racing and result, portrait
     * switches to full screen, and entering result fetches the result and prefetches the next
     * race. Each state change happens once, on the first tick in its range.
     */
    @Override
    //倒计时触发： 进行比赛和结果的倒计时处理
    protected void onRaceTimerTick(int seconds) {
        Logger.i("onRaceTimerTick: " + seconds);
        raceCountdown = seconds;
        Races.Race race = getCurrentRace();
        if (seconds > race.exercise_duration + race.show_result_duration) {//只跑背景音乐就好
            if (race_state != RACE_STATE_PREPARE) {
                race_state = RACE_STATE_PREPARE;
                stopAllBgMusic();
                startBgMusic();
            }
        }

        if (liveFragment != null) {
            liveFragment.onRaceTimeTick(race, seconds);
        }

        if (seconds <= race.exercise_duration + race.show_result_duration) {//比赛中
            if (getScreenMode() == MODE_PORTRAIT) {
                changeFullscreen();
            }
            if (seconds >= race.show_result_duration) {//比赛进行时
                if (race_state != RACE_STATE_RACING) {
                    initRaceExerciseFragment();
                    handleFullscreen(true);
                    race_state = RACE_STATE_RACING;
                    stopAllBgMusic();
                    startBgMusic();
                }
            }
        }
        if (seconds < race.show_result_duration) {//结果展示
            if (race_state != RACE_STATE_RESULT) {
                getRaceResult(currentRaceIndex);
                initRaceResultFragment();
                if (currentRaceIndex < getRaces().size() - 1) {
                    requestRace(currentRaceIndex + 1, false);
                }
                race_state = RACE_STATE_RESULT;
                stopAllBgMusic();
            }
        }
        if (fullscreenFragment != null) {
            fullscreenFragment.onRaceTimeTick(race, seconds);
        }
    }

    @Override
    //比赛倒计时结束
    protected void onRaceTimerFinished() {
        Logger.i("onRaceTimerFinished");
        // The state always resets; outside preview nothing else happens.
        race_state = RACE_STATE_NONE;
        //只在课前预习阶段继续比赛流程
        if(!isCurrentStage("课前预习")){
            return ;
        }

        handleFullscreen(false);
        if (fullscreenFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fullscreenFragment)
                    .commitAllowingStateLoss();
            fullscreenFragment = null;
        }

        // After the last race the final music plays, long polling stops, statistics are fetched
        // and the guide is checked 6 s later. Otherwise the next race's timer starts with its full
        // length.
        if (currentRaceIndex == getRaces().size() - 1) {//比赛结束
            race_state = RACE_STATE_ALL_RESULT;
            stopAllBgMusic();
            startBgMusic();
            LongpollHelper.getInstance().stop();
            //比赛结束后 展示比赛的排名信息
            getRaceStatistics();
            new RxTimerUtil().timer(6000, new RxTimerUtil.IRxNext() {
                @Override
                public void onFinish() {
                    checkShowGuide();
                }

                @Override
                public void onTick(Long number) {
                }
            });
        } else {
            currentRaceIndex++;
            startRaceTimer(getCurrentRace().getTotalTimeMs());
        }
    }

    //开启长轮询
    private void startLongPoll(final int index) {
        // Restarts polling for the given race from message id 0 with a timeout of 3; onMessage
        // parses into that race.
        LongpollHelper.getInstance().stop();
        LongpollHelper.getInstance().setCallback(new LongpollHelper.Callback() {
            @Override
            public void onMessage(JsonArray array) {
                parseMessage(index, array);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        Races.Race race = getRaces().get(index);
        LongpollHelper.getInstance().setTimeout(3);
        LongpollHelper.getInstance().setLast_id(0);
        LongpollHelper.getInstance().setMe(race.me);
        LongpollHelper.getInstance().start(getRealUrl(race.message_url));
    }

    //处理收到的所有长轮询消息
    private void parseMessage(int index, JsonArray array) {
        // welcome and fail update the race counts and user list, and other types are ignored. One
        // LongpollEvent is posted after the batch if either type came.
        boolean refresh_live_control = false;
        Races.Race race = getRaces().get(index);
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            String type = object.get("type").getAsString();
            JsonObject data = object.get("data").getAsJsonObject();
            switch (type) {
                case "welcome":
                    refresh_live_control = true;
                    if (data.has("total_user_count")) {
                        // 总参赛人数
                        race.total_user_count = data.get("total_user_count").getAsInt();
                    }
                    if (data.has("failed_user_count")) {
                        // 失败人数
                        race.failed_user_count = data.get("failed_user_count").getAsInt();
                    }
                    if (data.has("reward_score")) {
                        // 奖励币
                        race.reward_score = data.get("reward_score").getAsInt();
                    }
                    if (data.has("user")) {
                        JsonObject userObject = data.get("user").getAsJsonObject();
                        Races.User user = new Gson().fromJson(userObject, Races.User.class);
                        if (race.users == null) {
                            race.users = new ArrayList<>();
                        }
                        // contains and indexOf use Races.User's equality.
                        if (race.users.contains(user)) {//已存在于集合中，替换为新的数据
                            int userIndex = race.users.indexOf(user);//用户在集合中的位置
                            race.users.set(userIndex, user);
                        } else {//不存在于集合中
                            race.users.add(user);
                        }
                    }

                    break;
                case "fail":
                    refresh_live_control = true;
                    if (data.has("total_user_count")) {//总参赛人数
                        race.total_user_count = data.get("total_user_count").getAsInt();
                    }
                    if (data.has("failed_user_count")) {
                        race.failed_user_count = data.get("failed_user_count").getAsInt();
                    }
                    if (data.has("reward_score")) {
                        race.reward_score = data.get("reward_score").getAsInt();
                    }
                    if (data.has("user")) {
                        JsonObject gameUserObject = data.get("user").getAsJsonObject();
                        long gameUserId = gameUserObject.get("id").getAsLong();
                        int gameUserChance = gameUserObject.get("chances").getAsInt();
                        Races.User gameUser = race.getUser(gameUserId);
                        if (gameUser != null) {
                            gameUser.chances = gameUserChance;
                            // The updated user is moved to the end of the list.
                            race.users.remove(gameUser);
                            race.users.add(gameUser);
                        }
                    }
                    break;
            }
        }
        if (refresh_live_control) {
            LoggerUtil.d("发送onLongpollMessage消息");
            EventBus.getDefault().post(new LongpollEvent());
        }
    }

    public void postRaceMessage(String json) {
        // The JSON string is parsed first, so bad JSON throws here, on the caller's thread. It is
        // posted to the current race's message URL with up to 3 retries.
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        ApiHandler.getBaseApi().commonRequest(getRealUrl(getCurrentRace().message_url), element)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        log("postRaceMessage result: " + responseBody);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("postRaceMessage error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    //获取比赛排名的数据
    public void getRaceStatistics() {
        // The final statistics go to the live page as JSON text.
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(races.statistics_url))
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        log("getRaceStatistics result: " + jsonObject);
                        if (liveFragment != null) {
                            liveFragment.onGetRaceStatistics(jsonObject.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceStatistics error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    //获取我当前的卡次（默认 0）
    public int getMyCurrentChance() {
        // Own chances come from race.me when present, else from the user list, else 0.
        if (getCurrentRace().me != null) {
            return getCurrentRace().me.chances;
        }
        if (getCurrentRace().users != null) {
            for (Races.User user : getCurrentRace().users) {
                if (user.id == Utils.getLongLoginUserId(this)) {
                    return user.chances;
                }
            }
        }
        return 0;
    }

    public int getRaceCountdown() {
        return raceCountdown;
    }

    public Races.Rule getRule() {
        return races.rule;
    }

    public int getCurrentRaceIndex() {
        return currentRaceIndex;
    }

    public int getRaceState() {
        return this.race_state;
    }

    public void shareRaceImage(final Races.Winner winner) {
        // Stops a second share image being built while one is in progress. The flag is cleared
        // once the file is written or the picture fails to load.
        if (isShareBitmapBuild) {
            return;
        }
        if (winner != null && winner.reward != null) {
            isShareBitmapBuild = true;
            GlideUtil.loadDrawable(this, winner.thumbnail, 0, 0, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable drawable) {
                    // The thumbnail must be a BitmapDrawable. The share image is compressed into
                    // the cache dir as a time-stamped JPEG at quality 100, and the bitmap is
                    // recycled before the file is shown.
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    bitmap = BitmapUtil.getRaceShareBitmap(WangXiaoActivity.this, bitmap, winner);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
                    String name = "race_image_" + format.format(new Date()) + ".jpg";
                    File file = new File(getCacheDir(), name);
                    ImageUtil.compressBmpToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file);
                    bitmap.recycle();
                    showShareImage(file);
                    isShareBitmapBuild = false;
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    isShareBitmapBuild = false;
                }
            });
        }

    }

    private void showEvaluate() {
        // No survey link means no panel. Otherwise level 0 is submitted if nothing is chosen
        // within 10 s or the close button is tapped; tapping position p submits level p + 1, so
        // "很差" is 1 and "很好" is 5, and the panel hides when the spring ends.
        if (room.links == null || TextUtils.isEmpty(room.links.survey)) {
            return;
        }
        isShowEvaluate = true;
        evaluateLayout.setVisibility(View.VISIBLE);
        final RxTimerUtil rxTimerUtil = new RxTimerUtil();
        rxTimerUtil.timer(10000, new RxTimerUtil.IRxNext() {
            @Override
            public void onFinish() {
                submitEvaluate(room.links.survey + "?level=0");
                hideEvaluate();
            }

            @Override
            public void onTick(Long number) {
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final int[] imgResIds = new int[]{R.drawable.wx_ic_evaluate_1,
                R.drawable.wx_ic_evaluate_2,R.drawable.wx_ic_evaluate_3,
                R.drawable.wx_ic_evaluate_4, R.drawable.wx_ic_evaluate_5};
        final String[] strings = new String[]{"很差","较差", "一般","好", "很好"};
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // 评价选项条目：图标和文字
        class EvaluateViewHolder extends RecyclerView.ViewHolder {
            final ImageView iv;
            final TextView tv;

            EvaluateViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.iv);
                tv = itemView.findViewById(R.id.tv);
            }
        }

        recyclerView.setAdapter(new RecyclerView.Adapter<EvaluateViewHolder>() {
            @NonNull
            @Override
            public EvaluateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_evaluate, parent, false);
                return new EvaluateViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull final EvaluateViewHolder holder, final int position) {
                holder.iv.setImageResource(imgResIds[position]);
                holder.tv.setText(strings[position]);
                holder.tv.setTextColor(0xFF999999);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinding the previous choice resets its colors.
                        if (evaluatePosition != -1) {
                            notifyItemChanged(evaluatePosition);
                        }
                        rxTimerUtil.cancel();
                        evaluatePosition = position;
                        holder.tv.setTextColor(0xFFFFCF0D);
                        holder.iv.setScaleX(0.2f);
                        holder.iv.setScaleY(0.2f);
                        SpringAnimation fling = new SpringAnimation(holder.iv, DynamicAnimation.SCALE_X, 1f);
                        fling.getSpring().setStiffness(1500f);
                        fling.getSpring().setDampingRatio(0.5f);
                        fling.start();
                        SpringAnimation flingY = new SpringAnimation(holder.iv, DynamicAnimation.SCALE_Y, 1f);
                        flingY.getSpring().setStiffness(1500f);
                        flingY.getSpring().setDampingRatio(0.5f);
                        flingY.start();
                        fling.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                                hideEvaluate();
                            }
                        });
                        if (room.links != null && !TextUtils.isEmpty(room.links.survey)) {
                            submitEvaluate(room.links.survey + "?level=" + (position + 1));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return strings.length;
            }
        });
        findViewById(R.id.iv_evaluate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvaluate(room.links.survey + "?level=0");
                rxTimerUtil.cancel();
                hideEvaluate();
            }
        });
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        evaluateLayout.clearAnimation();
        evaluateLayout.startAnimation(animation);
    }

    private void submitEvaluate(String url) {
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .postEvaluate(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        Logger.d("提交评价成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d("提交评价失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void hideEvaluate() {
        // A hide already running is not restarted; the layout becomes gone when the animation
        // ends.
        if (isEvaluateAnim)
            return;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        evaluateLayout.clearAnimation();
        isEvaluateAnim = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                evaluateLayout.setVisibility(View.GONE);
                isEvaluateAnim = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        evaluateLayout.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The face-detection result unlocks the orientation. On success two tips appear and, after
        // 3 s, fade out over 500 ms, unless the activity is finishing.
        if (requestCode == FaceDetectRequestCode) {
            lockScreen(false);
            if (resultCode == RESULT_OK) {//检测成功，显示提示后淡出
                final View face_tips = findViewById(R.id.iv_face_tips);
                final View face_tips_2 = findViewById(R.id.iv_face_tips_2);
                face_tips.setVisibility(View.VISIBLE);
                face_tips_2.setVisibility(View.VISIBLE);
                face_tips.setAlpha(1f);
                face_tips_2.setAlpha(1f);
                final ValueAnimator animator = ObjectAnimator.ofFloat(1, 0);
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) animation.getAnimatedValue();
                        face_tips.setAlpha(alpha);
                        face_tips_2.setAlpha(alpha);
                        if (alpha == 0) {
                            face_tips.setVisibility(View.GONE);
                            face_tips_2.setVisibility(View.GONE);
                        }
                    }
                });
                face_tips.postDelayed(new Runnable() {
                    @Override
                    public void run() {//3秒后开始淡出
                        if (!isFinishing()) {
                            animator.start();
                        }
                    }
                }, 3000);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
