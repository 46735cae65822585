package com.jalrorix.wangxiao;

import android.content.res.Configuration;
import android.net.TrafficStats;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.view.DragView;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.b_2;
import com.transitionseverywhere.k;
import com.transitionseverywhere.m;

import io.reactivex.b.g;
import io.reactivex.disposables.b;
import io.reactivex.e.a;
import io.reactivex.n;
import io.reactivex.t;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Subscription;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private TextView tipsView;
    private boolean isBackPressed;

    private MainFragment mainFragment;
    private MainImFragment mainImFragment;
    private PageAdapter tabAdapter;
    private ViewGroup contentLayout;
    private ViewGroup rootLayout;
    private ViewGroup cameraLayout;
    private ViewGroup imLayout;
    private ViewGroup tabLayout;
    private DragView zjBtn;

    private int errorTimes;
    private boolean hasSchedule;
    private boolean shouldFullscreen;
    private boolean needUploadLog;
    private boolean needInitStage;
    private boolean mCanShowGuide;
    private boolean isUserSelectShow = false;
    private b mDisposable;
    private b pingDisposable;
    private Subscription preloadDisposable;
    private Schedule schedule;
    private int race_state = 0;
    //切换线路帮助类
    private ChangeLineHelper changeLineHelper;

    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // The orientation lock from changeFullscreen is released after 2 s, but it stays while
            // full screen is forced by a race or an interrupted quiz.
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopStageTimer();
        stopPingTimer();
        stopRaceTimer();
        if (preloadDisposable != null) {
            preloadDisposable.cancel();
        }
        if (changeLineHelper != null) changeLineHelper.destroy();
        LongpollHelper.getInstance().stop();
        log("<<<<<网校退出");
        // Clears every pending 101–108 message and unLockScreenRunnable so none of them fire after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Five or more recorded errors upload the log without a message; otherwise the log goes up
        // with a cache-size note only when needUploadLog was set.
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
            // The line picker is closed before the layout is rebuilt for the new orientation.
            changeLineHelper.dismiss();
        }
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        changeLayout(portrait);
    }

    public void showTipsView(String tipStr) {
        tipsView.setText(tipStr);
        if (tipsView.getVisibility() != View.VISIBLE) {
            // Old devices skip the slide transition and just toggle visibility.
            if (!isOldDevice()) {
                m set = new m();
                set.b(new Slide(Gravity.LEFT).b(tipsView));
                k.a((ViewGroup) tipsView.getParent(), set);
            }
            tipsView.setVisibility(View.VISIBLE);
        }
        // 105: 隐藏提示
        handler.removeMessages(105);
        handler.sendEmptyMessageDelayed(105, 2000);
    }

    private void hideTipsView() {
        if (tipsView.getVisibility() == View.GONE) return;
        if (!isOldDevice()) {
            m set = new m();
            set.b(new Slide(Gravity.RIGHT).b(tipsView).b(2000L));
            k.a((ViewGroup) tipsView.getParent(), set);
        }
        tipsView.setVisibility(View.GONE);
    }

    /**
     * 屏幕模式切换后重置输入、隐藏选人框，并延迟重新检查引导
     */
    private void onScreenChanged() {
        if (mainFragment != null) {
            mainFragment.resetInput();
        }
        hideUserSelector();
        notifyScreenChanged();
        if (mCanShowGuide) {
            GuideHelper.hideGuide();
            // Disposing the earlier timer keeps one guide check, 3 s after the last screen change.
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            mDisposable = n.timer(3000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.a.b.a.a()).subscribe(new g<Long>() {
                @Override
                public void accept(Long aLong) {
                    checkShowGuide();
                }
            });
        }
    }

    private void notifyScreenChanged() {
        EventBus.getDefault().post(new ScreenChangedEvent(screenMode));
    }

    @Override
    public void showStatusBar(boolean show) {
        super.showStatusBar(show);
        showStatusBarPadding(show);
    }

    private void showStatusBarPadding(boolean showStatusBar) {
        if (showStatusBar) {
            // Top padding equals the status bar height so content is not drawn under it.
            rootLayout.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    // 屏幕模式 0: 竖屏, 1: 平板横屏, 2: 全屏
    private void changeLayout(boolean portrait) {
        if (portrait) {
            setScreenMode(0);
            showStatusBar(true);
            portScreenAnim();
        } else {
            // Phones always go full screen in landscape; only tablets get the split mode 1 with
            // the camera.
            if (forceFullscreen || shouldFullscreen || !WxUtils.isTablet(this)) {
                showStatusBar(false);
                setScreenMode(2);
                fullScreenAnim(true);
            } else {
                showStatusBar(true);
                setScreenMode(1);
                landScreenAnim(true);
                initCamera();
            }
        }
        // Cleared on every layout change so a request from changeFullscreen affects only the next
        // rotation.
        shouldFullscreen = false;
    }

    @Override
    public void changeFullscreen() {
        if (screenMode == 2) {
            if (WxUtils.isTablet(this)) {
                showStatusBar(true);
                setScreenMode(1);
                landScreenAnim(false);
            } else {
                setPortrait();
                lockScreen(true);
                // Removing first means repeated taps restart the 2 s window instead of queuing
                // several unlocks.
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            }
        } else if (screenMode == 0) {
            if (WxUtils.isTablet(this)) {
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            } else {
                // One-shot flag read by changeLayout on the next landscape change and cleared
                // there.
                shouldFullscreen = true;
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000);
            }
        } else {
            showStatusBar(false);
            setScreenMode(2);
            fullScreenAnim(false);
        }
    }

    private boolean isForceFullScreen() {
        return forceFullscreen ||
                race_state == 2 ||
                race_state == 3 ||
                isCurrentStage("中断答题中") ||
                isCurrentStage("中断答题结果公示");
    }

    private void portScreenAnim() {
        ConstraintLayout.a p = (ConstraintLayout.a) contentLayout.getLayoutParams();
        p.B = "16:9";
        p.h = 0;
        p.k = -1;
        p.g = 0;
        contentLayout.setLayoutParams(p);

        ConstraintLayout.a p2 = (ConstraintLayout.a) cameraLayout.getLayoutParams();
        p2.B = "4:3";
        p2.h = -1;
        p2.d = R.id.v_guideline_camera1;
        p2.e = -1;
        p2.k = R.id.content_layout;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.a p3 = (ConstraintLayout.a) zjBtn.getLayoutParams();
        p3.d = -1;
        p3.g = 0;
        p3.k = 0;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();

        imLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void landScreenAnim(boolean isFirst) {
        if (!isFirst && !isOldDevice()) {
            k.a(contentLayout, new m().b(new b_2()));
        }
        ConstraintLayout.a p = (ConstraintLayout.a) contentLayout.getLayoutParams();
        p.B = "16:9";
        p.h = R.id.h_guideline1;
        p.k = -1;
        p.g = R.id.v_guideline1;
        contentLayout.setLayoutParams(p);

        if (!isFirst && !isOldDevice()) {
            k.a(cameraLayout, new m().b(new b_2()));
        }
        ConstraintLayout.a p2 = (ConstraintLayout.a) cameraLayout.getLayoutParams();
        p2.B = "16:9";
        p2.h = R.id.content_layout;
        p2.e = R.id.content_layout;
        p2.d = -1;
        p2.k = -1;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.a p3 = (ConstraintLayout.a) zjBtn.getLayoutParams();
        p3.d = 0;
        p3.g = -1;
        p3.k = R.id.content_layout;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();
        imLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    private void fullScreenAnim(boolean isFirst) {
        if (!isFirst && !isOldDevice()) {
            k.a(contentLayout, new m().b(new b_2()));
        }
        ConstraintLayout.a p = (ConstraintLayout.a) contentLayout.getLayoutParams();
        p.B = null;
        p.h = 0;
        p.k = 0;
        p.g = 0;
        contentLayout.setLayoutParams(p);

        if (!isFirst && !isOldDevice()) {
            k.a(cameraLayout, new m().b(new b_2()));
        }
        ConstraintLayout.a p2 = (ConstraintLayout.a) cameraLayout.getLayoutParams();
        p2.B = "4:3";
        p2.h = -1;
        p2.d = R.id.v_guideline_camera1;
        p2.e = -1;
        p2.k = R.id.content_layout;
        cameraLayout.setLayoutParams(p2);

        ConstraintLayout.a p3 = (ConstraintLayout.a) zjBtn.getLayoutParams();
        p3.d = 0;
        p3.g = -1;
        p3.k = R.id.content_layout;
        zjBtn.setLayoutParams(p3);
        zjBtn.reset();

        imLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setScreenMode(int mode) {
        super.setScreenMode(mode);
        onScreenChanged();
    }

    @Override
    public void onBackPressed() {
        GuideHelper.hideGuide();
        // 104: 处理返回键
        handler.removeMessages(104);
        // Presses within 100 ms collapse into one 104 message, so handleBackPress runs once.
        Message msg = handler.obtainMessage(104);
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public void sendText(String text) {
        super.sendText(text);
        setImLimit();
    }

    @Override
    public void sendCustomText(String text) {
        super.sendCustomText(text);
        setImLimit();
    }

    private void setImLimit() {
        resetInput();
        refreshIm(true, false, false);
        // Every send starts a new timer; onFinish re-enables input and restores the default hint.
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
        // Only the input of the fragment shown in the current mode is reset; true means something
        // was closed and back handling stops.
        if (mainImFragment != null && getScreenMode() == 1) {
            return mainImFragment.resetInput();
        }
        if (getScreenMode() == 0) {
            TabImFragment fragment = tabAdapter.getImFragment();
            if (fragment != null) {
                return fragment.resetInput();
            }
        }
        if (getScreenMode() == 2) {
            return mainFragment.resetInput();
        }
        return false;
    }

    private void setInputEnable(boolean enable) {
        // All three inputs are updated so the state stays the same after a screen-mode switch.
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
        switch (msg.what) {
            case 101: // 长时间无服务器响应
                showError("长时间未收到服务器响应，正在重新连接...", true);
                return true;
            case 102: // 初始化
                handleInitMessage(msg.arg1);
                return true;
            case 104: // 返回键
                handleBackPress();
                return true;
            case 105: // 隐藏提示
                hideTipsView();
                return true;
            case 106: // 隐藏学分说明
                hideScoreExplain();
                return true;
            case 107: // 重连
                // No network pushes the retry to delayReconnect instead of opening the socket.
                if (NetworkUtil.isNetworkConnected(WangXiaoActivity.this)) {
                    log("重连中...");
                    startWs();
                } else {
                    // With no network the retry keeps the current delay instead of growing it.
                    delayReconnect(false);
                }
                return true;
            case 108: // 网速统计
                printNetSpeed();
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    private long lastTotalBytes;
    private int netSpeed;//kb/s
    private void printNetSpeed() {
        long total = TrafficStats.getTotalRxBytes();
        if (total != TrafficStats.UNSUPPORTED) {
            // The first sample only stores a baseline, because there is no previous total to
            // subtract.
            if (lastTotalBytes != 0) {
                long size = total - lastTotalBytes;
                // The cast applies before the division, and 4096 is 4 s × 1024, so a sample 4 s
                // apart becomes KB/s: 8,192,000 bytes → 2000 k/s.
                netSpeed = (int) size / 4096;
                log("net speed: " + netSpeed + "k/s");
            }
            lastTotalBytes = total;
            // Reschedules itself only while TrafficStats is supported; an UNSUPPORTED reading ends
            // the 4 s loop.
            handler.sendEmptyMessageDelayed(108, 4000);
        }
    }

    private void handleBackPress() {
        // Stays true while the exit dialog is open, so a second press cannot stack another dialog;
        // only the stay button clears it.
        if (isBackPressed) return;
        // Back first closes open input, then leaves full screen, then hides the selector, and only
        // then asks to exit.
        if (resetInput()) return;
        if (screenMode == 2 && !isControlBarLocked() && !isForceFullScreen()) {
            changeFullscreen();
            return;
        }
        if (isUserSelectShow) {
            hideUserSelector();
            return;
        }
        // With no current stage, back does nothing and isBackPressed stays false.
        if (currentStage == null) return;
        isBackPressed = true;
        // A stage not listed keeps -1 and gets the default in-class texts below.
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

    private long reconnectDelayTime;
    @Override
    protected void handleWsOpen(String msg) {
        super.handleWsOpen(msg);
        // A successful open resets the reconnect backoff and marks the socket usable for
        // sendWsMessage.
        reconnectDelayTime = 0;
        needInitStage = true;
        isConnected = true;
        setPingTimer();
        // Sends one ping right away, because the interval's first tick comes only after 10 s.
        sendPing();
        // 101: 30秒内无服务器响应则重连
        Message msg1 = handler.obtainMessage(101);
        handler.sendMessageDelayed(msg1, 30 * 1000);
        hasSchedule = false;
        // true is passed only when a schedule is already held.
        if (schedule != null) {
            getSchedule(true);
        } else {
            getSchedule(false);
        }
        if (room == null) {
            getRoom();
        }
    }

    boolean isConnected;
    private void sendWsMessage(String type, String data) {
        // Messages are dropped, not queued, while disconnected.
        if (!isConnected) return;
        // data is inserted as-is, so it must already be JSON; type "ping" with null data gives
        // {"type":"ping","data":{}}.
        String json = "{\"type\":\"" + type + "\",\"data\":" + (data == null ? "{}" : data) + "}";
        WsHelper.getInstance().sendWsMessage(json);
    }

    private void setPingTimer() {
        stopPingTimer();
        n.interval(10000L, TimeUnit.MILLISECONDS).subscribeOn(a.d()).observeOn(a.d()).subscribe(new t<Long>() {
            @Override
            public void onSubscribe(b disposable) {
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
        stopPingTimer();
        handler.removeMessages(101);
        // The reconnect path keeps the activity open and retries after a delay; the other path
        // stops timers and ends in a dialog whose only button finishes.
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
        handler.removeMessages(107);
        // Each silent reconnect adds randomTime() until the delay reaches 30 s, so one last step
        // can take it past 30 s; handleWsOpen resets it to 0.
        if (needAddTime && reconnectDelayTime < 30 * 1000) reconnectDelayTime += randomTime();
        Logger.d("delay " + reconnectDelayTime + "ms 后重连...");
        handler.sendEmptyMessageDelayed(107, reconnectDelayTime);
    }

}
