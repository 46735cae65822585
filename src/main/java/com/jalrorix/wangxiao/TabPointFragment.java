/*
 * Shows the signed-in user's score panel and a two-team contest panel for a classroom room,
 * reading all room data from the host activity. Event handlers for room data, stage changes, group
 * assignment, and users joining or leaving feed three refreshers. updateUserInfo draws the user's
 * avatar, team, rank, score and per-exercise list; updateJoinNumber draws the attendee grid during
 * "课前预习"; updatePkResult draws the two teams side by side. The first RoomEvent with a non-zero
 * user count fixes the grid sizes and the head-target arrays, and later refreshes reuse them.
 * Stage checks decide which of the two right-hand layouts is visible.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.HeadTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabPointFragment extends BaseFragment {
    /**
     * Badge drawables for the first three cells of a team grid, indexed by cell position rather
     * than by the user's rank value; cells 3 and up get the plain stroke or the own-user frame
     * instead.
     */
    private static final int[] RANKS = {R.drawable.wx_rank_first, R.drawable.wx_rank_second, R.drawable.wx_rank_third};
    private ScrollView scrollView;
    /**
     * One HeadTarget per grid cell, kept across refreshes so each avatar load goes to the same
     * cell object; handleEvent sizes these once the room's user count is known.
     */
    private HeadTarget[] unGroupheadTargets;
    private HeadTarget[] groupheadTargets1;
    private HeadTarget[] groupheadTargets2;
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView userScoreView;
    private TextView tvScoreDetail;
    TextView userScoreTitle;
    private TextView userGroupView;
    private GridView answerList;
    //进入聊天室人数
    private TextView userJoinNumView;

    //分组中
    private LinearLayout userGroupLayout;
    //开始PK后
    private ConstraintLayout groupStartLayout;
    private HeadGridView gridGroupNotStartView;//未分组学员
    private HeadGridView headerViewContainer1;
    private HeadGridView headerViewContainer2;
    private CircleImageView groupPkHeader1;
    private CircleImageView groupPkHeader2;
    private ImageView ivPkResult1;
    private ImageView ivPkResult2;
    private ImageView ivPkSuccess1;//pk成功
    private ImageView ivPkSuccess2;
    private TextView tvGroupName1, tvGroupName2, tvGroupSlogan1, tvGroupSlogan2, tvGroupScore1, tvGroupScore2;
    private List<Long> exerciseResults;
    private AnswerAdapter answerAdapter;
    private View divider1;
    private View divider2;
    private View divider3;
    /**
     * Becomes true after the first RoomEvent with a non-zero user count sizes the grids; after
     * that, sizes are never recomputed, even if the count changes.
     */
    private boolean headerSet;

    public static TabPointFragment newInstance() {
        return new TabPointFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_wx_tab_point, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before fillData, because every refresher dereferences the view fields
        // it assigns.
        findView(view);
        fillData();
    }

    private void findView(View view) {
        scrollView = view.findViewById(R.id.sl);
        userHeadView = view.findViewById(R.id.user_head);
        userNameView = view.findViewById(R.id.user_name);
        userGroupView = view.findViewById(R.id.user_group);
        userScoreView = view.findViewById(R.id.user_score);
        tvScoreDetail = view.findViewById(R.id.tvScoreDetail);
        userScoreTitle = view.findViewById(R.id.user_score_title);
        userScoreTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does nothing unless the host is a WangXiaoActivity.
                if (activity instanceof WangXiaoActivity) {
                    ((WangXiaoActivity) activity).showScoreExplain();
                }
            }
        });
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);
        divider3 = view.findViewById(R.id.divider3);
        answerList = view.findViewById(R.id.answerList);
        userGroupView.setSelected(true);
        userGroupLayout = view.findViewById(R.id.wx_fenzu_right_layout);
        userJoinNumView = view.findViewById(R.id.wx_fenzu_join_num);
        gridGroupNotStartView = view.findViewById(R.id.wx_fenzu_group_grid);

        headerViewContainer1 = view.findViewById(R.id.group_header_container1);
        headerViewContainer2 = view.findViewById(R.id.group_header_container2);
        groupStartLayout = view.findViewById(R.id.wx_fenzu_right_pk_layout);

        groupPkHeader1 = view.findViewById(R.id.wx_fenzu_bottom_group_header1);
        ivPkResult1 = view.findViewById(R.id.wx_fenzu_iv_pk_result1);
        tvGroupName1 = view.findViewById(R.id.wx_fenzu_bottom_group_name1);
        // Selected state is set up front, which is what lets a TextView run a marquee ellipsize
        // when its layout asks for one.
        tvGroupName1.setSelected(true);
        tvGroupSlogan1 = view.findViewById(R.id.wx_fenzu_bottom_group_slogan1);
        // findViewById returns null for ids missing from the inflated layout, so the slogan views
        // are optional here and in updatePkResult.
        if (tvGroupSlogan1 != null) {
            tvGroupSlogan1.setSelected(true);
        }
        tvGroupScore1 = view.findViewById(R.id.wx_fenzu_bottom_group_score1);

        groupPkHeader2 = view.findViewById(R.id.wx_fenzu_bottom_group_header2);
        ivPkResult2 = view.findViewById(R.id.wx_fenzu_iv_pk_result2);
        tvGroupName2 = view.findViewById(R.id.wx_fenzu_bottom_group_name2);
        tvGroupName2.setSelected(true);
        tvGroupSlogan2 = view.findViewById(R.id.wx_fenzu_bottom_group_slogan2);
        if (tvGroupSlogan2 != null) {
            tvGroupSlogan2.setSelected(true);
        }
        tvGroupScore2 = view.findViewById(R.id.wx_fenzu_bottom_group_score2);
        //pk结束后显示
        ivPkSuccess1 = view.findViewById(R.id.wx_tab_pk_finish1);
        ivPkSuccess2 = view.findViewById(R.id.wx_tab_pk_finish2);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(RoomEvent event) {
        // Sizing happens only once; a count of 0 skips it and leaves headerSet false, so a later
        // event retries.
        if (!headerSet) {
            int roomUserCount = activity.getRoomUserCount();
            if (roomUserCount != 0) {
                // The count is clamped to 10..18; for example, 7 becomes 10, 25 becomes 18 and 13
                // stays 13.
                if (roomUserCount < 10) {
                    roomUserCount = 10;
                }
                if (roomUserCount > 18) {
                    roomUserCount = 18;
                }
                headerSet = true;
                if (gridGroupNotStartView != null) {
                    gridGroupNotStartView.setSize(roomUserCount);
                }
                unGroupheadTargets = new HeadTarget[roomUserCount];

                // Half rounds up, for example 13 gives 7 and 18 gives 9, so both team grids
                // together can hold every clamped user; an odd count leaves one spare cell.
                int half = (roomUserCount + 1)/2;
                if (headerViewContainer1 != null) {
                    headerViewContainer1.setSize(half);
                }
                if (headerViewContainer2 != null) {
                    headerViewContainer2.setSize(half);
                }
                groupheadTargets1 = new HeadTarget[half];
                groupheadTargets2 = new HeadTarget[half];
            }
        }
        // fillData runs on every RoomEvent, whether or not sizing happened this time.
        fillData();
    }

    /**
     * 阶段变化，切换视图
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Without a known stage, neither layout's visibility is touched.
        if (activity.currentStage == null) {
            return;
        }
        // "课前预习" shows the attendee layout and recounts attendees. The three reveal stages show
        // the contest layout without redrawing it, and every other stage shows it and redraws the
        // team scores.
        if (activity.isCurrentStage("课前预习")) {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.VISIBLE);
                groupStartLayout.setVisibility(View.GONE);
                //刷新进入课堂学员人数
                updateJoinNumber();
            }
        } else if (activity.isCurrentStage("学员翻牌中")
                || activity.isCurrentStage("学员翻牌结果")
                || activity.isCurrentStage("分组结果公示")) {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.GONE);
                groupStartLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (userGroupLayout != null && groupStartLayout != null) {
                userGroupLayout.setVisibility(View.GONE);
                groupStartLayout.setVisibility(View.VISIBLE);
                updatePkResult();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAssignGroup(AsignGroupEvent event) {
        // A new assignment can change the user's team and rank, so both the user panel and the
        // contest panel are redrawn.
        updateUserInfo();
        updatePkResult();
    }

    /**
     * 学员加入，刷新点滴页面进入课堂人数和分组头像列表
     */
    @Override
    public void onUserJoin(NewEnterEvent event) {
        // This overrides the base class handler instead of carrying its own @Subscribe. The join
        // count changes only during "课前预习", while refreshHeader runs in any stage.
        if (activity.isCurrentStage("课前预习")) {
            updateJoinNumber();
        }
        //进入课堂接受user广播数据，更新头像用户名数据
        refreshHeader(event.user);
        // The entry sound plays after the redraw, and only during "课前预习".
        if (activity.isCurrentStage("课前预习")) {
            activity.playSound("01课前预习-学员进入.mp3");
        }
    }


    /**
     * 学员离开，刷新点滴页面进入课堂人数(  学员）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        // During "课前预习" only the count changes. Later, the leaving user is looked up by id and, if
        // still in room data, triggers a team-grid redraw that picks up its current living flag.
        if (activity.isCurrentStage("课前预习")) {
            updateJoinNumber();
        } else {
            Room.User user = activity.getRoomData().getUser(event.id);
            if (user != null) {
                refreshHeader(user);
            }
        }
    }

    /**
     * 更新进入课堂学员人数
     */
    private void updateJoinNumber() {
        // Does nothing outside "课前预习" or when the count view is absent.
        if (userJoinNumView != null && activity.isCurrentStage("课前预习")) {
            Room roomData = activity.getRoomData();
            if (roomData == null || roomData.users == null) return;
            List<Room.User> users = new ArrayList<>();

            long currentUserId = Utils.getLongLoginUserId(activity);
            int userSize = 0;
            // userSize counts every student, while users keeps only living ones; with 12 students
            // of whom 9 are living, the label reads 9 followed by "/12人已进入教室" in gray.
            for (Room.User user : roomData.users) {
                if (user.isStudent()) {
                    if (user.living) {
                        users.add(user);
                    }
                    userSize++;
                }
            }
            Logger.i("未分组用户：" + users);
            // The callback captures this call's users list, so a cell index maps to the list as of
            // the latest refresh, and taps on cells past its end are ignored.
            gridGroupNotStartView.setClickCallback(new HeadGridView.a() {
                @Override
                public void onClicked(int index) {
                    if (index < users.size()) {
                        clickGroupUser(users.get(index));
                    }
                }
            });
            Drawable placeholder = activity.getResources().getDrawable(R.drawable.wx_default_icon);
            // Fallback for when no RoomEvent has sized the array yet: it takes the grid's current
            // size.
            if (unGroupheadTargets == null) {
                unGroupheadTargets = new HeadTarget[gridGroupNotStartView.getSize()];
            }
            for (int i = 0; i < gridGroupNotStartView.getSize(); i++) {
                // Cells from users.size() up to the grid size take the empty-cell branch; users
                // beyond the grid size are not drawn but still count in the label.
                if (i >= users.size()) {
                    gridGroupNotStartView.a(i, 0);
                    gridGroupNotStartView.b(i, 0);
                    gridGroupNotStartView.b(i);
                } else {
                    Room.User user = users.get(i);
                    if (unGroupheadTargets[i] == null) {
                        unGroupheadTargets[i] = new HeadTarget(gridGroupNotStartView, i);
                    }
                    // The avatar loads asynchronously into the cell's reused target, with the
                    // default icon as placeholder.
                    GlideUtil.loadDrawable(activity, user.head_img, null, placeholder, false, 1, unGroupheadTargets[i]);
                    // The signed-in user's cell gets the wx_rank_me frame and a different
                    // single-argument call than the other cells.
                    if (user.id == currentUserId) {
                        gridGroupNotStartView.b(i, R.drawable.wx_rank_me);
                        gridGroupNotStartView.a(i);
                    } else {
                        gridGroupNotStartView.b(i, R.drawable.wx_fenzu_header_stroke);
                        gridGroupNotStartView.b(i);
                    }
                }
            }
            SimplifySpanBuild build = new SimplifySpanBuild(activity, userJoinNumView);
            build.appendNormalText(String.valueOf(users.size()))
                    .appendSpecialUnit(new SpecialTextUnit("/" + userSize + "人已进入教室")
                            .setSpecialTextColor(0xff999999));
            userJoinNumView.setText(build.build());
        }
    }

    private void fillData() {
        // Every refresher reads room data through the activity, so nothing is drawn until one is
        // attached.
        if (activity == null) {
            return;
        }
        updateUserInfo();
        updateJoinNumber();
        updatePkResult();
        // After the refreshers run, any known stage other than "课前预习" forces the contest layout.
        // This lets a view created mid-class start on the right panel without waiting for a
        // StageChangeEvent.
        if (activity.currentStage != null && !activity.isCurrentStage("课前预习")) {
            userGroupLayout.setVisibility(View.GONE);
            groupStartLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateUserInfo() {
        Room roomData = activity.getRoomData();
        if (roomData != null) {
            // Avatars are circle-cropped with no fade, and Glide's DATA strategy caches the
            // original downloaded bytes on disk.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .circleCrop();
            long currentUserId = Utils.getLongLoginUserId(getActivity());
            Room.User user = roomData.getUser(currentUserId);
            // If the signed-in user is absent from room data, every view keeps its previous
            // content.
            if (user == null) {
                return;
            }
            // AnswerAdapter reads this shared field directly; the adapter is created on the first
            // call, and later calls only notify it.
            exerciseResults = user.exercises_results;
            if (answerAdapter == null) {
                answerAdapter = new AnswerAdapter();
                answerList.setAdapter(answerAdapter);
            } else {
                answerAdapter.notifyDataSetChanged();
            }
            // AnswerAdapter stops at the first -2, so a leading -2 means there are no rows, and
            // the list stays hidden. Once shown, these views are not hidden again by this method.
            if (exerciseResults != null && exerciseResults.size() > 0 && exerciseResults.get(0) != -2) {
                tvScoreDetail.setVisibility(View.VISIBLE);
                answerList.setVisibility(View.VISIBLE);
                divider1.setVisibility(View.VISIBLE);
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                    divider3.setVisibility(View.VISIBLE);
                }
            }
            // Instructors get placeholder team, rank and score text instead of real values.
            boolean isGuanLi = user.isInstructor();
            Glide.with(this).load(user.head_img).apply(options).into(userHeadView);
            userNameView.setText(user.name);
            StringBuilder sb = new StringBuilder();
            if (isGuanLi) {
                sb.append("所属战队：--    ");
                sb.append("组内排名：--");
                userGroupView.setText(sb);
                userScoreView.setText("：--");
            } else {
                boolean hasGroup = false;
                // The team is looked up first by the user's group id. If that fails, the groups
                // are scanned for one whose member list holds the user id, and "--" is used when
                // neither finds one.
                Room.Group group = roomData.getGroup(user.group);
                String groupName = null;
                if (group == null) {
                    if (roomData.groups != null) {
                        for (Room.Group n : roomData.groups) {
                            if (n.user_id_list != null && n.user_id_list.contains(currentUserId)) {
                                groupName = "所属战队：" + n.name;
                                hasGroup = true;
                                break;
                            }
                        }
                        if (!hasGroup) {
                            groupName = "所属战队：--";
                        }
                    } else {
                        groupName = "所属战队：--";
                    }
                } else {
                    groupName = "所属战队：" + group.name;
                }
                sb.append(groupName);
                sb.append("    ");
                sb.append("组内排名：");
                // rank_in_group is zero-based with -1 meaning unranked, so rank 0 displays as 1.
                // The score below is likewise shown only for ranked users.
                sb.append(user.rank_in_group == -1 ? "--" : user.rank_in_group + 1);
                userGroupView.setText(sb);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("：");
                sb2.append(user.rank_in_group == -1 ? "--" : user.current_score + "分");
                userScoreView.setText(sb2.toString());
            }
        }
    }


    /**
     * The user argument only gates the redraw; both team grids are redrawn in full from room data.
     */
    private void refreshHeader(final Room.User user) {
        if (!user.isStudent()) {
            //非学员不刷新
            return;
        }
        // A group id of 0 is treated as no team.
        if (user.group == 0) {
            //未分组不刷新
            return;
        }
        updatePkResult();
    }

    private void updatePkResult() {
        if (activity == null || groupStartLayout == null) {
            return;
        }
        Room roomData = activity.getRoomData();
        // The panel is drawn only when there are exactly two groups; any other count leaves it as
        // it was.
        if (roomData != null && roomData.groups != null && roomData.groups.size() == 2) {
            long userId = Utils.getLongLoginUserId(activity);
            Room.User self = roomData.getUser(userId);
            Room.Group group0 = roomData.groups.get(0);
            Room.Group group1 = roomData.groups.get(1);
            Room.Group group, pkgroup;
            // The team holding the current user becomes pkgroup and is always drawn on side 1. If
            // the room lacks the user or self.group matches neither id, group0 takes side 1.
            if (self != null && self.group == group1.id) {
                pkgroup = group1;
                group = group0;
            } else {
                pkgroup = group0;
                group = group1;
            }
            long score1 = 0, score2 = 0;
            // A team with a null or empty member list shows 0 whatever its score field holds.
            if (pkgroup.user_id_list != null && pkgroup.user_id_list.size() != 0) {
                score1 = pkgroup.score;
            }
            if (group.user_id_list != null && group.user_id_list.size() != 0) {
                score2 = group.score;
            }

            // Team order inside each grid comes from getRankUsers, so ranked members come first,
            // placed by rank.
            Room.User[] rankUsers = getRankUsers(pkgroup);
            Room.User[] rankUsers2 = getRankUsers(group);
            updateGroupUser(headerViewContainer1, groupheadTargets1, rankUsers, userId);
            updateGroupUser(headerViewContainer2, groupheadTargets2, rankUsers2, userId);
            GlideUtil.loadImage(activity, pkgroup.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false,
                    1, groupPkHeader1);
            // When the layout has no separate score view, score and name share one line, for
            // example 30 and a team name give "30分  " plus that name.
            if (tvGroupScore1 == null) {
                tvGroupName1.setText(WxUtils.format("%d分  %s", score1, pkgroup.name));
            } else {
                tvGroupName1.setText(pkgroup.name);
                tvGroupScore1.setText(WxUtils.format("%d分", score1));
            }
            if (tvGroupSlogan1 != null) {
                tvGroupSlogan1.setText(pkgroup.slogan);
            }

            GlideUtil.loadImage(activity, group.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false,
                    1, groupPkHeader2);
            if (tvGroupSlogan2 != null) {
                tvGroupSlogan2.setText(group.slogan);
            }
            if (tvGroupScore2 == null) {
                tvGroupName2.setText(WxUtils.format("%d分  %s", score2, group.name));
            } else {
                tvGroupName2.setText(group.name);
                tvGroupScore2.setText(WxUtils.format("%d分", score2));
            }
            // In these closing stages the leader marks are hidden and the winner marks show
            // instead; earlier stages mark the current leader. For example, 30 against 25 marks
            // side 1, and a tie marks neither side.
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
    }

    /**
     * The callback captures this call's array; indexes past its length are ignored, and a null
     * slot reaches clickGroupUser as null.
     */
    private void updateGroupUser(HeadGridView headView, HeadTarget[] headTargets, final Room.User[] rankUsers, long userId) {
        headView.setClickCallback(new HeadGridView.a() {
            @Override
            public void onClicked(int index) {
                if (index < rankUsers.length) {
                    clickGroupUser(rankUsers[index]);
                }
            }
        });
        Drawable placeholder = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        // A null field gives a fresh array used only for this call; it is not stored back into the
        // caller's field.
        if (headTargets == null) {
            headTargets = new HeadTarget[headView.getSize()];
        }
        for (int i = 0; i < headView.getSize(); i++) {
            if (i >= rankUsers.length) {
                headView.a(i, 0);
                headView.b(i, 0);
                headView.b(i);
            } else {
                Room.User user = rankUsers[i];
                // A null slot is skipped, so that cell keeps whatever it showed before.
                if (user == null) continue;
                if (headTargets[i] == null) {
                    // The mask flag follows living, so users who are not living are drawn with the
                    // mask.
                    headTargets[i] = new HeadTarget(headView, i, !user.living);
                }
                // Targets are reused per cell, so the flag is set for whoever holds it now.
                headTargets[i].setMask(!user.living);
                GlideUtil.loadDrawable(activity, user.head_img, null, placeholder, false, 1, headTargets[i]);
                // Only the first three cells holding ranked users get a RANKS badge, chosen by
                // cell position; for example, a ranked user in cell 1 gets wx_rank_second. Later
                // or unranked cells get the own-user frame or the stroke.
                if (i >= RANKS.length || user.rank_in_group == -1) {
                    if (user.id == userId) {
                        headView.b(i, R.drawable.wx_rank_me);
                        headView.a(i);
                    } else {
                        headView.b(i, R.drawable.wx_fenzu_header_stroke);
                        headView.b(i);
                    }
                } else {
                    headView.b(i, RANKS[i]);
                    headView.b(i);
                }
            }
        }
    }

    /**
     * Ranked members are placed at their rank_in_group index, and unranked members follow in list
     * order, starting after the number of ranked ones. For example, ids [a, b, c] with a at rank
     * 1, b unranked and c at rank 0 give [c, a, b].
     */
    private Room.User[] getRankUsers(Room.Group group) {
        List<Room.User> list = new ArrayList<>();
        if (group != null && group.user_id_list != null) {
            Logger.d("TabPointFragment", "GroupName = " + group.name + ", user_id_list = " + group.user_id_list);
        }
        // The array has exactly one slot per id in user_id_list, so its length equals the team
        // size (0 without a list). An id the room's users lack leaves a null slot at the end.
        Room.User[] rankUsers = new Room.User[group.user_id_list == null ? 0 : group.user_id_list.size()];
        // index counts ranked members placed so far, so the second loop starts writing unranked
        // members right after them.
        int index = 0;
        for (int i = 0; i < rankUsers.length; i++) {
            long id = group.user_id_list.get(i);
            Room.User user = activity.getRoomData().getUser(id);
            if (user == null) continue;
            if (user.rank_in_group == -1) {
                list.add(user);
            } else {
                rankUsers[user.rank_in_group] = user;
                index++;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            rankUsers[index++] = list.get(i);
        }
        Logger.i("TabPointFragment", "getRankUsers=" + Arrays.toString(rankUsers));
        return rankUsers;
    }

    private void clickGroupUser(Room.User user) {
        // The click sound plays even when no details follow.
        activity.playSound("07-点击按钮.mp3");
        if (activity.getRoomData() != null && user != null) {
            getWxActivity().showUserDetail(user);
        }
    }

    /**
     * Caches a row's two text views on the row through setTag, so recycled rows skip findViewById.
     */
    class AnswerHolder {
        TextView tvAnswer;
        TextView tvScore;
    }

    class AnswerAdapter extends BaseAdapter {
        /**
         * Counts entries before the first -2 and ignores the rest; for example, [10, -1, 5, -2, 7]
         * gives 3, and a null list gives 0.
         */
        int calculateCount() {
            if (exerciseResults == null) {
                return 0;
            }
            int count = 0;
            for (int i = 0; i < exerciseResults.size(); i++) {
                if (exerciseResults.get(i) == -2) {
                    break;
                }
                count++;
            }
            return count;
        }

        @Override
        public int getCount() {
            return calculateCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed only by position; neither the item nor the id carries data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnswerHolder viewHolder;
            View holderView;
            Long score;
            // A null convertView means a new row is inflated and tagged; otherwise the row's
            // cached holder is reused.
            if (convertView == null) {
                viewHolder = new AnswerHolder();
                holderView = getLayoutInflater().inflate(R.layout.layout_wx_answer_item, parent, false);
                viewHolder.tvAnswer = holderView.findViewById(R.id.tvAnswer);
                viewHolder.tvScore = holderView.findViewById(R.id.tvScore);
                holderView.setTag(viewHolder);
            } else {
                viewHolder = (AnswerHolder) convertView.getTag();
                holderView = convertView;
            }
            score = exerciseResults.get(position);
            viewHolder.tvAnswer.setText(WxUtils.format("第%s题", WxUtils.formatInteger(position + 1)));
            // -1 is shown as 0分; for example, [8, -1] shows 8分 for the row labelled with
            // formatInteger(1) and 0分 for the next one.
            if (score == -1) {
                score = 0L;
            }
            viewHolder.tvScore.setText(WxUtils.format("%d分", score));
            return holderView;
        }
    }

    //积分说明入口视图
    public View getScoreProblemView() {
        // Returns the same view whose click opens the score explanation; it is null until findView
        // has run.
        return userScoreTitle;
    }

    public void scrollStart() {
        // Scrolls the panel back to the top; this needs the view to have been created first.
        scrollView.scrollTo(0, 0);
    }

    public View getGridGroupNotStartView() {
        // Exposes the attendee grid, which is null before onViewCreated.
        return gridGroupNotStartView;
    }
}
