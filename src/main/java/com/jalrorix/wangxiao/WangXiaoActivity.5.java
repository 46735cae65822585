package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.ForceFullScreenEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joor.Reflect;

/**
 * 上课界面
 * <p>
 * <pre>
 *      #{@link com.jalrorix.wangxiao.bean.Schedule.Stage}表示课程的某一个阶段，包含阶段的名字，开始时间和时长等信息
 *      #通过更新{@link #currentStage}来切换阶段，并更新UI
 * </pre>
 */
@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    private ExoVideoFragment videoFragment;
    private TvPlayFragment tvPlayFragment;
    private BaseFragment liveFragment;
    private BaseFragment fullscreenFragment;
    private InteruptResultHelper interuptResultHelper;
    public boolean useSysPlayer;
    private Schedule schedule;
    private boolean showTipsLater;
    private LottieAnimationView lottieAnimationView; //显示抬牌卡片的animationView
    private ImageView ivLiftCardTips; //显示抬牌卡片的imageView
    private boolean isShowCard; //是否抬牌卡片正在显示
    List<PkResult> pkSummaryData;
    private long delayTime;
    private Video first_video;
    private boolean allowStageFallback;
    private MainFragment mainFragment;
    private int race_state = 0;

    /**
     * 显示正确抬牌卡片
     */
    private void showLiftOkCard() {
        // Only one card is shown at a time. A second request while one is visible is dropped, not
        // queued.
        if (isShowCard) {
            return;
        }
        isShowCard = true;
        ivLiftCardTips.setVisibility(View.VISIBLE);
        ivLiftCardTips.setAlpha(0f);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.setAlpha(1f);
        ivLiftCardTips.setImageResource(R.drawable.wx_lift_ok_card_tips);
        // Timeline: the slide-in starts at 0, the Lottie starts at 1000, the tip image fades in
        // from 1600 to 2400, and both fade out from 5000 to 5800.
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
                            // isShowCard is cleared only here, on the final frame where the
                            // animator reaches its end value 0.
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
                lottieAnimationView.d();
                lottieAnimationView.setAnimation("correct_card.json");
                lottieAnimationView.setImageAssetsFolder("images/correct_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.b();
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
        // Same guard and timeline as showLiftOkCard; only the image and Lottie assets differ.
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
                lottieAnimationView.d();
                lottieAnimationView.setAnimation("fail_card.json");
                lottieAnimationView.setImageAssetsFolder("images/fail_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.b();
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
                            // This is the only place the fail card clears isShowCard.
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
        // no current stage, or on the last one, it falls back to the server's current_stage.
        Schedule.Stage nextStage = currentStage != null && currentStage.index < schedule.stages.size() - 1 ? schedule.stages.get(currentStage.index + 1)
                : schedule.stages.get(schedule.current_stage);
        // keke is false for timer-driven changes; isTimerChanged only affects the log text.
        stageChanged(nextStage, false, true);
    }

    private void notifyFragmentTick(int nextSecond) {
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
        EventBus.getDefault().post(new ForceFullScreenEvent());
    }

    private void delayInitVideo(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasVideo) {
                    // The video fragment is created at most once. The resolved video_url is kept
                    // and reused by later stages.
                    if (videoFragment == null && first_video != null) {
                        if (TextUtils.isEmpty(video_url)) {
                            video_url = ChangeLineHelper.getRealVideoUrl(WangXiaoActivity.this, first_video.url);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        videoFragment = ExoVideoFragment.newInstance(video_url
                                , first_video.video_start_at, useSysPlayer);
                        transaction.replace(R.id.video_frame, videoFragment);
                        // This commit runs from a delayed callback that may fire after state is
                        // saved, so state loss is accepted instead of an exception.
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
        Type listType = new TypeToken<List<Exercise>>() {
        }.getType();
        // The stage content must be a JsonObject with an "exercises" array. Otherwise the cast or
        // getAsJsonArray throws.
        JsonArray array = ((JsonObject) currentStage.content).get("exercises").getAsJsonArray();
        List<Exercise> exerciseList = new Gson().fromJson(array, listType);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment comes from the "wangxiao_plugin" plugin by class name. setExerciseList is
        // called reflectively, so both names must match the plugin.
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.InteruptFragment", BaseFragment.class);
        Reflect.on(fullscreenFragment).call("setExerciseList", exerciseList);
        transaction.replace(R.id.fullscreen_frame, fullscreenFragment, "中断答题中");
        transaction.commitAllowingStateLoss();
        interuptResultHelper.hide();
    }

    private void showInterruptResult() {
        Logger.d("showInterruptResult");
        // The content must hold a boolean "is_prepare_interrupt".
        boolean is_prepare_interrupt = ((JsonObject) currentStage.content).get("is_prepare_interrupt").getAsBoolean();
        interuptResultHelper.show(is_prepare_interrupt, pkSummaryData);
    }

    /**
     * 显示课前预习
     */
    public void showPreview() {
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
     * Switches UI, music, camera and video to newStage. keke is only passed to KeHouFragment.
     * Every real change ends with notifyVideoState and a StageChangeEvent, including for names not
     * listed in the switch.
     */
    private void stageChanged(final Schedule.Stage newStage, boolean keke, boolean isTimerChanged) {
        String msg = isTimerChanged ? "定时器" : "websocket";
        // This logs before the null check, so a null stage is still recorded.
        log("场景切换: " + currentStage + " -> " + newStage + ", 原因：" + msg);
        if (newStage == null) {
            return;
        }
        // Going back to a lower index is rejected before any timer work unless allowStageFallback
        // is set, so a late message for an older stage leaves both the UI and the timer untouched.
        if (!allowStageFallback && currentStage != null && newStage.index < currentStage.index) {
            Logger.d("不允许场景后退，直接返回");
            return;
        }

        long timePast = getCurrentTime() - newStage.start_at;
        log("max_duration:" + newStage.max_duration + ", start_at:" + newStage.start_at + ", delayTime:" + delayTime + ", passTime:" + timePast);
        // A stage may appear to start up to one second in the future without being corrected,
        // which tolerates small clock skew. For example, -500 stays -500, so the timer runs for
        // max_duration + 500. Anything below -1000 is reset to 0 and gets the full max_duration.
        if (timePast < -1000) {
            Logger.e("wrong stage passed time: " + timePast);
            timePast = 0;
        }
        // This clamp keeps nextTimerDelay at zero or above. For example, with max_duration 60000
        // and 75000 passed, timePast becomes 60000, the delay is 0 and no timer is started.
        if (timePast > newStage.max_duration) {
            Logger.e("wrong stage passed time: " + timePast);
            timePast = newStage.max_duration;
        }

        // Remaining time of the stage. For example, start_at 1000000, now 1020000 and max_duration
        // 60000 give 20000 passed and a 40000 ms timer.
        long nextTimerDelay = newStage.max_duration - timePast;
        // The timer is rescheduled before the same-stage check below, so a repeated message for
        // the current stage still resynchronises the timer.
        if (nextTimerDelay > 0) {
            log("设置定时：" + nextTimerDelay);
            startStageTimer(nextTimerDelay);
        }
        // A repeated stage stops here. The UI is not rebuilt, and no StageChangeEvent or
        // notifyVideoState is sent.
        if (newStage.equals(currentStage)) {
            Logger.d("同一场景不切换，更新定时器");
            return;
        }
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
                // Clearing the summary on entry stops the result stage from showing the previous
                // interruption's PK data.
                pkSummaryData = null;
                showInterrupt();
                if (videoFragment != null) {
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
                // The result panel appears only if PK summary data has already arrived for this
                // interruption.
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
                liveFragment = KeHouFragment.newInstance(keke);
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
                // The preview is set up only while race_state is 0.
                if (race_state == 0) {
                    handleFullscreen(false);
                    showPreview();
                    stopAllBgMusic();
                    startBgMusic();
                    // The video fragment is prepared 10 s after entering preview, and 2 s after
                    // entering the grouping stages.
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
                // One FenZuFragment serves all three grouping stages. Music restarts only when it
                // is first created.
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
                // The prepare fragment is kept across both red packet stages, but the full-screen
                // HongBaoFragment is recreated on each.
                if (liveFragment == null || !(liveFragment instanceof HongBaoPrepareFragment)) {
                    liveFragment = HongBaoPrepareFragment.newInstance();
                    t.replace(R.id.live_frame, liveFragment, "抢红包准备");
                }
                stopAllBgMusic();
                startBgMusic();
                //抢红包
                fullscreenFragment = HongBaoFragment.newInstance();
                t.replace(R.id.fullscreen_frame, fullscreenFragment, "抢红包中");
                // The player fragment is removed here. Later stages recreate it through
                // delayInitVideo or the video case.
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
                // The camera is released only on non-tablet devices.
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
                // Unlike the cases above, the prepare fragment is always recreated here.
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
                // Video stages show no live or full-screen fragment, so both are removed in the
                // same transaction.
                if (liveFragment != null) {
                    videoTransaction.remove(liveFragment);
                    liveFragment = null;
                }
                if (fullscreenFragment != null) {
                    videoTransaction.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                if (hasVideo) {
                    // The stage content is read as a Video. If it yields null, the player is
                    // neither created nor moved.
                    Video videoContent = new Gson().fromJson(newStage.content, Video.class);
                    if (videoContent != null) {
                        if (videoFragment == null) {
                            // An already resolved video_url takes precedence over the stage's own
                            // url.
                            if (TextUtils.isEmpty(video_url)) {
                                video_url = ChangeLineHelper.getRealVideoUrl(this, videoContent.url);
                            }
                            videoFragment = ExoVideoFragment.newInstance(video_url, videoContent.video_start_at, useSysPlayer);
                            videoTransaction.replace(R.id.video_frame, videoFragment);
                        } else {
                            // When a player already exists, only its start position is updated.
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
                // Tips deferred earlier are shown on the first video stage, then cleared so they
                // appear once.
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
        notifyVideoState(newStage.name);
        EventBus.getDefault().post(new StageChangeEvent(newStage));
    }

    /**
     * A lesson counts as finished while the current stage is "回放制作中".
     */
    public boolean isLessonFinish() {
        return isCurrentStage("回放制作中");
    }
}
