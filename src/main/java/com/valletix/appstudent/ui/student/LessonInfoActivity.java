/*
 * Shows a student's name, score and avatar beside an expandable list of lesson menus grouped by
 * their group field. Next to the list is a pager with one page per menu; picking a child in the
 * list moves the pager to that menu's page. loadMenus reads the intent extras, builds groupMap,
 * chooses the initial group and child from "select_title" and sets the pager, then installs the
 * click listeners. groupIndex and childIndex are shared by the click listener and the adapter to
 * decide which row is highlighted. On every resume after the first, the class member list is
 * fetched and the score is refreshed for the same user id.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.model.LessonMenu;
import com.valletix.appstudent.model.User;
import com.valletix.appstudent.ui.web.SimpleWebViewActivity;
import com.valletix.appstudent.util.ApiUrls;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class LessonInfoActivity extends SimpleWebViewActivity {
    private CircleImageView avatarImage;
    private TextView nameText;
    private TextView scoreText;
    private HackyViewPager pager;
    private ExpandableListView lessonList;
    private LessonAdapter adapter;

    private List<String> groupNames;
    /**
     * Maps each group name to its menus, in the order groups first appear in menus. The
     * LinkedHashMap keeps that order for groupNames.
     */
    private LinkedHashMap<String, List<LessonMenu>> groupMap;
    private List<LessonMenu> menus;

    private User user;
    private long classId;
    /**
     * False until the first onResume. This makes the member reload skip the resume right after
     * onCreate and run only on later returns to the screen.
     */
    private boolean resumed;
    /**
     * The pending member request. It is disposed before a new one starts and in onDestroy.
     */
    private Disposable loadSubscription;
    /**
     * Group and child position of the selected row. Both start at 0, meaning the first child of
     * the first group.
     */
    private int groupIndex;
    private int childIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_info);
        initViews();
        // initViews must run first because loadMenus writes into nameText, scoreText, avatarImage,
        // pager and lessonList.
        loadMenus();
    }

    private void loadMenus() {
        Intent intent = getIntent();
        String selectTitle = intent.getStringExtra("select_title");
        // Defaults to -1 when the extra is missing, which makes loadClassMembers return at once.
        classId = intent.getLongExtra("vs_class_id", -1);
        user = (User) intent.getSerializableExtra("user");
        nameText.setText(user.name);
        scoreText.setText(String.valueOf(user.class_score));
        GlideUtil.loadImage(this, user.head_img, avatarImage);
        menus = (List<LessonMenu>) intent.getSerializableExtra("menus");
        // With no menus the screen closes after a toast, and nothing below, including the
        // listeners, is set up.
        if (menus == null || menus.size() == 0) {
            toast("暂无菜单信息");
            finish();
            return;
        }
        pager.setLocked(true);
        pager.setAdapter(new LessonPagerAdapter(menus, getSupportFragmentManager()));
        // Keeps every other page alive. For example, 5 menus give a limit of 4, so no page is
        // destroyed when switching.
        pager.setOffscreenPageLimit(menus.size() - 1);
        groupMap = new LinkedHashMap<>();
        String selectGroup = null;
        for (LessonMenu menu : menus) {
            // Appends to the group's existing list or starts a new one. The put below stores the
            // same list again for groups already seen.
            List<LessonMenu> temp = groupMap.get(menu.group);
            if (temp == null) {
                temp = new ArrayList<>();
            }
            // A match on either the menu name or the group name records that group. If several
            // menus match, the last one wins.
            if (TextUtils.equals(selectTitle, menu.name) || TextUtils.equals(selectTitle, menu.group)) {
                selectGroup = menu.group;
            }
            temp.add(menu);
            groupMap.put(menu.group, temp);
        }
        Set<String> keys = groupMap.keySet();
        groupNames = new ArrayList<>(keys);
        lessonList.setAdapter(adapter = new LessonAdapter());
        lessonList.setGroupIndicator(null);
        lessonList.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        lessonList.setDivider(new ColorDrawable(0xff7c1ed7));
        lessonList.setDividerHeight(Utils.dp2px(this, 0.5f));
        // With no match or no select_title, the first group opens and groupIndex and childIndex
        // stay at 0.
        if (TextUtils.isEmpty(selectGroup) || TextUtils.isEmpty(selectTitle)) {
            lessonList.expandGroup(0);
        } else {
            // The index comes from a fixed group order, not from groupNames. For example, a
            // selection in "学习情况" gives 2 when "课后作业" exists and 1 when it does not.
            if (TextUtils.equals(selectGroup, "课后作业")) {
                if (groupNames.contains("课后作业")) {
                    groupIndex = 1;
                } else {
                    groupIndex = 0;
                }
            } else if (TextUtils.equals(selectGroup, "学习情况")) {
                if (groupNames.contains("课后作业")) {
                    groupIndex = 2;
                } else {
                    groupIndex = 1;
                }
            } else {
                groupIndex = 0;
            }
            // Finds the child by menu name. If select_title matched only the group name,
            // childIndex stays 0, the group's first item.
            List<LessonMenu> items = groupMap.get(selectGroup);
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    LessonMenu item = items.get(i);
                    if (TextUtils.equals(item.name, selectTitle)) {
                        childIndex = i;
                        break;
                    }
                }
            }
            lessonList.expandGroup(groupIndex);
        }
        // indexOf can find this child because the lists in groupMap hold the same objects taken
        // from menus.
        LessonMenu select = (LessonMenu) adapter.getChild(groupIndex, childIndex);
        int index = menus.indexOf(select);
        if (index != -1) {
            pager.setCurrentItem(index, false);
        }
        setListeners();
    }

    private void setListeners() {
        // The listener handles expand and collapse itself and returns true, so the list's own
        // toggle does not also run. The arrow is then set to the new state.
        lessonList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean expanded = parent.isGroupExpanded(groupPosition);
                if (expanded) {
                    lessonList.collapseGroup(groupPosition);
                } else {
                    lessonList.expandGroup(groupPosition, true);
                }
                adapter.updateIndicator(groupPosition, !expanded);
                return true;
            }
        });

        lessonList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) {
                Logger.d("clickedView = " + clickedView + ", childPosition = " + childPosition + ", id = " + id);
                // The highlight follows the clicked row view. A second click on the selected child
                // returns early and keeps the page.
                if (adapter.selectedView == null) {
                    adapter.selectedView = clickedView;
                    clickedView.setBackgroundColor(0xff7c1ed7);
                } else {
                    if (groupPosition == groupIndex && childPosition == childIndex) {
                        return true;
                    }
                    // The old row's highlight is cleared before the new row is marked, so only one
                    // row stays highlighted.
                    adapter.selectedView.setBackgroundColor(Color.TRANSPARENT);
                    clickedView.setBackgroundColor(0xff7c1ed7);
                    adapter.selectedView = clickedView;
                }
                // The new positions are stored so getChildView highlights this row again when the
                // views are rebound.
                groupIndex = groupPosition;
                childIndex = childPosition;
                LessonMenu selected = (LessonMenu) adapter.getChild(groupPosition, childPosition);
                int index = menus.indexOf(selected);
                if (index != -1) {
                    pager.setCurrentItem(index, false);
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate and only sets the flag; later resumes refetch the
        // member data.
        if (resumed) {
            loadClassMembers();
        } else {
            resumed = true;
        }
    }

    private void initViews() {
        ImageView imageView = findViewById(R.id.ivBack);
        TextView lessonText = findViewById(R.id.tvLessonName);
        TextView versionText = findViewById(R.id.tvVersionCode);
        Intent intent = getIntent();
        String lessonName = intent.getStringExtra("lesson_name");
        lessonText.setText(lessonName);
        nameText = findViewById(R.id.tvName);
        scoreText = findViewById(R.id.tvScore);
        avatarImage = findViewById(R.id.header);
        pager = findViewById(R.id.viewPager);
        if (!Utils.isTablet(this)) {
            // On non-tablet devices, the pager width is replaced with the second value returned by
            // Utils.getScreenWidth.
            pager.getLayoutParams().width = Utils.getScreenWidth(this)[1];
        }
        lessonList = findViewById(R.id.lessonInfoList);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionText.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    private void loadClassMembers() {
        // A value of -1 means no class id extra was given, so no request is made.
        if (classId == -1) {
            return;
        }
        // A request that is still running is dropped, so only the latest response updates the
        // score.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }
        // The request runs on an io thread and the result is observed on the main thread, so
        // refreshUser can touch scoreText.
        loadSubscription = ApiHandler.getBaseApi().commonJsonGet(ApiUrls.getBaseUrl() + "/class_member?vs_class_id=" + classId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        // A retcode of "SUCC" marks success. Otherwise the server's description
                        // text is shown as a toast.
                        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                            refreshUser(jsonObject);
                        } else {
                            Utils.toast(LessonInfoActivity.this, jsonObject.get("description").getAsString());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parsing errors end here with a log line and a toast; nothing
                        // on screen changes.
                        Logger.d("班级主页获取学员信息失败：" + throwable.getMessage());
                        Utils.toast(LessonInfoActivity.this, "获取学员信息失败");
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops any pending result from reaching this destroyed activity.
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
    }

    /**
     * Reads data.list as User objects and replaces user with the entry that has the same user_id,
     * refreshing only the score. If no entry matches, the old user and score stay.
     */
    private void refreshUser(JsonObject jsonObject) {
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        JsonArray members = data.get("list").getAsJsonArray();
        List<User> userList = new Gson().fromJson(members, new TypeToken<List<User>>() {
        }.getType());
        for (User item : userList) {
            if (TextUtils.equals(item.user_id, user.user_id)) {
                user = item;
                scoreText.setText(String.valueOf(user.class_score));
                break;
            }
        }
    }

    class LessonAdapter extends BaseExpandableListAdapter {

        /**
         * Maps a group position to its arrow ImageView. It is filled in getGroupView so that
         * updateIndicator can reach the arrow of a group clicked later.
         */
        SparseArray<ImageView> indicators;

        /**
         * The row view currently highlighted, set by a click or when the selected child is bound.
         */
        View selectedView;

        LessonAdapter() {
            indicators = new SparseArray<>();
        }

        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Children are looked up through the fixed name from getGroup, not through groupNames.
            List<LessonMenu> children = groupMap.get(getGroup(groupPosition));
            return children.size();
        }

        // 分组顺序固定：课前作业、课后作业（无则跳过）、学习情况
        @Override
        public Object getGroup(int groupPosition) {
            // For example, with groups "课前作业" and "学习情况", position 1 returns "学习情况". When "课后作业"
            // is present, position 1 returns "课后作业" and position 2 returns "学习情况".
            if (groupPosition == 0) {
                return "课前作业";
            } else if (groupPosition == 1) {
                return groupNames.contains("课后作业") ? "课后作业" : "学习情况";
            }
            return "学习情况";
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<LessonMenu> children = groupMap.get(getGroup(groupPosition));
            return children.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Group and child positions serve as the ids.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_lesson_group_item, parent, false);
                viewHolder = new GroupViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }
            // The arrow for this position is stored on every bind, so a recycled view's arrow is
            // tied to its new group.
            indicators.put(groupPosition, viewHolder.indicator);
            updateIndicator(groupPosition, isExpanded);
            viewHolder.title.setText(groupNames.get(groupPosition));
            // Position 0 always gets the before-lesson image. The other groups get the
            // after-lesson or study image according to their fixed name.
            if (groupPosition == 0) {
                viewHolder.icon.setImageResource(R.drawable.stu_lesson_before_img);
            } else if (TextUtils.equals((String) getGroup(groupPosition), "课后作业")) {
                viewHolder.icon.setImageResource(R.drawable.stu_lesson_after_img);
            } else {
                viewHolder.icon.setImageResource(R.drawable.stu_lesson_study);
            }
            // This overwrites the title set from groupNames above. The shown name therefore
            // follows the same fixed order used to look up children.
            viewHolder.title.setText((String) getGroup(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_lesson_child_item, parent, false);
                viewHolder = new ChildViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }
            // The highlight on binding comes from groupIndex and childIndex, which hold the
            // initial selection until a click changes them.
            if (groupPosition == groupIndex && childPosition == childIndex) {
                convertView.setBackgroundColor(0xff7c1ed7);
                // Binding the selected row points selectedView at the current view, so the next
                // click clears the highlight on the right row.
                selectedView = convertView;
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            LessonMenu lessonMenu = (LessonMenu) getChild(groupPosition, childPosition);
            viewHolder.title.setText(lessonMenu.name);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Expects getGroupView to have already bound a view for this position, since the arrow is
         * read from indicators.
         */
        void updateIndicator(int position, boolean isExpanded) {
            if (isExpanded) {
                indicators.get(position).setImageResource(R.drawable.stu_arrow_up);
            } else {
                indicators.get(position).setImageResource(R.drawable.stu_arrow_down);
            }
        }

        class ChildViewHolder {
            TextView title;

            ChildViewHolder(View view) {
                title = view.findViewById(R.id.tvChildTitle);
            }

        }

        class GroupViewHolder {
            TextView title;
            ImageView icon;
            ImageView indicator;

            GroupViewHolder(View view) {
                title = view.findViewById(R.id.tvGroupTitle);
                icon = view.findViewById(R.id.ivGroupImg);
                indicator = view.findViewById(R.id.indicator);
            }
        }
    }

}
