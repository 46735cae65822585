/*
 * Shows today's lessons in a carousel with a countdown, fetches class schedules from the server,
 * and drives lesson-video downloads through CacheManager. The volatile stage field records which
 * path is active: start-up auto-check, local selection and download events from EventBus, or
 * controller commands that arrive through ControlClient.MessageHandler. Controller commands
 * trigger schedule fetches, a 10-second download poll and progress reports back to the sender.
 * Local download broadcasts update per-lesson progress, mark completions, report readiness to the
 * server and are forwarded to MainService. Progress, storage and error results are shared through
 * fields and read by computeTargetState and the assist screens it opens.
 */
package com.valletix.appstudent.ui.student;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.cache.VsDownloadInfo;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.AliasProgressBean;
import com.valletix.appstudent.holder.AssignAliasBean;
import com.valletix.appstudent.holder.ClassIdsBean;
import com.valletix.appstudent.holder.DemoClassIdHolder;
import com.valletix.appstudent.holder.DownloadErrorEvent;
import com.valletix.appstudent.holder.DownloadStartedEvent;
import com.valletix.appstudent.holder.ScheduleSentEvent;
import com.valletix.appstudent.holder.StorageFullEvent;
import com.valletix.appstudent.holder.EnableHolder;
import com.valletix.appstudent.holder.EntityHolder;
import com.valletix.appstudent.holder.RouteHolder;
import com.valletix.appstudent.holder.UserLoginBean;
import com.valletix.appstudent.model.KeyNamePair;
import com.valletix.appstudent.service.MainService;
import com.valletix.appstudent.ui.assist.LoginActivity;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.appstudent.util.AppSetup;
import com.valletix.appstudent.util.DeviceInfoHelper;
import com.valletix.appstudent.view.XCircleIndicator;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheDirs;
import com.jalrorix.videocache.file.FileNameGenerator;
import com.jalrorix.wangxiao.ChangeLineHelper;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TodayLessonActivity extends AbsFunctionActivity implements ControlClient.MessageHandler {

    //阶段，0：远程检查 1：本地单击自动获取计划 2：本地单击自动开始下载 3：管控获取计划 4：管控开始下载
    private volatile int stage;

    /**
     * Whole-number percentage from computeProgress over pendingEntities; it is sent to the
     * controller and passed to the running assist screen.
     */
    private int overallProgress;

    /**
     * Set by computeTargetState: 0 still downloading, 1 everything finished, 3 storage full, 4
     * download error. Later checks overwrite earlier ones, so an error outranks a full disk. A
     * value of 1 makes refreshControl stop the poll loop.
     */
    private int targetState;

    /**
     * Set by checkStorage. While it is true, the controller poll keeps reporting but does not
     * start downloads.
     */
    private boolean storageFull;

    /**
     * Becomes true on a state-5 broadcast and is cleared when any download reports state 2
     * (started).
     */
    private boolean downloadError;

    private Disposable timeDisposable;

    private Disposable uploadDisposable;

    private Disposable routeDisposable;

    private Disposable scheduleDisposable;

    /**
     * The 10-second controller loop. It is disposed when targetState reaches 1, when a new
     * controller assignment arrives, on stopSchedule, and in onDestroy.
     */
    private Disposable pollDisposable;

    private Disposable cacheDisposable;

    /**
     * Only one countdown ticks at a time. updateCountdown disposes the previous one before it
     * subscribes a new one.
     */
    private Disposable countdownDisposable;

    /**
     * Replaced on every progress broadcast, so only the most recent scan of the lesson lists
     * reaches the adapter.
     */
    private Disposable progressDisposable;

    private Disposable completeDisposable;

    private Disposable demoDisposable;

    private TodayLessonAdapter adapter;

    /**
     * 0 keeps progress updates on todayLessons and the carousel. After a non-auto schedule fetch,
     * updateAssignState sets it to 1 to 3 according to how close the unfinished pending lessons
     * are. It is also reported to the controller.
     */
    private int assignState = 0;

    /**
     * Cached lessons whose date is today, with demoLessons inserted at the front. This is the list
     * the carousel shows, and refreshLessonViews rebuilds it.
     */
    private List<VsCacheEntity> todayLessons;

    /**
     * All lessons from the latest fetch made without auto-download. It stays null until such a
     * fetch succeeds, which sends onLocalSchedule and handleSchedule down their early-exit paths.
     */
    private List<VsCacheEntity> lessonList;

    /**
     * The lessons startDownloads will request. filterDownloadable rebuilds it, and checkStorage
     * may replace it with a narrower bucket.
     */
    private List<VsCacheEntity> pendingEntities = new ArrayList<>();

    /**
     * Trial lessons from loadDemoSchedule. They are marked finished and shown, so
     * filterDownloadable never queues them.
     */
    private List<VsCacheEntity> demoLessons = new ArrayList<>();

    /**
     * Lets the app receive multicast WiFi packets, which the platform otherwise filters out. It is
     * held from initWifiAndReceivers until onDestroy.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Adapter position of the last entity whose progress changed, or -1 when that entity is not in
     * todayLessons.
     */
    private int progressIndex = -1;

    private int completeIndex = -1;

    private DeviceInfoHelper.DeviceInfo deviceInfo;

    /**
     * Sender of the latest controller "schedule" poll. refreshControl sends an unprompted report
     * only after this is set.
     */
    private InetAddress controllerAddress;

    /**
     * Class-id array of the last successful fetchSchedules. A repeated local or controller
     * assignment with an equal array in the same stage is ignored.
     */
    private JsonArray lastClassIds;

    private BroadcastReceiver downloadReceiver;

    private WifiReceiver wifiReceiver;

    /**
     * Empty until the controller supplies one in a "schedule" or "assignAlias" message. Every
     * controller report and assist screen carries it.
     */
    private String alias = "";

    /**
     * Last speed from a state-3 broadcast. computeProgress logs it divided by 1024 twice under a
     * megabytes-per-second label.
     */
    private float downloadSpeed;

    private XCircleIndicator indicator;

    private ImageView noLessonImage;

    private TextView noLessonText;

    private Group lessonGroup;

    private View loginLayout;

    private DiscreteScrollView scrollView;

    /**
     * video_url of the first failed download since the last progress broadcast. switchRoute
     * re-points only the cache entries for this video, and does nothing while it is null.
     */
    private String errorVideoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_today_lesson);
        AppSetup.setup(this);
        // The order matters: views are bound before initPager uses scrollView, and the adapter
        // exists before loadTodaySchedules calls refreshLessonViews and updateCountdown.
        bindViews();
        ensureCacheDirectory();
        initPager();
        // Sets stage 0. If a schedule fetch follows, its success or failure ends in autoDownload.
        loadTodaySchedules();
        initWifiAndReceivers();
        loadRoutes();
        checkServerTime();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletix.jalrorix.action_vscache_download");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.valletix.jalrorix.action_vscache_download".equals(intent.getAction())) {
                    VsDownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");
                    // Broadcasts without an entity id are dropped before the switch and are not
                    // forwarded to MainService.
                    if (downloadInfo.entityId == -1) {
                        return;
                    }
                    // State codes as handled here: 2 started, 3 progress, 4 finished, 5 error.
                    switch (downloadInfo.state) {
                        case 2:
                            LoggerUtil.e("开始下载");
                            downloadError = false;
                            // In the start-up check stage, a download that starts again closes the
                            // auto-state dialog opened by an earlier error.
                            if (stage == 0) {
                                //finish 自动检查弹窗
                                Activity activity = ApiUrls.findActivity(AutoStateActivity.class.getName());
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else if (stage == 2){
                                EventBus.getDefault().post(new DownloadStartedEvent());
                            } else if (stage == 4) {
                                // Passing false makes refreshControl also report to the
                                // controller, if one is known.
                                refreshControl(false);
                            }
                            break;
                        case 3:
                            errorVideoUrl = null;
                            downloadSpeed = downloadInfo.speed;
                            updateProgress(downloadInfo.url, downloadInfo.progressPercent);
                            break;
                        case 4:
                            // Looked up by the broadcast's entity id. Setting progress to 100 here
                            // makes reportReadyStatus send status 1.
                            final VsCacheEntity entity = CacheManager.getInstance().getEntity(TodayLessonActivity.this, downloadInfo.entityId);
                            entity.progress = 100;
                            notifyCompleted(downloadInfo.url);
                            reportReadyStatus(entity);
                            if (stage == 4) {
                                refreshControl(false);
                            }
                            break;
                        case 5:
                            downloadError = true;
                            LoggerUtil.e("下载出错：" + downloadInfo.errorMessage + ", errCode = " + downloadInfo.errorCode + ", currentStage = " + stage);
                            // In the start-up stage an error opens the auto-state screen with
                            // state 2. The local and controller stages signal it through an
                            // EventBus event or a controller report instead.
                            if (stage == 0) {
                                openAutoState(2);
                            } else if (stage == 2) {
                                EventBus.getDefault().post(new DownloadErrorEvent());
                            } else if (stage == 4) {
                                refreshControl(false);
                            }
                            // Only the first failure is kept until a progress broadcast clears it,
                            // so switchRoute targets the video that failed first.
                            if (errorVideoUrl == null) {
                                errorVideoUrl = downloadInfo.videoUrl;
                            }
                            // One failure stops every download. The controller poll or a route
                            // switch starts them again.
                            CacheManager.getInstance().cancelAll();
                            break;
                        default:
                            break;
                    }
                    // Every broadcast with an entity id, whatever its state, is passed on to
                    // MainService with the same extras.
                    Intent serviceIntent = new Intent(context, MainService.class);
                    serviceIntent.setAction("com.valletix.appstudent.action.CACHE_EVENT");
                    serviceIntent.putExtras(intent.getExtras());
                    context.startService(serviceIntent);
                }
            }
        };
        // Registered on the app-local broadcast bus. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
    }

    //展示今天的课，并获取课程表
    private void loadTodaySchedules() {
        // Entering stage 0 makes download errors open the auto-state screen and makes a fetch
        // failure fall back to autoDownload.
        stage = 0;
        refreshLessonViews();
        // Ids come from todayLessons, including demo lessons, and duplicates are kept.
        List<String> classIds = new ArrayList<>();
        for (VsCacheEntity entity : todayLessons) {
            classIds.add(String.valueOf(entity.vs_class_id));
        }
        Type listType = new TypeToken<List<String>>() {}.getType();
        JsonArray array = new Gson().toJsonTree(classIds, listType).getAsJsonArray();
        // With no lessons for today, no fetch is made, so no auto-download runs on start-up.
        if (array.size() == 0) {
            return;
        }
        fetchSchedules(array, true);
    }

    private void refreshLessonViews() {
        // Only the size of the full cache is used: the login prompt appears only when nothing is
        // cached and nothing is scheduled today.
        List<VsCacheEntity> entities = CacheManager.getInstance().listAll(TodayLessonActivity.this);
        todayLessons = queryTodayLessons();
        todayLessons.addAll(0, demoLessons);
        if (todayLessons.size() + entities.size() == 0) {
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
            if (todayLessons.size() == 0) {
                lessonGroup.setVisibility(View.GONE);
                noLessonImage.setVisibility(View.VISIBLE);
                noLessonText.setVisibility(View.VISIBLE);
            } else {
                lessonGroup.setVisibility(View.VISIBLE);
                noLessonImage.setVisibility(View.GONE);
                noLessonText.setVisibility(View.GONE);
                indicator.setPageCount(todayLessons.size());
                adapter.setLessons(todayLessons);
                // The carousel starts at position 0, so the countdown is started for the first
                // lesson.
                updateCountdown(System.currentTimeMillis(), todayLessons.get(0).schedule_start.getTime(), 0);
            }
        }
    }

    //接收试听课class_id
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadDemoSchedule(DemoClassIdHolder demoHolder) {
        JsonArray array = demoHolder.getDemo_class_id();
        String endPoint = ApiUrls.getBaseUrl() + "class_future_schedule";
        // Same endpoint as fetchSchedules, but with days=-1 instead of 7.
        String url = endPoint + "?vs_class_ids=" + Uri.encode(array.toString()) + "&days=-1";
        demoDisposable = ApiHandler.getBaseApi().commonJsonGet(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        String retCode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            // The old demo list is cleared only on success, so a failed request
                            // leaves earlier demo lessons on screen.
                            demoLessons.clear();
                            // schedule_start and the other date fields are parsed with this
                            // pattern.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonArray allList = response.get("data").getAsJsonObject().get("list").getAsJsonArray();
                            for (JsonElement allElement : allList) {
                                JsonArray scheduleArray = allElement.getAsJsonObject().get("schedules").getAsJsonArray();
                                String date = allElement.getAsJsonObject().get("date").getAsString();
                                for (JsonElement element : scheduleArray) {
                                    VsCacheEntity entity = gson.fromJson(element, VsCacheEntity.class);
                                    // Each schedule gets the date of the day group that holds it.
                                    entity.date = date;
                                    demoLessons.add(entity);
                                }
                            }
                            prepareDemoDownloads();
                        } else {
                            String description = response.get("description").getAsString();
                            LoggerUtil.e(description);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable, throwable.getMessage());
                    }
                });
    }

    private void prepareDemoDownloads() {
        for (VsCacheEntity entity : demoLessons) {
            // Same route-free URL and file-name scheme as prepareEntities, so a demo lesson points
            // at the file a regular download of that video would produce.
            String realVideoUrl = ChangeLineHelper.getUrlWithoutRoute(TodayLessonActivity.this, entity.video_url);
            FileNameGenerator fileNameGenerator = new FileNameGenerator();
            final String localPath = fileNameGenerator.generate(realVideoUrl);
            final File file = new File(VideoCacheDirs.getCacheDir(TodayLessonActivity.this), localPath);
            // Progress 100, state 4 and show=true display the lesson as ready, and
            // filterDownloadable skips it. Nothing is written to CacheManager.
            entity.progress = 100;
            entity.state = 4;
            entity.filePath = file.getAbsolutePath();
            entity.download_url = realVideoUrl;
            entity.show = true;
        }
        // Rebuilding todayLessons puts the new demo list in front of today's cached lessons.
        refreshLessonViews();
    }

    //获取当前时间课程
    private List<VsCacheEntity> queryTodayLessons() {
        Date date = new Date(System.currentTimeMillis());
        // Uses the device time zone. The fixed locale keeps the digits in the yyyy-MM-dd key that
        // listByDate matches.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateString = format.format(date);
        return CacheManager.getInstance().listByDate(this, dateString);
    }

    //确保cache文件夹已创建
    private void ensureCacheDirectory() {
        File dir = VideoCacheDirs.getCacheDir(TodayLessonActivity.this);
        if (!dir.exists()) {
            Logger.e("缓存文件夹不存在，创建");
            dir.mkdirs();
        }
    }

    private void initPager() {
        adapter = new TodayLessonAdapter();
        // After the adapter is attached, change animations are turned off, so the payload
        // notifyItemChanged calls from the countdown and progress updates rebind in place without
        // a cross-fade.
        scrollView.setAdapter(adapter);
        ((DefaultItemAnimator)scrollView.getItemAnimator()).setSupportsChangeAnimations(false);
        scrollView.setItemTransitionTimeMillis(150);
        scrollView.setItemTransformer(new CenterScaleTransformer(getApplicationContext(), true));
        scrollView.setOffscreenItems(6);
        scrollView.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder currentItemHolder, int adapterPosition) {
                indicator.setCurrentPage(adapterPosition);
                // The listener can fire before todayLessons has any items.
                if (todayLessons != null && todayLessons.size() > 0) {
                    updateCountdown(System.currentTimeMillis(), todayLessons.get(adapterPosition).schedule_start.getTime(), adapterPosition);
                }
            }
        });
    }

    //倒计时
    private void updateCountdown(long now, final long target, final int index) {
        // Holders are indexed by adapter position. A holder that is not yet bound means no
        // countdown for that item.
        final TodayLessonAdapter.TodayLessonViewHolder[] viewHolders = adapter.getHolders();
        if (viewHolders == null || viewHolders.length == 0) {
            return;
        }
        if (viewHolders[index] == null) {
            return;
        }
        // Disposing first ensures that moving the carousel leaves only the new item's countdown
        // running.
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String nowDate = format.format(now);
        String targetDate = format.format(target);
        final TextView countdownView = viewHolders[index].durationText;
        if (countdownView == null) {
            return;
        }
        // A countdown runs only when the lesson starts on the same calendar day as now. Otherwise
        // the item keeps whatever the adapter bound.
        if (TextUtils.equals(nowDate, targetDate)) {
            if (target > now) {
                Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                countdownDisposable = d;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                // The remaining time is recomputed from the wall clock on each
                                // tick, so missed ticks do not build up drift.
                                long diff = target - System.currentTimeMillis();
                                // At zero the timer stops and the item is rebound through a post.
                                // The current tick still writes its non-positive diff to the text
                                // first.
                                if (diff <= 0) {
                                    countdownDisposable.dispose();
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemChanged(index, todayLessons.get(index));
                                        }
                                    });
                                }
                                // Within 15 minutes (900,000 ms) the button label changes. For
                                // example, a start at 10:00 with the time now 9:46 gives diff
                                // 840,000, and the label switches.
                                if (diff <= 15 * 60 * 1000) {
                                    viewHolders[index].startText.setText("去上课");
                                }
                                // The int cast is enough because a same-day diff is under
                                // 86,400,000 ms.
                                countdownView.setText(Utils.formatCountDownTime((int) diff));
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } else {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(index, todayLessons.get(index));
                    }
                });

            }
        }
    }

    //更新进度
    private void updateProgress(final String url, final int progress) {
        if (progressDisposable != null && !progressDisposable.isDisposed()) {
            progressDisposable.dispose();
        }
        progressDisposable = Observable.create(new ObservableOnSubscribe<VsCacheEntity>() {
            @Override
            public void subscribe(ObservableEmitter<VsCacheEntity> e) throws Exception {
                // Several entities can share one download_url, so every match is updated. Only the
                // today path emits entities for the carousel; after a fetch without auto-download,
                // only lessonList is updated.
                if (assignState == 0) {
                    if (todayLessons != null) {
                        for (int i = 0; i < todayLessons.size(); i++) {
                            VsCacheEntity entity = todayLessons.get(i);
                            if (TextUtils.equals(url, entity.download_url)) {
                                entity.progress = progress;
                                e.onNext(entity);
                            }
                        }
                    }
                } else {
                    if (lessonList != null) {
                        for (int i = 0; i < lessonList.size(); i++) {
                            VsCacheEntity entity = lessonList.get(i);
                            if (TextUtils.equals(url, entity.download_url)) {
                                entity.progress = progress;
                            }
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<VsCacheEntity>() {
            @Override
            public void accept(VsCacheEntity entity) throws Exception {
                // indexOf uses VsCacheEntity equality to find the carousel position. The adapter
                // is notified only while assignState is still 0.
                progressIndex = todayLessons.indexOf(entity);
                if (adapter != null && progressIndex != -1 && assignState == 0) {
                    adapter.notifyItemChanged(progressIndex, entity);
                }
            }
        });
    }

    //通知下载完成
    private void notifyCompleted(final String url) {
        if (completeDisposable != null && !completeDisposable.isDisposed()) {
            completeDisposable.dispose();
        }
        completeDisposable = Observable.create(new ObservableOnSubscribe<VsCacheEntity>() {
            @Override
            public void subscribe(ObservableEmitter<VsCacheEntity> e) throws Exception {
                // Unlike updateProgress, this scans todayLessons whatever assignState is.
                if (todayLessons != null) {
                    for (int i = 0; i < todayLessons.size(); i++) {
                        VsCacheEntity entity = todayLessons.get(i);
                        if (TextUtils.equals(url, entity.download_url)) {
                            entity.progress = 100;
                            e.onNext(entity);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<VsCacheEntity>() {
            @Override
            public void accept(VsCacheEntity entity) throws Exception {
                completeIndex = todayLessons.indexOf(entity);
                if (adapter != null && completeIndex != -1) {
                    adapter.notifyItemChanged(completeIndex, entity);
                }
            }
        });
    }

    private void autoDownload() {
        // Auto-download is skipped while any lesson is running or starts within 15 minutes.
        if (!noUpcomingLesson(todayLessons)) {
            return;
        }
        LoggerUtil.e("自动下载");
        // Built from todayLessons, so only today's and demo lessons are considered, and demo
        // lessons are filtered out.
        pendingEntities = filterDownloadable(todayLessons);
        startDownloads();
    }

    private void initWifiAndReceivers() {
        deviceInfo = DeviceInfoHelper.getDeviceInfo();
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            multicastLock = manager.createMulticastLock("student");
            multicastLock.acquire();
        }
        // The control client is identified by the device id and is stopped in onDestroy.
        ControlClient.getInstance().start(deviceInfo.devId);
        ControlClient.getInstance().startOnlineCheck();
        LoggerUtil.e("应用版本号: " + Utils.getVersionCode(this));
        if (manager != null) {
            WifiInfo info = manager.getConnectionInfo();
            String wifiName = info.getSSID();
            // getSSID wraps UTF-8 names in quotes. For example, "\"Room1\"" becomes Room1. The
            // name is used only for the log.
            if (wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                wifiName = wifiName.substring(1, wifiName.length() - 1);
            }
            LoggerUtil.e("wifi名称: " + wifiName);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiReceiver = new WifiReceiver();
        // Listens for connectivity changes with a context receiver, which onDestroy unregisters.
        registerReceiver(wifiReceiver, filter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiState(EnableHolder holder) {
        LoggerUtil.e("wifi状态: " + holder.isEnable());
        // Listening restarts only when WiFi is enabled. Nothing is stopped when it is disabled.
        if (holder.isEnable()) {
            ControlClient.getInstance().startListening();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonUpdate(EntityHolder holder) {
        // Copies the new start and end times into the first today lesson with the same
        // schedule_id. lessonList and the cache are not touched.
        for (VsCacheEntity entity : todayLessons) {
            if (entity.schedule_id == holder.entity.schedule_id) {
                entity.schedule_start = holder.entity.schedule_start;
                entity.schedule_end = holder.entity.schedule_end;
                entity.schedule_real_end = holder.entity.schedule_real_end;
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the ControlClient handler each time it returns to the
        // foreground. The rebind then shows progress that was set while it was paused.
        ControlClient.getInstance().setMessageHandler(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessage(InetAddress sender, JsonObject json) {
        // Every message must carry "type". The first five cases also expect a "data" object.
        String type = json.get("type").getAsString();
        switch (type) {
            //下发计划 (管控)
            case "assignSchedule":
                handleAssignSchedule(sender, json.get("data").getAsJsonObject());
                break;
            //轮询请求状态 (管控)
            case "schedule":
                handleSchedule(sender, json.get("data").getAsJsonObject());
                break;
            //要求绑定手机 (管控)
            case "assignAlias":
                handleAssignAlias(json.get("data").getAsJsonObject());
                break;
            //手机登录
            case "login":
                handleLogin(json.get("data").getAsJsonObject());
                break;
            //手机退出
            case "logout":
                handleLogout(json.get("data").getAsJsonObject());
                break;
            //平板屏幕点亮
            case "lightDevice":
                lightScreen();
                break;
            //平板强制下课(管控)
            case "stopSchedule":
                stopAssign();
                break;
            //平板强制关机
            case "close":
                closeDevice();
                break;
            default:
                break;
        }
    }

    private void stopAssign() {
        // Stops all downloads and the poll, closes both assist screens and stops pinging. stage is
        // left as it was, so a later assignment with the same class ids in stage 3 is not fetched
        // again.
        CacheManager.getInstance().cancelAll();
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        Activity interruptActivity = ApiUrls.findActivity(AssistInterruptActivity.class.getName());
        if (interruptActivity != null) {
            interruptActivity.finish();
        }
        Activity runningActivity = ApiUrls.findActivity(AssistRunningActivity.class.getName());
        if (runningActivity != null) {
            runningActivity.finish();
        }
        ControlClient.getInstance().stopPing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalAssign(ClassIdsBean bean) {
        JsonArray classIds = bean.getClassIds();
        // A repeated local request with the same ids while in stage 1 is ignored. lastClassIds
        // changes only on a successful fetch, so a failed one can be retried with the same ids.
        if (stage == 1 && classIds.equals(lastClassIds)) {
            return;
        }
        stage = 1;
        LoggerUtil.e("本机下载课表");
        // Running downloads are cancelled before the new schedule replaces the old one.
        CacheManager.getInstance().cancelAll();
        fetchSchedules(classIds, false);
    }

    private void handleAssignSchedule(InetAddress sender, JsonObject data) {
        // Pings the controller and reports the alias, the total and free bytes of the cache
        // volume, the device model and the platform.
        ControlClient.getInstance().startPing(sender);
        File cacheDir = VideoCacheDirs.getCacheDir(this);
        ControlClient.getInstance().reportDevice(sender, alias, String.valueOf(cacheDir.getTotalSpace()), String.valueOf(cacheDir.getFreeSpace()), deviceInfo.deviceModel, "android");
        // The "schedules" key holds class ids. A new fetch, with cancel and poll stop, happens
        // unless stage is already 3 with an equal id array.
        JsonArray classIds = data.get("schedules").getAsJsonArray();
        //一旦开始下载，不再重复下载
        if (stage != 3 || !classIds.equals(lastClassIds)) {
            stage = 3;
            CacheManager.getInstance().cancelAll();
            if (pollDisposable != null) {
                pollDisposable.dispose();
            }
            fetchSchedules(classIds, false);
        }
        // Reports the assignState left by the last completed fetch, because the fetch started just
        // above answers later.
        if (assignState != 0) {
            ControlClient.getInstance().reportSchedule(sender, alias, assignState);
        }
    }

    //获取课程表
    private void fetchSchedules(JsonArray classIds, final boolean autoDownload) {
        String endPoint = ApiUrls.getBaseUrl() + "class_future_schedule";
        // Asks for the next 7 days of schedules for the given classes.
        String url = endPoint + "?vs_class_ids=" + Uri.encode(classIds.toString()) + "&days=7";
        LoggerUtil.e(url);
        scheduleDisposable = ApiHandler.getBaseApi().commonJsonGet(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        String retCode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            //获取classIds成功
                            lastClassIds = classIds;
                            saveClassIds(classIds);

                            List<VsCacheEntity> entities = new ArrayList<>();
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            JsonArray allList = response.get("data").getAsJsonObject().get("list").getAsJsonArray();
                            for (JsonElement allElement : allList) {
                                JsonArray scheduleArray = allElement.getAsJsonObject().get("schedules").getAsJsonArray();
                                String date = allElement.getAsJsonObject().get("date").getAsString();
                                for (JsonElement element : scheduleArray) {
                                    VsCacheEntity entity = gson.fromJson(element, VsCacheEntity.class);
                                    entity.date = date;
                                    entities.add(entity);
                                }
                            }
                            // Every schedule from every day group goes through prepareEntities
                            // before any download decision.
                            applySchedules(entities, autoDownload);
                        } else {
                            String description = response.get("description").getAsString();
                            Utils.toast(TodayLessonActivity.this, description);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable, throwable.getMessage());
                        Utils.toast(TodayLessonActivity.this, "网络连接异常");
                        // In the start-up stage a network failure still auto-downloads from the
                        // lessons already cached for today.
                        if (stage == 0) {
                            autoDownload();
                        }
                    }
                });
    }

    private void applySchedules(List<VsCacheEntity> entities, boolean autoDownload) {
        // prepareEntities merges the fetch into the cache and refreshes the carousel. The auto
        // path then works from the rebuilt todayLessons.
        List<VsCacheEntity> lessons = prepareEntities(entities);
        if (autoDownload) {
            autoDownload();
        } else {
            lessonList = lessons;
            // Cleanup runs on an io thread while pendingEntities and assignState are computed from
            // the new lessonList.
            cleanupStaleCache();
            pendingEntities = filterDownloadable(lessonList);
            updateAssignState();
        }
    }

    private void cleanupStaleCache() {
        // Observable.just evaluates listAll on the calling thread. Only the file checks and
        // deletions run on io.
        cacheDisposable = Observable.just(CacheManager.getInstance().listAll(this))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Consumer<List<VsCacheEntity>>() {
                    @Override
                    public void accept(List<VsCacheEntity> entities) throws Exception {
                        for (VsCacheEntity entity : entities) {
                            File videoFile = new File(entity.filePath);
                            File tempFile = new File(videoFile.getAbsolutePath() + ".download");
                            // Entries with neither a finished nor a partial file need no cleanup.
                            if (!(videoFile.exists() || tempFile.exists())) {
                                continue;
                            }
                            boolean delete = true;
                            // A video's files are kept if any cache entry for the same video_url
                            // starts at or after the getDawnTimeMillis boundary. Otherwise both
                            // files and all those entries are removed.
                            List<VsCacheEntity> entityList = CacheManager.getInstance().listByVideoUrl(TodayLessonActivity.this, entity.video_url);
                            for (VsCacheEntity obsoleteEntity : entityList) {
                                long tomorrowMillis = TimeUtil.getDawnTimeMillis();
                                long scheduleStart = obsoleteEntity.getSchedule_start().getTime();
                                if (scheduleStart >= tomorrowMillis) {
                                    delete = false;
                                    break;
                                }
                            }
                            if (delete) {
                                videoFile.delete();
                                tempFile.delete();
                                for (final VsCacheEntity item : entityList) {
                                    CacheManager.getInstance().deleteEntity(TodayLessonActivity.this, item);
                                }
                            }
                        }
                    }
                });
    }

    private void startDownloads() {
        LoggerUtil.e("需要下载的课程size： " + pendingEntities.size());
        for (VsCacheEntity entity : pendingEntities) {
            File videoFile = new File(entity.filePath);
            // Only a finished file at filePath skips the request. A leftover .download file still
            // leads to a new startDownload call.
            if (videoFile.exists()) {
                LoggerUtil.e("当前课程已经下载： " + entity.toString());
                continue;
            }
            LoggerUtil.e("下载单个schedule的信息： " + entity.toString());
            CacheManager.getInstance().startDownload(this, entity.download_url, entity.schedule_id, entity.video_url, entity.schedule_name, entity.filePath);
        }
    }

    private List<VsCacheEntity> prepareEntities(List<VsCacheEntity> entities) {
        LoggerUtil.e("下发课表size： " + entities.size());
        for (VsCacheEntity entity : entities) {
            // Looks up the cached entry by schedule_id to decide between an insert and an update.
            VsCacheEntity entityCache = CacheManager.getInstance().getEntity(this, entity.schedule_id);
            if (entityCache == null) {
                String url = ChangeLineHelper.getUrlWithoutRoute(this, entity.video_url);
                FileNameGenerator fileNameGenerator = new FileNameGenerator();
                final String localPath = fileNameGenerator.generate(url);
                final File file = new File(VideoCacheDirs.getCacheDir(this), localPath);
                // A new PAD lesson starts at 0. A TV lesson is marked finished because
                // filterDownloadable never downloads it. Other types keep their parsed values.
                if (entity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD) {
                    entity.progress = 0;
                    entity.state = 0;
                } else if (entity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_TV) {
                    entity.progress = 100;
                    entity.state = 4;
                }
                entity.filePath = file.getAbsolutePath();
                entity.download_url = url;
                CacheManager.getInstance().insertEntity(this, entity);
            } else {
                FileNameGenerator fileNameGenerator = new FileNameGenerator();
                // The cached download_url, which a route switch may have changed, is kept. The
                // file path is rebuilt from it.
                final String localPath = fileNameGenerator.generate(entityCache.download_url);
                final File file = new File(VideoCacheDirs.getCacheDir(this), localPath);
                File tempFile = new File(file.getAbsolutePath() + ".download");
                if (entity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD) {
                    // PAD progress is reset only when both files are gone and the lesson was never
                    // finished. For example, cached progress 40 with no files becomes 0, while
                    // cached 100 with no files stays 100.
                    if (!tempFile.exists() && !file.exists() && entityCache.progress != 100) {
                        entityCache.progress = 0;
                        entityCache.state = 0;
                    }
                    entity.progress = entityCache.progress;
                    entity.state = entityCache.state;
                } else if (entity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_TV) {
                    entity.progress = 100;
                    entity.state = 4;
                }
                entity.filePath = file.getAbsolutePath();
                entity.download_url = entityCache.download_url;
                // Reusing the cached id makes updateEntity overwrite the existing record.
                entity.id = entityCache.id;
                CacheManager.getInstance().updateEntity(this, entity);
            }
            LoggerUtil.e("下发单个课表信息： " + entity.toString());
        }
        // The carousel then reflects the merged cache. The same list, now changed, is returned.
        refreshLessonViews();
        return entities;
    }

    private List<VsCacheEntity> filterDownloadable(List<VsCacheEntity> entities) {
        List<VsCacheEntity> downloadable = new ArrayList<>();
        for (VsCacheEntity entity : entities) {
            // TV lessons, demo lessons and lessons with a real end time are never queued.
            if (entity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_TV) {
                continue;
            }
            //试听课不下载
            if (entity.show == true) {
                continue;
            }
            //下课的不下载
            if (!TextUtils.isEmpty(entity.schedule_real_end)) {
                continue;
            }
            // A lesson is treated as ending 75 minutes after its start. For example, a start at
            // 9:00 ends at 10:15 and is dropped from 10:16 on.
            long scheduleStart = entity.schedule_start.getTime();
            long scheduleEnd = scheduleStart + 75 * 60 * 1000;
            long currentTime = System.currentTimeMillis();
            //过期的不下载
            if (scheduleEnd < currentTime) {
                continue;
            }
            // Entities sharing a download_url are queued once, and the first one in list order is
            // kept.
            boolean exist = false;
            for (VsCacheEntity item : downloadable) {
                //下载地址相同不放进downloadable
                if (TextUtils.equals(entity.download_url, item.download_url)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                downloadable.add(entity);
            }
        }
        return downloadable;
    }

    private void updateAssignState() {
        // 1 means no unfinished pending lesson falls within 8 days of the dawn boundary.
        assignState = 1;
        for (VsCacheEntity entity : pendingEntities) {
            if (entity.progress < 100) {
                long tomorrowMillis = TimeUtil.getDawnTimeMillis();
                // Finished lessons are ignored. A gap under 3 days (259,200,000 ms) sets 3 and
                // stops the scan. Under 8 days sets 2. For example, an unfinished lesson 2 days
                // after the boundary gives 172,800,000 and state 3.
                long scheduleBlur = TimeUtil.getBlurTimeMillis(entity.date);
                long diff = scheduleBlur - tomorrowMillis;
                if (diff < 3 * 24 * 60 * 60 * 1000) {
                    if (assignState < 3) {
                        assignState = 3;
                        break;
                    }
                } else if (diff < 8 * 24 * 60 * 60 * 1000){
                    if (assignState < 2) {
                        assignState = 2;
                    }
                }
            }
        }
    }

    //本地单击开始下载
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalSchedule(ScheduleSentEvent event) {
        // Ignored until a non-auto fetch has produced lessonList, and ignored while stage 2
        // downloads are already running.
        if (lessonList == null) {
            return;
        }
        if (stage == 2) {
            return;
        }
        stage = 2;
        // May narrow pendingEntities, or set storageFull so nothing starts and the UI is told
        // instead.
        checkStorage();
        if (storageFull) {
            EventBus.getDefault().post(new StorageFullEvent());
        } else {
            LoggerUtil.e("本机开始下载课程");
            startDownloads();
        }
    }

    //获取计划(管控)
    private void handleSchedule(InetAddress sender, JsonObject data) {
        // The controller supplies the alias on every poll.
        alias = data.get("alias").getAsString();
        ControlClient.getInstance().startPing(sender);
        // Without a lesson list, the saved class ids are fetched and no report is sent. A later
        // poll takes the normal path.
        if (lessonList == null) {
            //初始化classIds
            JsonArray classIds = loadCachedClassIds();
            if (classIds != null) {
                fetchSchedules(classIds, false);
            }
            return;
        }
        // The first poll in controller mode starts the loop. Later polls only report.
        if (stage != 4) {
            stage = 4;
            startControlPolling();
        }
        // Answers the poll with free space, overall progress and target state, and remembers the
        // sender for later reports.
        computeTargetState();
        controllerAddress = sender;
        ControlClient.getInstance().reportProgress(sender, alias, String.valueOf(VideoCacheDirs.getCacheDir(this).getFreeSpace()), overallProgress, targetState);
    }

    private void startControlPolling() {
        // Storage is checked once when polling starts, not on each tick.
        checkStorage();
        LoggerUtil.e("开始管控下载");
        // Interval starting at 0, so the first tick comes at once. It ticks on the default
        // computation scheduler and runs on the main thread.
        pollDisposable = Observable.interval(0, 10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (!storageFull) {
                            startDownloads();
                        }
                        // true skips the extra report, since the controller's own poll answers
                        // with one.
                        refreshControl(true);
                    }
                });
    }

    /**
     * Target and assign states are recomputed before the assist screen is shown. targetState 0
     * opens the running screen with progress, and any other value opens the interrupt screen.
     */
    private void refreshControl(boolean report) {
        computeTargetState();
        updateAssignState();
        openAssistActivity(targetState, overallProgress);
        if (!report && controllerAddress != null) {
            ControlClient.getInstance().reportProgress(controllerAddress, alias, String.valueOf(VideoCacheDirs.getCacheDir(this).getFreeSpace()), overallProgress, targetState);
        }
        // Once everything is downloaded, the poll stops.
        if (targetState == 1) {
            pollDisposable.dispose();
        }
    }

    private void checkStorage() {
        long storage = VideoCacheDirs.getCacheDir(TodayLessonActivity.this).getFreeSpace();
        List<VsCacheEntity> entitiesSeven = new ArrayList<>();
        List<VsCacheEntity> entitiesThree = new ArrayList<>();
        long tomorrowMillis = TimeUtil.getDawnTimeMillis();
        for (VsCacheEntity entity : pendingEntities) {
            // Lessons whose date maps within one minute of the dawn boundary go into
            // entitiesThree. Others less than 3 days away, including earlier dates with a negative
            // diff, go into entitiesSeven.
            long schedule = TimeUtil.getBlurTimeMillis(entity.date);
            long diff = schedule - tomorrowMillis;
            if (Math.abs(diff) < 60 * 1000) {
                entitiesThree.add(entity);
            } else if (diff < 3 * 24 * 60 * 60 * 1000){
                entitiesSeven.add(entity);
            }
        }
        storageFull = false;
        // Each lesson is budgeted at 400 MiB (the long literal keeps the product from overflowing
        // int), and 1 GiB must remain. For example, with 3 GiB free, 2 boundary-day lessons, 4
        // others and 6 pending: 3 - 0.78 and 3 - 1.56 both leave at least 1 GiB, but 3 - 2.34 does
        // not, so pendingEntities becomes entitiesSeven.
        if (storage - entitiesThree.size() * 400L * 1024 * 1024 < 1024 * 1024 * 1024) {
            storageFull = true;
        } else if (storage - entitiesSeven.size() * 400L * 1024 * 1024 < 1024 * 1024 * 1024) {
            pendingEntities = entitiesThree;
        } else if (storage - pendingEntities.size() * 400L * 1024 * 1024 < 1024 * 1024 * 1024) {
            pendingEntities = entitiesSeven;
        }
    }

    private void computeTargetState() {
        overallProgress = computeProgress();
        // For example, progress 82 with no full disk and no error gives 0, and 100 gives 1.
        targetState = (overallProgress == 100) ? 1 : 0;
        if (storageFull) {
            targetState = 3;
        }
        if (downloadError) {
            targetState = 4;
        }
    }

    private int computeProgress() {
        List<String> pgs = new ArrayList<>();
        int sum = 0;
        // An empty pending list skips the loop and leaves done true, so it counts as 100 percent.
        float share = 1.0f / pendingEntities.size();
        boolean done = true;
        for (VsCacheEntity entity : pendingEntities) {
            FileNameGenerator fileNameGenerator = new FileNameGenerator();
            String fileName = fileNameGenerator.generate(entity.download_url);
            File videoFile = new File(VideoCacheDirs.getCacheDir(this), fileName);
            // Completion is judged by a file named from download_url in the cache directory, not
            // by filePath.
            if (videoFile.exists()) {
                // Compound assignment truncates to int at each step. For example, with 3 lessons,
                // two finished and one at 50: 33, then 66, then 82.
                sum += share * 100;
                pgs.add("完成：100");
            } else {
                sum += share * entity.progress;
                pgs.add("临时：" + entity.progress);
                done = false;
            }
        }
        // Forces exactly 100 when every file exists, which truncation alone would stop at 99 in
        // the 3-lesson case.
        if (done) { sum = 100; }
        LoggerUtil.e("下载进度：" + pgs.toString() + ", 总进度：" + sum);
        LoggerUtil.e(Utils.format("下载速度: %.1fm/s", downloadSpeed / 1024 / 1024));
        return sum;
    }

    private boolean noUpcomingLesson(List<VsCacheEntity> entities) {
        long currentTime = System.currentTimeMillis();
        for (VsCacheEntity entity : entities) {
            long scheduleStart = entity.schedule_start.getTime();
            long scheduleEnd = scheduleStart + 75 * 60 * 1000;
            long soonLimit = currentTime + 15 * 60 * 1000;
            // Returns false if any lesson window from start to start plus 75 minutes overlaps the
            // next 15 minutes. For example, at 8:50 a 9:00 start gives a limit of 9:05 and an end
            // of 10:15, so the result is false.
            if (scheduleEnd >= currentTime && soonLimit >= scheduleStart) {
                return false;
            }
        }
        return true;
    }

    private void handleAssignAlias(JsonObject data) {
        alias = data.get("alias").getAsString();
        // Opens the running screen with progress -1 and the new alias.
        openAssistActivity(0, -1);
    }

    private void handleLogin(JsonObject data) {
        final String userId = data.get("userId").getAsString();
        // Login and logout only pass the user id and a flag to EventBus subscribers.
        EventBus.getDefault().post(new UserLoginBean(userId, true));
    }

    private void handleLogout(JsonObject data) {
        final String userId = data.get("userId").getAsString();
        EventBus.getDefault().post(new UserLoginBean(userId, false));
    }

    private void lightScreen() {
        Intent intent = new Intent(this, LightActivity.class);
        startActivity(intent);
        // 使新页面出现时，不显示系统默认的切换效果
        this.overridePendingTransition(0, 0);
    }

    private void closeDevice() {
        // Finishes the activities ApiUrls tracks, this one included.
        ApiUrls.finishAll();
    }

    /**
     * The parameter shadows the field: 0 means the running screen, any other value means the
     * interrupt screen. The auto-state screen and the opposite assist screen are closed first. An
     * already open screen is updated through EventBus instead of being started again.
     */
    private void openAssistActivity(int assignState, int progress) {
        Activity activity = ApiUrls.findActivity(AutoStateActivity.class.getName());
        if (activity != null) {
            activity.finish();
        }
        if (assignState == 0) {
            Activity assistActivity = ApiUrls.findActivity(AssistInterruptActivity.class.getName());
            if (assistActivity != null) {
                assistActivity.finish();
            }
            if (ApiUrls.findActivity(AssistRunningActivity.class.getName()) != null) {
                EventBus.getDefault().post(new AliasProgressBean(alias, progress));
            } else {
                Intent runningIntent = new Intent(this, AssistRunningActivity.class);
                runningIntent.putExtra("alias", alias);
                runningIntent.putExtra("progress", progress);
                startActivity(runningIntent);
                // 使新页面出现时，不显示系统默认的切换效果
                this.overridePendingTransition(0, 0);
            }
        } else {
            Activity assistActivity = ApiUrls.findActivity(AssistRunningActivity.class.getName());
            if (assistActivity != null) {
                assistActivity.finish();
            }
            if (ApiUrls.findActivity(AssistInterruptActivity.class.getName()) != null) {
                EventBus.getDefault().post(new AssignAliasBean(assignState, alias));
            } else {
                Intent interruptIntent = new Intent(this, AssistInterruptActivity.class);
                interruptIntent.putExtra("assignState", assignState);
                interruptIntent.putExtra("alias", alias);
                startActivity(interruptIntent);
                // 使新页面出现时，不显示系统默认的切换效果
                this.overridePendingTransition(0, 0);
            }
        }
    }

    private void openAutoState(int errorState) {
        Intent errorIntent = new Intent(this, AutoStateActivity.class);
        // Only called with 2, for a download error during the start-up stage.
        errorIntent.putExtra("errorState", errorState);
        startActivity(errorIntent);
        // 使新页面出现时，不显示系统默认的切换效果
        this.overridePendingTransition(0, 0);
    }

    private void reportReadyStatus(VsCacheEntity entity) {
        String url = ApiUrls.getBaseUrl() + "report_ready_status";
        List<String> classIds = new ArrayList<>();
        // Reports one class at a time. The only caller sets progress to 100 first, so status is 1.
        classIds.add(String.valueOf(entity.vs_class_id));
        Type listType = new TypeToken<List<String>>() {}.getType();
        JsonArray array = new Gson().toJsonTree(classIds, listType).getAsJsonArray();
        HashMap<String, String> params = new HashMap<>();
        params.put("vs_class_ids", array.toString());
        params.put("milesson_item_id", String.valueOf(entity.milesson_item_id));
        params.put("dev_id", deviceInfo.devId);
        params.put("status", String.valueOf(entity.progress==100 ? 1 : 0));
        uploadDisposable=ApiHandler.getBaseApi().commonFieldPost(url, params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        LoggerUtil.e(jsonObject.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable.toString());
                    }
                });
    }

    //保存最后一次的ClassIds
    private void saveClassIds(JsonArray classIds) {
        try {
            // Stored as JSON text in the file "classIds", which loadCachedClassIds reads back.
            File file = FileUtil.getCachedFile(this, "classIds");
            FileUtil.StringToFile(classIds.toString(), file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private JsonArray loadCachedClassIds() {
        try {
            File file = FileUtil.getCachedFile(this, "classIds");
            String content = FileUtil.FileToString(file, "utf-8");
            return new JsonParser().parse(content).getAsJsonArray();
        } catch (IOException e) {
            e.printStackTrace();
            // null makes handleSchedule skip the fetch.
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the lock acquired in initWifiAndReceivers.
        multicastLock.release();
        if (scheduleDisposable != null) {
            scheduleDisposable.dispose();
        }
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
        if (routeDisposable != null) {
            routeDisposable.dispose();
        }
        if (timeDisposable != null) {
            timeDisposable.dispose();
        }
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        if (cacheDisposable != null) {
            cacheDisposable.dispose();
        }
        if (demoDisposable != null) {
            demoDisposable.dispose();
        }
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(downloadReceiver);
        // Control-client activity is stopped in this order: online check, ping, then the client
        // itself.
        ControlClient.getInstance().stopOnlineCheck();
        ControlClient.getInstance().stopPing();
        ControlClient.getInstance().stop();
        unregisterReceiver(wifiReceiver);
    }

    private void bindViews() {
        findViewById(R.id.ivLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TodayLessonActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.ivMoreLesson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TodayLessonActivity.this, AllLessonActivity.class);
                startActivity(intent);
            }
        });
        TextView tvVersionCode = findViewById(R.id.tvVersionCode);
        lessonGroup = findViewById(R.id.lessonGroup);
        noLessonImage = findViewById(R.id.ivNoLesson);
        noLessonText = findViewById(R.id.tvNoLesson);
        loginLayout = findViewById(R.id.loginLayout);
        View login = loginLayout.findViewById(R.id.tvLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TodayLessonActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        indicator = findViewById(R.id.indicator);
        scrollView = findViewById(R.id.discreteScrollView);
        // Shows the app's version name.
        tvVersionCode.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    private void loadRoutes() {
        // Uses Utils.getBaseUrl, not ApiUrls.getBaseUrl, so the route list comes from a different
        // base.
        String endPoint = Utils.getBaseUrl(this) + "/api/app/video_route";
        routeDisposable = ApiHandler.getBaseApi().commonJsonGet(endPoint).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        String retCode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            JsonArray allList = response.get("route").getAsJsonArray();
                            Type listType = new TypeToken<List<KeyNamePair>>() {}.getType();
                            List<KeyNamePair> list = new Gson().fromJson(allList, listType);
                            // Routes are saved only when retcode is SUCC. A failure keeps the
                            // earlier file.
                            saveRoutes(list);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable.toString());
                    }
                });
    }

    private void saveRoutes(List<KeyNamePair> list) {
        try {
            File file = FileUtil.getCachedFile(this, "routes");
            FileUtil.StringToFile(new Gson().toJson(list), file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeRoute(RouteHolder holder) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Utils.toast(this, "网络连接异常");
            return;
        }
        // A missing route counts as the empty key, so the toast and save run only when the chosen
        // key differs.
        String old = ChangeLineHelper.getRoute(this);
        if (old == null) {
            old = "";
        }
        String key = holder.getRoute().key;
        if (TextUtils.equals(key, old)) {
            return;
        }
        Utils.toast(this, "切换成功");
        ChangeLineHelper.saveRoute(this, key);
        // Stage 0 switches todayLessons, and stages 2 and 4 switch lessonList. In stages 1 and 3
        // the route is only saved.
        if (stage == 0) {
            switchRoute(todayLessons);
        } else if (stage == 2 || stage == 4) {
            switchRoute(lessonList);
        }
    }

    private void switchRoute(List<VsCacheEntity> routedLessons) {
        // Nothing is re-pointed until a download has failed.
        if (errorVideoUrl == null) {
            return;
        }
        CacheManager.getInstance().cancelAll();
        File dir = VideoCacheDirs.getCacheDir(TodayLessonActivity.this);
        for (VsCacheEntity entity : CacheManager.getInstance().listAll(this)) {
            // Only entries for the failed video whose finished file is missing get a new route
            // URL, a new file path and a progress reset.
            if (TextUtils.equals(entity.video_url, errorVideoUrl)) {
                File videoFile = new File(entity.filePath);
                if (!videoFile.exists()) {
                    //删除临时文件下载状态就重置为0
                    File tempFile = new File(videoFile.getAbsolutePath() + ".download");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    entity.download_url = ChangeLineHelper.getRealVideoUrl(this, entity.video_url);
                    FileNameGenerator fileNameGenerator = new FileNameGenerator();
                    String localPath = fileNameGenerator.generate(entity.download_url);
                    File file = new File(dir, localPath);
                    entity.filePath = file.getAbsolutePath();
                    // If the new route's file already exists, the entry is marked finished
                    // instead.
                    if (!file.exists()) {
                        entity.progress = 0;
                        // contains, indexOf and set swap the equal list element for this cache
                        // instance, so the refilter below sees the new URL.
                        if (routedLessons.contains(entity)) {
                            Logger.d("切换线路：url = " + entity.download_url);
                            final int index = routedLessons.indexOf(entity);
                            routedLessons.set(index, entity);
                        }
                    } else {
                        entity.progress = 100;
                    }
                    CacheManager.getInstance().updateEntity(this, entity);
                }
            }
        }
        // Downloads restart from the switched list.
        pendingEntities = filterDownloadable(routedLessons);
        startDownloads();
    }

    private void checkServerTime() {
        String endPoint = ApiUrls.getBaseUrl() + "get_time";
        timeDisposable = ApiHandler.getBaseApi().commonJsonGet(endPoint).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Exception {
                        String retCode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            JsonObject data = response.get("data").getAsJsonObject();
                            long serverTime = data.get("unixtime").getAsLong();
                            long localTime = System.currentTimeMillis() / 1000;
                            // Server time is in seconds. A gap over 500 seconds (8 min 20 s) shows
                            // the dialog.
                            long timeDiff = Math.abs(serverTime - localTime);
                            if (timeDiff > 500) {
                                showTimeError();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable, throwable.getMessage());
                    }
                });
    }

    private void showTimeError() {
        DialogUtil.Action action = new DialogUtil.Action();
        action.action = "确定";
        action.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        // Both the button and the second listener finish this activity.
        DialogUtil.showImageDialog(this, null, "温馨提示", getString(R.string.time_check_tip), null, action, null, null, listener);
    }

}
