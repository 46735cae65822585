package com.jalrorix.wangxiao;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.DragView;
import com.othershe.nicedialog.BaseNiceDialog;
import io.reactivex.disposables.b;
import io.reactivex.e.a;
import io.reactivex.n;
import io.reactivex.o;
import io.reactivex.p;
import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.ui.widget.DanmakuView;
import org.reactivestreams.Subscription;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private static final String TAG = "WangXiaoActivity";
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private boolean allowStageFallback;
    private LottieAnimationView lottieAnimationView;

    private DragView zjBtn;
    private ZJHelper zjHelper;

    public static final int MODE_FULLSCREEN = 2;
    public static final int MODE_LANDSCRAPE = 1;
    public static final int MODE_PORTRAIT = 0;
    private static final int MSG_BACK_PRESS = 104;
    private static final int MSG_HIDE_SCORE_EXPLAIN = 106;
    private static final int MSG_HIDE_TIPS = 105;
    private static final int MSG_PING_TIMEOUT = 101;
    private static final int MSG_RECONNECT = 107;
    /**
     * With a 10 s ping interval, a 30 s pong timeout allows three intervals without an answer.
     */
    private static final long PING_INTERVAL = 10000L;
    private static final long PONG_TIMEOUT = 30000L;
    private static final int RACE_STATE_ALL_RESULT = 4;
    public static final int RACE_STATE_NONE = 0;
    public static final int RACE_STATE_PREPARE = 1;
    public static final int RACE_STATE_RACING = 2;
    public static final int RACE_STATE_RESULT = 3;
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
     * Index i holds the drawable for i + 1 seconds, so a count of n reads index n - 1, valid for n
     * from 1 to 10.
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
    private BaseNiceDialog baseNiceDialog;
    private CameraFragment cameraFragment;
    private ViewGroup cameraLayout;
    private ChangeLineHelper changeLineHelper;
    private long changeLineTime;
    private long classTimeAfterRelaxStartAt;
    private ViewGroup contentLayout;
    private long delayTime;
    private int errorTimes;
    private ViewGroup evaluateLayout;
    private Video first_video;
    private long first_video_start;
    private int fixTimes;
    public long focus;
    private BaseFragment fullscreenFragment;
    private boolean hasSchedule;
    private ViewGroup imLayout;
    private InteruptResultHelper interuptResultHelper;
    private boolean isAllBaned;
    private boolean isBackPressed;
    boolean isConnected;
    private boolean isEvaluateAnim;
    private boolean isFaceDetect;
    private boolean isFirstTime;
    private boolean isShareBitmapBuild;
    private boolean isShowCard;
    private boolean isShowEvaluate;
    private ImageView ivCountDown;
    private ImageView ivLiftCardTips;
    private long lastTotalBytes;
    private long leftInterruptTime;
    private BaseFragment liveFragment;
    private ViewGroup liveLayout;
    private boolean mCanShowGuide;
    private b mDisposable;
    private MainFragment mainFragment;
    private MainImFragment mainImFragment;
    private boolean needInitStage;
    private boolean needUploadLog;
    private int netSpeed;
    private b pingDisposable;
    List<PkResult> pkSummaryData;
    private int pongReceived;
    private Subscription preloadDisposable;
    private int raceCountdown;
    private long raceDelay;
    private Races.Result[] raceResults;
    private long raceTimestamp;
    private Races races;
    private long reconnectDelayTime;
    private ViewGroup rootLayout;
    private Schedule schedule;
    private SelectUserFragment selectUserFragment;
    private boolean shouldFullscreen;
    private boolean showTipsLater;
    private SlidingTabLayout slidingTabLayout;
    private PageAdapter tabAdapter;
    private ViewGroup tabLayout;
    private int tabPosition;
    private ViewPager tabVp;
    private long tempUserCompare;
    boolean timeChecked;
    private TvPlayFragment tvPlayFragment;
    public boolean useSysPlayer;
    public long userPresent;
    private ViewGroup userSelectLayout;
    private long videoAfterRelaxStartAt;
    private ExoVideoFragment videoFragment;
    private FrameLayout viewCountDownLayout;
    private boolean isUserSelectShow = false;
    private List<JsonObject> flowerInfoList = new ArrayList<>();
    /**
     * -1 means no race entry is selected yet.
     */
    private int currentRaceIndex = -1;
    private int race_state = 0;
    /**
     * -1 means no evaluation position is set yet.
     */
    private int evaluatePosition = -1;
    private int FaceDetectRequestCode = 32;

    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlocking is skipped while fullscreen is forced, so the lock stays on until that
            // ends.
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    // 取出队列中的下一条送花消息，展示到聊天和弹幕
    private Runnable flowerRunnable = new Runnable() {
        @Override
        public void run() {
            // The head entry is removed before the room and user lookups, so an entry whose room
            // or users cannot be found is discarded. handleFlowerDelay is reached only after a
            // message was shown.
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
        ws_url = intent.getStringExtra("ws_url");
        race_url = intent.getStringExtra("race_url");
        // The socket URL is also saved in shared preferences under "wx_ws_url", so it can be read
        // outside this intent.
        PreferenceUtil.setSharePref(this, "wx_ws_url", ws_url);
        start_time = Utils.parseTimeString2(intent.getStringExtra("start_at"));
        im_group_id = intent.getStringExtra("im_group_id");
        String http_urls_str = intent.getStringExtra("http_urls");
        // Keys are copied in this order; if one is missing or not a string, the exception stops
        // the copy there and the keys already put stay in http_urls. A bad value is only logged
        // and the activity carries on.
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
            // Drops the saved fragment state before super.onCreate so the support FragmentActivity
            // restores no old fragments. Every fragment here is rebuilt with replace() during
            // init, and restored copies would sit beside the new ones.
            savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
        }
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole class.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Volume keys adjust the music stream even when nothing is playing.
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
        ViewStub vsLayoutZj = (ViewStub) findViewById(R.id.vs_layout_zj);
        zjBtn = findViewById(R.id.zj_btn);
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
        // The danmaku helper is a shared instance; binding points it at this activity's view.
        DanMuHelper.getInstance().bind(danmakuView);

        tipsView = findViewById(R.id.tips_text);
        tvScoreExplain = findViewById(R.id.tvScoreExplain);


        changeLineHelper = new ChangeLineHelper(this);

        ViewStub vsLayout = findViewById(R.id.interrupt_result_frame);
        interuptResultHelper = new InteruptResultHelper(this, vsLayout);
        ivLiftCardTips = findViewById(R.id.iv_lift_card_tips);


        lottieAnimationView = findViewById(R.id.lottie_layer_name);
        log(">>>>>网校进入");
        // init runs only after every view above is found, since its phases use these fields.
        init();
        playWelcome();
        printNetSpeed();
    }

    private void checkAudioPermission() {
        // Only below API 23, where no runtime permission can be queried, the permission is judged
        // by a test recording. A positive testAudio result counts as granted, and a
        // RuntimeException from the probe counts as denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            n.create(new p<Void>() {
                @Override
                public void subscribe(o<Void> e) throws Exception {
                    try {
                        initAudioUtil(null);
                        boolean success = testAudio() > 0;
                        audioPermission = success;
                    } catch (RuntimeException e1) {
                        audioPermission = false;
                    }
                }
            }).subscribeOn(a.b()).subscribe();
        }
    }

    private void init() {
        updateLoading("正在初始化...");
        initDebug();
        // The layout is set for the current orientation before the first init phase adds
        // fragments.
        changeLayout(isPortrait());
        sendInitMessage(1, 200);
    }

    private static final int MSG_INIT = 102;
    private static final int MSG_NET_TRAFFIC = 108;

    /**
     * The init phase travels in arg1. init() posts phase 1 after 200 ms, phase 1 posts phase 2
     * after 500 ms, and phase 2 posts phase 3 after 1000 ms. Phase 3 therefore starts about 1.7 s
     * after onCreate at the earliest.
     */
    private void sendInitMessage(int type, long delay) {
        Message msg = handler.obtainMessage(MSG_INIT, type, 0);
        handler.sendMessageDelayed(msg, delay);
    }

    private void handleInitMessage(int type) {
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
            // With no network this returns before phase 3 is posted, so initEngine is never
            // reached; the only way out is the dialog, which finishes the activity.
            if (!NetworkUtil.isNetworkConnected(this)) {
                showDialog("提示", "没有网络，请检查网络连接", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return;
            }
            // On a mobile network startWs waits for the user to press continue. IM login, danmaku
            // setup and phase 3 below still run at once, whatever the user answers.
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
            initEngine();
        }
    }

    /**
     * Reuses the open loading dialog when there is one. Otherwise it opens a cancelable one, and
     * cancelling it finishes the activity.
     */
    private void updateLoading(String message) {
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
        long userId = Utils.getLongLoginUserId(this);
        Room room  = getRoomData();
        boolean isInstructor = room != null && room.getUser(userId).isInstructor();
        // The button shows only for an instructor, and never while fullscreen is forced.
        int visibility = (isInstructor && !forceFullscreen) ? View.VISIBLE : View.GONE;
        zjBtn.setVisibility(visibility);
    }


    private void initMainFrame() {
        mainFragment = MainFragment.newInstance();
        // commitAllowingStateLoss is used because this runs from a delayed message that can arrive
        // after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, mainFragment).commitAllowingStateLoss();
    }

    private void initMainImFrame() {
        mainImFragment = MainImFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.im_frame, mainImFragment).commitAllowingStateLoss();
    }

    private void initPortraitTab() {
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not recreate the tab fragments.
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
                TabImFragment imFragment = tabAdapter.getImFragment();
                if (position == 2 && imFragment != null) {
                    imFragment.updateImUi();
                }
                if (imFragment != null) {
                    // Input is reset on every page change, not only when leaving the chat tab.
                    imFragment.resetInput();
                }
                setTabPosition(position);
                // 位置引导
                try {
                    // Guides are shown only when a lesson id is set and the IM tab exists. Any
                    // guide exception is swallowed so a tab switch never fails because of it.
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

        // setViewPager already moves the tab strip with the pager. This listener handles the other
        // direction, moving the pager when a tab is tapped.
        slidingTabLayout.setOnTabSelectListener(new com.flyco.tablayout.a.a() {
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
        // No camera on devices without one or on old devices. Repeated calls are no-ops while a
        // fragment exists.
        if (!hasCamera || isOldDevice()) return;
        if (cameraFragment != null) return;
        Logger.e(TAG, "初始化相机");
        // The fragment starts with face detection on only if the current stage is STAGE_VIDEO.
        // notifyVideoState updates it on later stage changes.
        cameraFragment = CameraFragment.newInstance(isCurrentStage(STAGE_VIDEO));
        getSupportFragmentManager().beginTransaction().replace(R.id.camera_frame, cameraFragment).commitAllowingStateLoss();
    }

    private void destroyCamera() {
        if (cameraFragment == null) return;
        Logger.e(TAG, "销毁相机");
        getSupportFragmentManager().beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
        // Clearing the field lets a later initCamera create a fresh fragment; initCamera returns
        // early while the field is set.
        cameraFragment = null;
    }

    public void stopCamera() {
        if (cameraFragment != null) {
            cameraFragment.stopCamera(true);
        }
    }

    public void startCamera() {
        if (cameraFragment == null) {
            return;
        }
        // The start is delayed by 500 ms. The fragment is checked again when the runnable runs,
        // because destroyCamera may have cleared it in between.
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
        // Face detection stays on only for STAGE_VIDEO; every other stage, null included, turns it
        // off.
        cameraFragment.setFaceDetecting(TextUtils.equals(stage, STAGE_VIDEO));
    }

}
