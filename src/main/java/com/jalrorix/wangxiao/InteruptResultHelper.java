/*
 * Shows a full-screen overlay with the result of an interrupted answer round between two groups:
 * which side won, each group's average score, the top member of each group, and the viewer's own
 * score and rank. The overlay is inflated from a ViewStub on the first show(), which also binds
 * every view field, and later calls reuse those views. show() stores its inputs, then
 * updatePkSummary() resets all views, fills texts and images, and picks an animation path.
 * Students get a spring-scaled win, lose or draw badge, then a rotating flash and sliding group
 * panels; instructors get only the panels. onStageTimeTick() refreshes the countdown while the
 * matching stage is current.
 */
package com.jalrorix.wangxiao;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import java.util.List;

/**
 * Every view field below stays null until the first show() inflates the stub, so reset() and the
 * animation methods may only run after that.
 */
public class InteruptResultHelper {

    private TextView timerView;
    private View tipsView;
    private ImageView pkResultView;
    private ImageView flashView;
    private View starView;
    private ImageView groupHead1;
    private ImageView groupHead2;
    private View groupBg1;
    private TextView groupTitle1;
    private TextView groupScoreTitle1;
    private TextView groupScore1;
    private TextView groupInfo1;
    private View groupBg2;
    private TextView groupTitle2;
    private TextView groupScoreTitle2;
    private TextView groupScore2;
    private TextView groupInfo2;
    private TextView myInfoView;
    private View meTagView;
    /**
     * Holds the endless flash rotation so hide() and a later showAnim() can cancel it before
     * another one starts on the same view.
     */
    private ObjectAnimator rotateAnim;

    private WangXiaoActivity activity;
    private ViewStub viewStub;
    private ViewGroup rootView;
    /**
     * Only decides whether tipsView is shown in updatePkSummary().
     */
    private boolean is_prepare_interrupt;
    /**
     * updatePkSummary() reads entries 0 and 1 directly, so a non-null list must hold at least two
     * group results.
     */
    private List<PkResult> groups_results;

    public InteruptResultHelper(WangXiaoActivity activity, ViewStub viewStub){
        this.activity = activity;
        this.viewStub = viewStub;
    }

    /**
     * Acts only when the ticking stage equals the activity's current stage and that stage has the
     * interrupt-result name; before the first show() timerView is null, so only the screen-mode
     * and status-bar calls run. These run on every tick, so changeFullscreen() is called again
     * whenever the mode is portrait.
     */
    public void onStageTimeTick(Schedule.Stage item, int remain) {
        if (activity == null) {
            return;
        }
        if (item.equals(activity.getCurrentStage()) && activity.isCurrentStage("中断答题结果公示")) {
            if (timerView != null) {
                // The placeholder text "ICON" carries the image span, so the countdown icon is
                // drawn in its place, followed by the remaining time in bold.
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon)).
                        append(WxUtils.makeTimeString(remain), new StyleSpan(Typeface.BOLD));
                timerView.setText(spanny);
            }
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
                activity.changeFullscreen();
            }
            activity.showStatusBar(false);
        }
    }

    /**
     * The inputs are stored in fields because updatePkSummary() reads them from there; the
     * rootView null check matters because a ViewStub can be inflated only once.
     */
    public void show(boolean is_prepare_interrupt, List<PkResult> groups_results) {
        this.is_prepare_interrupt = is_prepare_interrupt;
        this.groups_results = groups_results;
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            activity.changeFullscreen();
        }
        if (rootView == null) {
            rootView = (ViewGroup) viewStub.inflate();
            initInteruptResult(rootView);
        }
        updatePkSummary();
    }

    /**
     * Hides the overlay and stops the flash rotation; the views are kept, and show() starts the
     * rotation again.
     */
    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        if (rotateAnim != null) {
            rotateAnim.cancel();
        }
    }

    /**
     * Must run once, right after inflation and before any reset() or updatePkSummary() call, since
     * those dereference these fields directly.
     */
    private void initInteruptResult(View rootView) {
        timerView = rootView.findViewById(R.id.timer_text);
        tipsView = rootView.findViewById(R.id.interupt_result_tips);
        pkResultView = rootView.findViewById(R.id.interupt_result_vs);
        flashView = rootView.findViewById(R.id.interupt_result_flash);
        starView = rootView.findViewById(R.id.interupt_result_star);
        groupHead1 = rootView.findViewById(R.id.group_head1);
        groupBg1 = rootView.findViewById(R.id.group_bg1);
        groupTitle1 = rootView.findViewById(R.id.group_title1);
        groupScoreTitle1 = rootView.findViewById(R.id.group_score_title1);
        groupScore1 = rootView.findViewById(R.id.group_score1);
        groupInfo1 = rootView.findViewById(R.id.group_info1);

        groupHead2 = rootView.findViewById(R.id.group_head2);
        groupBg2 = rootView.findViewById(R.id.group_bg2);
        groupTitle2 = rootView.findViewById(R.id.group_title2);
        groupScoreTitle2 = rootView.findViewById(R.id.group_score_title2);
        groupScore2 = rootView.findViewById(R.id.group_score2);
        groupInfo2 = rootView.findViewById(R.id.group_info2);
        myInfoView = rootView.findViewById(R.id.my_info);
        meTagView = rootView.findViewById(R.id.me_tag);
    }

    /**
     * Hides every result view and clears the info texts so a repeated show() starts blank and no
     * text from an earlier result lingers; timerView and tipsView are not touched here. The
     * animation methods make the views visible again afterwards.
     */
    private void reset() {
        pkResultView.setVisibility(View.GONE);
        flashView.setVisibility(View.GONE);
        starView.setVisibility(View.GONE);
        groupBg1.setVisibility(View.GONE);
        groupBg2.setVisibility(View.GONE);
        groupHead1.setVisibility(View.GONE);
        groupHead2.setVisibility(View.GONE);
        groupTitle1.setVisibility(View.GONE);
        groupTitle2.setVisibility(View.GONE);
        groupScoreTitle1.setVisibility(View.GONE);
        groupScoreTitle2.setVisibility(View.GONE);
        groupScore1.setVisibility(View.GONE);
        groupScore2.setVisibility(View.GONE);
        groupInfo1.setVisibility(View.GONE);
        groupInfo2.setVisibility(View.GONE);
        groupInfo1.setText("");
        groupInfo2.setText("");
        myInfoView.setText("");
        myInfoView.setVisibility(View.GONE);
        meTagView.setVisibility(View.GONE);
    }

    private void updatePkSummary(){
        // The overlay is made visible before the checks below, so on a null list or unknown user
        // it stays on screen with only the tips and timer.
        rootView.setVisibility(View.VISIBLE);
        reset();
        tipsView.setVisibility(is_prepare_interrupt ? View.VISIBLE : View.GONE);
        long myUserId;
        Room.User user;
        PkResult my_results;
        PkResult other_results;

        if (groups_results == null) {
            Logger.e("groups_results 为空");
            return;
        }

        myUserId = Utils.getLongLoginUserId(activity);
        user = activity.getRoomData().getUser(myUserId);
        if(user == null) {
            Logger.e("user 为空: " + myUserId);
            return;
        }

        // Only entry 1 is matched against the user's group; any other group falls to entry 0. For
        // results [A with group_id 3, B with group_id 7] and user.group 7, B becomes my_results
        // and A other_results.
        if(user.group == groups_results.get(1).group_id) {
            my_results = groups_results.get(1);
            other_results = groups_results.get(0);
        } else {
            my_results = groups_results.get(0);
            other_results = groups_results.get(1);
        }

        // The badge is loaded into a hidden view; showAnim() reveals it later. Averages of 82
        // against 75 play the win sound with the success badge and first flash, while 75 against
        // 75 play the draw sound with the draw badge and second flash.
        if(!user.isInstructor()) {
            pkResultView.setVisibility(View.GONE);
            if(my_results.average_score > other_results.average_score) {
                activity.playSound("5.PK结果赢.mp3");
                GlideUtil.loadImage(activity,R.drawable.wx_pk_success, pkResultView);
                GlideUtil.loadImage(activity,R.drawable.wx_interupt_result_flash, flashView);
            } else if(my_results.average_score < other_results.average_score) {
                activity.playSound("5.PK结果输.mp3");
                GlideUtil.loadImage(activity,R.drawable.wx_pk_fail, pkResultView);
                GlideUtil.loadImage(activity,R.drawable.wx_interupt_result_flash2, flashView);
            } else {
                activity.playSound("5.PK结果平.mp3");
                GlideUtil.loadImage(activity,R.drawable.wx_pk_draw, pkResultView);
                GlideUtil.loadImage(activity,R.drawable.wx_interupt_result_flash2, flashView);
            }
        }

        // Instructors have no personal score, so dashes fill both slots.
        if(user.isInstructor()) {
            myInfoView.setText("我的得分：--" +
                            "       " +"组内排名：--");
        } else if (my_results.rank != null) {
            // Rank position is 1-based: the first entry in rank is passed as 1. If the user is not
            // in the list, or there is none, myInfoView keeps the empty text set by reset().
            for (PkResult.Rank rank : my_results.rank) {
                // The loop has no break, so if the id appears more than once the last match sets
                // the text. A user found at position 2 is shown as rank formatInteger(3).
                if (rank.user_id == myUserId) {
                    myInfoView.setText(WxUtils.format("我的得分：%d" +
                                    "       " +"组内排名：第%s",
                            rank.score, WxUtils.formatInteger(my_results.rank.indexOf(rank) + 1)));
                }
            }
        }

        // The left slot always shows the viewer's group and the right slot the other one; the
        // default icon is passed as both placeholder and error image.
        GlideUtil.loadImage(activity,my_results.img,R.drawable.wx_default_icon,R.drawable.wx_default_icon,false,1,groupHead1);
        groupTitle1.setText(my_results.name);
        groupScore1.setText(String.valueOf(my_results.average_score));

        // The "first in group" line needs a non-empty rank, an average above 0, and a first-ranked
        // user who has finished the exercise and is in the room. Otherwise groupInfo1 stays empty.
        if(my_results.rank != null && !my_results.rank.isEmpty() && my_results.average_score > 0) {
            //排行榜第一已完成才公示
            if(my_results.rank.get(0).finished_exercise) {
                Room.User top_user = activity.getRoomData().getUser(my_results.rank.get(0).user_id);
                if (top_user != null) {
                    groupInfo1.setText(WxUtils.format("%s 获得本组第一",top_user.name));
                }
            }
        }

        GlideUtil.loadImage(activity,other_results.img,R.drawable.wx_default_icon,R.drawable.wx_default_icon,false,1,groupHead2);
        groupTitle2.setText(other_results.name);
        groupScore2.setText(String.valueOf(other_results.average_score));

        if(other_results.rank != null && !other_results.rank.isEmpty() && other_results.average_score > 0) {
            //排行榜第一已完成才公示
            if(other_results.rank.get(0).finished_exercise) {
                Room.User top_user = activity.getRoomData().getUser(other_results.rank.get(0).user_id);
                if (top_user != null) {
                    groupInfo2.setText(WxUtils.format("%s 获得本组第一",top_user.name));
                }
            }
        }

        // Instructors skip the badge, and passing false leaves meTagView hidden.
        if(user.isInstructor()) {
            showResultAnim(false);
        } else {
            showAnim();
        }
    }

    /**
     * Old devices show the badge, flash and star at once and reveal the panels immediately.
     * Otherwise the steps are chained: the badge springs from scale 0 to 1, the end of its X
     * spring brings in the star and flash, and the end of the star's X spring slides in the
     * panels. Each Y spring runs alongside its X spring with the same settings and has no listener
     * of its own.
     */
    private void showAnim() {
        pkResultView.setVisibility(View.VISIBLE);
        if (activity.isOldDevice()) {
            flashView.setVisibility(View.VISIBLE);
            starView.setVisibility(View.VISIBLE);
            showResultAnim(true);
        } else {
            // Starting at scale 0 lets the springs grow the badge to full size; a damping ratio of
            // 0.2 makes it overshoot and bounce.
            pkResultView.setScaleX(0);
            pkResultView.setScaleY(0);
            SpringAnimation springLeftRight = new SpringAnimation(pkResultView, DynamicAnimation.SCALE_X, 1f);
            springLeftRight.getSpring().setStiffness(1200f);
            springLeftRight.getSpring().setDampingRatio(0.2f);
            // This listener ignores the canceled flag, so it continues the chain even when the
            // spring was canceled.
            springLeftRight.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value,
                                           float velocity) {
                    flashView.setVisibility(View.VISIBLE);
                    starView.setVisibility(View.VISIBLE);
                    flashView.setScaleX(0);
                    flashView.setScaleY(0);
                    // ROTATION is animated from the current angle to 360, so the angle is reset
                    // first; left at 200, the first turn would cover only 160 degrees.
                    flashView.setRotation(0);
                    starView.setScaleX(0);
                    starView.setScaleY(0);

                    SpringAnimation springstar = new SpringAnimation(starView, DynamicAnimation.SCALE_X, 1f);
                    springstar.getSpring().setStiffness(2500f);
                    springstar.getSpring().setDampingRatio(0.3f);
                    springstar.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value,
                                                   float velocity) {
                            showResultAnim(true);
                        }
                    });

                    SpringAnimation springstar2 = new SpringAnimation(starView, DynamicAnimation.SCALE_Y, 1f);
                    springstar2.getSpring().setStiffness(2500f);
                    springstar2.getSpring().setDampingRatio(0.3f);

                    springstar.start();
                    springstar2.start();

                    // Cancelling first keeps two endless animators from driving the same flash
                    // view after a repeated show().
                    if (rotateAnim != null) {
                        rotateAnim.cancel();
                    }
                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(flashView,
                            PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
                    animator.setDuration(200);
                    ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(flashView,
                            PropertyValuesHolder.ofFloat(View.ROTATION, 360));
                    animator1.setRepeatCount(ValueAnimator.INFINITE);
                    animator1.setRepeatMode(ValueAnimator.RESTART);
                    animator1.setInterpolator(new LinearInterpolator());
                    animator1.setDuration(10000);
                    rotateAnim = animator1;
                    // The 200 ms scale-in finishes before the rotation starts, which then turns
                    // the flash once every 10 seconds at a constant speed and never ends on its
                    // own.
                    animatorSet.play(animator).before(animator1);
                    animatorSet.start();
                }
            });
            SpringAnimation springLeftRight2 = new SpringAnimation(pkResultView, DynamicAnimation.SCALE_Y, 1f);
            springLeftRight2.getSpring().setStiffness(1200f);
            springLeftRight2.getSpring().setDampingRatio(0.2f);

            springLeftRight.start();
            springLeftRight2.start();
        }
    }

    /**
     * On newer devices beginDelayedTransition records the current state, so the visibility changes
     * below animate: group 1 views slide from the left, group 2 views from the right, and
     * myInfoView from the bottom. It must be called before those changes or nothing animates. On
     * old devices the views simply appear.
     */
    private void showResultAnim(boolean isAll) {
        if (!activity.isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet()
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupBg1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupBg2))
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupHead1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupHead2))
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupTitle1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupTitle2))
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupScoreTitle1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupScoreTitle2))
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupScore1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupScore2))
                    .addTransition(new Slide(Gravity.LEFT).addTarget(groupInfo1))
                    .addTransition(new Slide(Gravity.RIGHT).addTarget(groupInfo2))
                    .addTransition(new Slide(Gravity.BOTTOM).addTarget(myInfoView));
            if (isAll) {
                transitionSet.addTransition(new Scale().addTarget(meTagView));
            }
            TransitionManager.beginDelayedTransition(rootView, transitionSet);
        }
        groupBg1.setVisibility(View.VISIBLE);
        groupBg2.setVisibility(View.VISIBLE);
        groupHead1.setVisibility(View.VISIBLE);
        groupHead2.setVisibility(View.VISIBLE);
        groupTitle1.setVisibility(View.VISIBLE);
        groupTitle2.setVisibility(View.VISIBLE);
        groupScoreTitle1.setVisibility(View.VISIBLE);
        groupScoreTitle2.setVisibility(View.VISIBLE);
        groupScore1.setVisibility(View.VISIBLE);
        groupScore2.setVisibility(View.VISIBLE);
        groupInfo1.setVisibility(View.VISIBLE);
        groupInfo2.setVisibility(View.VISIBLE);
        // isAll is true only on the student path, so meTagView appears only there, scaled in
        // together with the other views.
        if (isAll) {
            meTagView.setVisibility(View.VISIBLE);
        }
        myInfoView.setVisibility(View.VISIBLE);
    }
}
