/*
 * Shows locally cached lessons grouped by the day they start. loadData reads every CacheManager
 * entry, keeps those starting after today's midnight, and groups them under an "MM月dd日" label in
 * lessonsByDate and dates. A vertical list of day titles and a two-column grid of that day's
 * lessons share selectedIndex. Tapping a title changes it, redraws the titles and gives the grid
 * the new day's list. A local broadcast receiver, registered in onCreate after loading, refreshes
 * the grid on download updates and is removed in onDestroy. Tapping a lesson opens
 * SimpleLoginActivity with the entity as the "schedule" extra.
 */
package com.valletix.appstudent.ui.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.cache.VsDownloadInfo;
import com.valletix.appstudent.view.LessonItemDecoration;
import com.valletix.appstudent.view.RoundProgressView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AllLessonActivity extends AppCompatActivity {
    private RecyclerView titleList;
    /**
     * Stays null until loadData finds at least one upcoming day, which is why the title click
     * handler checks it.
     */
    private LessonTitleAdapter titleAdapter;

    class LessonTitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        LessonTitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvLessonTitle);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleAdapter != null) {
                        // The whole title list is redrawn, not just two rows, so the old highlight
                        // is cleared and the new one drawn in one pass.
                        selectedIndex = getAdapterPosition();
                        titleAdapter.notifyDataSetChanged();
                        loadDetailLessons(dates.get(selectedIndex));
                    }
                }
            });
        }
    }

    class LessonTitleAdapter extends RecyclerView.Adapter<LessonTitleViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull LessonTitleViewHolder holder, int position) {
            bindTitle(holder, position);
        }

        @NonNull
        @Override
        public LessonTitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @NonNull
        public LessonTitleViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
            View root = getLayoutInflater().inflate(R.layout.layout_all_lesson_item, parent, false);
            return new LessonTitleViewHolder(root);
        }

        /**
         * Labels are compared as month-day strings, so a title matching today's text gets the
         * "today" wording with its lesson count, the next day's gets "tomorrow", and any other day
         * shows its own label and count.
         */
        public void bindTitle(@NonNull LessonTitleViewHolder holder, int position) {
            if (position == selectedIndex) {
                holder.titleView.setBackgroundColor(0xff7c1ed7);
            } else {
                holder.titleView.setBackgroundColor(Color.TRANSPARENT);
            }
            String date = dates.get(position);
            // Today and tomorrow are worked out again on every bind, so the wording follows the
            // clock while the screen stays open.
            long nowMs = System.currentTimeMillis();
            String today = Utils.timeFormat(nowMs, "MM月dd日");
            String tomorrow = Utils.timeFormat(nowMs + DateUtils.DAY_IN_MILLIS, "MM月dd日");
            int lessonCount = countLessons(date);
            if (today.equals(date)) {
                holder.titleView.setText(Utils.format("今日课程（%d节）", lessonCount));
            } else if (tomorrow.equals(date)) {
                holder.titleView.setText(Utils.format("明日课程（%d节）", lessonCount));
            } else {
                holder.titleView.setText(Utils.format("%s（%d节）", date, lessonCount));
            }
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }
    }

    private RecyclerView detailList;

    class LessonDetailViewHolder extends RecyclerView.ViewHolder {
        TextView classNameView;
        TextView detailTotalView;
        TextView lessonTitleView;
        LabelView startTimeView;
        RoundProgressView progressView;
        ImageView prepareStatusView;
        ImageView detailBgView;

        LessonDetailViewHolder(View itemView) {
            super(itemView);
            classNameView = itemView.findViewById(R.id.tvClassName);
            detailTotalView = itemView.findViewById(R.id.tvDetailTotal);
            lessonTitleView = itemView.findViewById(R.id.tvLessonTitle);
            startTimeView = itemView.findViewById(R.id.tvStartTime);
            prepareStatusView = itemView.findViewById(R.id.ivPrepareStatus);
            detailBgView = itemView.findViewById(R.id.ivLessonDetailBg);
            progressView = itemView.findViewById(R.id.progress);
            detailBgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row's position indexes the adapter's current list, which is the
                    // list for the selected day.
                    VsCacheEntity schedule = detailAdapter.lessons.get(getAdapterPosition());
                    Intent intent = new Intent(AllLessonActivity.this, SimpleLoginActivity.class);
                    intent.putExtra("schedule", schedule);
                    startActivity(intent);
                }
            });
        }
    }

    class LessonDetailAdapter extends RecyclerView.Adapter<LessonDetailViewHolder> {
        /**
         * Holds the list stored in lessonsByDate for the selected day, not a copy, and is swapped
         * by setLessons when the day changes.
         */
        List<VsCacheEntity> lessons;

        @Override
        public void onBindViewHolder(@NonNull LessonDetailViewHolder holder, int position) {
            bindLesson(holder, position);
        }

        @NonNull
        @Override
        public LessonDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        LessonDetailAdapter(List<VsCacheEntity> datas) {
            lessons = datas;
        }

        void setLessons(List<VsCacheEntity> datas) {
            lessons = datas;
            notifyDataSetChanged();
        }

        @NonNull
        public LessonDetailViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
            View root = getLayoutInflater().inflate(R.layout.layout_all_lesson_detail_item, parent, false);
            return new LessonDetailViewHolder(root);
        }

        public void bindLesson(@NonNull LessonDetailViewHolder holder, int position) {
            // Backgrounds cycle through four colours by position; for example, position 5 gives 5
            // % 4 = 1, which is green.
            int i = position % 4;
            if (i == 0) {
                holder.detailBgView.setImageResource(R.drawable.stu_all_lesson_item_blue_bg);
            } else if (i == 1) {
                holder.detailBgView.setImageResource(R.drawable.stu_all_lesson_item_green_bg);
            } else if (i == 2) {
                holder.detailBgView.setImageResource(R.drawable.stu_all_lesson_item_orange_bg);
            } else if (i == 3) {
                holder.detailBgView.setImageResource(R.drawable.stu_all_lesson_item_purple_bg);
            }
            VsCacheEntity lesson = lessons.get(position);
            String today = Utils.timeFormat(System.currentTimeMillis(), "MM月dd日");
            String lessonDay = Utils.timeFormat(lesson.schedule_start.getTime(), "MM月dd日");
            boolean isToday = TextUtils.equals(today, lessonDay);
            // State 5 always shows the error icon, whatever the progress or file state.
            if (lesson.state == 5) {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.prepareStatusView.setVisibility(View.VISIBLE);
                holder.prepareStatusView.setImageResource(R.drawable.stu_lesson_prepare_error);
            } else {
                // The branches are checked in order. A finished download or an existing file shows
                // the ready icon, and any other lesson not on today gets the error icon. A lesson
                // on today with progress 0 also gets the error icon. Only a lesson on today with
                // partial progress shows the ring.
                File vsFile = new File(lesson.filePath);
                if (lesson.progress == 100 || vsFile.exists()) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.prepareStatusView.setVisibility(View.VISIBLE);
                    holder.prepareStatusView.setImageResource(R.drawable.stu_lesson_prepare);
                } else if (!isToday) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.prepareStatusView.setVisibility(View.VISIBLE);
                    holder.prepareStatusView.setImageResource(R.drawable.stu_lesson_prepare_error);
                } else if (lesson.progress == 0) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.prepareStatusView.setVisibility(View.VISIBLE);
                    holder.prepareStatusView.setImageResource(R.drawable.stu_lesson_prepare_error);
                } else {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.prepareStatusView.setVisibility(View.INVISIBLE);
                    holder.progressView.setProgress(lesson.progress * 100);
                }
            }
            holder.classNameView.setText(lesson.vs_class_name);
            holder.detailTotalView.setText(Utils.format("（%d课时/%d人）", lesson.class_hour, lesson.student_num));
            holder.lessonTitleView.setText(lesson.schedule_name);
            String start = Utils.timeFormat(lesson.schedule_start.getTime(), "HH:mm");
            String end = Utils.timeFormat(lesson.schedule_end.getTime(), "HH:mm");
            holder.startTimeView.setText(Utils.format("%s-%s", start, end));
        }

        /**
         * The count comes from the selected date in lessonsByDate, which is the same list that
         * setLessons installs.
         */
        @Override
        public int getItemCount() {
            return countLessons(dates.get(selectedIndex));
        }
    }

    private LessonDetailAdapter detailAdapter;
    private HashMap<String, List<VsCacheEntity>> lessonsByDate;
    private List<String> dates;
    /**
     * Starts at 0, so the first day in dates is selected when the screen opens.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_lesson);
        initViews();
        loadData();
        // The receiver is registered only after loadData, so refreshProgress can find dates and
        // detailAdapter already in place.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valletix.jalrorix.action_vscache_download");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valletix.jalrorix.action_vscache_download".equals(intent.getAction())) {
                VsDownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");
                // An entityId of -1 marks a broadcast with no lesson behind it, and it is ignored.
                if (downloadInfo.entityId == -1L) {
                    return;
                }
                // State 3 reports progress, and state 4 marks the lesson's entity as 100 before
                // refreshing. Every other state is ignored.
                switch (downloadInfo.state) {
                    case 3:
                        refreshProgress(downloadInfo.progressPercent);
                        break;
                    case 4:
                        VsCacheEntity lesson =
                                CacheManager.getInstance().getEntity(AllLessonActivity.this, downloadInfo
                                        .entityId);
                        lesson.progress = 100;
                        refreshProgress(100);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // Only today's lessons show live progress; a finished download refreshes any day
    private void refreshProgress(int progress) {
        // Returns early when loadData found no upcoming lessons, because then no adapters exist.
        if (dates == null || dates.size() <= 0 || detailAdapter == null) {
            return;
        }
        if (TextUtils.equals(dates.get(selectedIndex), Utils.timeFormat(System.currentTimeMillis(),
                "MM月dd日")) || progress == 100) {
            detailAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        ImageView back = findViewById(R.id.ivBack);
        TextView vers = findViewById(R.id.tvVersionCode);
        titleList = findViewById(R.id.lessonList);
        detailList = findViewById(R.id.lessonDetailList);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vers.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    private void loadData() {
        // LinkedHashMap keeps days in the order listAll first yields them, matching the order in
        // which they are appended to dates.
        lessonsByDate = new LinkedHashMap<>();
        List<VsCacheEntity> allCaches = CacheManager.getInstance().listAll(this);
        dates = new ArrayList<>();
        long today = getTodayStartMillis();
        for (VsCacheEntity cache : allCaches) {
            long time = cache.schedule_start.getTime();
            String date;
            // Only lessons starting strictly after today's start are kept, so earlier lessons
            // never appear in any day.
            if (time > today) {
                date = Utils.timeFormat(time, "MM月dd日");
                if (!dates.contains(date)) {
                    dates.add(date);
                }
                List<VsCacheEntity> datas = lessonsByDate.get(date);
                if (datas == null) {
                    datas = new ArrayList<>();
                }
                datas.add(cache);
                lessonsByDate.put(date, datas);
            }
        }
        // With no upcoming lessons, both lists stay without adapters and the screen shows only the
        // back button and version.
        if (lessonsByDate.size() == 0) {
            return;
        }
        titleList.setAdapter(titleAdapter = new LessonTitleAdapter());
        titleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // selectedIndex is still 0 here, so the grid opens on the first day found.
        String firstDate = dates.get(selectedIndex);
        List<VsCacheEntity> firstDatas = lessonsByDate.get(firstDate);
        detailList.setAdapter(detailAdapter = new LessonDetailAdapter(firstDatas));
        detailList.setLayoutManager(new GridLayoutManager(this, 2));
        // Adds a 10 dp item decoration for the two-column grid.
        detailList.addItemDecoration(new LessonItemDecoration(Utils.dp2px(this, 10.0F), 2, false));
    }

    /**
     * Calendar.set with year to second leaves the milliseconds of the current time in place, so
     * the result can be up to 999 ms after midnight.
     */
    private long getTodayStartMillis() {
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(todayStart.get(Calendar.YEAR), todayStart.get(Calendar.MONTH), todayStart.get(Calendar
                .DAY_OF_MONTH),
                0, 0, 0);
        return todayStart.getTime().getTime();
    }

    private void loadDetailLessons(String date) {
        // The date always comes from dates, whose entries are all keys of lessonsByDate, so the
        // list passed on is not null.
        List<VsCacheEntity> datas = lessonsByDate.get(date);
        detailAdapter.setLessons(datas);
    }

    /**
     * A date that has no entry counts as 0 lessons instead of failing.
     */
    private int countLessons(String date) {
        List<VsCacheEntity> datas = lessonsByDate.get(date);
        if (datas == null) {
            return 0;
        }
        return datas.size();
    }
}
