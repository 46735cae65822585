/*
 * Drives the overlay of the live-class video screen: the top and bottom toolbars, the tablet-only
 * info panels, the chat and flower controls, the lock or screenshot button and the group PK score
 * display. Room, schedule and screen events arrive through EventBus on the main thread and through
 * the parent's callbacks, and most of them lead to fillData or changeStage. Those re-read the room
 * from the host activity and push it into the views found once by findView. The inherited handler
 * is shared by two timers: a 3-second auto-hide of the control bars and a 1-second flag that drops
 * repeated taps. Screen mode 0 uses the portrait layout, 2 the fullscreen layout and any other
 * value the landscape windowed layout, as chosen in changeLayout.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.SyncChatEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.HeadTarget;
import com.jalrorix.wangxiao.view.WxChatInput;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Leans on the inherited activity, handler and chatInput fields. View fields are null until
 * onViewCreated runs, and the tablet-only ones stay null on phones, so the update methods check
 * isTablet or null before touching them.
 */
public class MainFragment extends InputFragment {

    /**
     * Log tag used by getRankUsers when it prints a group's id list and the ordered member array.
     */
    private static final String TAG = "MainFragment";
    /**
     * What delayHide posts and handleMessage consumes to hide the control bars after 3 seconds
     * without interaction.
     */
    private static final int MSG_HIDE_CONTROL = 100;
    /**
     * Posted one second after a guarded tap; handleMessage clears viewClick on it, which
     * re-enables every button that checks the flag.
     */
    private static final int MSG_VIEW_CLICK = 123;
    private ImageView simpleScreenChangeImg;  //小屏幕全屏切换
    private ImageView fullScreenChangeImg;  //大屏幕全屏切换（恢复正坚屏）
    private ImageView ivGroupHeader1;
    private ImageView ivGroupHeader2;
    private ImageView ivMyHeader;
    private ImageView ivGroupLeadLeft;
    private ImageView ivGroupLeadRight;
    /**
     * 未获取到组信息时顶部工具条右边
     */
    private HeadGridView toolbarUngroupHead;
    private HeadGridView fullHeaderContainer1;
    private HeadGridView fullHeaderContainer2;
    /**
     * Per-slot image targets for the toolbar's ungrouped head grid. handleEvent allocates the
     * array at the grid's slot count, and the update methods fill each slot with a HeadTarget on
     * first use and reuse it on later refreshes.
     */
    private HeadTarget[] toolbarUngroupHeadTargets;
    private HeadTarget[] fullHeadTargets1;
    private HeadTarget[] fullHeadTargets2;
    private ImageView ivGroupVS;
    private TextView toolbarGroupName1;
    private TextView toolbarGroupName2;
    private TextView toolbarGroupScore1;
    private TextView toolbarGroupScore2;
    private TextView tvMyGroupName;
    private TextView tvMyGroupScore;
    private View backFull;  //全屏状态下平板的返回按钮
    private View backSimple;  //简单模式下平板的返回按钮
    private View backView;
    private TextView titleSimple;  //小屏幕的标题
    private TextView titleFull;  //全屏大标题
    private TextView subtitleFull;  //全屏小标题
    private View topLayout;
    private ImageView headView;
    private TextView titleView;
    private TextView tagView;
    private TextView infoView;
    private TextView tagFull;  //顶部工具条阶段
    private TextView tagSimple;  //小屏幕左上角阶段
    private View bottomLayout;
    private View controlBarFull;
    private View controlBarSimple;
    private View toolBarFull;
    private View toolBarSimple;
    private ImageView danmuBtnSimple;
    private ImageView danmuBtnFull;
    private ImageView videoCutSimple;  //小屏模式截屏按钮
    private ImageView videoCutFull;  //全屏模式截屏按钮
    private boolean isDanmuOn = true;  //弹幕开关状态
    /**
     * Changed only by a danmu tap made during the video or break stage, where it records the state
     * the tap switches to; changeDanmuByStage reads it so a viewer who turned danmu on there keeps
     * it on.
     */
    private boolean isDanmuOnVideo = false;  //视频授课弹幕开关状态
    private ImageView lockView;
    private boolean isBarShow;  //控制栏是否展示
    private ConstraintLayout groupStartLayout;
    private LinearLayout userGroupLayout;
    private TextView userJoinNumView;
    private TextView zhujiaoFlowerView;
    private TextView zhujiaoNameView;
    private ImageView zhujiaoHeadView;
    private ImageView aiZhujiaoHeadView;
    private TextView aiZhujiaoNameView;
    private TextView aiZhujiaoFlowerView;
    private ViewGroup rootView;

    //点击等待标志，防止快速多次点击
    private boolean viewClick;
    /**
     * While true, the fullscreen branch of showControlBar leaves both toolbars hidden and only
     * refreshes the lock button, so a tap on the video cannot bring the bars back.
     */
    public boolean isLocked;
    private HeadGridView bottomUngroupHead;
    private HeadTarget[] bottomUngroupHeadTargets;
    private HeadTarget[] bottomHeadTargets1;
    private HeadTarget[] bottomHeadTargets2;
    private HeadGridView headerViewContainer1;
    private HeadGridView headerViewContainer2;
    /**
     * Set once handleEvent has sized every head grid and target array from the first non-zero user
     * count; later room events skip the sizing and only refresh data.
     */
    private boolean headerSet;
    private WxChatInput.InputMode inputMode = WxChatInput.InputMode.NONE;   //输入法弹出的类型
    private AlertDialog dialog;
    private View chatLayout;
    private ImageView emojiImg;
    private TextView tvGroupName1;
    private TextView tvGroupSlogan1;
    private ImageView groupPkHeader1;
    private ImageView groupPkHeader2;
    private TextView tvGroupName2;
    private TextView tvGroupSlogan2;
    private ImageView ivPkResult1;
    private ImageView ivPkSuccess1;
    private ImageView ivPkResult2;
    private ImageView ivPkSuccess2;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {
        super.onScreenModeChanged(event);
        getWxActivity().changeDanmuVisible();
        changeLayout(WxUtils.isTablet(activity));
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
        if (activity == null) return;
        updateTagViewText(false);
    }

    /**
     * 任何时候都应该显示控制条
     *
     * @return
     */
    private boolean alwaysShowControlBar() {
        // Because && binds tighter than ||, a disabled sensor alone keeps the bars up in any mode.
        // Otherwise it takes fullscreen mode 2 with the emoji or flower panel open or the soft
        // keyboard up.
        return activity.isDisableSensor()
                || activity.getScreenMode() == 2
                && (inputMode == WxChatInput.InputMode.EMOTICON
                || inputMode == WxChatInput.InputMode.FLOWER
                || WxUtils.isKeyboardShow(activity)
        );
    }

    /**
     * Removing the pending message first means each call restarts the full 3-second wait, so
     * repeated interaction never stacks several hide timers.
     */
    private void delayHide() {
        handler.removeMessages(MSG_HIDE_CONTROL);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, 3000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // When the hide timer fires while alwaysShowControlBar holds, the timer is re-armed, so
        // the bars are checked again every 3 seconds until they may hide. Messages other than the
        // two codes go to the parent.
        if (msg.what == MSG_HIDE_CONTROL) {
            if (alwaysShowControlBar()) {
                delayHide();
            } else {
                hideControlBar();
            }
            return true;
        }
        if (msg.what == MSG_VIEW_CLICK) {
            viewClick = false;
            return true;
        }
        return super.handleMessage(msg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Entering the red-packet preparation stage undoes a screen lock, which also shows the
        // control bars again. The danmu default and the stage views are then refreshed.
        if (isLocked) {
            if (activity.isCurrentStage("抢红包准备")) {
                lockUnlock();
            }
        }
        changeDanmuByStage();
        changeStage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAssignGroup(AsignGroupEvent event) {
        // Re-reads the room after a group assignment so the toolbar's own-user line and both group
        // panels show the new groups.
        Room room = activity.getRoomData();
        updateToolbarUserInfo(room);   //更新用户信息
        updateGroupedInfo(room);
    }

    /**
     * 视频授课阶段默认隐藏弹幕
     */
    public void changeDanmuByStage() {
        // Only switches danmu off, never on. In the video and break stages danmu goes off unless
        // the viewer turned it on while in one of those stages.
        if (activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息")) {
            //根据当前弹幕打开状态
            if (!isDanmuOnVideo) {
                danmuOff();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(RoomEvent event) {
        // Sizes every head grid once, from the first event that reports a non-zero user count; a
        // zero count leaves headerSet false so a later event retries.
        if (!headerSet) {
            int usersNum = activity.getRoomUserCount();
            //设置UI组件宽度
            if (usersNum != 0) {   //显示人数占位
                // Clamps the slot count to the range 10 to 18. For example, 7 users give 10 slots,
                // 13 give 13 and 25 give 18.
                if (usersNum < 10) {
                    usersNum = 10;
                }
                if (usersNum > 18) {
                    usersNum = 18;
                }
                headerSet = true;
                if (bottomUngroupHead != null) {
                    bottomUngroupHead.setSize(usersNum);
                }
                if (toolbarUngroupHead != null) {
                    toolbarUngroupHead.setSize(usersNum);
                }
                bottomUngroupHeadTargets = new HeadTarget[usersNum];
                toolbarUngroupHeadTargets = new HeadTarget[usersNum];
                // Each of the two group grids gets half of the slots, rounded up: 10 slots give 5
                // per group and 13 give 7.
                usersNum = (usersNum + 1) / 2;
                if (headerViewContainer1 != null) {
                    headerViewContainer1.setSize(usersNum);
                }
                if (headerViewContainer2 != null) {
                    headerViewContainer2.setSize(usersNum);
                }
                if (fullHeaderContainer1 != null) {
                    fullHeaderContainer1.setSize(usersNum);
                }
                if (fullHeaderContainer2 != null) {
                    fullHeaderContainer2.setSize(usersNum);
                }
                fullHeadTargets1 = new HeadTarget[usersNum];
                fullHeadTargets2 = new HeadTarget[usersNum];
                bottomHeadTargets1 = new HeadTarget[usersNum];
                bottomHeadTargets2 = new HeadTarget[usersNum];
            }
        }
        // Runs on every room event, whether or not sizing happened.
        fillData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false because the fragment machinery attaches the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_wx_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters: initIm and findView must fill the view fields before changeLayout and
        // fillData use them. changeLayout ignores its flag and picks the layout from the current
        // screen mode.
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup) view;
        initIm(view);
        findView(view);
        changeLayout(false);
        fillData();
        changeDanmuByStage();
        getWxActivity().changeDanmuVisible();
    }

    public void initIm(View view) {
        // Hands the root to the parent as the chat container, then wires the chat input, flower
        // panel, the three send-to-role targets and the flower counter into the parent's setters.
        setImContainer(rootView);
        chatInput = view.findViewById(R.id.chatInput);
        // The emoji menu ViewStub is inflated only when the class has chat, and the menu starts
        // hidden. Without chat the input keeps whatever visibility the layout gives it.
        if (getWxActivity().hasIM) {
            chatInput.setVisibility(View.VISIBLE);
            TimEmojiconMenu emojiconMenu = (TimEmojiconMenu) ((ViewStub) view.findViewById(R.id.landEmoj)).inflate();
            emojiconMenu.setVisibility(View.GONE);
            emojiconMenu.setBackgroundColor(Color.WHITE);
            chatInput.setEmojiconMenu(emojiconMenu);
        }
        View flowerLayout = view.findViewById(R.id.flowerLayout);
        View ivSendFlower = view.findViewById(R.id.iv_send_flower);
        setFlowerLayout(flowerLayout);
        setIvSendFlower(ivSendFlower);
        View sendToTeacher = view.findViewById(R.id.sendToTeacher);
        View sendToAssistant = view.findViewById(R.id.sendToAssistant);
        View sendToAI = view.findViewById(R.id.sendToAI);
        ImageView role1 = view.findViewById(R.id.role1);
        ImageView role2 = view.findViewById(R.id.role2);
        ImageView role3 = view.findViewById(R.id.role3);
        TextView tip1 = view.findViewById(R.id.roleTip1);
        TextView tip2 = view.findViewById(R.id.roleTip2);
        TextView tip3 = view.findViewById(R.id.roleTip3);
        setSendToTeacher(sendToTeacher, tip1, role1);
        setSendToAssistant(sendToAssistant, tip2, role2);
        setSendToAI(sendToAI, tip3, role3);
        TextView flowerNum = view.findViewById(R.id.flowerNum);
        setFlowerNum(flowerNum);
        // Emoji and flower panels start hidden; the fullscreen bar's buttons open them later
        // through chatInput.
        chatInput.setEmotionVisibility(View.GONE);
        chatInput.setFlowerVisibility(View.GONE);
        initChatInput();
    }

    private void showLockView(boolean show) {
        // Shows the button only when all three hold: the caller asks for it, the stage is video,
        // break or homework, and the screen is in fullscreen mode 2. If the class has neither a
        // lock nor a screenshot button, visibility is left as findView set it.
        if (show && (activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息")
                || activity.isCurrentStage("布置作业")) && activity.getScreenMode() == 2) {   //全屏模式下才显示
            if (activity.hasLockView) {  //此课堂有锁屏按钮
                lockView.setVisibility(View.VISIBLE);
            } else if (activity.hasScreenCut) {
                lockView.setVisibility(View.VISIBLE);
            }
        } else {
            lockView.setVisibility(View.GONE);
        }
    }

    // 锁屏
    private void lockUnlock() {
        // Flips the lock and its icon. Locking first collapses any open chat panel and then hides
        // the bars; unlocking shows them and restarts the auto-hide timer.
        isLocked = !isLocked;
        lockView.setImageResource(isLocked ? R.drawable.wx_lock_screen : R.drawable.wx_unlock_screen);
        if (isLocked) {
            //把输入框收起来
            resetInput();
            hideControlBar();
        } else {
            showControlBar();
        }
    }

    private void findView(View view) {
        // The one lock_land button does one of two jobs. It is the lock toggle when the class has
        // a lock button, otherwise the screenshot button when screenshots are enabled, and it is
        // hidden when neither applies.
        lockView = view.findViewById(R.id.lock_land);
        if (activity.hasLockView) {
            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);

                    lockUnlock();
                }
            });
        } else if (activity.hasScreenCut) {
            lockView.setImageResource(R.drawable.wx_video_screencut);
            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onScreenCut();
                }
            });
        } else {
            lockView.setVisibility(View.GONE);
        }
        controlBarFull = view.findViewById(R.id.control_bar_full);
        controlBarSimple = view.findViewById(R.id.control_bar_simple);
        toolBarFull = view.findViewById(R.id.tool_bar_full);
        toolBarSimple = view.findViewById(R.id.tool_bar_simple);
        ViewStub topStub = view.findViewById(R.id.main_top_layout);
        ViewStub bottomStub = view.findViewById(R.id.main_bottom_layout);
        // Tablets inflate the top and bottom info panels from their stubs. On phones these stubs
        // stay uninflated and every field looked up below until the closing brace stays null.
        if (WxUtils.isTablet(activity)) {
            topLayout = topStub.inflate();
            bottomLayout = bottomStub.inflate();
            backView = topLayout.findViewById(R.id.live_back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backPressed();
                }
            });
            headView = topLayout.findViewById(R.id.live_head);
            titleView = topLayout.findViewById(R.id.live_title);
            titleView.setSelected(true);
            tagView = topLayout.findViewById(R.id.live_tag);
            infoView = topLayout.findViewById(R.id.live_info);
            topLayout.findViewById(R.id.live_action_pc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPC();
                }
            });
            topLayout.findViewById(R.id.live_action_pc_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPC();
                }
            });
            topLayout.findViewById(R.id.live_action_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreAction();
                }
            });
            topLayout.findViewById(R.id.live_action_more_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreAction();
                }
            });
            zhujiaoHeadView = topLayout.findViewById(R.id.live_zhujiao_head);
            zhujiaoNameView = topLayout.findViewById(R.id.live_zhujiao_title);
            zhujiaoFlowerView = topLayout.findViewById(R.id.live_zhujiao_flower);
            aiZhujiaoHeadView = topLayout.findViewById(R.id.live_aizhujiao_head);
            aiZhujiaoNameView = topLayout.findViewById(R.id.live_aizhujiao_title);
            aiZhujiaoFlowerView = topLayout.findViewById(R.id.live_aizhujiao_flower);

            userGroupLayout = bottomLayout.findViewById(R.id.wx_fenzu_right_layout);
            userJoinNumView = bottomLayout.findViewById(R.id.wx_fenzu_join_num);
            bottomUngroupHead = bottomLayout.findViewById(R.id.wx_fenzu_group_grid);

            groupStartLayout = bottomLayout.findViewById(R.id.wx_fenzu_right_pk_layout);

            groupPkHeader1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_header1);
            ivPkResult1 = bottomLayout.findViewById(R.id.wx_fenzu_iv_pk_result1);
            tvGroupName1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_name1);
            tvGroupSlogan1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_slogan1);
            tvGroupSlogan1.setSelected(true);
            ivPkSuccess1 = bottomLayout.findViewById(R.id.wx_tab_pk_finish1);

            groupPkHeader2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_header2);
            ivPkResult2 = bottomLayout.findViewById(R.id.wx_fenzu_iv_pk_result2);
            tvGroupName2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_name2);
            tvGroupSlogan2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_slogan2);
            tvGroupSlogan2.setSelected(true);
            ivPkSuccess2 = bottomLayout.findViewById(R.id.wx_tab_pk_finish2);

            headerViewContainer1 = bottomLayout.findViewById(R.id.group_header_container1);
            headerViewContainer2 = bottomLayout.findViewById(R.id.group_header_container2);
        }
        // Both control bars carry a view with the video_fullscreen id, so each is looked up within
        // its own bar; both buttons call the same debounced toggle.
        simpleScreenChangeImg = controlBarSimple.findViewById(R.id.video_fullscreen);
        fullScreenChangeImg = controlBarFull.findViewById(R.id.video_fullscreen);
        if (WxUtils.isTablet(activity)) {
            simpleScreenChangeImg.setImageResource(R.drawable.wx_video_land);
            fullScreenChangeImg.setImageResource(R.drawable.wx_video_land);
        }
        //全屏的单向全屏切换
        fullScreenChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFullScreen();
            }
        });
        simpleScreenChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFullScreen();
            }
        });

        // The flower and emoji buttons exist only in the fullscreen bar and are shown only when
        // the class has chat. Emoji starts disabled when everyone is muted, and setInputEnable
        // changes it later.
        if (getWxActivity().hasIM) {
            View flower = controlBarFull.findViewById(R.id.flower_action);
            flower.setVisibility(View.VISIBLE);
            flower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                    chatInput.onFlowerClick();
                }
            });
            emojiImg = controlBarFull.findViewById(R.id.emoji_action);
            emojiImg.setVisibility(View.VISIBLE);
            if (getWxActivity().isAllBan()) {
                emojiImg.setEnabled(false);
            } else {
                emojiImg.setEnabled(true);
            }
            emojiImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatInput.onEmojiClick();
                }
            });
        }
        danmuBtnFull = controlBarFull.findViewById(R.id.video_danmu);
        danmuBtnSimple = controlBarSimple.findViewById(R.id.video_danmu);

        fullHeaderContainer1 = controlBarFull.findViewById(R.id.full_header_container1);
        fullHeaderContainer2 = controlBarFull.findViewById(R.id.full_header_container2);

        ivGroupLeadLeft = controlBarFull.findViewById(R.id.ivGroupLeadLeft);
        ivGroupLeadRight = controlBarFull.findViewById(R.id.ivGroupLeadRight);

        toolbarUngroupHead = controlBarFull.findViewById(R.id.unGroupHeaderContainer);
        ivGroupVS = controlBarFull.findViewById(R.id.iv_group_vs);

        videoCutSimple = controlBarSimple.findViewById(R.id.video_cut);
        videoCutFull = controlBarFull.findViewById(R.id.video_cut);
        chatLayout = controlBarFull.findViewById(R.id.chatLayout);
        // Without chat, both the whole small control bar and the fullscreen chat area are hidden.
        if (activity.hasIM) {
            controlBarSimple.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
        } else {
            controlBarSimple.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        }
        videoCutSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //截屏
                onScreenCut();
            }
        });
        videoCutFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //截屏
                onScreenCut();
            }
        });
        View buttonFull = controlBarFull.findViewById(R.id.video_pc);
        buttonFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPC();
            }
        });
        View buttonSimple = controlBarSimple.findViewById(R.id.video_pc);
        buttonSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPC();
            }
        });

        danmuBtnFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹幕开关
                onDanmuTriggleClick();
            }
        });
        danmuBtnSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹幕开关
                onDanmuTriggleClick();
            }
        });

        // The fullscreen danmu, fullscreen-toggle and PC buttons are made visible only here, when
        // fullscreen is not forced; otherwise they keep the visibility the layout gives them.
        if (!activity.forceFullscreen) {    //可以切换全屏的才需要显示全屏切换按钮
            danmuBtnFull.setVisibility(View.VISIBLE);
            fullScreenChangeImg.setVisibility(View.VISIBLE);
            buttonFull.setVisibility(View.VISIBLE);
        }
        backFull = view.findViewById(R.id.wx_tool_back);
        titleFull = view.findViewById(R.id.wx_live_lesson_title);

        subtitleFull = view.findViewById(R.id.wx_live_lesson_subtitle);

        ivGroupHeader1 = view.findViewById(R.id.wx_tool_group_header1);
        toolbarGroupName1 = view.findViewById(R.id.wx_tool_group_name1);
        ivLead1 = view.findViewById(R.id.wx_tool_group_lead1);
        toolbarGroupScore1 = view.findViewById(R.id.wx_tool_group_score1);

        ivGroupHeader2 = view.findViewById(R.id.wx_tool_group_header2);
        toolbarGroupName2 = view.findViewById(R.id.wx_tool_group_name2);
        ivLead2 = view.findViewById(R.id.wx_tool_group_lead2);
        toolbarGroupScore2 = view.findViewById(R.id.wx_tool_group_score2);

        ivMyHeader = view.findViewById(R.id.wx_tool_self_header);
        tvMyGroupName = view.findViewById(R.id.wx_tool_self_group);
        tvMyGroupScore = view.findViewById(R.id.wx_tool_self_score);

        tagFull = view.findViewById(R.id.wx_tool_live_tag);

        backFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });

        backSimple = toolBarSimple.findViewById(R.id.wx_tool_back_simple);
        titleSimple = toolBarSimple.findViewById(R.id.wx_live_lesson_title_simple);
        tagSimple = toolBarSimple.findViewById(R.id.wx_tool_live_tag_simple);
        backSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
    }

    //全屏切换
    private void changeFullScreen() {
        // Shares the one-second viewClick guard with the other buttons, so a second tap on any
        // guarded button within that second is dropped.
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        activity.changeFullscreen();
    }

    //截屏事件触发
    private void onScreenCut() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        // The guard flag is still set when activity is null, so taps stay blocked for the second
        // even though nothing happens.
        if (activity != null) {
            activity.onScreenCut();
        }
    }

    private void onDanmuTriggleClick() {

        if (activity == null) {
            return;
        }

        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        delayHide();
        // In the video and break stages the state the tap is about to produce is saved in
        // isDanmuOnVideo. For example, tapping while danmu is off stores true, and later calls to
        // changeDanmuByStage leave it on.
        if (activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息")) {
            isDanmuOnVideo = !isDanmuOn;
        }
        if (isDanmuOn) {
            danmuOff();
        } else {
            danmuOn();
        }
    }

    /**
     * 打开弹幕
     */
    private void danmuOn() {
        // Keeps the flag, the host's danmu layer and both bars' icons in step; danmuOff mirrors
        // it.
        isDanmuOn = true;
        getWxActivity().setDanmuShow(true);
        danmuBtnSimple.setImageResource(R.drawable.wx_video_danmu_on);
        danmuBtnFull.setImageResource(R.drawable.wx_video_danmu_on);
    }

    /**
     * 关闭弹幕
     */
    private void danmuOff() {
        isDanmuOn = false;
        getWxActivity().setDanmuShow(false);
        danmuBtnSimple.setImageResource(R.drawable.wx_video_danmu_off);
        danmuBtnFull.setImageResource(R.drawable.wx_video_danmu_off);
    }

    @Override
    public void showControlBar() {
        isBarShow = true;
        // Each mode shows one bar set and makes the others INVISIBLE. Transitions are started
        // before the visibility changes, because beginDelayedTransition animates only changes made
        // after it; old devices skip the animation.
        TransitionSet set = new TransitionSet();
        if (activity.getScreenMode() == 0) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(toolBarSimple));
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            toolBarSimple.setVisibility(View.VISIBLE);
            controlBarSimple.setVisibility(View.VISIBLE);
            toolBarFull.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);
        } else if (activity.getScreenMode() == 1) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            controlBarSimple.setVisibility(View.VISIBLE);
            toolBarFull.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);
            toolBarSimple.setVisibility(View.INVISIBLE);
        } else {
            // In fullscreen a tablet uses the full toolbar and a phone the simple one; the other
            // toolbar is always hidden.
            View toolBar = WxUtils.isTablet(activity) ? toolBarFull : toolBarSimple;
            View hideToolBar = WxUtils.isTablet(activity) ? toolBarSimple : toolBarFull;
            // While locked the bars stay as they are and only the lock button and the timer are
            // refreshed.
            if (!isLocked) {
                if (!activity.isOldDevice()) {
                    set.addTransition(new Slide(Gravity.TOP).addTarget(toolBar));
                    set.addTransition(new Slide(Gravity.BOTTOM).addTarget(controlBarFull));
                    TransitionManager.beginDelayedTransition(rootView, set);
                }
                toolBar.setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.VISIBLE);
            }
            controlBarSimple.setVisibility(View.INVISIBLE);
            hideToolBar.setVisibility(View.INVISIBLE);
            showLockView(true);
        }
        // Every show starts the 3-second auto-hide, so the bars disappear unless
        // alwaysShowControlBar keeps re-arming it.
        delayHide();
    }

    @Override
    public void hideControlBar() {
        // Unlike showControlBar, every bar becomes GONE in every mode; the modes differ only in
        // which views are animated. The lock button is always hidden with them.
        isBarShow = false;
        TransitionSet set = new TransitionSet();
        if (activity.getScreenMode() == 0) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(toolBarSimple));
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            toolBarSimple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);
            toolBarFull.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);

        } else if (activity.getScreenMode() == 1) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            toolBarSimple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);
            toolBarFull.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        } else {
            View toolBar = WxUtils.isTablet(activity) ? toolBarFull : toolBarSimple;
            if (!activity.isOldDevice()) {
                set.addTransition(new Slide(Gravity.TOP).addTarget(toolBar));
                set.addTransition(new Slide(Gravity.BOTTOM).addTarget(controlBarFull));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            toolBarSimple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);
            toolBarFull.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        }
        showLockView(false);
    }

    public void toggleControlBar() {
        // A tap that hides the bars also collapses any open emoji, flower or keyboard input first,
        // so no panel stays floating without its bar.
        if (isBarShow) {
            resetInput();
            hideControlBar();
        } else {
            showControlBar();
        }
    }

    @Override
    public boolean canShowInputMethod() {
        // The parent may open an input method only while the bars are visible.
        return isBarShow;
    }

    private void fillData() {
        // Does nothing until the fragment is visible, so events that arrive before that only size
        // grids. Otherwise it refreshes everything from the current room, ending with the
        // stage-dependent grouped or ungrouped views.
        if (!isVisible()) return;
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateTitle(room);
        updateToolbarUserInfo(room);  //获取自己的信息
        updateGroupedInfo(room);
        changeStage();
    }

    private void updateTopLayout(Room room) {
        // Fills the tablet top panel. Lesson, teacher and AI assistant data need room.lesson; the
        // info line needs only a room. A missing instructor hides the instructor's head, while a
        // missing AI assistant leaves its views unchanged.
        if (!WxUtils.isTablet(activity)) {
            return;
        }
        if (room != null && room.lesson != null) {
            GlideUtil.loadCircleImage(activity, headView, room.lesson.teacher_head_img, R.drawable.wx_default_icon, 0);
            titleView.setText(WxUtils.format("%s（%s）", room.cls.class_name, room.lesson.lesson_name));
            Room.User teacher = room.getUser(room.lesson.instructor_id);
            if (teacher != null) {
                zhujiaoHeadView.setVisibility(View.VISIBLE);
                GlideUtil.loadCircleImage(activity, zhujiaoHeadView, room.lesson.instructor_head_img, R.drawable.wx_default_icon, 0);
                zhujiaoNameView.setText(room.lesson.instructor_name);
                zhujiaoFlowerView.setText(WxUtils.format("鲜花：%s朵", Utils.formatCount(activity, teacher.flower_count)));
            } else {
                zhujiaoHeadView.setVisibility(View.INVISIBLE);
            }

            Room.User aiTeacher = room.getUser(room.lesson.AI_instructor_id);
            if (aiTeacher != null) {
                GlideUtil.loadCircleImage(activity, aiZhujiaoHeadView, room.lesson.AI_instructor_head_img, R.drawable.wx_default_icon, 0);
                aiZhujiaoNameView.setText(room.lesson.AI_instructor_name);
                aiZhujiaoFlowerView.setText(WxUtils.format("鲜花：%s朵", Utils.formatCount(activity, aiTeacher.flower_count)));
            }
        }
        if (room != null) {
            List<Room.User> students = room.getStudents(true);
            if (room.lesson != null) {
                Room.User assistant = room.getUser(room.lesson.teacher_id);
                // The flower count is read from the user matching teacher_id and falls back to 0
                // when that user is not in the room.
                int flowerCount = assistant == null ? 0 : assistant.flower_count;
                infoView.setText(WxUtils.format("授课老师：%s  鲜花：%s朵  上课人数：%d  课堂ID：%d",
                        room.lesson.teacher_name == null ? "--" : room.lesson.teacher_name,
                        Utils.formatCount(activity, flowerCount),
                        students == null ? 0 : students.size(),
                        room.lesson.id
                ));
            } else {
                // Without lesson data, only the student count is real and the other fields show
                // dashes.
                infoView.setText(WxUtils.format("授课老师：--  鲜花：--  上课人数：%d  课堂ID：--",
                        students == null ? 0 : students.size()
                ));
            }
        }
    }

    private void updateTitle(Room room) {
        // Both title views are checked because either set may be missing from the layout;
        // setSelected is applied so the title and subtitle can scroll if they are long.
        if (room != null && room.lesson != null) {
            if (titleFull != null) {
                titleFull.setText(room.cls.class_name);
                subtitleFull.setText(room.lesson.lesson_name);
                titleFull.setSelected(true);
                subtitleFull.setSelected(true);
            }
            if (titleSimple != null) {
                titleSimple.setText(room.lesson.lesson_name);
            }
        }
    }

    /**
     * 更新顶部工具条用户信息
     *
     * @param room
     */
    private void updateToolbarUserInfo(Room room) {
        // tvMyGroupScore stands in for the whole toolbar user block: if it is missing, nothing
        // here is updated.
        if (tvMyGroupScore == null) {
            return;
        }
        if (room != null) {
            long userId = Utils.getLongLoginUserId(getActivity());
            Room.User user = room.getUser(userId);
            if (user != null) {
                GlideUtil.loadCircleImage(activity, ivMyHeader, user.head_img, R.drawable.wx_default_icon, 0);
                // Instructors and rooms without groups show placeholder score, rank and group.
                if (user.isInstructor() || room.groups == null) {
                    tvMyGroupScore.setText("答题得分：--  组内排名：--");
                    tvMyGroupName.setText("所属战队：" + "--");
                } else {
                    Room.Group group = room.getGroup(user.group);
                    // If the user's group id does not resolve, the group whose id list contains
                    // the user is used instead; if none matches, the name shows dashes.
                    if (group == null) {
                        for (Room.Group g : room.groups) {
                            if (g.user_id_list != null && g.user_id_list.contains(userId)) {
                                group = g;
                                break;
                            }
                        }
                    }
                    // rank_in_group is zero-based, with -1 meaning not ranked: a stored rank of 0
                    // shows as rank 1.
                    if (user.rank_in_group == -1) {
                        tvMyGroupScore.setText("答题得分：--  组内排名：--");
                    } else {
                        tvMyGroupScore.setText(WxUtils.format("答题得分：%d分  组内排名：%d", user.current_score, user.rank_in_group + 1));
                    }
                    tvMyGroupName.setText(WxUtils.format("所属战队：%s", group == null ? "--" : group.name));
                }
            }
        }
    }

    /**
     * 更新分组信息
     *
     * @param room
     */
    private void updateGroupedInfo(Room room) {
        // Nothing is drawn in the preview stage or unless the room has exactly two groups, because
        // both panels compare one group against the other.
        if (activity == null || activity.isCurrentStage("课前预习")) {
            return;
        }
        if (room == null || room.groups == null || room.groups.size() != 2) {
            return;
        }
        long userId = Utils.getLongLoginUserId(activity);
        Room.User user = room.getUser(userId);
        Room.Group group1;
        Room.Group group2;

        Room.Group a = room.groups.get(0);
        Room.Group b = room.groups.get(1);

        //自己所在的组排在前面
        if (user != null && user.group == b.id) {
            group1 = b;
            group2 = a;
        } else {
            group1 = a;
            group2 = b;
        }
        //组内没有用户时分数记为0
        long score1 = 0, score2 = 0;
        // A group with no member ids shows 0 whatever its stored score, so an empty team never
        // appears to lead.
        if (group1.user_id_list != null && group1.user_id_list.size() != 0) {
            score1 = group1.score;
        }
        if (group2.user_id_list != null && group2.user_id_list.size() != 0) {
            score2 = group2.score;
        }
        // Ranked members come first in rank order, and the arrays are later mapped slot by slot
        // onto the head grids.
        Room.User[] users1 = getRankUsers(group1);   //获取A组内用户列表，有排名的在前，没排名的在后
        Room.User[] users2 = getRankUsers(group2);
        if (WxUtils.isTablet(activity)) {
            //大屏
            updateBottomGroups(score1, score2, users1, users2, group1, group2, userId);
        }
        //小屏工具条
        updateToolbarGroups(score1, score2, users1, users2, group1, group2, userId);
    }

    /**
     * 平板底部PK组信息更新
     */
    private void updateBottomGroups(long score1, long score2, final Room.User[] users1,
                                    final Room.User[] users2, Room.Group group1, Room.Group group2,
                                    long userId) {
        // The click callbacks capture this refresh's arrays, and taps on slots past the array end
        // are ignored. Each refresh replaces the callbacks, so a tap always refers to the latest
        // ordering.
        headerViewContainer1.setClickCallback(new HeadGridView.a() {
            @Override
            public void onClicked(int position) {
                if (position < users1.length) {
                    clickGroupUser(users1[position]);
                }
            }
        });
        headerViewContainer2.setClickCallback(new HeadGridView.a() {
            @Override
            public void onClicked(int position) {
                if (position < users2.length) {
                    clickGroupUser(users2[position]);
                }
            }
        });
        updateGroupHead(headerViewContainer1, bottomHeadTargets1, users1, userId);
        updateGroupHead(headerViewContainer2, bottomHeadTargets2, users2, userId);

        GlideUtil.loadCircleImage(activity, groupPkHeader1, group1.img, R.drawable.wx_default_icon, 0);
        tvGroupName1.setText(WxUtils.format("%d分 %s", score1, group1.name));
        tvGroupSlogan1.setText(group1.slogan);
        GlideUtil.loadCircleImage(activity, groupPkHeader2, group2.img, R.drawable.wx_default_icon, 0);
        tvGroupName2.setText(WxUtils.format("%s %d分", group2.name, score2));
        tvGroupSlogan2.setText(group2.slogan);
        // In the stages listed, the PK is treated as over: the in-progress markers are hidden and
        // a winner badge goes on the higher score. During play, the in-progress marker goes on the
        // leader, and a tie shows neither.
        if (activity.isCurrentStage("回放制作中")
                || activity.isCurrentStage("抢红包准备")
                || activity.isCurrentStage("抢红包中")
                || activity.isCurrentStage("抢红包结果")
                || activity.isCurrentStage("数据保存中")) {
            ivPkResult1.setVisibility(View.INVISIBLE);
            ivPkResult2.setVisibility(View.INVISIBLE);
            if (score1 > score2) {
                ivPkSuccess1.setVisibility(View.VISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.VISIBLE);
            } else {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            }
        } else {
            if (score1 > score2) {
                ivPkResult1.setVisibility(View.VISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.VISIBLE);
            } else {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 更新组tab小屏工具条信息
     *
     * @param score1  分数1
     * @param score2  分数2
     * @param users1  组1的分好排序的用户列表
     * @param users2  组2的分好排序的用户列表
     * @param group1  组1
     * @param group2  组2
     * @param userId  当前登录用户ID
     */
    private void updateToolbarGroups(long score1, long score2, final Room.User[] users1,
                                     final Room.User[] users2, Room.Group group1, Room.Group group2,
                                     long userId) {
        // The toolbar uses the fullscreen grid targets, separate from the tablet bottom targets,
        // so the same user list loads into two different grids.
        updateGroupHead(fullHeaderContainer1, fullHeadTargets1, users1, userId);
        updateGroupHead(fullHeaderContainer2, fullHeadTargets2, users2, userId);
        // The lead arrows are GONE on a tie; otherwise only the higher side shows.
        if (score1 != score2) {
            if (score1 > score2) {
                ivGroupLeadLeft.setVisibility(View.VISIBLE);
                ivGroupLeadRight.setVisibility(View.GONE);
            } else {
                ivGroupLeadRight.setVisibility(View.VISIBLE);
                ivGroupLeadLeft.setVisibility(View.GONE);
            }
        } else {  //分数相等
            ivGroupLeadLeft.setVisibility(View.GONE);
            ivGroupLeadRight.setVisibility(View.GONE);
        }
        GlideUtil.loadCircleImage(activity, ivGroupHeader1, group1.img, R.drawable.wx_default_icon, 0);
        toolbarGroupName1.setText(group1.name);
        toolbarGroupScore1.setText(WxUtils.format("平均得分：%d分", score1));

        GlideUtil.loadCircleImage(activity, ivGroupHeader2, group2.img, R.drawable.wx_default_icon, 0);
        toolbarGroupName2.setText(group2.name);
        toolbarGroupScore2.setText(WxUtils.format("平均得分：%d分", score2));

        // The per-group lead markers are hidden in the same end-of-class stages that show winner
        // badges on tablets, and otherwise follow the score comparison.
        if (activity.isCurrentStage("回放制作中")
                || activity.isCurrentStage("抢红包准备")
                || activity.isCurrentStage("抢红包中")
                || activity.isCurrentStage("抢红包结果")
                || activity.isCurrentStage("数据保存中")) {
            ivLead1.setVisibility(View.INVISIBLE);
            ivLead2.setVisibility(View.INVISIBLE);
        } else {
            if (score1 > score2) {
                ivLead1.setVisibility(View.VISIBLE);
                ivLead2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivLead1.setVisibility(View.INVISIBLE);
                ivLead2.setVisibility(View.VISIBLE);
            } else {
                ivLead1.setVisibility(View.INVISIBLE);
                ivLead2.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateGroupHead(HeadGridView headGridView, HeadTarget[] headTargets, final Room.User[] users, long userId) {
        // When the caller's array is null a local one is made, so the targets created in that call
        // are not kept for the next refresh.
        Drawable defaultH = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        if (headTargets == null) {
            headTargets = new HeadTarget[headGridView.getSize()];
        }
        // Loops over the grid's slot count, not the member count. Slots past the last member, and
        // those of a member the room lacks, are reset with zero resources, so a shrinking group
        // leaves no stale heads.
        for (int i = 0; i < headGridView.getSize(); i++) {
            if (i >= users.length || users[i] == null) {
                headGridView.a(i, 0);
                headGridView.b(i, 0);
                headGridView.b(i);
            } else {
                Room.User member = users[i];
                // A slot's target is made once, with the member's living flag at that time, and
                // reused for later image loads into that slot.
                if (headTargets[i] == null) {
                    headTargets[i] = new HeadTarget(headGridView, i, !member.living);
                }
                GlideUtil.loadDrawable(activity, member.head_img, null, defaultH, false, 1, headTargets[i]);
                //标记排名
                if (i < RANKS.length && member.rank_in_group != -1) {
                    headGridView.b(i, RANKS[i]);
                    headGridView.b(i);
                } else {
                    if (member.id == userId) {  //自己的头像
                        headGridView.b(i, R.drawable.wx_rank_me);
                        headGridView.a(i);
                    } else {
                        headGridView.b(i, R.drawable.wx_fenzu_header_stroke);
                        headGridView.b(i);
                    }
                }
            }
        }
    }

    /**
     * Same slot walk as updateGroupHead, but over a list in room order and with no rank badges:
     * only the viewer's own head is marked.
     */
    private void updateUnGroupHead(HeadGridView headGridView, HeadTarget[] headTargets,
                                   final List<Room.User> users, long userId) {
        Drawable defaultH = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        if (headTargets == null) {
            headTargets = new HeadTarget[headGridView.getSize()];
        }
        for (int i = 0; i < headGridView.getSize(); i++) {
            if (i >= users.size()) {
                headGridView.a(i, 0);
                headGridView.b(i, 0);
                headGridView.b(i);
            } else {
                Room.User member = users.get(i);
                if (headTargets[i] == null) {
                    headTargets[i] = new HeadTarget(headGridView, i);
                }
                GlideUtil.loadDrawable(activity, member.head_img, null, defaultH, false, 1, headTargets[i]);
                //标记自己的头像
                if (member.id == userId) {
                    headGridView.b(i, R.drawable.wx_rank_me);
                    headGridView.a(i);
                } else {
                    headGridView.b(i, R.drawable.wx_fenzu_header_stroke);
                    headGridView.b(i);
                }
            }
        }
    }

    /**
     * 未开始组更新信息
     *
     * @param room
     */
    private void updateUnGroupedInfo(Room room) {
        // Splits the counting: every student adds to count, while only students with living set go
        // into the head list. For example, 12 students with 9 living give 9 heads and the text
        // 9/12 on tablets.
        if (room == null || room.users == null) {
            return;
        }
        final long userId = Utils.getLongLoginUserId(activity);
        final List<Room.User> userList = new ArrayList<>();
        int count = 0;
        for (final Room.User user : room.users) {
            if (user.isStudent()) {
                if (user.living) {
                    userList.add(user);
                }
                count++;
            }
        }
        Logger.d("未分组用户：" + userList);
        // The toolbar grid is refreshed on phones and tablets alike; the bottom grid and the count
        // text exist only on tablets.
        updateUnGroupHead(toolbarUngroupHead, toolbarUngroupHeadTargets, userList, userId);  //更新工具条分组未开始前头像信息
        if (WxUtils.isTablet(activity)) {
            bottomUngroupHead.setClickCallback(new HeadGridView.a() {
                @Override
                public void onClicked(int position) {
                    if (position < userList.size()) {
                        clickGroupUser(userList.get(position));
                    }
                }
            });
            updateUnGroupHead(bottomUngroupHead, bottomUngroupHeadTargets, userList, userId);
            //更新大屏幕人数
            SimplifySpanBuild spanBuild = new SimplifySpanBuild(activity, userJoinNumView);
            spanBuild.appendNormalText(String.valueOf(userList.size()))
                    .appendSpecialUnit(new SpecialTextUnit("/" + count + "人已进入教室").setSpecialTextColor(0xFF999999));
            userJoinNumView.setText(spanBuild.build());
        }
    }

    /**
     * Badge drawables for ranks 0, 1 and 2 in order; updateGroupHead indexes it by slot, which
     * equals rank for ranked members.
     */
    private static final int[] RANKS = {
            R.drawable.wx_rank_first,
            R.drawable.wx_rank_second,
            R.drawable.wx_rank_third,
    };

    /**
     * Expects a non-null group. The array has one slot per listed id; each ranked user goes to the
     * index given by rank_in_group, and unranked users fill the slots after the ranked count in
     * list order.
     */
    private Room.User[] getRankUsers(Room.Group group) {
        if (group != null && group.user_id_list != null) {
            Logger.d(TAG, "GroupName = " + group.name + ", user_id_list = " + group.user_id_list);
        }
        int numRank = 0;
        ArrayList<Room.User> noRankList = new ArrayList<>();
        // Ids with no matching room user add no entry, so their slots stay null; updateGroupHead
        // clears null slots.
        Room.User[] users = new Room.User[group.user_id_list == null ? 0 : group.user_id_list.size()];
        for (int i = 0; i < users.length; i++) {
            long id = group.user_id_list.get(i);
            Room.User user = activity.getRoomData().getUser(id);
            if (user == null) continue;   //房间里没有的用户不显示
            if (user.rank_in_group == -1) {   //未排名的放在最后
                noRankList.add(user);
            } else {
                users[user.rank_in_group] = user;
                numRank++;
            }
        }
        // For example, ids A, B, C, D with ranks 1, -1, 0 and D absent give C, A, B, null: two
        // ranked, then B at index 2.
        for (int i = 0; i < noRankList.size(); i++) {
            users[numRank + i] = noRankList.get(i);
        }
        Logger.d(TAG, "getRankUsers= " + Arrays.toString(users));
        return users;
    }

    private void changeStage() {
        // The preview stage shows the ungrouped layout with joined students, and every other stage
        // shows the two-group layout. The tag color and the full stage name are refreshed
        // afterwards in every case.
        if (!isVisible()) return;
        if (activity.isCurrentStage("课前预习")) {
            changeBottom(false);
            changeToolbar(false);
            updateUnGroupedInfo(activity.getRoomData());
        } else if (activity.isCurrentStage("学员翻牌中")
                || activity.isCurrentStage("学员翻牌结果")
                || activity.isCurrentStage("分组结果公示")) {
            changeBottom(true);
            changeToolbar(true);
            updateGroupedInfo(activity.getRoomData());
        } else {
            changeBottom(true);
            changeToolbar(true);
            updateGroupedInfo(activity.getRoomData());
        }
        updateTagViewColor();
        updateTagViewText(true);
    }

    /**
     * Grouped mode removes the ungrouped grid and shows the VS, both grids and all labels.
     * Ungrouped mode makes the labels INVISIBLE, which keeps their space, and makes the grids, VS
     * and lead arrows GONE.
     */
    private void changeToolbar(boolean group) {
        if (tvMyGroupScore == null) {
            return;
        }
        if (group) {
            ivGroupVS.setVisibility(View.VISIBLE);
            fullHeaderContainer1.setVisibility(View.VISIBLE);
            fullHeaderContainer2.setVisibility(View.VISIBLE);
            toolbarUngroupHead.setVisibility(View.GONE);

            tvMyGroupScore.setVisibility(View.VISIBLE);
            tvMyGroupName.setVisibility(View.VISIBLE);
            ivMyHeader.setVisibility(View.VISIBLE);
            ivGroupHeader1.setVisibility(View.VISIBLE);
            toolbarGroupName1.setVisibility(View.VISIBLE);
            toolbarGroupScore1.setVisibility(View.VISIBLE);
            ivGroupHeader2.setVisibility(View.VISIBLE);
            toolbarGroupName2.setVisibility(View.VISIBLE);
            toolbarGroupScore2.setVisibility(View.VISIBLE);
        } else {
            ivGroupVS.setVisibility(View.GONE);
            ivGroupLeadLeft.setVisibility(View.GONE);
            ivGroupLeadRight.setVisibility(View.GONE);

            fullHeaderContainer1.setVisibility(View.GONE);
            fullHeaderContainer2.setVisibility(View.GONE);

            toolbarUngroupHead.setVisibility(View.VISIBLE);
            tvMyGroupScore.setVisibility(View.INVISIBLE);
            tvMyGroupName.setVisibility(View.INVISIBLE);
            ivMyHeader.setVisibility(View.INVISIBLE);
            ivGroupHeader1.setVisibility(View.INVISIBLE);
            toolbarGroupName1.setVisibility(View.INVISIBLE);
            toolbarGroupScore1.setVisibility(View.INVISIBLE);
            ivGroupHeader2.setVisibility(View.INVISIBLE);
            toolbarGroupName2.setVisibility(View.INVISIBLE);
            toolbarGroupScore2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tablet-only: swaps the bottom panel between the joined-students block and the PK block.
     */
    private void changeBottom(boolean group) {
        if (!WxUtils.isTablet(activity)) {
            return;
        }
        if (group) {
            userGroupLayout.setVisibility(View.GONE);
            groupStartLayout.setVisibility(View.VISIBLE);
        } else {
            userGroupLayout.setVisibility(View.VISIBLE);
            groupStartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 不同阶段不同颜色
     */
    private void updateTagViewColor() {
        // One tint per stage family, with a fallback tint for any stage not listed. The same tint
        // goes to all three tag views, and any that are missing are skipped.
        ColorStateList colorStateList;
        if (activity.isCurrentStage("课前预习")) {
            colorStateList = ColorStateList.valueOf(0xFF00B9FF);
        } else if (activity.isCurrentStage("视频授课") || activity.isCurrentStage("抢红包中")) {
            colorStateList = ColorStateList.valueOf(0xFFFE555C);
        } else if (activity.isCurrentStage("布置作业") || activity.isCurrentStage("暂停")) {
            colorStateList = ColorStateList.valueOf(0xFF00D1A4);
        } else if (activity.isCurrentStage("回放制作中")) {
            colorStateList = ColorStateList.valueOf(0xFFCCCCCC);
        } else {
            colorStateList = ColorStateList.valueOf(0xFFFEAF5F);
        }
        if (tagView != null) {
            ViewCompat.setBackgroundTintList(tagView, colorStateList);
        }
        if (tagFull != null) {
            ViewCompat.setBackgroundTintList(tagFull, colorStateList);
        }
        if (tagSimple != null) {
            ViewCompat.setBackgroundTintList(tagSimple, colorStateList);
        }
    }

    private void updateTagViewText(boolean dirty) {
        // Updates only the tags on screen at the moment; if none is shown, or there is no current
        // stage, it returns without work.
        Schedule.Stage stage = activity.getCurrentStage();
        if (stage == null) {
            return;
        }
        boolean tagViewShow = tagView != null && tagView.isShown();
        boolean tagFullShow = tagFull != null && tagFull.isShown();
        boolean tagSimpleShow = tagSimple != null && tagSimple.isShown();
        if (!tagViewShow && !tagFullShow && !tagSimpleShow) {
            return;
        }
        // A dirty refresh writes the bare stage name. A timer tick rebuilds the name and adds the
        // elapsed class time and remaining time, the latter only in the video stage and only when
        // the class time is not zero.
        if (dirty) {
            if (tagViewShow) {
                tagView.setText(stage.display_name);
            }
            if (tagFullShow) {
                tagFull.setText(stage.display_name);
            }
            if (tagSimpleShow) {
                tagSimple.setText(stage.display_name);
            }
        } else {
            // Classes without video skip the timed text, so ticks leave the last name as it was.
            if (!activity.hasVideo) {
                return;
            }
            long classTime = getWxActivity().getClassTime();
            String durationString = null;
            String remainString = null;
            if (classTime != 0 && activity.isCurrentStage("视频授课")) {
                durationString = WxUtils.makeTimeString((int) (classTime / 1000));   //显示授课时长
                // Remaining time is in milliseconds; under a minute it is shown in seconds,
                // otherwise in whole minutes rounded down. For example, 150000 ms gives 150 s and
                // shows 2 minutes.
                long time = getWxActivity().getLeftTime() / 1000;
                if (time < 60) {
                    remainString = WxUtils.format("预计剩余：%d秒", time);
                } else {
                    remainString = WxUtils.format("预计剩余：%d分", time / 60);
                }
            }
            if (tagViewShow) {
                tagView.setText(stage.display_name);
                if (durationString != null) {
                    tagView.append(durationString);
                }
                if (remainString != null) {
                    tagView.append(" " + remainString);
                }
            }
            if (tagFullShow) {
                tagFull.setText(stage.display_name);
                if (durationString != null) {
                    tagFull.append(durationString);
                }
                if (remainString != null) {
                    tagFull.append("\n" + remainString);
                }
            }
            if (tagSimpleShow) {
                tagSimple.setText(stage.display_name);
                if (durationString != null) {
                    tagSimple.append(durationString);
                }
                if (remainString != null) {
                    tagSimple.append("\n" + remainString);
                }
            }
        }
    }

    /**
     * isPad is not read here: the layout comes only from the activity's screen mode, and nothing
     * happens before the activity is set.
     */
    private void changeLayout(boolean isPad) {
        if (activity != null) {
            if (activity.getScreenMode() == 0) {
                showPortLayout();
            } else if (activity.getScreenMode() == 2) {
                showFullLayout();
            } else {
                showLandLayout();
            }
        }
    }

    /**
     * 显示竖屏播放器
     */
    private void showPortLayout() {
        // In portrait the title and simple danmu button are hidden, as are the tablet panels, and
        // the simple bar is re-anchored to the portrait video area by its bottom and the parent's
        // sides.
        titleSimple.setVisibility(View.INVISIBLE);
        danmuBtnSimple.setVisibility(View.INVISIBLE);
        if (WxUtils.isTablet(activity)) {
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        //重新调整controlBarSimple的位置
        ConstraintLayout.LayoutParams simpleParam = (ConstraintLayout.LayoutParams) controlBarSimple.getLayoutParams();
        simpleParam.bottomToBottom = R.id.control_layout_port;  //底部对准video
        simpleParam.leftToLeft = 0;  //左边对齐父容器
        simpleParam.rightToRight = 0;  //右边对齐父容器
        controlBarSimple.setLayoutParams(simpleParam);
        showControlBar();
        showLockView(false);
    }

    /**
     * 显示全屏状态播放器
     */
    private void showFullLayout() {
        // Fullscreen keeps the simple bar's anchors from the previous layout, because
        // showControlBar hides that bar in mode 2 anyway.
        titleSimple.setVisibility(View.VISIBLE);
        danmuBtnSimple.setVisibility(View.VISIBLE);
        if (WxUtils.isTablet(activity)) {
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        showControlBar();
    }

    /**
     * 显示横屏非全屏模式的播放器
     */
    private void showLandLayout() {
        // Re-anchors the simple bar to the landscape control area on bottom, left and right, then
        // shows the tablet panels that portrait and fullscreen hide.
        titleSimple.setVisibility(View.VISIBLE);
        danmuBtnSimple.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams simpleParam = (ConstraintLayout.LayoutParams) controlBarSimple.getLayoutParams();
        simpleParam.bottomToBottom = R.id.control_layout_land;  //底部对准control_layout_land
        simpleParam.leftToLeft = R.id.control_layout_land;  //左边对齐control_layout_land
        simpleParam.rightToRight = R.id.control_layout_land;  //右边对齐control_layout_land
        controlBarSimple.setLayoutParams(simpleParam);
        if (WxUtils.isTablet(activity)) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
        showControlBar();
        showLockView(false);
    }

    /**
     * Every back button goes through here, so the one-second guard also stops a double back from
     * leaving two screens.
     */
    private void backPressed() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        activity.onBackPressed();
    }

    /**
     * Shows a fixed-layout dialog with the address to open on a computer. Its button closes the
     * dialog and opens the scanner, and a non-empty scan result is sent to the host as the PC
     * login request.
     */
    private void goToPC() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        final String url = "https://login.example";
        JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_scan_dialog)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        TextView content = holder.getView(R.id.content);
                        Spanny spanny = new Spanny("打开")
                                .append("谷歌chrome浏览器", new ForegroundColorSpan(0xFF00B9FF))
                                .append("输入以下网址扫码登录\n")
                                .append(url, new ForegroundColorSpan(0xFFFE555C));
                        content.setText(spanny);
                        holder.getView(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                                // dismissAllowingStateLoss is used so closing cannot fail if the
                                // host has already saved its state.
                                activity.onStartScanner(new AbsFunctionActivity.ScannerCallback() {
                                    @Override
                                    public void onScannerResult(String result, String data) {
                                        if (!TextUtils.isEmpty(result)) {
                                            getWxActivity().requestPC(result);
                                        }
                                    }
                                });
                            }
                        });
                        holder.getView(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                            }
                        });

                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * The dialog is built and wired once, then reused on later calls. Its buttons check viewClick,
     * so taps within the second after it opens are dropped by the flag set just above.
     */
    private void showMoreAction() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        if (dialog == null) {
            View root = getLayoutInflater().inflate(R.layout.wx_more_action_alert, (FrameLayout) activity.getWindow().getDecorView(), false);
            dialog = new AlertDialog.Builder(activity, R.style.common_corner_dialog).create();
            dialog.setView(root);
            dialog.setCancelable(true);
            dialog.show();
            root.findViewById(R.id.wx_alert_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            root.findViewById(R.id.wx_alert_detect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera is stopped before the detection screen opens; the one-second
                    // guard is set only after the action runs.
                    if (viewClick) {
                        return;
                    }
                    if (activity == null) return;
                    getWxActivity().stopCamera();
                    Intent intent = new Intent(activity, DetectionActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
            root.findViewById(R.id.wx_alert_kefu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    activity.connectKeFu();
                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
            root.findViewById(R.id.wx_alert_change).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }

                    getWxActivity().changeLine();

                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
        } else {
            dialog.show();
        }
    }

    @Override
    public void onUserJoin(NewEnterEvent event) {
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateUnGroupedInfo(room);
        updateGroupedInfo(room);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateUnGroupedInfo(room);
        updateGroupedInfo(room);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveFlower(ReceiveFlowerEvent event) {
        // Only the tablet top panel shows flower counts, so it is the one view refreshed.
        Room room = activity.getRoomData();
        updateTopLayout(room);
    }

    @Override
    protected void pushEditText(int tag) {
        if (tag == 2) {
            EventBus.getDefault().post(new SyncChatEvent(2, chatInput.getText()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncText(SyncChatEvent event) {
        // Events with tag 2 are skipped so this fragment never re-applies its own text. Other text
        // replaces the input and moves the caret to the end.
        if (event.tag != 2) {
            chatInput.setText(event.charSequence);
            chatInput.getEditText().setSelection(event.charSequence.length());
        }
    }

    @Override
    public void onAtMention(Room.User user) {
        if (activity.getScreenMode() == 2) {
            insertAtMention(user);
        }
    }

    @Override
    public void onAtTyped() {
        if (activity.getScreenMode() == 2) {
            showAtDialog();
        }
    }

    @Override
    public void onModeChange(WxChatInput.InputMode mode) {
        // The mode drives alwaysShowControlBar, and restarting the hide timer gives the new panel
        // a full 3 seconds.
        inputMode = mode;
        delayHide();
    }

    @Override
    public boolean resetInput() {
        if (activity != null && activity.getScreenMode() == 2
                && inputMode != WxChatInput.InputMode.NONE) {
            chatInput.reset();
            return true;
        }
        return false;
    }

    /**
     * The lead markers are found in findView but declared down here; updateToolbarGroups switches
     * them between VISIBLE and INVISIBLE.
     */
    private View ivLead2;
    private View ivLead1;

    /**
     * The click sound plays even when the room data or the user is missing; the detail view opens
     * only when both are present.
     */
    private void clickGroupUser(Room.User user) {
        activity.playSound("07-点击按钮.mp3");
        if (activity.getRoomData() != null && user != null) {
            getWxActivity().showUserDetail(user);
        }
    }

    @Override
    public void setInputEnable(boolean enable) {
        super.setInputEnable(enable);
        emojiImg.setEnabled(enable);
    }

    /**
     * Accessors that hand single views to the host. getPortScreenChangeImg and
     * getLandFullScreenView return the same small-bar fullscreen button, and getControlLayoutPort
     * returns the small-bar screenshot button.
     */
    public View getFullVideoCatView() {
        return videoCutFull;
    }

    public View getFullBulletView() {
        return danmuBtnFull;
    }

    public ImageView getPortScreenChangeImg() {
        return simpleScreenChangeImg;
    }

    public View getBackSimpleLand() {
        return backSimple;
    }

    public View getIvPadBack() {
        return backFull;
    }

    public View getChatInput() {
        return chatInput;
    }

    public View getLandFullScreenView() {
        return simpleScreenChangeImg;
    }

    public View getControlLayoutLand() {
        return controlBarSimple;
    }

    public View getControlLayoutPort() {
        return videoCutSimple;
    }
}
