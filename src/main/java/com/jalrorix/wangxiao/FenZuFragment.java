/*
 * Runs the grouping stage of a class. Two face-down cards flip and shuffle, the learner taps one,
 * and it flips to show the group assigned to them; a panel then lists both groups' members.
 * Control arrives from event-bus subscriptions (stage changes, group assignment), stage timer
 * ticks, clicks and a delayed handler message. The flags isWashAnim, userClickedView,
 * delayShowAnim and isGroupResultShow order these steps: taps are ignored while the shuffle runs,
 * the flip waits until the learner's group is known, and the panel opens once. A logged-in
 * instructor skips the cards and sees the panel straight away, in waiting mode.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.AnimUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.CenterImageSpan;
import com.jalrorix.wangxiao.view.HeaderViewContainer;
import com.jalrorix.wangxiao.view.JumpingBeans;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FenZuFragment extends BaseFragment {
    /**
     * Sent by moveCard 3 s after the chosen card settles and handled in handleMessage to open the
     * panel. onDestroy removes it so the panel is not opened after teardown.
     */
    private static final int MSG_GROUP_DETAIL = 101;
    private TextView countTime;
    private ViewGroup rootView;
    private View groupTipsView;
    private View cardFront1;
    private View cardFront2;
    private View cardResultBg;
    private View cardResultFlash;
    private ViewGroup cardLayout1;
    private ImageView cardLayout1Img;
    private LabelView cardLayout1Text;
    private ViewGroup cardLayout2;
    private ImageView cardLayout2Img;
    private LabelView cardLayout2Text;
    private TextView groupDetailBtn;
    private ViewStub groupDetailStub;
    private View groupDetailView;
    private TextView groupLoadingText;
    private JumpingBeans loadingDots;
    // 左边分组布局
    private HeaderViewContainer leftGroupView;
    private ImageView leftGroupImgView;
    private LabelView leftGroupTitleView;
    private LabelView leftGroupNumView;
    private LabelView leftGroupSloganView;
    private ScrollView leftScrollView;
    private TextView leftGroupInfoView;
    /**
     * Users already drawn in the left panel. updateGroupDetail checks this list with contains so
     * that repeated refreshes append only newly joined members.
     */
    private List<Room.User> leftGroupUsers = new ArrayList<>();
    // 右边分组布局
    private HeaderViewContainer rightGroupView;
    private ImageView rightGroupImgView;
    private LabelView rightGroupTitleView;
    private LabelView rightGroupNumView;
    private LabelView rightGroupSloganView;
    private ScrollView rightScrollView;
    private TextView rightGroupInfoView;
    /**
     * Same role as leftGroupUsers, for the right panel.
     */
    private List<Room.User> rightGroupUsers = new ArrayList<>();
    // 结果布局
    private View resultLayout;
    // 洗牌动画标志
    private boolean isWashAnim;
    /**
     * Each opening flip sets one of these two flags when it ends. reorderAnim starts the shuffle
     * only when both are set, so the shuffle begins once the slower flip finishes.
     */
    private boolean card1AnimEnd;
    private boolean card2AnimEnd;
    // 用户点击分组标志
    private View userClickedView;
    /**
     * Set by the first showGroupDetail call, which makes every later call a no-op. It also stops
     * the stage change from auto-picking a card.
     */
    private boolean isGroupResultShow;
    // 等待分组结果后再播放翻牌动画的标志
    private boolean delayShowAnim;

    public static FenZuFragment newInstance() {
        return new FenZuFragment();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_GROUP_DETAIL is handled here; every other message goes to the base class.
        switch (msg.what) {
            case MSG_GROUP_DETAIL:
                showGroupDetail(false);
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Drops any pending delayed panel message so showGroupDetail cannot run after the fragment
        // is gone.
        handler.removeMessages(MSG_GROUP_DETAIL);
        super.onDestroy();
        // loadingDots exists only when the panel was inflated in grouping mode.
        if (loadingDots != null) {
            loadingDots.stopJumping();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        if (activity.isCurrentStage("学员翻牌结果")) {
            // 学员没有选择才会自动点击第一个分组
            if (userClickedView == null && !isGroupResultShow) {
                clickCard(cardFront1);
            }
        } else if (activity.isCurrentStage("分组结果公示")) {
            // An instructor's panel is already shown in grouping mode; its waiting text ends here.
            if (loadingDots != null) {
                loadingDots.stopJumping();
                groupLoadingText.setVisibility(View.GONE);
            }
            showGroupDetail(false);
        }
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        // Ticks can arrive before the view exists, when countTime is still null.
        if (countTime == null) {
            return;
        }
        if (stage.name.equals("学员翻牌中")) {
            // The "ICON" text is covered by the image span, so the countdown icon appears before
            // the bold time. Stage names not matched below leave the text unchanged.
            Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                    .append(WxUtils.makeTimeString(time), new StyleSpan(Typeface.BOLD));
            countTime.setText(spanny);
        } else if (stage.name.equals("学员翻牌结果")) {
            countTime.setText("等待其他学员翻牌");
        } else if (stage.name.equals("分组结果公示")) {
            Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                    .append(WxUtils.makeTimeString(time), new StyleSpan(Typeface.BOLD))
                    .append(" 后上课");
            countTime.setText(spanny);
        }
    }

    // 用户收到分组结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetGroupInfo(AsignGroupEvent event) {
        Logger.d("分组：groupId = " + event.getGroup_id() + ", userId = " + event.getUser_id());
        activity.playSound("02分组-学员进入战队.mp3");
        updateGroupDetail();
        if (Utils.getLongLoginUserId(activity) == event.getUser_id()) {
            if (delayShowAnim && userClickedView != null) {
                delayShowAnim = false;
                Room.Group myGroup = getMyGroup();
                // getMyGroup reads the group from the room data at this moment.
                animChooseGroup(myGroup);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_fen_zu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup) view;
        ImageView bg = view.findViewById(R.id.bg);
        // The background is decoded at screen width by three quarters of that width, for example
        // 1080 x 810, and is not cached on disk.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(activity.screenWidth, activity.screenWidth * 3 / 4)
                .dontAnimate();
        Glide.with(activity)
                .load(R.drawable.wx_interupt_bg)
                .apply(options)
                .into(bg);
        // initView must run first because initStage animates the card views it binds.
        initView(view);
        initStage();
    }

    private void initView(View view) {
        countTime = (TextView) view.findViewById(R.id.timer_text);
        groupTipsView = view.findViewById(R.id.group_tips);
        // 洗牌布局
        cardFront1 = view.findViewById(R.id.front1);
        cardFront2 = view.findViewById(R.id.front2);
        cardResultBg = view.findViewById(R.id.card_bg);
        cardResultFlash = view.findViewById(R.id.card_flash);
        cardLayout1 = (ViewGroup) view.findViewById(R.id.group_card1);
        cardLayout1Img = (ImageView) view.findViewById(R.id.group_card1_img);
        cardLayout1Text = (LabelView) view.findViewById(R.id.group_card1_text);
        cardLayout2 = (ViewGroup) view.findViewById(R.id.group_card2);
        cardLayout2Img = (ImageView) view.findViewById(R.id.group_card2_img);
        cardLayout2Text = (LabelView) view.findViewById(R.id.group_card2_text);
        groupDetailBtn = (TextView) view.findViewById(R.id.group_detail_btn);
        groupDetailStub = (ViewStub) view.findViewById(R.id.group_detail_stub);
        // Both card fronts route to clickCard, which decides whether the tap counts.
        cardFront1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCard(v);
            }
        });
        cardFront2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCard(v);
            }
        });
        groupDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDetail(false);
            }
        });
        // Taps on empty background toggle the activity's control bar.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
    }

    /**
     * Labels both cards with the room's first two groups. An instructor gets the panel in waiting
     * mode and goes no further. A learner whose group is already known gets the result without a
     * shuffle. Otherwise both cards flip, and reorderAnim shuffles them once both flips end.
     */
    private void initStage() {
        Room room = activity.getRoomData();
        if (room != null) {
            updateGroup1Info(room.groups.get(0));
            updateGroup2Info(room.groups.get(1));
            Room.User user = room.getUser(Utils.getLongLoginUserId(activity));
            if (user != null && user.isInstructor()) {
                showGroupDetail(true);
                return;
            }
        }
        Room.Group myGroup = getMyGroup();
        if (myGroup != null) {
            // 刚进入场景就已有分组结果，跳过翻牌
            showFenzuResult(myGroup);
        } else {
            isWashAnim = true;
            // The two flips run at the same time and finish independently, which is why each sets
            // its own flag.
            AnimUtil.flip(cardFront1, cardLayout1, 500, 0, true, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    card1AnimEnd = true;
                    reorderAnim();
                }
            });
            AnimUtil.flip(cardFront2, cardLayout2, 500, 0, true, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    card2AnimEnd = true;
                    reorderAnim();
                }
            });
        }
    }

    private void reorderAnim() {
        // The first flip to end sees only its own flag set and does nothing; the second one starts
        // the shuffle.
        if (card1AnimEnd && card2AnimEnd) {
            // Animation callbacks can fire after the fragment has detached, when activity is null.
            if (activity == null) {
                return;
            }
            activity.playSound("02分组-洗牌.mp3", 3);
            AnimUtil.reorder(cardFront1, cardFront2, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isWashAnim = false;
                }
            });
        }
    }

    private void updateGroup1Info(Room.Group group) {
        // Loads the group image circle-cropped, showing the default icon while loading and on
        // error, with source data cached. updateGroup2Info does the same for the second card.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();
        Glide.with(activity)
                .load(group.img)
                .apply(options)
                .into(cardLayout1Img);
        cardLayout1Text.setText(group.name);
    }

    private void updateGroup2Info(Room.Group group) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();
        Glide.with(activity)
                .load(group.img)
                .apply(options)
                .into(cardLayout2Img);
        cardLayout2Text.setText(group.name);
    }

    private void showGroupDetail(boolean isGrouping) {
        // Marks the result as shown before doing any work, so a button tap, the delayed message
        // and the stage change can all call this and only the first one acts. Because only the
        // first call acts, isGrouping has an effect only then.
        if (activity == null) {
            return;
        }
        if (isGroupResultShow) {
            return;
        }
        isGroupResultShow = true;
        activity.playSound("07-点击按钮.mp3");
        groupTipsView.setVisibility(View.GONE);
        groupDetailBtn.setVisibility(View.GONE);
        cardResultFlash.setVisibility(View.GONE);
        cardLayout1.setVisibility(View.GONE);
        cardLayout2.setVisibility(View.GONE);
        if (groupDetailStub != null) {
            // The stub is inflated once; the views below are bound to the inflated layout and kept
            // for later refreshes.
            if (groupDetailView == null) {
                groupDetailView = groupDetailStub.inflate();
                resultLayout = groupDetailView.findViewById(R.id.wx_fenzu_rl_result);
                groupLoadingText = (TextView) groupDetailView.findViewById(R.id.fenzu_loading);
                leftGroupView = (HeaderViewContainer) groupDetailView.findViewById(R.id.group_users1);
                leftScrollView = groupDetailView.findViewById(R.id.group_scroll1);
                leftGroupInfoView = (TextView) groupDetailView.findViewById(R.id.group_info1);
                leftGroupImgView = (ImageView) groupDetailView.findViewById(R.id.group_header1);
                leftGroupTitleView = (LabelView) groupDetailView.findViewById(R.id.group_name1);
                leftGroupSloganView = (LabelView) groupDetailView.findViewById(R.id.group_slogan1);
                leftGroupNumView = (LabelView) groupDetailView.findViewById(R.id.group_num1);
                rightGroupView = (HeaderViewContainer) groupDetailView.findViewById(R.id.group_users2);
                rightScrollView = groupDetailView.findViewById(R.id.group_scroll2);
                rightGroupInfoView = (TextView) groupDetailView.findViewById(R.id.group_info2);
                rightGroupImgView = (ImageView) groupDetailView.findViewById(R.id.group_header2);
                rightGroupTitleView = (LabelView) groupDetailView.findViewById(R.id.group_name2);
                rightGroupSloganView = (LabelView) groupDetailView.findViewById(R.id.group_slogan2);
                rightGroupNumView = (LabelView) groupDetailView.findViewById(R.id.group_num2);
                leftGroupView.setHeaderClickCallback(new HeaderViewContainer.HeaderClickCallback() {
                    @Override
                    public void onClick(Room.User user) {
                        clickGroupUser(user, 0);
                    }
                });
                rightGroupView.setHeaderClickCallback(new HeaderViewContainer.HeaderClickCallback() {
                    @Override
                    public void onClick(Room.User user) {
                        clickGroupUser(user, 1);
                    }
                });
                if (isGrouping) {
                    groupLoadingText.setText("学员正在分组中，请等待...");
                    // The range 11 to 14 spans the three trailing dots of this 14-character text,
                    // so only the dots bounce.
                    loadingDots = JumpingBeans.with(groupLoadingText)
                            .makeTextJump(11, 14)
                            .setIsWave(true)
                            .setLoopDuration(1000)
                            .build();
                    groupLoadingText.setVisibility(View.VISIBLE);
                } else {
                    groupLoadingText.setVisibility(View.GONE);
                }
            }
            TransitionSet transition = new TransitionSet();
            Slide slide = new Slide(Gravity.TOP);
            slide.addTarget(groupDetailView);
            transition.addTransition(slide);
            // The transition must begin before the visibility change so that the panel slides in
            // from the top instead of appearing at once.
            TransitionManager.beginDelayedTransition(rootView, transition);
            groupDetailView.setVisibility(View.VISIBLE);
            updateGroupDetail();
        }
        // Any guide on screen is hidden now; two seconds later a guide is shown on the first child
        // of the left group container. Any exception from showing it is caught and printed.
        GuideHelper.hideGuide();
        //小队公示引导
        delayHandle(2000, new RxTimerUtil.IRxNext() {
            @Override
            public void onFinish() {
                try {
                    GuideHelper.showSpecialWxGuide(activity, leftGroupView.getChildAt(0), GuideInfo.GROUP_RESULT);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onTick(Long time) {

            }
        });
    }

    private void updateGroupDetail() {
        // Does nothing until showGroupDetail has inflated the panel. After that it is called on
        // every assignment event.
        if (groupDetailView != null) {
            Room room = activity.getRoomData();
            if (room != null && room.groups != null && !room.groups.isEmpty()) {
                Room.Group leftGroup = room.groups.get(0);
                Room.Group rightGroup = room.groups.get(1);
                // 把当前用户所属分组放在左侧显示
                Room.User myUser = room.getUser(Utils.getLongLoginUserId(activity));
                // When the learner belongs to the second group, the two sides swap so their own
                // group is on the left; clickGroupUser uses the same rule.
                if (myUser != null && myUser.group == rightGroup.id) {
                    Room.Group temp = leftGroup;
                    leftGroup = rightGroup;
                    rightGroup = temp;
                }
                // 左边分组
                for (int i = 0; i < leftGroup.user_id_list.size(); i++) {
                    Room.User user = room.getUser(leftGroup.user_id_list.get(i));
                    // Each list index is the slot in the header container, so a user who joins
                    // later fills the next slot. Users already drawn are skipped, so their info
                    // lines are not appended twice.
                    if (!leftGroupUsers.contains(user)) {
                        leftGroupUsers.add(user);
                        leftGroupView.showImageAtIndex(i, user);
                        leftGroupInfoView.append(formatUserInfo(user));
                        scrollToBottom(leftScrollView);
                    }
                }
                Glide.with(activity)
                        .load(leftGroup.img)
                        .into(leftGroupImgView);
                leftGroupTitleView.setText(leftGroup.name);
                leftGroupSloganView.setText(leftGroup.slogan);
                // Shows joined members against container capacity; for example, 3 ids and a
                // container size of 6 give "3/6已加入队伍".
                leftGroupNumView.setText(WxUtils.format("%d/%d已加入队伍", leftGroup.user_id_list.size(), leftGroupView.getSize()));
                // 右边分组
                for (int i = 0; i < rightGroup.user_id_list.size(); i++) {
                    Room.User user = room.getUser(rightGroup.user_id_list.get(i));
                    if (!rightGroupUsers.contains(user)) {
                        rightGroupUsers.add(user);
                        rightGroupView.showImageAtIndex(i, user);
                        rightGroupInfoView.append(formatUserInfo(user));
                        scrollToBottom(rightScrollView);
                    }
                }
                Glide.with(activity)
                        .load(rightGroup.img)
                        .into(rightGroupImgView);
                rightGroupTitleView.setText(rightGroup.name);
                rightGroupSloganView.setText(rightGroup.slogan);
                rightGroupNumView.setText(WxUtils.format("%d/%d已加入队伍", rightGroup.user_id_list.size(), rightGroupView.getSize()));
            }
        }
    }

    private void scrollToBottom(final ScrollView scrollView) {
        // Waits 100 ms so the text just appended is laid out before scrolling to the bottom.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }

    private Spanned formatUserInfo(Room.User user) {
        // correct_rate is a fraction scaled to a whole percent by truncation; 0.857 becomes 85. In
        // the format, %% prints a literal percent sign.
        int rate = (int) (user.correct_rate * 100);
        return new Spanny(user.name, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.1f))
                .append(WxUtils.format(" 加入战队\n正确率：%d%% 学分：%d分\n", rate, user.current_score));
    }

    /**
     * groupIndex is the panel side (0 left, 1 right); like updateGroupDetail, the user's own group
     * is on the left. The user detail opens only if that group's id list contains the user.
     */
    private void clickGroupUser(Room.User user, int groupIndex) {
        activity.playSound("07-点击按钮.mp3");
        Room room = activity.getRoomData();
        if (room != null) {
            Room.User myUser = room.getUser(Utils.getLongLoginUserId(activity));
            // Example: if the learner is in groups[1], a tap on the right panel (index 1) selects
            // groups[1 - 1], which is groups[0].
            Room.Group group = room.groups.get(myUser != null && myUser.group == room.groups.get(1).id ? 1 - groupIndex : groupIndex);
            if (group.user_id_list.contains(user.id)) {
                getWxActivity().showUserDetail(user);
            }
        }
    }

    private void clickCard(View view) {
        // The click sound plays even when the tap is then ignored. Taps are ignored during the
        // shuffle, and any tap after the first accepted one does nothing.
        Logger.d("clickCard");
        activity.playSound("02分组-点击卡牌.mp3");
        if (isWashAnim) {
            return;
        }
        if (userClickedView == null) {
            userClickedView = view;
            // 如果已经收到结果通知就直接翻牌
            Room.Group myGroup = getMyGroup();
            if (myGroup != null) {
                animChooseGroup(myGroup);
            } else {
                delayShowAnim = true;
            }
            // The choice is reported to the activity whether or not the learner's group is known
            // yet.
            chooseGroup();
        }
    }

    // 直接展示已分配的分组
    private void showFenzuResult(final Room.Group group) {
        // Always reveals the group on the first card and hides the second once the flip ends.
        updateGroup1Info(group);
        AnimUtil.flip(cardFront1, cardLayout1, 500, 0, false, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moveCard(cardLayout1, cardFront1);
                cardLayout2.setVisibility(View.GONE);
            }
        });
    }

    // 播放用户选择分组的动画
    private void animChooseGroup(Room.Group group) {
        // The tapped card shows the learner's group, whichever card it was, and the other card is
        // hidden.
        if (userClickedView == cardFront1) {
            updateGroup1Info(group);
            AnimUtil.flip(cardFront1, cardLayout1, 500, 0, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moveCard(cardLayout1, cardFront1);
                    cardLayout2.setVisibility(View.GONE);
                }
            });
        } else {
            updateGroup2Info(group);
            AnimUtil.flip(cardFront2, cardLayout2, 500, 0, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moveCard(cardLayout2, cardFront2);
                    cardLayout1.setVisibility(View.GONE);
                }
            });
        }
    }

    private void moveCard(final ViewGroup group, final View cardBg) {
        // Called from an animation callback, so the fragment may already have detached.
        if (activity == null) {
            return;
        }
        activity.playSound("02分组-翻牌结果.mp3");
        TransitionSet transition = new TransitionSet();
        ChangeBounds changeBounds = new ChangeBounds();
        transition.addTransition(changeBounds);
        transition.addListener(new Transition.TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                cardResultFlash.setVisibility(View.VISIBLE);
                groupDetailBtn.setVisibility(View.VISIBLE);
                groupTipsView.setVisibility(View.GONE);
                cardBg.setVisibility(View.INVISIBLE);
                // If nothing else opens the panel first, this message opens it 3 s later.
                handler.sendEmptyMessageDelayed(MSG_GROUP_DETAIL, 3000);
            }
        });
        // ChangeBounds captures the current bounds here. Re-anchoring the card between the two
        // guidelines afterwards is what makes it glide into the middle.
        TransitionManager.beginDelayedTransition(group, transition);
        cardResultBg.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) group.getLayoutParams();
        params.topToTop = R.id.h_guideline1;
        params.bottomToBottom = R.id.h_guideline2;
        group.setLayoutParams(params);
    }

    /**
     * Returns null when there is no room data, when the logged-in user is not in the room, or when
     * room.getGroup finds no group for the user's group id.
     */
    private Room.Group getMyGroup() {
        Room room = activity.getRoomData();
        if (room != null) {
            Room.User myUser = room.getUser(Utils.getLongLoginUserId(activity));
            if (myUser != null) {
                return room.getGroup(myUser.group);
            }
        }
        return null;
    }

    private void chooseGroup() {
        // Skips the call when getWxActivity returns null.
        if (getWxActivity() != null) {
            getWxActivity().chooseGroup();
        }
    }
}
