package com.jalrorix.wangxiao;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheDirs;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.c;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.e.a;

import okhttp3.HttpUrl;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private ExoVideoFragment videoFragment;
    private ViewGroup rootLayout;
    private long changeLineTime;
    private MainFragment mainFragment;
    private ChangeLineHelper changeLineHelper;
    private boolean isUserSelectShow = false;
    private ViewGroup userSelectLayout;
    private SelectUserFragment selectUserFragment;
    private BaseFragment fullscreenFragment;
    private ViewGroup liveLayout;
    private BaseFragment liveFragment;
    private BaseNiceDialog baseNiceDialog;
    private int race_state = 0;
    private boolean needUploadLog;
    private Video first_video;
    private int fixTimes;
    private boolean showTipsLater;
    boolean isConnected;
    public boolean useSysPlayer;

    private void showTips() {
        int isLater = 0;
        // If the login user is not in the list, isLater stays 0. Only the deferral or the
        // end-of-course message can then apply.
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
            // No text is shown now. showTipsLater marks the tip to be shown after this stage.
            showTipsLater = true;
        } else if (isCurrentStage("抢红包准备") || isCurrentStage("抢红包中") || isCurrentStage("抢红包结果") || isCurrentStage("回放制作中") || isCurrentStage("数据保存中")) {
            // End-of-course stages show this message whether or not the user was late.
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
            // In landscape the status bar stays hidden after leaving fullscreen.
            if (screenMode != Configuration.ORIENTATION_LANDSCAPE) {
                showStatusBar(true);
            }
            lockScreen(false);
        }
    }

    public void startBgMusic() {
        // With no current stage there is nothing to match, and a null switch key would throw.
        if (currentStage == null) return;
        playStageBgMusic(currentStage.name);
    }

    public void playStageBgMusic(String stage) {
        // Stages not listed here leave the current background music untouched.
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
        // Any other race_state, including 3, starts no music.
        switch (race_state) {
            case 0:
                playBgMusic("01课前预习-背景音乐.mp3");
                break;
            case 1:
                // The first race (index 0) uses the 35s waiting track, and later races use the 10s
                // track.
                playBgMusic(getCurrentRaceIndex() == 0 ? "01预习-等待竞答35s版.mp3" : "01预习-等待竞答10s版.mp3");
                break;
            case 2:
                playBgMusic("01预习-答题中.mp3");
                break;
            case 4:
                playBgMusic("01预习-等待竞答35s版.mp3");
                break;
        }
    }

    private void initSelectUserFragment() {
        // An existing fragment is reset instead of being replaced again.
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
            // The player is muted once it reports ready with state 3. Otherwise volume is restored
            // only while not paused, so the mute from onPause still holds.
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
        // The danmu is shown before initDanmu only when IM is available.
        if (hasIM) {
            DanMuHelper.getInstance().showDanmu();
        }
        DanMuHelper.getInstance().initDanmu();
        mainFragment.changeDanmuByStage();
        changeDanmuVisible();
    }

    public void changeDanmuVisible() {
        // Screen mode 0 always hides the danmu, and any other mode shows it.
        if (getScreenMode() == 0) {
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
            // auto=false hides the bar and resets input instead of showing it.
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
        // Source priority: fullscreen fragment during the interruption stage, then the live
        // layout, then a video frame.
        if (isCurrentStage("中断答题中") && fullscreenFragment != null) {
            bitmap = fullscreenFragment.getScreenShot();
        } else if (liveFragment != null) {
            liveLayout.setDrawingCacheEnabled(true);
            // The bitmap is copied while the drawing cache is enabled, because disabling the cache
            // discards it.
            bitmap = Bitmap.createBitmap(liveLayout.getDrawingCache());
            liveLayout.setDrawingCacheEnabled(false);
        } else {
            bitmap = videoFragment.captureVideoShot();
        }
        return bitmap;
    }

    @Override
    protected void addScreenShotLayout(View layout) {
        // The layout is 200dp wide with 8dp left and bottom margins.
        ConstraintLayout.a layoutParams = new ConstraintLayout.a(Utils.dp2px(this, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Utils.dp2px(this, 8.0F);
        layoutParams.bottomMargin = Utils.dp2px(this, 8.0F);
        layoutParams.d = ConstraintSet.PARENT_ID;
        layoutParams.k = R.id.content_layout;
        rootLayout.addView(layout, layoutParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("退到后台");
        // These steps undo onResume's camera, volume and music steps, in the same order.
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
        // Removing before posting debounces calls, so a burst within 500 ms runs flowerRunnable
        // once.
        handler.removeCallbacks(flowerRunnable);
        handler.postDelayed(flowerRunnable, 500);
    }

    public void checkShowGuide() {
        // The guide needs a connection, a room and a lesson. It is also skipped during the
        // interruption stage and race states 1 to 4.
        if (!isConnected || room == null || room.lesson == null) {
            return;
        }
        if (isCurrentStage("中断答题中")
                || race_state == 1
                || race_state == 2
                || race_state == 3
                || race_state == 4) {
            return;
        }
        GuideHelper.showWxGuide(this, room.lesson.id);
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public void changeLine() {
        // Switching lines is allowed only during the lecture and break stages.
        if (!isCurrentStage("视频授课") && !isCurrentStage("课间休息")) {
            toast("仅在课程直播中可切换线路");
        } else {
            // Manual switches are refused within 10 000 ms of the last switch.
            if (System.currentTimeMillis() - changeLineTime < 10000L) {
                toast("请不要频繁切换线路");
                return;
            }
            changeLineHelper.changeLine(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangeLine(ChangeLineEvent event) {
        if (event.autoChange) {
            // Requires first_video to be set with a parsable URL that carries a "video" query
            // parameter. The autoChange path checks the downloaded length, while the other path
            // rebuilds the player directly.
            String videoId = HttpUrl.parse(first_video.url).queryParameter("video");
            long size = PreferenceUtil.getVideoSize(this, videoId);
            long sizeHD = PreferenceUtil.getVideoSizeHD(this, videoId);
            // A stored size of 0 counts as "not yet known", so both sizes are fetched from the
            // server before any check is made.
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
        // HD and normal streams have different byte sizes. For example, with size 1000 and sizeHD
        // 2000, a "vga=HD" URL that reports length 1000 is a mismatch and triggers an automatic
        // line change.
        long correctSize = event.url.contains("vga=HD") ? sizeHD : size;
        if (event.length != correctSize) {
            Logger.d(WxUtils.format("视频文件大小不符，应为：%d，实际：%d", correctSize, event.length));
            needUploadLog = true;
            // The automatic change goes straight to the helper and skips the 10-second throttle in
            // changeLine().
            changeLineHelper.changeLine(true);
        } else {
            Logger.d("视频文件大小一致");
        }
    }

    private void getVideoSize(ChangeLineEvent event, String videoId) {
        String url = Utils.getBaseUrl(this) + "/api/app/video-size?video=" + videoId;
        // retry(3) allows up to four attempts. Results are observed on the main thread, so
        // checkVideoSize runs there too. If every attempt fails, nothing is cached and no line
        // change happens.
        ApiHandler.getBaseApi().commonJsonGet(url)
                .retry(3).subscribeOn(a.b())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        long size = jsonObject.get("size").getAsLong();
                        long sizeHD = jsonObject.get("hd_size").getAsLong();
                        // The cache key comes from the response's video_id, not from the requested
                        // videoId.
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
        // fixTimes grows with every call and is passed along, so AutoFixActivity can tell repeated
        // attempts apart.
        fixTimes++;
        Intent i = new Intent(this, AutoFixActivity.class);
        i.putExtra("origin_url", first_video.url);
        i.putExtra("fix_times", fixTimes);
        startActivity(i);
        VideoCacheDirs.reset();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(videoFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // With videoFragment null, the next changeVideoUrl(boolean) call always rebuilds the
        // player, because the same-URL shortcut needs a fragment.
        videoFragment = null;
    }

    public boolean changeVideoUrl(boolean useSysCache) {
        // This must be computed before useSysPlayer is overwritten on the next line.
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
            // The video_url field is updated here, and the private overload builds the fragment
            // from this field.
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            // Returns false only when the player exists with the same URL and the same cache mode.
            // Every other case returns true, including a stage with no video.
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
        // The throttle in changeLine() counts from the last actual switch, whether manual or
        // automatic.
        changeLineTime = System.currentTimeMillis();
        // Cache directories are reset before the new fragment is created.
        VideoCacheDirs.reset();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the switch happen even after the activity's state has been
        // saved.
        videoFragment = ExoVideoFragment.newInstance(this.video_url, video_start_at, useSysCache);
        videoFragment.changeLoadingText("直播线路切换中...");
        fragmentTransaction.replace(R.id.video_frame, videoFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showUserDetail(Room.User user) {
        // Any open dialog is closed before the detail dialog replaces baseNiceDialog.
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_fenzu_user_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(c holder, BaseNiceDialog dialog) {
                        TextView userName = holder.a(R.id.user_name);
                        TextView userScore = holder.a(R.id.user_score);
                        ImageView userHead = holder.a(R.id.user_head);
                        TextView tvCurrentScore = holder.a(R.id.tvCurrentScore);
                        TextView tvCurrentRank = holder.a(R.id.tvCurrentRank);
                        holder.a(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideIMDialog();
                            }
                        });
                        userName.setText(user.name);
                        userScore.setText(WxUtils.format("勋章 %d枚    学分 %d分", user.achieve_count, user.class_score));
                        tvCurrentScore.setText(WxUtils.format("%d分", user.current_score));
                        // rank_in_group is zero-based and -1 means no rank, which shows as "--".
                        // For example, rank 0 displays as 第1.
                        tvCurrentRank.setText(user.rank_in_group == -1 ? "--" : WxUtils.format("第%s", WxUtils.formatInteger(user.rank_in_group+1)));
                        GlideUtil.loadImage(WangXiaoActivity.this, user.head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, userHead);
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }
}
