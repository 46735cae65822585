/*
 * Shows a student's lessons for one class as a paged list, with the signed-in student's score and
 * a class ranking beside it. On create it binds views, reads the selected lesson, the user and the
 * class roster from the launching Intent, and then fetches the class schedule. When the schedule
 * arrives, it is sorted into pages. Selecting a page makes that lesson the shared currentEntity,
 * updates the homework and prepare icons, starts a countdown, and loads that lesson's menus into a
 * per-page cache. Entering a lesson asks the server for room arguments and routes to a live-class
 * or replay screen. Destroying the screen logs the user out.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.EntityHolder;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.model.LessonMenu;
import com.valletix.appstudent.model.User;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.event.ScoreRefreshEvent;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A lesson counts as finished when schedule_real_end is set or more than 75 minutes (4,500,000 ms)
 * have passed since schedule_start. That test is repeated in updateButtons, onPageSelected,
 * instantiateItem and openLessonInfo, so a change to the window must be made in all of them.
 */
public class LessonStartActivity extends AbsFunctionActivity implements View.OnClickListener {

    private HackyViewPager viewPager;
    private ImageView beforeBgImage, workIcon, beforeWorkIcon, afterWorkIcon;
    private ImageView beforePrepareIcon, afterPrepareIcon, startPrepareIcon;
    private SchedulePagerAdapter pagerAdapter;
    private List<VsCacheEntity> entities;
    /**
     * Position of the selected page in entities. A value of -1 means not yet resolved; setupPager
     * and the left/right handlers fill it in from currentEntity.
     */
    private int currentIndex = -1;
    /**
     * Menus per page position, so that revisiting a page reuses its list instead of requesting it
     * again. It is created in the first setupPager call, so loadMenus and onPageSelected rely on
     * that call having run.
     */
    private SparseArray<List<LessonMenu>> menuCache;
    /**
     * Per page position, the TextView that shows a same-day countdown. It is sized to the page
     * count on first need in instantiateItem; slots stay null for pages without a pending same-day
     * start, and startCountdown then returns early.
     */
    private TextView[] countdownViews;
    private Disposable memberDisposable, countdownDisposable;
    private List<User> studentList = new ArrayList<>();
    private TextView nameText, scoreText;
    private CircleImageView headerImage;
    private RecyclerView rankList;
    private RankAdapter rankAdapter;
    /**
     * Full roster including non-students. studentList holds only members whose role is "学生" and
     * feeds the ranking.
     */
    private List<User> studentsAll;
    private long scheduleId;
    private String selectTitle;
    private List<LessonMenu> lessonMenus;
    /**
     * The selected lesson. It is first set from the Intent, then replaced on each page selection,
     * and is what enterClass, openLessonInfo and the member and credit requests act on.
     */
    private VsCacheEntity currentEntity;
    private User user;
    /**
     * False until the first onResume, so that resume does not refetch the data onCreate is already
     * loading.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_start);
        // Views must be bound before readIntent, which writes the name, score and avatar into
        // them, and before loadSchedules.
        bindViews();
        readIntent();
        // loadSchedules reads currentEntity.vs_class_id, so readIntent has to run first.
        loadSchedules();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only later resumes, for example returning from a class or homework screen, refresh the
        // selected lesson's end state and the roster scores.
        if (resumed) {
            if (currentEntity != null) {
                loadScheduleInfo();
                loadMembers();
            }
        } else {
            resumed = true;
        }
    }

    /**
     * Called once when the pager is first built. It jumps straight into a lesson that has not
     * ended and is less than 75 minutes past its start. A lesson starting later today also
     * qualifies, since only the upper bound is checked.
     */
    private void checkAutoEnter() {
        if (currentEntity == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentEntity.schedule_real_end != null || currentTime >= currentEntity.schedule_start.getTime() + 75 * 60 * 1000L) {
            return;
        }
        enterClass(currentEntity);
    }

    /**
     * Switches the homework icons between before-lesson and after-lesson layouts for
     * currentEntity. Tablets toggle visibility of whole icon sets and the background. Phones only
     * swap the after-homework image and enable or disable it, so taps on it before class reach
     * onClick only when it is enabled.
     */
    private void updateButtons() {
        if (currentEntity == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentEntity.schedule_real_end != null || currentTime > currentEntity.schedule_start.getTime() + 75 * 60 * 1000L) {
            if (Utils.isTablet(this)) {
                //平板样式，课后显示课前、课后作业入口
                workIcon.setVisibility(View.GONE);
                beforePrepareIcon.setVisibility(View.VISIBLE);
                afterPrepareIcon.setVisibility(View.VISIBLE);
                beforeWorkIcon.setVisibility(View.VISIBLE);
                afterWorkIcon.setVisibility(View.VISIBLE);
                startPrepareIcon.setVisibility(View.GONE);
                beforeBgImage.setImageResource(R.drawable.stu_after_lesson_bg);
            } else {
                //手机样式，课后可进入课后作业
                afterWorkIcon.setImageResource(R.drawable.stu_lesson_after_bg2);
                afterPrepareIcon.setVisibility(View.VISIBLE);
                afterWorkIcon.setEnabled(true);
            }
        } else {
            if (Utils.isTablet(this)) {
                //平板样式，课前只显示课前作业入口
                workIcon.setVisibility(View.VISIBLE);
                beforePrepareIcon.setVisibility(View.GONE);
                afterPrepareIcon.setVisibility(View.GONE);
                beforeWorkIcon.setVisibility(View.GONE);
                afterWorkIcon.setVisibility(View.GONE);
                startPrepareIcon.setVisibility(View.VISIBLE);
                beforeBgImage.setImageResource(R.drawable.stu_before_lesson_bg);
            } else {
                //手机样式，课前禁用课后作业
                afterWorkIcon.setImageResource(R.drawable.stu_lesson_uncomplished2);
                afterPrepareIcon.setVisibility(View.GONE);
                afterWorkIcon.setEnabled(false);
            }
        }
    }

    /**
     * 刷新当前课程信息
     */
    private void loadScheduleInfo() {
        // The request is keyed by currentEntity.schedule_id, so the caller must ensure
        // currentEntity is non-null.
        showProgress("正在加载...");
        ApiHandler.getBaseApi()
                .commonJsonGet(ApiUrls.getApiUrl() + "get_schedule_info?schedule_id=" + currentEntity.schedule_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                if ("SUCC".equals(jsonObject.get("retcode").getAsString())) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    VsCacheEntity cacheEntity = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson(data.get("schedule_dict").getAsJsonObject(), VsCacheEntity.class);
                    // Only a lesson that has actually ended changes anything. Its times are copied
                    // onto the existing currentEntity object, the same instance held in entities,
                    // and rebuilding the pages lets them switch to the replay style. Other
                    // listeners learn of the ended lesson through the EntityHolder event.
                    if (cacheEntity.schedule_real_end != null) {
                        currentEntity.schedule_start = cacheEntity.schedule_start;
                        currentEntity.schedule_end = cacheEntity.schedule_end;
                        currentEntity.schedule_real_end = cacheEntity.schedule_real_end;
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        updateButtons();
                        EventBus.getDefault().post(new EntityHolder(cacheEntity));
                    }
                } else {
                    String message = jsonObject.get("description").getAsString();
                    toast(message);
                }
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 加载课程列表
     */
    private void loadSchedules() {
        showProgress("正在加载...");
        ApiHandler.getBaseApi()
                .commonJsonGet(ApiUrls.getApiUrl() + "single_class_schedule?vs_class_id=" + currentEntity.vs_class_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {

            @Override
            public void onNext(JsonObject jsonObject) {
                // A failed schedule request closes the screen, because there is nothing to page
                // through without it.
                if (!TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                    String message = jsonObject.get("description").getAsString();
                    toast(message);
                    finish();
                } else {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray list = data.get("list").getAsJsonArray();
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    entities = gson.fromJson(list, new TypeToken<List<VsCacheEntity>>() {
                    }.getType());
                    // Pages are ordered by start time ascending, so left means earlier and right
                    // means later.
                    Collections.sort(entities, new Comparator<VsCacheEntity>() {
                        @Override
                        public int compare(VsCacheEntity entity, VsCacheEntity other) {
                            return Long.compare(entity.schedule_start.getTime(), other.schedule_start.getTime());
                        }
                    });
                    // If the lesson that opened this screen is a demo (show), every lesson in the
                    // class is treated as a demo. This makes all pages show "去上课" and routes
                    // enterClass to demo_enter_class.
                    if (currentEntity.show) {
                        for (VsCacheEntity entity : entities) {
                            entity.show = true;
                        }
                    }
                    setupPager();
                }
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(e.getMessage());
                e.printStackTrace();
                hideProgress();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 加载同班学生
     */
    private void loadMembers() {
        if (currentEntity == null) {
            return;
        }
        // Any earlier roster request still running is cancelled, so an older response cannot
        // overwrite a newer one.
        if (memberDisposable != null && !memberDisposable.isDisposed()) {
            memberDisposable.dispose();
        }
        memberDisposable = ApiHandler.getBaseApi()
                .commonJsonGet(ApiUrls.getApiUrl() + "/class_member?vs_class_id=" + currentEntity.vs_class_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
                if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                    handleMembers(jsonObject);
                } else {
                    String message = jsonObject.get("description").getAsString();
                    Utils.toast(LessonStartActivity.this, message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.d("班级主页获取学员信息失败：" + throwable.getMessage());
                Utils.toast(LessonStartActivity.this, "获取学员信息失败");
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Replaces user with its entry from the fresh roster, matched by user_id, so the score label
     * shows the server's latest class_score. The ranking is then rebuilt from members whose role
     * is "学生", in server order.
     */
    private void handleMembers(JsonObject jsonObject) {
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        JsonArray studentsArray = data.get("list").getAsJsonArray();
        studentsAll = new Gson().fromJson(studentsArray, new TypeToken<List<User>>() {
        }.getType());
        for (User student : studentsAll) {
            if (TextUtils.equals(student.user_id, user.user_id)) {
                user = student;
                scoreText.setText(String.valueOf(user.class_score));
                break;
            }
        }
        if (rankAdapter != null) {
            studentList.clear();
            for (User student : studentsAll) {
                if (TextUtils.equals(student.role, "学生")) {
                    studentList.add(student);
                }
            }
            rankAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The first call builds the adapter and page listener, positions the pager on currentEntity,
     * and starts that page's countdown, menu load and auto-enter check. Later calls only rebuild
     * the pages. In both cases the buttons are refreshed for the selected lesson.
     */
    private void setupPager() {
        // setLocked is called before any adapter is attached. Moving between pages is done by the
        // ivLeft/ivRight handlers through setCurrentItem.
        viewPager.setLocked(true);
        if (pagerAdapter == null) {
            pagerAdapter = new SchedulePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int index) {
                    VsCacheEntity entity = entities.get(index);
                    currentEntity = entity;
                    scheduleId = entity.schedule_id;
                    long currentTime = System.currentTimeMillis();
                    if (entity.schedule_real_end != null || currentTime > entity.schedule_start.getTime() + 75 * 60 * 1000L) {
                        if (Utils.isTablet(LessonStartActivity.this)) {
                            //平板样式，课后显示课前、课后作业入口
                            workIcon.setVisibility(View.GONE);
                            beforePrepareIcon.setVisibility(View.VISIBLE);
                            afterPrepareIcon.setVisibility(View.VISIBLE);
                            beforeWorkIcon.setVisibility(View.VISIBLE);
                            afterWorkIcon.setVisibility(View.VISIBLE);
                            startPrepareIcon.setVisibility(View.GONE);
                            beforeBgImage.setImageResource(R.drawable.stu_after_lesson_bg);
                        } else {
                            //手机样式，课后可进入课后作业
                            afterWorkIcon.setImageResource(R.drawable.stu_lesson_after_bg2);
                            afterPrepareIcon.setVisibility(View.VISIBLE);
                            afterWorkIcon.setEnabled(true);
                        }
                    } else {
                        if (Utils.isTablet(LessonStartActivity.this)) {
                            //平板样式，课前只显示课前作业入口
                            workIcon.setVisibility(View.VISIBLE);
                            beforePrepareIcon.setVisibility(View.GONE);
                            afterPrepareIcon.setVisibility(View.GONE);
                            beforeWorkIcon.setVisibility(View.GONE);
                            afterWorkIcon.setVisibility(View.GONE);
                            startPrepareIcon.setVisibility(View.VISIBLE);
                            beforeBgImage.setImageResource(R.drawable.stu_before_lesson_bg);
                        } else {
                            //手机样式，课前禁用课后作业
                            afterWorkIcon.setImageResource(R.drawable.stu_lesson_uncomplished2);
                            afterPrepareIcon.setVisibility(View.GONE);
                            afterWorkIcon.setEnabled(false);
                        }

                        // Only lessons that are not finished get a countdown. startCountdown
                        // itself ignores lessons that are not on today's date.
                        startCountdown(currentTime, entity.schedule_start.getTime(), index);
                    }
                    // A cached menu list is applied at once. Otherwise a request is sent, and its
                    // result is applied only if this page is still selected when it returns.
                    List<LessonMenu> menus = menuCache.get(index);
                    if (menus == null) {
                        loadMenus(index);
                    } else {
                        lessonMenus = menus;
                        updateMenuIcons();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Finds the launching lesson among the fetched ones. currentIndex then also seeds the
            // left/right buttons.
            currentIndex = entities.indexOf(currentEntity);
            menuCache = new SparseArray<>(entities.size());
            viewPager.setCurrentItem(currentIndex, true);
            startCountdown(System.currentTimeMillis(), currentEntity.schedule_start.getTime(), currentIndex);
            loadMenus(currentIndex);
            checkAutoEnter();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        updateButtons();
    }

    /**
     * Runs at most one countdown, cancelling the previous one. It acts only when startTime falls
     * on the same yyyy-MM-dd date as currentTime. For a future start it updates the page's
     * TextView every second with the time left. For a start already passed it rebuilds the pages,
     * so the page switches to "上课中".
     */
    private void startCountdown(long currentTime, final long startTime, int index) {
        if (countdownViews == null || countdownViews.length == 0) {
            return;
        }
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String currentDay = formatter.format(currentTime);
        String startDay = formatter.format(startTime);
        // index must be a valid position in countdownViews; the slot is filled by instantiateItem
        // only for pages with a pending same-day start.
        final TextView textView = countdownViews[index];
        if (textView == null) {
            return;
        }
        if (TextUtils.equals(currentDay, startDay)) {
            if (startTime > currentTime) {
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                countdownDisposable = disposable;
                            }

                            @Override
                            public void onNext(Long count) {
                                long cost = startTime - System.currentTimeMillis();
                                // Once the start time is reached the ticker stops. The text is
                                // still set for this final tick with the remaining value at zero
                                // or below.
                                if (cost <= 0) {
                                    countdownDisposable.dispose();
                                }
                                textView.setText(Utils.formatCountDownTime((int) cost));
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                // Posted to the pager rather than run at once, so the rebuild happens after the
                // current call returns.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Builds each lesson page from its VsCacheEntity and the current clock, so the button text,
     * label and enabled state are recomputed every time a page is rebuilt.
     */
    class SchedulePagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final View view = getLayoutInflater().inflate(R.layout.layout_start_lesson_item, container, false);

            ImageView clockIcon = view.findViewById(R.id.ivClock);
            TextView classNameText = view.findViewById(R.id.tvClassName);
            TextView classIdText = view.findViewById(R.id.tvClassId);
            LabelView timeLabel = view.findViewById(R.id.tvLessonTime);
            TextView lessonNameText = view.findViewById(R.id.tvLessonName);
            TextView startLessonText = view.findViewById(R.id.tvStartLesson);
            TextView durationText = view.findViewById(R.id.tvLessonDuration);
            ImageView startLessonIcon = view.findViewById(R.id.ivStartLesson);

            VsCacheEntity entity = entities.get(position);

            classNameText.setText(entity.vs_class_name);
            classIdText.setText(Utils.format("ID（%d）", entity.vs_class_id));
            lessonNameText.setText(entity.schedule_name);
            // Demo lessons always show as in progress and can always be entered.
            if (entity.show) {
                startLessonText.setText("去上课");
                durationText.setText("上课中");
                RxView.clicks(startLessonIcon).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                enterClass(currentEntity);
                            }
                        });
            } else {
                long currentTime = System.currentTimeMillis();
                boolean isEnabled;
                // Finished lessons become replay pages. The time label is hidden and the lesson's
                // total_score is shown as credits. For example, a total_score of 3 shows "+3学分".
                if (entity.schedule_real_end != null || currentTime > entity.schedule_start.getTime() + 75 * 60 * 1000L) {
                    //回放
                    timeLabel.setVisibility(View.INVISIBLE);
                    clockIcon.setVisibility(View.INVISIBLE);
                    startLessonText.setText("观看回放");
                    durationText.setText(Utils.format("+%d学分", entity.total_score));
                    isEnabled = true;
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String currentDay = formatter.format(currentTime);
                    long startTime = entity.schedule_start.getTime();
                    String startDay = formatter.format(entity.schedule_start.getTime());
                    // A page is enabled if the lesson starts today or has already started. The
                    // second test covers a lesson that began before midnight: started 23:30, now
                    // 00:10 the next day, the dates differ but startTime <= currentTime, so the
                    // page shows "上课中".
                    if (TextUtils.equals(currentDay, startDay) || startTime <= currentTime) {
                        if (startTime < currentTime) {
                            startLessonText.setText("去上课");
                            durationText.setText("上课中");
                        } else {
                            // Within 15 minutes (900,000 ms) of the start the button already reads
                            // "去上课". For example, start 10:00 and now 09:50 gives "去上课", while
                            // 09:40 gives "开始上课".
                            if (currentTime > startTime - 15 * 60 * 1000) {
                                startLessonText.setText("去上课");
                            } else {
                                startLessonText.setText("开始上课");
                            }
                            durationText.setText(Utils.formatCountDownTime((int) (startTime - currentTime)));
                            if (countdownViews == null) {
                                countdownViews = new TextView[getCount()];
                            }
                            // The TextView is registered for this position so that startCountdown
                            // can tick it every second.
                            countdownViews[position] = durationText;
                        }
                        isEnabled = true;
                    } else {
                        // Lessons on a later date stay disabled and show their date instead of a
                        // countdown.
                        isEnabled = false;
                        startLessonText.setText("未开始");
                        durationText.setText(startDay);
                    }

                    timeLabel.setVisibility(View.VISIBLE);
                    clockIcon.setVisibility(View.VISIBLE);
                    timeLabel.setText(Utils.format("%s-%s", Utils.timeFormat(entity.schedule_start.getTime(), "HH:mm"),
                            Utils.timeFormat(entity.schedule_end.getTime(), "HH:mm")));
                }

                RxView.clicks(startLessonIcon).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                // The page's own enabled state decides the toast, but the class
                                // entered is currentEntity, the selected lesson, not the entity
                                // this page was built from.
                                if (!isEnabled) {
                                    toast("课程未开始");
                                } else {

                                    enterClass(currentEntity);
                                }
                            }
                        });
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-inflate all live
            // pages. That is how clock-driven state and updated end times reach the page views.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return entities == null ? 0 : entities.size();
        }
    }

    /**
     * Requires the extras "schedule" (a Parcelable VsCacheEntity), "user" and "user_list". A
     * missing schedule, user or roster ends in a NullPointerException here.
     */
    private void readIntent() {
        Intent data = getIntent();
        currentEntity = data.getParcelableExtra("schedule");
        scheduleId = currentEntity.schedule_id;

        user = (User) data.getSerializableExtra("user");
        studentsAll = (List<User>) data.getSerializableExtra("user_list");
        // Only members whose role is "学生" appear in the ranking.
        for (User student : studentsAll) {
            if (TextUtils.equals(student.role, "学生")) {
                studentList.add(student);
            }
        }

        // Score, avatar and display name are taken from the roster entry with the same user_id, so
        // the header reflects the class roster rather than the passed-in user alone.
        for (User student : studentsAll) {
            if (TextUtils.equals(student.user_id, user.user_id)) {
                user.class_score = student.class_score;
                user.head_img = student.head_img;
                user.name = student.name;
                break;
            }
        }
        nameText.setText(user.name);
        scoreText.setText(String.valueOf(user.class_score));
        GlideUtil.loadImage(this, user.head_img, headerImage);

        // The adapter is attached only after studentList is filled. Its non-null reference is also
        // what lets handleMembers refresh the ranking.
        rankList.setAdapter(rankAdapter = new RankAdapter());
        rankList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Menu icons use RxView clicks with throttleFirst, so repeated taps within one second open
     * only one LessonInfoActivity. Back, left/right and the before/after homework icons go through
     * onClick without throttling.
     */
    private void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        ImageView backIcon = findViewById(R.id.ivBack);
        ImageView leftIcon = findViewById(R.id.ivLeft);
        ImageView rightIcon = findViewById(R.id.ivRight);
        beforeBgImage = findViewById(R.id.ivBeforeBg);
        workIcon = findViewById(R.id.ivWork);
        beforeWorkIcon = findViewById(R.id.ivBeforeWork);
        afterWorkIcon = findViewById(R.id.ivAfterWork);
        beforePrepareIcon = findViewById(R.id.ivBeforePrepare);
        afterPrepareIcon = findViewById(R.id.ivAfterPrepare);
        startPrepareIcon = findViewById(R.id.ivStartPrepare);

        ImageView rankIcon = findViewById(R.id.ivRank);
        ImageView cutIcon = findViewById(R.id.ivCut);
        ImageView errorIcon = findViewById(R.id.ivError);
        ImageView reportIcon = findViewById(R.id.ivReport);
        TextView versionCodeText = findViewById(R.id.tvVersionCode);

        headerImage = findViewById(R.id.header);
        nameText = findViewById(R.id.tvName);
        scoreText = findViewById(R.id.tvScore);
        TextView rankTitleText = findViewById(R.id.tvRankTitle);
        rankList = findViewById(R.id.rankList);

        backIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        beforeWorkIcon.setOnClickListener(this);
        afterWorkIcon.setOnClickListener(this);
        RxView.clicks(rankIcon).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectTitle = "PK排行榜";
                openLessonInfo();
            }
        });
        RxView.clicks(cutIcon).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectTitle = "截屏笔记";
                openLessonInfo();
            }
        });
        RxView.clicks(errorIcon).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectTitle = "错题本";
                openLessonInfo();
            }
        });
        RxView.clicks(reportIcon).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectTitle = "个人学习报告";
                openLessonInfo();
            }
        });
        // workIcon gets its before-homework handler only on tablets. On phones, updateButtons
        // never changes this icon's visibility.
        if (Utils.isTablet(this)) {
            RxView.clicks(workIcon).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    selectTitle = "课前作业";
                    openLessonInfo();
                }
            });
        }

        versionCodeText.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));

    }

    /**
     * The request uses the scheduleId field, not the index. The result is stored under index and
     * also becomes the current lessonMenus while that lesson is still the current one.
     */
    private void loadMenus(final int index) {
        // The schedule id is captured before sending, because a page change before the response
        // arrives replaces scheduleId.
        final long requestedId = scheduleId;
        ApiHandler.getBaseApi()
                .commonJsonGet(ApiUrls.getApiUrl() + "schedule_menu?schedule_id=" + scheduleId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                if (!TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                    String message = jsonObject.get("description").getAsString();
                    toast(message);
                    // A failed menu request closes the whole screen, not just this page.
                    finish();
                } else {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray list = data.get("list").getAsJsonArray();
                    List<LessonMenu> menus = new Gson().fromJson(list, new TypeToken<List<LessonMenu>>() {
                    }.getType());
                    // Stored even if the user has moved on, so returning to this page later skips
                    // the request.
                    menuCache.put(index, menus);
                    if (requestedId == scheduleId) {
                        lessonMenus = menus;
                        updateMenuIcons();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reflects the finished state of each menu group in the prepare icons. "课前作业" drives
     * startPrepareIcon (tablets only) and beforePrepareIcon; "课后作业" drives afterPrepareIcon. If a
     * group appears more than once, the last entry wins. A null or empty list leaves the previous
     * icons as they were.
     */
    private void updateMenuIcons() {
        if (lessonMenus == null || lessonMenus.size() == 0) {
            return;
        }
        for (LessonMenu menu : lessonMenus) {
            if (TextUtils.equals(menu.group, "课前作业")) {
                if (menu.is_finish == 1) {
                    if (Utils.isTablet(this)) {
                        startPrepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
                    }
                    beforePrepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
                } else {
                    if (Utils.isTablet(this)) {
                        startPrepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
                    }
                    beforePrepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
                }
            } else if (TextUtils.equals(menu.group, "课后作业")) {
                if (menu.is_finish == 1) {
                    afterPrepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
                } else {
                    afterPrepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivWork:
            case R.id.ivBeforeWork:
                selectTitle = "课前作业";
                openLessonInfo();
                break;
            case R.id.ivAfterWork:
                selectTitle = "课后作业";
                openLessonInfo();
                break;
            // Steps to the previous page and stops at the first one. For example, at index 0
            // nothing happens.
            case R.id.ivLeft:
                if (entities == null || entities.size() == 0) {
                    toast("暂无更多课程");
                    return;
                }
                if (currentIndex == -1)
                    currentIndex = entities.indexOf(currentEntity);
                if (currentIndex > 0) {
                    currentIndex--;
                    viewPager.setCurrentItem(currentIndex, true);
                }
                break;
            case R.id.ivRight:
                if (entities == null || entities.size() == 0) {
                    toast("暂无更多课程");
                    return;
                }
                // Steps to the next page and stops at the last one. With 5 lessons, index 4 stays
                // at 4. setCurrentItem then fires onPageSelected, which updates currentEntity.
                if (currentIndex == -1)
                    currentIndex = entities.indexOf(currentEntity);
                if (currentIndex < entities.size() - 1) {
                    currentIndex++;
                    viewPager.setCurrentItem(currentIndex, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the lesson detail screen on the tab named by selectTitle, which each click handler
     * sets just before calling. After a lesson all menus are passed; before it, after-homework
     * menus are filtered out.
     */
    private void openLessonInfo() {
        if (currentEntity == null) {
            return;
        }
        Intent intent = new Intent(LessonStartActivity.this, LessonInfoActivity.class);
        intent.putExtra("select_title", selectTitle);
        intent.putExtra("lesson_name", currentEntity.schedule_name);
        intent.putExtra("vs_class_id", currentEntity.vs_class_id);
        long currentTime = System.currentTimeMillis();
        if (currentEntity.schedule_real_end != null || currentTime > currentEntity.schedule_start.getTime() + 75 * 60 * 1000L) {
            intent.putExtra("menus", (Serializable) lessonMenus);
        } else {
            // Removal works on a copy, so the list cached in menuCache for this page keeps these
            // entries. Menus not loaded yet give an empty list.
            List<LessonMenu> shownMenus = new ArrayList<>(lessonMenus == null ? Collections.<LessonMenu>emptyList() : lessonMenus);
            ListIterator<LessonMenu> iterator = shownMenus.listIterator();
            while (iterator.hasNext()) {
                LessonMenu menu = iterator.next();
                if (TextUtils.equals(menu.group, "课后作业")) {
                    iterator.remove();
                }
            }
            intent.putExtra("menus", (Serializable) shownMenus);
        }
        intent.putExtra("user", user);
        startActivity(intent);
    }

    private void enterClass(VsCacheEntity entity) {
        showProgress("正在获取数据...");
        // Demo lessons and real lessons use different endpoints. Both responses are read by
        // handleEnterResult.
        String url = ApiUrls.getApiUrl() + (entity.show ? "demo_enter_class?schedule_id=" : "/query_schedule_args?schedule_id=") + entity.schedule_id;
        ApiHandler.getBaseApi().commonJsonGet(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonObject>() {
                    @Override
                    public void onNext(JsonObject jsonObject) {
                        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                            handleEnterResult(jsonObject);
                        } else {
                            String message = jsonObject.get("description").getAsString();
                            toast(message);
                        }
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        toast(e.getMessage());
                        e.printStackTrace();
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Triggered by ScoreRefreshEvent on the main thread. It claims credit for the current lesson's
     * works object, then reloads the roster so the header score and the ranking show the new
     * totals.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScoreRefresh(ScoreRefreshEvent event) {
        if (currentEntity == null) {
            return;
        }
        ApiHandler.getBaseApi()
                .commonJsonGet(Utils.getBaseUrl(this) + "/vschool/receive_credit?vs_class_id="
                        + currentEntity.vs_class_id + "&obj_type=works&obj_id=" + currentEntity.obj_id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
                    loadMembers();
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reads data.args.command. "enter_class_room" opens the live class with the socket, race, IM
     * group and HTTP URLs from the server. "review_video" opens the replay and passes the whole
     * args object as a JSON string. Any other command only shows args.message, if it is present
     * and non-empty.
     */
    private void handleEnterResult(JsonObject data) {
        Logger.d("上课数据：" + data.toString());

        JsonObject args = data.get("data").getAsJsonObject().get("args").getAsJsonObject();
        String command = args.get("command").getAsString();
        if (TextUtils.equals("enter_class_room", command)) {
            String enterTimeStr = args.get("start_at").getAsString();
            String wsUrl = args.get("ws_url").getAsString();
            String raceUrl = null;
            // race_url is optional. When it is absent, null is passed to the route.
            if (args.has("race_url"))
                raceUrl = args.get("race_url").getAsString();
            String groupId = args.get("im_group_id").getAsString();
            JsonObject urls = args.get("http_urls").getAsJsonObject();
            // Video and screen capture are turned on only for TYPE_SCHEDULE_PAD lessons. Both use
            // currentEntity, so they follow the selected page.
            boolean hasVideo = currentEntity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD;
            ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                    .withString("start_at", enterTimeStr)
                    .withBoolean("im_banned", true)
                    .withBoolean("hasCamera", false)
                    .withBoolean("hasIM", false)
                    .withBoolean("forceFullscreen", true)
                    .withBoolean("hide_share", true)
                    .withString("ws_url", wsUrl)
                    .withString("race_url", raceUrl)
                    .withString("video_url", currentEntity.download_url)
                    .withString("im_group_id", groupId)
                    .withString("http_urls", urls.toString())
                    .withBoolean("races", false)
                    .withBoolean("hasVideo", hasVideo)
                    .withBoolean("hasScreenCut", currentEntity.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD)
                    .withBoolean("hasLockView", false)
                    .withBoolean("hasFastEvaluation", false)
                    .navigation();
        } else if (TextUtils.equals("review_video", command)) {
            ARouter.getInstance().build("/jalrorixWangXiao/reviewClass")
                    .withBoolean("hasCamera", false)
                    .withBoolean("hasIM", false)
                    .withBoolean("forceFullscreen", true)
                    .withString("video_url", currentEntity.download_url)
                    .withString("data", args.toString())
                    .navigation();
        } else if (args.has("message")) {
            String message = args.get("message").getAsString();
            if (!TextUtils.isEmpty(message)) {
                toast(message);
            }
        }
    }

    /**
     * Lists at most the first 10 entries of studentList, in the order they were received. No
     * sorting happens here.
     */
    class RankAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createRankViewHolder(parent, viewType);
        }

        @NonNull
        public RankViewHolder createRankViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.layout_stu_rank_item, parent, false);
            return new RankViewHolder(view);
        }

        public void bindRank(@NonNull RankViewHolder holder, int position) {
            // The divider is hidden under the last row shown. With 3 students, row 2 has no
            // divider; with 14, only 10 rows are shown and row 9 has none.
            if (position == getItemCount() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            User student = studentList.get(position);
            holder.nickNameText.setText(student.name);
            holder.rankScoreText.setText(String.valueOf(student.class_score));
            GlideUtil.loadImage(LessonStartActivity.this, student.head_img, holder.avatarImage);
        }

        @Override
        public int getItemCount() {
            return Math.min(studentList.size(), 10);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindRank((RankViewHolder) holder, position);
        }
    }

    class RankViewHolder extends RecyclerView.ViewHolder {
        TextView nickNameText, rankScoreText;
        CircleImageView avatarImage;
        View dividerView;

        RankViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.header);
            nickNameText = itemView.findViewById(R.id.tvNickName);
            rankScoreText = itemView.findViewById(R.id.tvScore);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Leaving this screen ends the session: subscriptions are cancelled, the ControlClient login
     * is stopped and the user logged out, the stored session id and long-login user id are
     * cleared, and a logout request is sent whose result is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        if (memberDisposable != null && !memberDisposable.isDisposed()) {
            memberDisposable.dispose();
        }
        ControlClient.getInstance().stopLogin();
        ControlClient.getInstance().logout(user.user_id);
        PreferenceUtil.setSessionId(this, "");
        PreferenceUtil.setLongLoginUserId(this, -1L);

        ApiHandler.getBaseApi().commonJsonGet(ApiUrls.getApiUrl() + "logout")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonObject>() {

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        Logger.d("退出登录结果：" + jsonObject.get("retcode").getAsString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
