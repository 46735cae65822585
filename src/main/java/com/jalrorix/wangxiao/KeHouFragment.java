/*
 * Shows a live lesson's after-class results in two layers. Five tabs are inflated once each into
 * one frame and then shown or hidden: exercise review, next lesson, the Zuoye list, class score,
 * and lesson evaluation with medals. A second frame is cleared and refilled for the group PK
 * result, the MVP board, the group rankings and a survey web page. Each tab's data comes from a
 * one-off Rx request, and its completion calls updateLayout(false) to redraw whichever tab is
 * current; the PK data feeds the three overlay pages. Outside the first stage, initData opens the
 * PK page, and the close button then walks a fixed chain of pages before returning to tab 0. The
 * base class's Handler drives the stepped score-bar fill, delayed sounds and the hiding of score
 * explanations, and EventBus events update like counts and pending medals in place.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding2.view.RxView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.adapter.WxScoreAdapter;
import com.jalrorix.wangxiao.api.Api;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.wangxiao.bean.NextLesson;
import com.jalrorix.wangxiao.bean.PkInfo;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Zuoye;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.interfaces.ItemClickListener;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.ImageTextView;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;

/**
 * Fetched data sits in nullable fields that double as caches. Each getX request runs only while
 * its field is null, and each updateTab method fills its views only once the field is set, so a
 * tab shows its bare layout until the response arrives.
 */
public class KeHouFragment extends BaseFragment {
    /**
     * Page ids for selectBtn. INDEX_SCORE and INDEX_TEACHER are also positions in tabs and
     * tabContents, which is why selectBtn can pass them straight to selectTab. The other values
     * only pick overlay pages.
     */
    private static final int INDEX_PK = 1;
    private static final int INDEX_RANK = 2;
    private static final int INDEX_SCORE = 3;
    private static final int INDEX_TEACHER = 4;
    private static final int INDEX_REPORT = 5;
    private static final int INDEX_MVP = 6;
    /**
     * Tag under which the exercise review child fragment is committed, so updateTabExercise can
     * find it and reuse it instead of creating another.
     */
    private static final String TAG_EXERCISE_FRAGMENT = "exercise_review_fragment";
    /**
     * What codes handled by handleMessage: one step of the progress chain, a delayed sound whose
     * path is msg.obj, and hiding the score explanation.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int PLAY_SOUND = 2;
    private static final int HIDE_SCORE_EXPLAIN = 111;
    /**
     * The tab bar views and their lazily inflated content containers share indices 0 to 4.
     * currentTabIndex stays -1 until the first selectTab, which lets that call skip the deselect
     * and the click sound.
     */
    protected View[] tabs = new View[5];
    private ViewGroup[] tabContents = new ViewGroup[5];
    private int currentTabIndex = -1;
    private View tabLayout;
    protected View tabLayout2;
    /**
     * tabContentLayout keeps every tab view once it is added and only toggles visibility.
     * tabContentLayout2 holds a single overlay page or the survey fragment and is emptied before
     * each new page.
     */
    private FrameLayout tabContentLayout, tabContentLayout2;

    /**
     * disposable belongs to the medal request, and the other handles each belong to one request;
     * onDestroy disposes all of them.
     */
    private Disposable disposable;
    private Disposable exerciseReviewDisposable;
    private Disposable classScoreDisposable;

    /**
     * medals also supplies the teacher tab's evaluation text. Its medal_msg list shrinks as
     * onMedalGot reports medals as received.
     */
    private MedalQueryInfo medals;
    private ExerciseReview exerciseReview;
    private BaseFragment exerciseReviewFragment;
    private Api api;
    private View btnAward;
    private ImageView btnClose;
    /**
     * Set by newInstance. True opens tab 0 directly; false starts the overlay sequence at the PK
     * page.
     */
    private boolean isFirstStage;
    /**
     * Resolved once in onCreate for the logged-in user, and left false when room data is missing.
     * It disables tabs 3 and 4 and shortens the page chain.
     */
    private boolean isInstructor = false;
    private Disposable nextLessonDisposable;
    private Disposable zuoyeDisposable;
    private Disposable pkInfoDisposable;
    protected ClassScore classScoreData;
    private PkInfo pkInfoData;
    private NextLesson nextLesson;
    /**
     * myPkResult is the group that contains the logged-in user, or group 0 when neither group
     * does, and opponentPkResult is the other group. Both are set together in getPkInfo's onNext
     * and read by every overlay page.
     */
    private PkResult myPkResult;
    private PkResult opponentPkResult;
    private Zuoye zuoye;
    /**
     * Target value for the stepped fill in handleMessage, derived from the class percentage in
     * updateProgress.
     */
    private int totalProgress;
    private AbsWebViewFragment feedbackFragment;

    /**
     * Bound from the score tab's layout in updateTabScore. handleMessage, updateProgress and
     * showScoreExplain use them, so they stay null until that tab has drawn real data.
     */
    protected ProgressBar progressBar;
    protected TextView tvRate;
    private TextView tvExplain;
    private RecyclerView recyclerView;
    private ViewGroup pkLayout;
    private ViewGroup rankLayout;
    private ViewGroup mvpLayout;
    /**
     * Recreated each time the rankings page is built. onGetFavorEvent uses them to refresh a
     * single row.
     */
    private RankAdapter leftRankAdapter;
    private RankAdapter rightRankAdapter;

    /**
     * Five MVP slots, filled from mvpLayout in updateLayoutMvp. Index 0 is the centre slot; 1 and
     * 2 form the second row and 3 and 4 the third.
     */
    ImageView[] mvpBg = new ImageView[5];
    ImageView[] mvpHead = new ImageView[5];
    LabelView[] mvpTitle = new LabelView[5];
    LabelView[] mvpScore = new LabelView[5];
    View[] mvpZan = new View[5];
    LabelView[] mvpZanNum = new LabelView[5];
    ImageView mvpMeTag;
    ImageView mvpCenterFlag;
    View mvpCenterText;

    /**
     * Views of the PK result page, looked up in updateLayoutPk and animated by animPkResult and
     * animPkResult2. Names ending in 1 belong to the user's group on the left, those ending in 2
     * to the opponent on the right.
     */
    ImageView pkResultTitle;
    View pkResultLayout;
    ImageView pkResultImg0;
    ImageView pkResultImg1;
    ImageView pkResultImg2;
    ImageView pkResultImg3;
    ImageView pkResultImg4;
    ImageView pkResultImg5;
    ImageView groupBg1;
    ImageView groupBg2;
    ImageView groupHead1;
    ImageView groupHead2;
    LabelView groupTitle1;
    LabelView groupTitle2;
    LabelView groupScoreTitle1;
    LabelView groupScoreTitle2;
    LabelView groupScore1;
    LabelView groupScore2;
    LabelView groupInfo1;
    LabelView groupInfo2;
    LabelView myGroupInfo;
    View myTag;

    /**
     * Only this factory sets isFirstStage; the rest of the state is filled in by the lifecycle
     * methods.
     */
    public static KeHouFragment newInstance(boolean isFirstStage) {
        KeHouFragment fragment = new KeHouFragment();
        fragment.isFirstStage = isFirstStage;
        return fragment;
    }

    /**
     * Returns true for the three codes handled here and passes every other code to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // One step of the score bar fill. Values are split into bands of 78. A band that the
        // target passes through completely first jumps 30 and then climbs 48 in steps of 6. The
        // band the target ends in climbs in steps of 2, or of 1 when the target is odd, so the
        // last step lands exactly on it.
        if (msg.what == UPDATE_PROGRESS) {
            if (progressBar != null) {
                int currentProgress = (int) msg.obj;
                if (currentProgress < totalProgress) {
                    // Example with score 15, target 78 + 24 = 102: 0 jumps to 30, steps of 6 reach
                    // 78, and then 78/78 equals 102/78, so steps of 2 run 80, 82 and on up to 102.
                    // Band borders are always hit exactly, because 30 + 8 * 6 = 78.
                    if (totalProgress / 78 != 0 && currentProgress / 78 < totalProgress / 78) {
                        // Subtracting the 30-unit jumps already taken makes the remainder 0
                        // exactly at the start of a band. At 78, 78 - 30 = 48 and 48 % 48 is 0,
                        // which triggers the next jump.
                        if (((currentProgress - (currentProgress / 78) * 30)) % 48 == 0) {
                            currentProgress += 30;
                        } else {
                            currentProgress += 6;
                        }
                    } else {
                        // Targets below 78, that is scores under 10, climb from 0 in this branch.
                        // For score 5 the target is 24, and twelve steps of 2 reach it.
                        if (totalProgress % 2 == 0) {
                            currentProgress += 2;
                        } else {
                            currentProgress += 1;
                        }
                    }
                    progressBar.setProgress(currentProgress);
                    // Each step reposts itself 20 ms later until the total is reached, so the bar
                    // fills visibly. onTabSelect and onDestroy remove UPDATE_PROGRESS, which ends
                    // the chain.
                    handler.sendMessageDelayed(Message.obtain(handler, UPDATE_PROGRESS, currentProgress), 20);

                }
            }
            return true;
        } else if (msg.what == PLAY_SOUND) {
            // Sounds are queued with a delay so that removeMessages(PLAY_SOUND) can cancel them if
            // the user leaves the tab first.
            String path = (String) msg.obj;
            activity.playSound(path);
            return true;
        } else if (msg.what == HIDE_SCORE_EXPLAIN) {
            // Posted 2000 ms after showScoreExplain. A newer explanation removes the pending
            // message first, so the newest text stays up for its full time.
            hideScoreExplain();
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Requests medal and evaluation data only when the room has a class and a non-empty
     * reward_task link. Otherwise medals stays null and the teacher tab shows no evaluation.
     */
    private void getMedals() {
        Room room = activity.getRoomData();
        if (room.cls != null) {
            if (room.links != null) {
                if (!TextUtils.isEmpty(room.links.reward_task)) {
                    // The response is stored in onNext and drawn in onComplete through
                    // updateLayout(false), which redraws only the current tab. If another tab is
                    // open, the data waits until tab 4 is selected. On error onComplete never
                    // runs, so nothing is redrawn.
                    ApiHandler.getBaseApi().getMedals(room.links.reward_task)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<MedalQueryInfo>() {

                                @Override
                                public void onSubscribe(Disposable d) {
                                    // onDestroy disposes this handle. A second call from
                                    // updateLayout while medals is still null replaces the earlier
                                    // handle.
                                    KeHouFragment.this.disposable = d;
                                }

                                @Override
                                public void onNext(MedalQueryInfo medal) {
                                    medals = medal;
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {
                                    updateLayout(false);
                                }
                            });
                }
            }
        }
    }

    /**
     * Each medal reported as received is dropped from the pending list, matched by equals. Once
     * none remain, the award button is hidden so the medal screen cannot open empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMedalGot(MedalQueryInfo.MedalMsg medalMsg) {
        if (medals != null && medals.medal_msg != null) {
            if (medals.medal_msg.contains(medalMsg)) {
                medals.medal_msg.remove(medalMsg);
            }
            if (medals.medal_msg.size() == 0) {
                if (btnAward != null) {
                    btnAward.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the medal screen only when the response had error_code 0 and still lists medals. The
     * list travels as a Serializable extra, so its runtime class must implement Serializable or
     * the cast throws.
     */
    private void checkMedals() {
        if (medals != null) {
            if (medals.error_code == 0) {
                if (medals.medal_msg != null && medals.medal_msg.size() > 0) {
                    Intent intent = new Intent(activity, GetMedalActivity.class);
                    intent.putExtra("medal_msg", (Serializable) medals.medal_msg);
                    intent.putExtra("user_name", medals.user_name);
                    intent.putExtra("user_headimg", medals.user_headimg);
                    intent.putExtra("hide_share", activity.hideShare);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Runs before onViewCreated, so isInstructor is settled before initView disables tabs and
     * before updateLayoutPk chooses between real scores and dashes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ApiHandler.getBaseApi();
        long user_id = Utils.getLongLoginUserId(activity);
        if (activity.getRoomData() != null) {
            Room.User user = activity.getRoomData().getUser(user_id);
            isInstructor = user != null && user.isInstructor();
        }
    }

    /**
     * Clearing every handler message and callback first stops the progress chain, queued sounds,
     * explanation hiding and the 500 ms delayed page and animation runnables, all of which touch
     * views. Disposing the requests afterwards keeps their callbacks from redrawing after
     * destruction.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (pkInfoDisposable != null && !pkInfoDisposable.isDisposed()) {
            pkInfoDisposable.dispose();
        }
        if (classScoreDisposable != null && !classScoreDisposable.isDisposed()) {
            classScoreDisposable.dispose();
        }
        if (exerciseReviewDisposable != null && !exerciseReviewDisposable.isDisposed()) {
            exerciseReviewDisposable.dispose();
        }
        if (nextLessonDisposable != null && !nextLessonDisposable.isDisposed()) {
            nextLessonDisposable.dispose();
        }
        if (zuoyeDisposable != null && !zuoyeDisposable.isDisposed()) {
            zuoyeDisposable.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_ke_hou, container, false);
    }

    /**
     * Frames, bars and the close button are looked up before initView and initData, because
     * selectBtn, reached from initData, changes their visibility.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabContentLayout = (FrameLayout) view.findViewById(R.id.content_frame);
        tabContentLayout2 = (FrameLayout) view.findViewById(R.id.content_frame2);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout2 = view.findViewById(R.id.tab_layout2);
        btnClose = (ImageView) view.findViewById(R.id.btn_close);
        // A tap anywhere on the page toggles the activity's control bar. throttleFirst keeps only
        // the first tap in each one-second window, so a double tap toggles only once.
        RxView.clicks(view)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        activity.toggleControlBar();
                    }
                });
        initView(view);
        initData();
    }

    /**
     * The first stage opens the exercise review tab. Later stages start the overlay chain at the
     * PK page after 500 ms, with a next button rather than a close button because singleStep is
     * false.
     */
    protected void initData() {
        getMedals();
        if (isFirstStage) {
            selectTab(0);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectBtn(INDEX_PK, false);
                }
            }, 500);
        }
    }

    /**
     * Tab views are stored by position, and that position is the index used by selectTab,
     * updateLayout and tabContents.
     */
    protected void initView(View view) {
        tabs[0] = view.findViewById(R.id.tab1_bg);
        tabs[1] = view.findViewById(R.id.tab2_bg);
        tabs[2] = view.findViewById(R.id.tab3_bg);
        tabs[3] = view.findViewById(R.id.tab4_bg);
        tabs[4] = view.findViewById(R.id.tab5_bg);
        // Instructors cannot open tabs 3 and 4. The disabled background marks them, and
        // setEnabled(false) keeps taps from producing click events.
        if (isInstructor) {
            tabs[3].setBackgroundResource(R.drawable.wx_ke_hou_tab_disabled);
            tabs[4].setBackgroundResource(R.drawable.wx_ke_hou_tab_disabled);
            tabs[3].setEnabled(false);
            tabs[4].setEnabled(false);
        }
        // Each tab's clicks are mapped to its own index, and all five streams are merged and
        // throttled as one. Two tab clicks within a second, even on different tabs, yield only the
        // first.
        Observable<Integer>[] tabClicks = new Observable[5];
        for (int i = 0; i < tabClicks.length; i++) {
            final int index = i;
            tabClicks[i] = RxView.clicks(tabs[index])
                    .map(new Function<Object, Integer>() {
                        @Override
                        public Integer apply(Object o) throws Exception {
                            return index;
                        }
                    });
        }
        Observable<Integer> merge = tabClicks[0].mergeWith(tabClicks[1])
                .mergeWith(tabClicks[2])
                .mergeWith(tabClicks[3])
                .mergeWith(tabClicks[4]);
        merge.throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer index) throws Exception {
                        selectTab(index);
                    }
                });
        // The PK, rank and feedback buttons open overlay pages. Only the feedback page is
        // single-step, so its close button just hides the overlay instead of moving on.
        View btnPk = view.findViewById(R.id.btn_pk);
        View btnRank = view.findViewById(R.id.btn_rank);
        View btnFeedBack = view.findViewById(R.id.btn_feedback);
        Observable<Integer> pkMap = RxView.clicks(btnPk)
                .map(new Function<Object, Integer>() {
                    @Override
                    public Integer apply(Object o) throws Exception {
                        return INDEX_PK;
                    }
                });
        Observable<Integer> rankMap = RxView.clicks(btnRank)
                .map(new Function<Object, Integer>() {
                    @Override
                    public Integer apply(Object o) throws Exception {
                        return INDEX_RANK;
                    }
                });
        Observable<Integer> feedbackMap = RxView.clicks(btnFeedBack)
                .map(new Function<Object, Integer>() {
                    @Override
                    public Integer apply(Object o) throws Exception {
                        return INDEX_REPORT;
                    }
                });
        Observable<Integer> merge2 = pkMap.mergeWith(rankMap).mergeWith(feedbackMap);
        merge2.throttleFirst(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer index) throws Exception {
                        selectBtn(index, index == INDEX_REPORT);
                    }
                });
    }

    /**
     * Reselecting the current tab does nothing. The first selection from -1 only marks the tab.
     * Later switches also unmark the old tab, drop a pending delayed sound left by the old tab and
     * play the click sound. onTabSelect then redraws and shows the new tab's content.
     */
    protected void selectTab(final int index) {
        if (currentTabIndex == index) {
            return;
        }
        if (currentTabIndex == -1) {
            tabs[index].setBackgroundResource(R.drawable.wx_ke_hou_tab_selected);
        } else {
            tabs[currentTabIndex].setBackgroundResource(R.drawable.wx_ke_hou_tab_normal);
            tabs[index].setBackgroundResource(R.drawable.wx_ke_hou_tab_selected);
            handler.removeMessages(PLAY_SOUND);
            activity.playSound("07-点击按钮.mp3");
        }
        currentTabIndex = index;
        onTabSelect();
    }

    /**
     * Used while the overlay chain passes through the score and teacher tabs, so only the tab in
     * focus stays on the bar; resetTabs restores all five when the chain ends.
     */
    private void showTabOnly(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void resetTabs() {
        for (View tab : tabs) {
            tab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one overlay or guided page and rewires the close button for it. The listener is
     * replaced on every call, so it always matches the page on screen.
     */
    private void selectBtn(final int index, final boolean singleStep) {
        btnClose.setImageResource(singleStep ? R.drawable.wx_btn_close : R.drawable.wx_btn_next);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (singleStep) {
                    hideTabContent2();
                } else if (index == INDEX_PK) {
                    // After the PK page, the MVP page follows only when the user's group ranks at
                    // least five members, and mvpAnim is cleared so its entrance animation can run
                    // again. Otherwise, including when PK data never arrived, the rankings page
                    // follows.
                    if (myPkResult != null) {
                        if (myPkResult.rank.size() >= 5) {
                            mvpAnim = false;
                            selectBtn(INDEX_MVP, false);
                            return;
                        }
                    }
                    selectBtn(INDEX_RANK, false);
                } else if (index == INDEX_MVP) {
                    selectBtn(INDEX_RANK, false);
                } else if (index == INDEX_RANK) {
                    // After the rankings, instructors skip the score and teacher pages. The medal
                    // screen opens unless the activity forces full screen, then the tab bar is
                    // restored on tab 0 and the overlay is hidden.
                    if (isInstructor) {
                        if (!getBaseActivity().forceFullscreen) {
                            checkMedals();
                        }
                        KeHouFragment.this.selectTab(0);
                        resetTabs();
                        hideTabContent2();
                    } else {
                        // Students continue with the score tab and then the teacher tab, whose
                        // next button returns to tab 0 the same way.
                        selectBtn(INDEX_SCORE, false);
                    }
                } else if (index == INDEX_SCORE) {
                    selectBtn(INDEX_TEACHER, false);
                } else if (index == INDEX_TEACHER) {
                    KeHouFragment.this.selectTab(0);
                    resetTabs();
                    hideTabContent2();
                }
            }
        });
        // Overlay pages hide both bars and the tab frame and rebuild tabContentLayout2 from
        // scratch. The score and teacher steps instead show the tab frame with only that tab left
        // on the bar.
        switch (index) {
            case INDEX_PK:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                tabContentLayout2.removeAllViews();
                // pkLayout is assigned after getPkInfo. A fresh request's onNext is delivered on
                // the main thread only after selectBtn returns, so it always finds the new layout.
                getPkInfo(index);
                pkLayout = addContentView2(R.layout.layout_wx_ke_hou_tab1);
                updateLayoutPk();
                break;
            case INDEX_RANK:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                tabContentLayout2.removeAllViews();
                getPkInfo(index);
                rankLayout = addContentView2(R.layout.layout_wx_ke_hou_tab2);
                updateLayoutRank();
                break;
            case INDEX_SCORE:
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.VISIBLE);
                tabContentLayout2.setVisibility(View.GONE);
                tabContentLayout2.removeAllViews();
                // Passing INDEX_SCORE as a tab index selects tab 3, which fetches and draws the
                // class score just as a normal tab click would.
                KeHouFragment.this.selectTab(INDEX_SCORE);
                showTabOnly(INDEX_SCORE);
                break;
            case INDEX_TEACHER:
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.VISIBLE);
                tabContentLayout2.setVisibility(View.GONE);
                tabContentLayout2.removeAllViews();
                KeHouFragment.this.selectTab(INDEX_TEACHER);
                showTabOnly(INDEX_TEACHER);
                break;
            case INDEX_REPORT:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                // The survey page is framed by the four guidelines instead of filling the screen.
                setContent2LayoutParams(false);
                tabContentLayout2.removeAllViews();
                updateLayoutReport();
                break;
            case INDEX_MVP:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                tabContentLayout2.removeAllViews();
                getPkInfo(index);
                mvpLayout = addContentView2(R.layout.layout_wx_ke_hou_tab_mvp2);
                updateLayoutMvp();
                // The sound plays as soon as the page is requested, even if the PK data is still
                // on its way.
                activity.playSound("6.MVP音效.mp3");
                break;
        }
    }

    /**
     * With full set, every side is constrained to 0, ConstraintLayout's parent id, so the overlay
     * covers its parent. Otherwise each side snaps to its frame2 guideline. Setting the params
     * back triggers a new layout.
     */
    private void setContent2LayoutParams(boolean full) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tabContentLayout2.getLayoutParams();
        lp.topToTop = full ? 0 : R.id.frame2_top_guideline;
        lp.bottomToBottom = full ? 0 : R.id.frame2_bottom_guideline;
        lp.rightToRight = full ? 0 : R.id.frame2_right_guideline;
        lp.leftToLeft = full ? 0 : R.id.frame2_left_guideline;
        tabContentLayout2.setLayoutParams(lp);
    }

    /**
     * Returns from any overlay to the tab view by hiding the close button and showing both bars
     * and the tab frame. The overlay's children remain until the next selectBtn clears them.
     */
    private void hideTabContent2() {
        btnClose.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout2.setVisibility(View.VISIBLE);
        tabContentLayout.setVisibility(View.VISIBLE);
        tabContentLayout2.setVisibility(View.GONE);
    }

    /**
     * Applies a like to the shared room data. The sender's praise_list gains the target only once,
     * and the target's praise_count rises by one. Rank rows are then refreshed for the target
     * alone, through the payload path of RankAdapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFavorEvent(FavorEvent event) {
        Room room = activity.getRoomData();
        Room.User user = room.getUser(event.from_user_id);
        Room.User targetUser = room.getUser(event.target_user_id);
        if (user != null) {
            if (user.praise_list != null) {
                if (!user.praise_list.contains(event.target_user_id)) {
                    user.praise_list.add(event.target_user_id);

                }
            }
        }
        if (targetUser != null) {
            targetUser.praise_count++;
        }
        // Both adapters are created in the same pass of updateLayoutRank, so a left adapter means
        // the rankings page has been built.
        if (leftRankAdapter != null) {
            leftRankAdapter.refreshRankItem(event.target_user_id);
            rightRankAdapter.refreshRankItem(event.target_user_id);
        }
        // Rewrites every MVP like count from room data, since the event may concern any shown
        // member. The counts exist once the MVP page has been drawn, and only its five slots.
        if (myPkResult != null && mvpZanNum[0] != null) {
            Room room2 = activity.getRoomData();
            for (int i = 0; i < myPkResult.rank.size() && i < mvpZanNum.length; i++) {
                PkResult.Rank rank = myPkResult.rank.get(i);
                user = room2.getUser(rank.user_id);
                mvpZanNum[i].setText(String.valueOf(user.praise_count));
            }
        }
    }

    /**
     * Draws the current tab, and when get is true first starts its request. Each request method
     * returns at once if its data is cached, and its onComplete calls back here with get false, so
     * a redraw never starts another request. With currentTabIndex at -1 nothing happens.
     */
    private void updateLayout(boolean get) {
        switch (currentTabIndex) {
            case 0:
                if (get) {
                    getExerciseReview();
                }
                updateTabExercise();
                break;
            case 1:
                if (get) {
                    getNextLesson();
                }
                updateTabNextLesson();
                break;
            case 2:
                if (get) {
                    getZuoye();
                }
                updateTabZuoYe();
                break;
            case 3:
                if (get) {
                    getClassScore();
                }
                updateTabScore();
                break;
            case 4:
                // The teacher tab refetches medals only when the startup request produced nothing.
                if (medals == null) {
                    if (get) {
                        getMedals();
                    }
                }
                updateTabTeacher();
                break;
        }
    }

    /**
     * Stops any running score bar chain before redrawing, because updateTabScore starts a new
     * chain from 0 whenever the score tab is shown again.
     */
    private void onTabSelect() {
        handler.removeMessages(UPDATE_PROGRESS);
        updateLayout(true);
        // Only containers created so far are toggled. The current one has just been created by
        // updateLayout if it did not exist yet.
        for (int i = 0; i < tabContents.length; i++) {
            if (tabContents[i] != null) {
                tabContents[i].setVisibility(i == currentTabIndex ? View.VISIBLE : View.GONE);
            }
        }
        GuideHelper.hideGuide();
        // On the score tab, a guide pointing at the first score row's question icon is scheduled
        // through delayHandle with 2000. If the list has no row yet or the tab has no data, the
        // lookup throws; the exception is caught and printed, and no guide appears.
        if (currentTabIndex == 3) {
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long aLong) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), recyclerView.getChildAt(0).findViewById(R.id.ivQuestion), GuideInfo.SCORE_REPORT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Inflates the teacher tab once, queues the reveal sound 100 ms later, and picks the camera
     * layout when the device is not flagged old and has a camera. Every call then refreshes the
     * evaluation text and the award button from medals.
     */
    private void updateTabTeacher() {
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            if (!activity.isOldDevice() && activity.hasCamera) {
                tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab7);
            } else {
                tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab7_old);
            }
        }
        ViewGroup layout = tabContents[currentTabIndex];
        // Looked up on every draw because onMedalGot later hides the button through this field.
        btnAward = layout.findViewById(R.id.btnAward);
        if (medals != null) {
            TextView tvbyComments = (TextView) layout.findViewById(R.id.tv_ke_hou_teacher_comment_detail);
            // The face capture and focus evaluation exist only in the camera layout, so they are
            // filled only under the same condition that chose that layout.
            if (!activity.isOldDevice() && activity.hasCamera) {
                if (!TextUtils.isEmpty(medals.camera_capture)) {
                    ImageView iv = (ImageView) layout.findViewById(R.id.iv_face);
                    GlideUtil.loadImage(activity,medals.camera_capture,iv);
                }
                if (medals.lesson_evaluation_v2 != null) {
                    if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.title)) {
                        TextView tvtitle = (TextView) layout.findViewById(R.id.tv_ke_hou_teacher_comment_title);
                        tvtitle.setText(medals.lesson_evaluation_v2.title);

                    }
                    if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.focus_evaluation)) {
                        TextView tvParise = (TextView) layout.findViewById(R.id.tv_focus_eveluation);
                        tvParise.setMovementMethod(ScrollingMovementMethod.getInstance());
                        tvParise.setText(medals.lesson_evaluation_v2.focus_evaluation);
                    }

                }
            }
            // Non-empty evaluation parts are joined in a fixed order, each followed by a newline
            // except the closing bye part. Example: pk text A and bye text B give A, a newline,
            // then B.
            String comment = "";
            if (medals.lesson_evaluation_v2 != null) {
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.pk_evaluation)) {
                    comment += medals.lesson_evaluation_v2.pk_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.attendance_evaluation)) {
                    comment += medals.lesson_evaluation_v2.attendance_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.exercise_correct_rate_evaluation)) {
                    comment += medals.lesson_evaluation_v2.exercise_correct_rate_evaluation + "\n";

                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.rank_evaluation)) {
                    comment += medals.lesson_evaluation_v2.rank_evaluation + "\n";

                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.hong_bao_evaluation)) {
                    comment += medals.lesson_evaluation_v2.hong_bao_evaluation + "\n";

                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.forbid_talk_evaluation)) {
                    comment += medals.lesson_evaluation_v2.forbid_talk_evaluation + "\n";

                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.bye)) {
                    comment += medals.lesson_evaluation_v2.bye;

                }
            }
            // When no part is present, the lesson_evaluation and medal_guide fields are shown on
            // two lines, with an empty string standing in for either one that is blank.
            if (!TextUtils.isEmpty(comment)) {
                tvbyComments.setText(comment);
                tvbyComments.setMovementMethod(ScrollingMovementMethod.getInstance());
            } else {
                comment = WxUtils.format("%s\n%s",
                        TextUtils.isEmpty(medals.lesson_evaluation) ? "" : medals.lesson_evaluation,
                        TextUtils.isEmpty(medals.medal_guide) ? "" : medals.medal_guide);
                tvbyComments.setText(
                        comment
                );
            }


        }
        // The award button appears only while medals remain to be shown and the activity is not
        // forced full screen. Otherwise it is hidden, including when medals is null.
        if (medals != null && medals.medal_msg != null && medals.medal_msg.size() > 0 && !getBaseActivity().forceFullscreen) {
            btnAward.setVisibility(View.VISIBLE);
            btnAward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkMedals();
                }
            });
        } else {
            btnAward.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates tab 2 once with the reveal sound. Once zuoye has arrived, it fills the tips, the
     * title and one row per exercise.
     */
    private void updateTabZuoYe() {
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab6);
        }
        ViewGroup group = tabContents[currentTabIndex];
        if (zuoye != null) {
            final LabelView titleView = (LabelView) group.findViewById(R.id.title_view);
            LabelView tipsView = (LabelView) group.findViewById(R.id.tips_view);
            ImageView zuoyeImgView = (ImageView) group.findViewById(R.id.zuo_ye_img);
            View zuoyeFrameView = group.findViewById(R.id.zuo_ye_frame);
            LinearLayout listView = (LinearLayout) group.findViewById(R.id.zuo_ye_list);

            tipsView.setText(zuoye.tips);
            titleView.setText(zuoye.title);
            // The list is cleared first because this method runs again on every redraw of the tab,
            // which would otherwise duplicate the rows.
            listView.removeAllViews();
            // Rows are numbered from 1, and <br> tags in titles become line breaks; the second
            // item titled a<br>b shows 2.a with b on the next line. Tapping a row hands its target
            // to activity.openView.
            for (int i = 0; i < zuoye.exercise.size(); i++) {
                final Zuoye.ExerciseBean item = zuoye.exercise.get(i);
                View itemView = getLayoutInflater().inflate(R.layout.layout_zuo_ye_item, listView, false);
                ((TextView) itemView.findViewById(R.id.zuo_ye_title)).setText(
                        (i + 1) + "." +
                                item.title.replaceAll("<br>", "\n")
                );
                ((TextView) itemView.findViewById(R.id.zuo_ye_score)).setText("+" + item.score + "学分");
                itemView.findViewById(R.id.itemRoot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.openView(item.target);
                    }
                });
                listView.addView(itemView);
            }

            // With an image URL, the frame's right side is constrained to v_guideline3 and the
            // image is loaded. Without one, it is constrained to v_guideline2.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) zuoyeFrameView.getLayoutParams();
            if (!TextUtils.isEmpty(zuoye.img_url)) {
                lp.rightToRight = R.id.v_guideline3;
                Glide.with(activity).load(zuoye.img_url).into(zuoyeImgView);
            } else {
                lp.rightToRight = R.id.v_guideline2;
            }
            zuoyeFrameView.setLayoutParams(lp);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates tab 1 once, and when nextLesson is present fills its texts. A null desc is shown as
     * empty, and <br> tags become line breaks in a scrollable view.
     */
    private void updateTabNextLesson() {
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab5);
        }
        if (nextLesson != null) {
            ViewGroup group = tabContents[currentTabIndex];
            LabelView titleView = (LabelView) group.findViewById(R.id.title_view);
            LabelView timeView = (LabelView) group.findViewById(R.id.time_view);
            LabelView nameView = (LabelView) group.findViewById(R.id.name_view);
            TextView descView = (TextView) group.findViewById(R.id.desc_view);

            titleView.setText(nextLesson.tips);
            timeView.setText(nextLesson.time);
            nameView.setText(nextLesson.name);
            descView.setText((nextLesson.desc == null ? "" : nextLesson.desc).replaceAll("<br>", "\n"));
            descView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Inflates tab 3 once, and when classScoreData is present binds the shared score views and
     * starts the bar. The shared fields are reassigned on every draw but point to the same views,
     * since the tab is inflated only once.
     */
    private void updateTabScore() {
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab3);
        }
        if (classScoreData != null) {
            ViewGroup group = tabContents[currentTabIndex];
            ImageView ivHeader = (ImageView) group.findViewById(R.id.wx_ke_hou_score_header);
            TextView tvRankName = (TextView) group.findViewById(R.id.wx_ke_hou_rank_name);
            tvRate = (TextView) group.findViewById(R.id.wx_ke_hou_rank_rate);
            recyclerView = (RecyclerView) group.findViewById(R.id.wx_ke_hou_score_list);
            progressBar = (ProgressBar) group.findViewById(R.id.wx_ke_hou_score_progress);
            tvExplain = (TextView) group.findViewById(R.id.tvExplain);
            ConstraintLayout layout2 = (ConstraintLayout) group.findViewById(R.id.wx_no_score_view);
            ImageView ivHeader2 = (ImageView) group.findViewById(R.id.wx_ke_hou_no_score_header);
            TextView tvRankName2 = (TextView) group.findViewById(R.id.wx_ke_hou_no_score_name);
            TextView tvNotice2 = (TextView) group.findViewById(R.id.wx_ke_hou_no_score_notice);

            RequestOptions option = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .circleCrop()
                    .dontAnimate();

            Glide.with(activity)
                    .load(classScoreData.head_img)
                    .apply(option)
                    .into(ivHeader);

            tvRankName.setText(classScoreData.name);

            // rank is taken as a fraction and truncated to a whole percentage. For example, 0.576
            // becomes 57, which updateProgress turns into a target of 5 * 78 + 7 * 48 / 10 = 423.
            int currentProgress = (int) (classScoreData.rank * 100);

            // Instructors see neither the rate text nor the bar, so no fill chain starts for them.
            long user_id = Utils.getLongLoginUserId(activity);
            Room.User user = null;
            if (activity.getRoomData() != null) {
                user = activity.getRoomData().getUser(user_id);
            }
            if (user != null && user.isInstructor()) {
                tvRate.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                updateProgress(currentProgress);
            }

            // With score details, the list and header are shown. With none, the alternate view
            // shows the same head image and name plus a fixed notice.
            if (classScoreData.scoreDetails != null && classScoreData.scoreDetails.size() > 0) {
                Logger.d("item长度：" + classScoreData.scoreDetails.size());
                recyclerView.setVisibility(View.VISIBLE);
                ivHeader.setVisibility(View.VISIBLE);
                tvRankName.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.GONE);
            } else {
                Logger.d("没有item");
                recyclerView.setVisibility(View.GONE);
                ivHeader.setVisibility(View.GONE);
                tvRankName.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(classScoreData.head_img)
                        .apply(option)
                        .into(ivHeader2);
                tvRankName2.setText(classScoreData.name);
                tvNotice2.setText("本次学习时间过短，没有获得学分，\n\n" +
                        " 请退出后重新进入教室学习！超过50%以上才可以获得学分哦！");
            }
            // The adapter is set even for an empty list. Subclasses can replace the click handling
            // by overriding setScoreAdapter.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            WxScoreAdapter adapter = new WxScoreAdapter(activity, false, classScoreData.scoreDetails, activity.getRoomData());
            setScoreAdapter(adapter);
        }
    }

    /**
     * Tapping an item shows its explanation text. Any pending hide is removed first so the
     * previous timer cannot hide the new text early.
     */
    protected void setScoreAdapter(WxScoreAdapter adapter) {
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new ItemClickListener<String>() {
            @Override
            public void clicked(String item) {
                handler.removeMessages(HIDE_SCORE_EXPLAIN);
                showScoreExplain(item);
            }
        });
    }

    /**
     * Shows the percentage text and converts the score to the bar's target. Each full ten points
     * is a 78-unit band, and the remaining units add 48 * units / 10; a score of 100 is fixed at
     * 750.
     */
    protected void updateProgress(int score) {
        tvRate.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvRate.setText(
                "超过本班" + score + "%的同学"
        );
        // Example: score 100 gives 750, score 90 gives 9 * 78 = 702, and score 57 gives 423.
        // handleMessage then climbs to the target from 0.
        int value = score % 10;
        if (score / 10 == 10) {
            totalProgress = 750;
        } else {
            totalProgress = score / 10 * 78 + value * 48 / 10;
        }
        // A zero score gets no sound. The chain still starts, but it ends at once because 0 is not
        // below a target of 0.
        if (score != 0) {
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "9.学分报告进度条.mp3"), 300);
        }
        // The first step is sent without delay. The boxed Integer 0 is what handleMessage unboxes
        // as its starting value.
        handler.sendMessage(Message.obtain(handler, UPDATE_PROGRESS, 0));
    }

    /**
     * Relies on tvExplain, which exists only after updateTabScore has drawn data.
     */
    private void showScoreExplain(String msg) {
        tvExplain.setText(msg);
        tvExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(HIDE_SCORE_EXPLAIN, 2000);
    }

    /**
     * INVISIBLE keeps the view's space, so the layout does not shift when the text goes away.
     */
    private void hideScoreExplain() {
        tvExplain.setVisibility(View.INVISIBLE);
    }

    /**
     * Draws nothing until PK data exists. The user's group goes on the left with left-style rows,
     * and the opponent on the right.
     */
    private void updateLayoutRank() {
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()) return;
        ImageView ivHeader1 = (ImageView) rankLayout.findViewById(R.id.group1_head);
        final TextView tvTitle1 = (TextView) rankLayout.findViewById(R.id.group1_title);
        RecyclerView listView1 = (RecyclerView) rankLayout.findViewById(R.id.wx_ke_hou_pk_list1);
        ImageView ivHeader2 = (ImageView) rankLayout.findViewById(R.id.group2_head);
        TextView tvTitle2 = (TextView) rankLayout.findViewById(R.id.group2_title);
        RecyclerView listView2 = (RecyclerView) rankLayout.findViewById(R.id.wx_ke_hou_pk_list2);

        RequestOptions option = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();

        Glide.with(activity)
                .load(myPkResult.img)
                .apply(option)
                .into(ivHeader1);
        Glide.with(activity)
                .load(opponentPkResult.img)
                .apply(option)
                .into(ivHeader2);

        tvTitle1.setText(myPkResult.name);
        tvTitle2.setText(opponentPkResult.name);
        // Adapters and layout managers are set only once per inflated list, so a second call on
        // the same layout keeps the existing ones. Each new visit inflates fresh lists and
        // therefore creates new adapters, which onGetFavorEvent then refreshes.
        if (listView1.getAdapter() == null) {
            listView1.setAdapter(leftRankAdapter = new RankAdapter(myPkResult.rank, true));
        }
        if (listView1.getLayoutManager() == null) {
            listView1.setLayoutManager(new LinearLayoutManager(activity));
        }

        if (listView2.getAdapter() == null) {
            listView2.setAdapter(rightRankAdapter = new RankAdapter(opponentPkResult.rank, false));
        }

        if (listView2.getLayoutManager() == null) {
            listView2.setLayoutManager(new LinearLayoutManager(activity));
        }
    }

    /**
     * Embeds the survey page, taken from the activity's URL map, in a web view fragment that
     * bypasses the cache. commitAllowingStateLoss lets the transaction run even after state has
     * been saved, at the cost of it not being restored.
     */
    private void updateLayoutReport() {
        String url = activity.getHttpUrls().get("survey");
        feedbackFragment = new AbsWebViewFragment();
        feedbackFragment.setMode(WebSettings.LOAD_NO_CACHE);
        feedbackFragment.setOriginUrl(url);
        getChildFragmentManager().beginTransaction().replace(R.id.content_frame2, feedbackFragment).commitAllowingStateLoss();
    }

    /**
     * Binds the five slot views, chooses artwork by comparing the two groups' averages, and fills
     * up to five of the user's group members in rank order with like buttons. It then schedules
     * the entrance animation 500 ms later.
     */
    private void updateLayoutMvp() {
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()) return;
        mvpBg[0] = (ImageView) mvpLayout.findViewById(R.id.mvp_bg);
        mvpBg[1] = (ImageView) mvpLayout.findViewById(R.id.mvp_bg2);
        mvpBg[2] = (ImageView) mvpLayout.findViewById(R.id.mvp_bg3);
        mvpBg[3] = (ImageView) mvpLayout.findViewById(R.id.mvp_bg4);
        mvpBg[4] = (ImageView) mvpLayout.findViewById(R.id.mvp_bg5);
        mvpMeTag = (ImageView) mvpLayout.findViewById(R.id.me_tag);
        mvpCenterFlag = (ImageView) mvpLayout.findViewById(R.id.mvp_flag);
        mvpCenterText = mvpLayout.findViewById(R.id.mvp_text);
        mvpHead[0] = (ImageView) mvpLayout.findViewById(R.id.mvp_head);
        mvpHead[1] = (ImageView) mvpLayout.findViewById(R.id.head2);
        mvpHead[2] = (ImageView) mvpLayout.findViewById(R.id.head3);
        mvpHead[3] = (ImageView) mvpLayout.findViewById(R.id.head4);
        mvpHead[4] = (ImageView) mvpLayout.findViewById(R.id.head5);
        mvpTitle[0] = (LabelView) mvpLayout.findViewById(R.id.mvp_title);
        mvpTitle[1] = (LabelView) mvpLayout.findViewById(R.id.title_2);
        mvpTitle[2] = (LabelView) mvpLayout.findViewById(R.id.title_3);
        mvpTitle[3] = (LabelView) mvpLayout.findViewById(R.id.title_4);
        mvpTitle[4] = (LabelView) mvpLayout.findViewById(R.id.title_5);
        mvpScore[0] = (LabelView) mvpLayout.findViewById(R.id.mvp_score);
        mvpScore[1] = (LabelView) mvpLayout.findViewById(R.id.score_2);
        mvpScore[2] = (LabelView) mvpLayout.findViewById(R.id.score_3);
        mvpScore[3] = (LabelView) mvpLayout.findViewById(R.id.score_4);
        mvpScore[4] = (LabelView) mvpLayout.findViewById(R.id.score_5);
        mvpZan[0] = mvpLayout.findViewById(R.id.mvp_zan);
        mvpZan[1] = mvpLayout.findViewById(R.id.zan_2);
        mvpZan[2] = mvpLayout.findViewById(R.id.zan_3);
        mvpZan[3] = mvpLayout.findViewById(R.id.zan_4);
        mvpZan[4] = mvpLayout.findViewById(R.id.zan_5);
        mvpZanNum[0] = (LabelView) mvpLayout.findViewById(R.id.mvp_zan_num);
        mvpZanNum[1] = (LabelView) mvpLayout.findViewById(R.id.zan_num2);
        mvpZanNum[2] = (LabelView) mvpLayout.findViewById(R.id.zan_num3);
        mvpZanNum[3] = (LabelView) mvpLayout.findViewById(R.id.zan_num4);
        mvpZanNum[4] = (LabelView) mvpLayout.findViewById(R.id.zan_num5);

        final long myUserId = Utils.getLongLoginUserId(activity);

        int bg;
        int flag;
        int rank2bg;
        int rank1head;
        // A higher average means a win and a lower one a loss. A tie uses the draw centre
        // background together with the win flag, other-slot background and head frame.
        if (myPkResult.average_score > opponentPkResult.average_score) {
            bg = R.drawable.wx_mvp_center_win;
            flag = R.drawable.wx_mvp_center_flag_win;
            rank2bg = R.drawable.wx_mvp_others_win;
            rank1head = R.drawable.wx_pk_result_head_success;
        } else if (myPkResult.average_score < opponentPkResult.average_score) {
            bg = R.drawable.wx_mvp_center_lose;
            flag = R.drawable.wx_mvp_center_flag_lose;
            rank2bg = R.drawable.wx_mvp_others_lose;
            rank1head = R.drawable.wx_pk_result_head_fail;
        } else {
            bg = R.drawable.wx_mvp_center_draw;
            flag = R.drawable.wx_mvp_center_flag_win;
            rank2bg = R.drawable.wx_mvp_others_win;
            rank1head = R.drawable.wx_pk_result_head_success;
        }
        RequestOptions option = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();

        Glide.with(activity)
                .load(flag)
                .apply(option)
                .into(mvpCenterFlag);

        RequestOptions option2 = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();

        // Entries past the fifth are ignored, and slots beyond the group's size keep their layout
        // defaults.
        if (myPkResult.rank != null && !myPkResult.rank.isEmpty()) {

            for (int i = 0; i < myPkResult.rank.size(); i++) {
                if (i >= 5) {
                    break;
                }
                Glide.with(activity)
                        .load(i == 0 ? bg : rank2bg)
                        .apply(option)
                        .into(mvpBg[i]);

                // Only the centre slot gets the winner or loser head frame; 0 clears any
                // background on the other slots.
                mvpHead[i].setBackgroundResource(i == 0 ? rank1head : 0);
                Glide.with(KeHouFragment.this)
                        .load(myPkResult.rank.get(i).head_img)
                        .apply(option2)
                        .into(mvpHead[i]);
                mvpTitle[i].setText(myPkResult.rank.get(i).name);
                mvpScore[i].setText(String.valueOf(myPkResult.rank.get(i).score));

                final long currentUserId = myPkResult.rank.get(i).user_id;
                Room room = activity.getRoomData();

                Room.User myUser = room.getUser(myUserId);

                // The me tag is centred on the top-right corner of the user's head: top and bottom
                // both constrain to the head's top, and left and right both to its right edge. Its
                // width scales a 2052-wide design size; 68 on a 1080-pixel screen gives 1080 * 68
                // / 2052 = 35 pixels.
                if (myUserId == currentUserId) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mvpMeTag.getLayoutParams();
                    lp.topToTop = mvpHead[i].getId();
                    lp.bottomToTop = mvpHead[i].getId();
                    lp.rightToRight = mvpHead[i].getId();
                    lp.leftToRight = mvpHead[i].getId();
                    int size = i == 0 ? 68 : 56;
                    lp.width = activity.screenWidth * size / 2052;
                    mvpMeTag.setLayoutParams(lp);
                    mvpMeTag.setVisibility(View.VISIBLE);
                    // Alpha 0 keeps the tag hidden until the last row's animation ends.
                    mvpMeTag.setAlpha(0);
                    // The user's own slot shows their received likes with a distinct background
                    // and gets no click handler.
                    mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_my_favor);
                    mvpZanNum[i].setText(String.valueOf(myUser.praise_count));
                } else {
                    Room.User currentUser = room.getUser(currentUserId);
                    mvpZanNum[i].setText(String.valueOf(currentUser.praise_count));
                    // Members not yet liked get a button that, on WangXiaoActivity only, plays a
                    // sound, sends the like and then locks itself. Members already liked show a
                    // locked button.
                    if (!myUser.praise_list.contains(currentUserId)) {
                        mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_favor_unpress);
                        if (activity instanceof WangXiaoActivity) {
                            final int finalI = i;
                            mvpZan[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    WangXiaoActivity activity = (WangXiaoActivity) KeHouFragment.this.activity;
                                    activity.playSound("07-点击按钮.mp3");
                                    activity.dianZan(currentUserId, myUserId);
                                    mvpZan[finalI].setBackgroundResource(R.drawable.wx_pk_rank_favor);
                                    mvpZan[finalI].setEnabled(false);
                                }
                            });
                        }
                    } else {
                        mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_favor);
                        mvpZan[i].setEnabled(false);
                    }
                }
            }
        }
        // The delay lets the new layout be measured first, since animShowMvp reads the height of
        // mvpBg[0].
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animShowMvp();
            }
        }, 500);
    }

    /**
     * Set when the MVP animation starts and cleared by the PK page's next button, so a repeated
     * draw of the same MVP page cannot start the animation twice.
     */
    private boolean mvpAnim;

    /**
     * All animators start together, and their start delays form a timeline. The centre background
     * begins at 0 ms and the flag at 300 ms. The centre head, its texts and the title text begin
     * at 700 ms, the second row at 1200 ms and the third at 1700 ms, so the whole entrance ends
     * about 2200 ms in.
     */
    private void animShowMvp() {
        if (mvpAnim) return;
        mvpAnim = true;
        AnimatorSet set = new AnimatorSet();
        // The centre background starts half its height higher and squashed to 0.8. It then drops
        // and stretches into place with an overshoot over 800 ms.
        mvpBg[0].setTranslationY(-mvpBg[0].getHeight() / 2);
        mvpBg[0].setScaleY(0.8f);
        mvpBg[0].setVisibility(View.VISIBLE);
        ObjectAnimator bgAnim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[0],
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        bgAnim.setInterpolator(new OvershootInterpolator());
        bgAnim.setDuration(800);
        // With the pivot at the top-left corner, the flag grows downward from its top edge as
        // scale Y goes from 0.4 to 1.
        mvpCenterFlag.setScaleY(0.4f);
        mvpCenterFlag.setPivotX(0);
        mvpCenterFlag.setPivotY(0);
        ObjectAnimator flagAnim = ObjectAnimator.ofPropertyValuesHolder(mvpCenterFlag,
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        flagAnim.setInterpolator(new OvershootInterpolator());
        flagAnim.setStartDelay(300);
        flagAnim.setDuration(600);
        flagAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpCenterFlag.setVisibility(View.VISIBLE);
            }
        });
        // All centre-slot parts start transparent. One animator fades in the head, and its update
        // listener copies the same alpha to the other four parts.
        mvpHead[0].setAlpha(0);
        mvpTitle[0].setAlpha(0);
        mvpScore[0].setAlpha(0);
        mvpZan[0].setAlpha(0);
        mvpZanNum[0].setAlpha(0);
        ObjectAnimator headAnim = ObjectAnimator.ofPropertyValuesHolder(mvpHead[0],
                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f));
        headAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpHead[0].setVisibility(View.VISIBLE);
                mvpTitle[0].setVisibility(View.VISIBLE);
                mvpScore[0].setVisibility(View.VISIBLE);
                mvpZan[0].setVisibility(View.VISIBLE);
                mvpZanNum[0].setVisibility(View.VISIBLE);
            }
        });
        headAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mvpTitle[0].setAlpha(value);
                mvpScore[0].setAlpha(value);
                mvpZan[0].setAlpha(value);
                mvpZanNum[0].setAlpha(value);
            }
        });
        headAnim.setStartDelay(700);
        headAnim.setDuration(400);
        // The centre text starts at double size and shrinks to normal between 700 and 1300 ms.
        setScale(mvpCenterText, 2.0f);
        ObjectAnimator textAnim = ObjectAnimator.ofPropertyValuesHolder(mvpCenterText,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        textAnim.setStartDelay(700);
        textAnim.setDuration(600);
        textAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpCenterText.setVisibility(View.VISIBLE);
            }
        });

        //第2排
        setScale(mvpBg[1], 1.3f);
        mvpHead[1].setAlpha(0);
        mvpTitle[1].setAlpha(0);
        mvpScore[1].setAlpha(0);
        mvpZan[1].setAlpha(0);
        mvpZanNum[1].setAlpha(0);
        setScale(mvpBg[2], 1.3f);
        mvpHead[2].setAlpha(0);
        mvpTitle[2].setAlpha(0);
        mvpScore[2].setAlpha(0);
        mvpZan[2].setAlpha(0);
        mvpZanNum[2].setAlpha(0);
        // Only slot 1's background is animated. Its listener copies the scale to slot 2 and turns
        // the scale into alpha for both slots' contents.
        ObjectAnimator secondBgAnim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[1],
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        secondBgAnim.setStartDelay(1200);
        secondBgAnim.setDuration(500);
        // Visibility is switched on when the animator really starts, after its delay, so the row
        // never shows early at full scale.
        secondBgAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpBg[1].setVisibility(View.VISIBLE);
                mvpHead[1].setVisibility(View.VISIBLE);
                mvpTitle[1].setVisibility(View.VISIBLE);
                mvpScore[1].setVisibility(View.VISIBLE);
                mvpZan[1].setVisibility(View.VISIBLE);
                mvpZanNum[1].setVisibility(View.VISIBLE);
                mvpBg[2].setVisibility(View.VISIBLE);
                mvpHead[2].setVisibility(View.VISIBLE);
                mvpTitle[2].setVisibility(View.VISIBLE);
                mvpScore[2].setVisibility(View.VISIBLE);
                mvpZan[2].setVisibility(View.VISIBLE);
                mvpZanNum[2].setVisibility(View.VISIBLE);
            }
        });

        secondBgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Maps scale 1.3 to alpha 0 and scale 1.0 to alpha 1; at 1.15, (1.15 - 1.3) / (1.0
                // - 1.3) = 0.5. With two property holders, getAnimatedValue returns the first one,
                // scale X, which equals scale Y here.
                float a = (value - 1.3f) / (1.0f - 1.3f);
                mvpHead[1].setAlpha(a);
                mvpTitle[1].setAlpha(a);
                mvpScore[1].setAlpha(a);
                mvpZan[1].setAlpha(a);
                mvpZanNum[1].setAlpha(a);
                setScale(mvpBg[2], value);
                mvpHead[2].setAlpha(a);
                mvpTitle[2].setAlpha(a);
                mvpScore[2].setAlpha(a);
                mvpZan[2].setAlpha(a);
                mvpZanNum[2].setAlpha(a);
            }
        });
        //第3排
        setScale(mvpBg[3], 1.3f);
        mvpHead[3].setAlpha(0);
        mvpTitle[3].setAlpha(0);
        mvpScore[3].setAlpha(0);
        mvpZan[3].setAlpha(0);
        mvpZanNum[3].setAlpha(0);
        setScale(mvpBg[4], 1.3f);
        mvpHead[4].setAlpha(0);
        mvpTitle[4].setAlpha(0);
        mvpScore[4].setAlpha(0);
        mvpZan[4].setAlpha(0);
        mvpZanNum[4].setAlpha(0);
        ObjectAnimator thirdBgAnim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[3],
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        thirdBgAnim.setStartDelay(1700);
        thirdBgAnim.setDuration(500);
        thirdBgAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpBg[3].setVisibility(View.VISIBLE);
                mvpHead[3].setVisibility(View.VISIBLE);
                mvpTitle[3].setVisibility(View.VISIBLE);
                mvpScore[3].setVisibility(View.VISIBLE);
                mvpZan[3].setVisibility(View.VISIBLE);
                mvpZanNum[3].setVisibility(View.VISIBLE);
                mvpBg[4].setVisibility(View.VISIBLE);
                mvpHead[4].setVisibility(View.VISIBLE);
                mvpTitle[4].setVisibility(View.VISIBLE);
                mvpScore[4].setVisibility(View.VISIBLE);
                mvpZan[4].setVisibility(View.VISIBLE);
                mvpZanNum[4].setVisibility(View.VISIBLE);
            }

            // The me tag appears only once every slot is in place.
            @Override
            public void onAnimationEnd(Animator animation) {
                mvpMeTag.setAlpha(1.0f);
            }
        });

        thirdBgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Same scale-to-alpha mapping as the second row, applied to slots 3 and 4.
                float a = (value - 1.3f) / (1.0f - 1.3f);
                mvpHead[3].setAlpha(a);
                mvpTitle[3].setAlpha(a);
                mvpScore[3].setAlpha(a);
                mvpZan[3].setAlpha(a);
                mvpZanNum[3].setAlpha(a);
                setScale(mvpBg[4], value);
                mvpHead[4].setAlpha(a);
                mvpTitle[4].setAlpha(a);
                mvpScore[4].setAlpha(a);
                mvpZan[4].setAlpha(a);
                mvpZanNum[4].setAlpha(a);
            }
        });
        set.playTogether(bgAnim, flagAnim, headAnim, textAnim, secondBgAnim, thirdBgAnim);
        set.start();
    }

    /**
     * Applies one factor to both axes.
     */
    private static void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Draws nothing until PK data exists. Otherwise it binds the result page and shows the user's
     * own score and group rank, or dashes for instructors. It then picks artwork and a result
     * sound by comparing the two averages and schedules the entrance animation 500 ms later.
     */
    private void updateLayoutPk() {
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()) return;
        pkResultTitle = (ImageView) pkLayout.findViewById(R.id.pk_title);
        pkResultLayout = pkLayout.findViewById(R.id.pk_result);
        pkResultImg0 = (ImageView) pkLayout.findViewById(R.id.img0);
        pkResultImg1 = (ImageView) pkLayout.findViewById(R.id.img1);
        pkResultImg2 = (ImageView) pkLayout.findViewById(R.id.img2);
        pkResultImg3 = (ImageView) pkLayout.findViewById(R.id.img3);
        pkResultImg4 = (ImageView) pkLayout.findViewById(R.id.img4);
        pkResultImg5 = (ImageView) pkLayout.findViewById(R.id.img5);
        groupBg1 = (ImageView) pkLayout.findViewById(R.id.group_bg1);
        groupBg2 = (ImageView) pkLayout.findViewById(R.id.group_bg2);
        groupHead1 = (ImageView) pkLayout.findViewById(R.id.group_head1);
        groupHead2 = (ImageView) pkLayout.findViewById(R.id.group_head2);
        groupTitle1 = (LabelView) pkLayout.findViewById(R.id.group_title1);
        groupTitle2 = (LabelView) pkLayout.findViewById(R.id.group_title2);
        groupScoreTitle1 = (LabelView) pkLayout.findViewById(R.id.group_score_title1);
        groupScoreTitle2 = (LabelView) pkLayout.findViewById(R.id.group_score_title2);
        groupScore1 = (LabelView) pkLayout.findViewById(R.id.group_score1);
        groupScore2 = (LabelView) pkLayout.findViewById(R.id.group_score2);
        groupInfo1 = (LabelView) pkLayout.findViewById(R.id.group_info1);
        groupInfo2 = (LabelView) pkLayout.findViewById(R.id.group_info2);
        myGroupInfo = (LabelView) pkLayout.findViewById(R.id.pk_result_text);
        myTag = pkLayout.findViewById(R.id.me_tag);
        if (isInstructor) {
            myGroupInfo.setText("我的得分：--        组内排名：--");
            pkResultLayout.setVisibility(View.INVISIBLE);
        } else {
            myGroupInfo.setText(WxUtils.format("我的得分：%d        组内排名：第%d",
                    pkInfoData.my_score, pkInfoData.my_rank_in_group));
        }

        RequestOptions option = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();

        int rank0;
        int rank1;
        int rank2;
        int rank3;
        int rank4;
        int rank5;
        int group1bg;
        int group2bg;
        int head1bg;
        int head2bg;
        // On a win or a loss, pieces 3 and 4 still use the draw images. A draw gives both sides
        // success backgrounds and head frames.
        if (myPkResult.average_score > opponentPkResult.average_score) {
            activity.playSound("5.PK结果赢.mp3");
            rank0 = R.drawable.wx_pk_result_success_img_0;
            rank1 = R.drawable.wx_pk_result_success_img_1;
            rank2 = R.drawable.wx_pk_result_success_img_2;
            rank3 = R.drawable.wx_pk_result_draw_img_3;
            rank4 = R.drawable.wx_pk_result_draw_img_4;
            rank5 = R.drawable.wx_pk_result_success_img_5;
            group1bg = R.drawable.wx_pk_result_left_success;
            group2bg = R.drawable.wx_pk_result_right_fail;
            head1bg = R.drawable.wx_pk_result_head_success;
            head2bg = R.drawable.wx_pk_result_head_fail;
        } else if (myPkResult.average_score < opponentPkResult.average_score) {
            activity.playSound("5.PK结果输.mp3");
            rank0 = R.drawable.wx_pk_result_lose_img_0;
            rank1 = R.drawable.wx_pk_result_lose_img_1;
            rank2 = R.drawable.wx_pk_result_lose_img_2;
            rank3 = R.drawable.wx_pk_result_draw_img_3;
            rank4 = R.drawable.wx_pk_result_draw_img_4;
            rank5 = R.drawable.wx_pk_result_lose_img_5;
            group1bg = R.drawable.wx_pk_result_left_fail;
            group2bg = R.drawable.wx_pk_result_right_success;
            head1bg = R.drawable.wx_pk_result_head_fail;
            head2bg = R.drawable.wx_pk_result_head_success;
        } else {
            activity.playSound("5.PK结果平.mp3");
            rank0 = R.drawable.wx_pk_result_draw_img_0;
            rank1 = R.drawable.wx_pk_result_draw_img_1;
            rank2 = R.drawable.wx_pk_result_draw_img_2;
            rank3 = R.drawable.wx_pk_result_draw_img_3;
            rank4 = R.drawable.wx_pk_result_draw_img_4;
            rank5 = R.drawable.wx_pk_result_draw_img_5;
            group1bg = R.drawable.wx_pk_result_left_success;
            group2bg = R.drawable.wx_pk_result_right_success;
            head1bg = R.drawable.wx_pk_result_head_success;
            head2bg = R.drawable.wx_pk_result_head_success;
        }

        Glide.with(activity)
                .load(rank0)
                .apply(option)
                .into(pkResultImg0);

        Glide.with(activity)
                .load(rank1)
                .apply(option)
                .into(pkResultImg1);

        Glide.with(activity)
                .load(rank2)
                .apply(option)
                .into(pkResultImg2);

        Glide.with(activity)
                .load(rank3)
                .apply(option)
                .into(pkResultImg3);

        Glide.with(activity)
                .load(rank4)
                .apply(option)
                .into(pkResultImg4);

        Glide.with(activity)
                .load(rank5)
                .apply(option)
                .into(pkResultImg5);

        Glide.with(activity)
                .load(group1bg)
                .apply(option)
                .into(groupBg1);

        Glide.with(activity)
                .load(group2bg)
                .apply(option)
                .into(groupBg2);

        groupHead1.setBackgroundResource(head1bg);
        groupHead2.setBackgroundResource(head2bg);

        // The delay lets the inflated page lay out first, because animPkResult reads view bottoms
        // and heights to place views off screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animPkResult();
            }
        }, 500);


        RequestOptions option2 = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();

        Glide.with(KeHouFragment.this)
                .load(myPkResult.img)
                .apply(option2)
                .into(groupHead1);
        groupTitle1.setText(myPkResult.name);
        groupScore1.setText(String.valueOf(myPkResult.average_score));
        // Each side's info line names the first member of that group's rank list, and is skipped
        // when the list is empty.
        if (myPkResult.rank != null && !myPkResult.rank.isEmpty()) {
            groupInfo1.setText(myPkResult.rank.get(0).name + " " + "获得本组第一");
        }

        Glide.with(KeHouFragment.this)
                .load(opponentPkResult.img)
                .apply(option2)
                .into(groupHead2);
        groupTitle2.setText(opponentPkResult.name);
        groupScore2.setText(String.valueOf(opponentPkResult.average_score));
        if (opponentPkResult.rank != null && !opponentPkResult.rank.isEmpty()) {
            groupInfo2.setText(opponentPkResult.rank.get(0).name + " " + "获得本组第一");
        }
    }

    /**
     * First stage of the PK entrance. The title and result panel slide down from just above the
     * parent over 800 ms, with the panel starting at 1.2 scale. Between 800 and 1600 ms, pieces 1
     * to 4 rotate from ±42 degrees to 0 and piece 5 drops into place, and from 1500 ms a squash on
     * piece 3 is copied to pieces 4 and 5. When the whole set ends, animPkResult2 brings in the
     * group details.
     */
    private void animPkResult() {
        pkResultTitle.setVisibility(View.VISIBLE);
        pkResultLayout.setVisibility(View.VISIBLE);

        // Translating by minus the view's bottom puts its bottom edge at the parent's top, so the
        // view starts fully out of sight.
        pkResultLayout.setTranslationY(-pkResultLayout.getBottom());
        pkResultTitle.setTranslationY(-pkResultTitle.getBottom());
        pkResultLayout.setScaleX(1.2f);
        pkResultLayout.setScaleY(1.2f);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator titleAnim = ObjectAnimator.ofPropertyValuesHolder(pkResultTitle,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        titleAnim.setDuration(800);
        ObjectAnimator framelAnim = ObjectAnimator.ofPropertyValuesHolder(pkResultLayout,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        framelAnim.setDuration(800);
        pkResultImg1.setRotation(42.0f);
        pkResultImg2.setRotation(-42.0f);
        pkResultImg3.setRotation(42.0f);
        pkResultImg4.setRotation(-42.0f);
        // Piece 5 starts raised by 180/1200 of its height, which is 60 pixels for a 400-pixel
        // view.
        pkResultImg5.setTranslationY(-pkResultImg5.getHeight() * 180 / 1200.0f);
        ObjectAnimator imgAnim1 = ObjectAnimator.ofPropertyValuesHolder(pkResultImg1,
                PropertyValuesHolder.ofFloat(View.ROTATION, 42.0f, 0.0f));
        // One animator drives all four pieces. Pieces 1 and 3 take the value and pieces 2 and 4
        // its negative, so they unwind from opposite sides.
        imgAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pkResultImg1.setRotation(value);
                pkResultImg3.setRotation(value);
                pkResultImg2.setRotation(-value);
                pkResultImg4.setRotation(-value);
            }
        });
        imgAnim1.setDuration(800);
        imgAnim1.setStartDelay(800);

        ObjectAnimator imgAnim2 = ObjectAnimator.ofPropertyValuesHolder(pkResultImg5,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        imgAnim2.setDuration(800);
        imgAnim2.setStartDelay(800);

        // Scale Y goes 1, 0.78, 1, 1.1, 1 over 800 ms, a squash followed by a bounce.
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(pkResultImg3,
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.78f, 1.0f, 1.1f, 1.0f)
        );
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pkResultImg4.setScaleY(value);
                pkResultImg5.setScaleY(value);
            }
        });
        scaleAnim.setDuration(800);
        scaleAnim.setStartDelay(1500);
        set.playTogether(titleAnim, framelAnim, imgAnim1, imgAnim2, scaleAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animPkResult2();
            }
        });
        set.start();
    }

    /**
     * beginDelayedTransition records the current state, so the visibility changes made right after
     * it animate as 500 ms slides. The user's side comes in from the left, the opponent's from the
     * right and the score line from the bottom. The result panel also shrinks back from 1.2 to
     * normal scale.
     */
    private void animPkResult2() {
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupBg1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupBg2));

        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupHead1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupHead2));

        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupTitle1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupTitle2));

        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScoreTitle1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScoreTitle2));

        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScore1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScore2));

        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupInfo1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupInfo2));

        transitionSet.addTransition(new Slide(Gravity.BOTTOM).addTarget(myGroupInfo));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(myTag));

        transitionSet.setDuration(500);

        // Must run before the setVisibility calls below; changes made before it would not be
        // animated.
        TransitionManager.beginDelayedTransition((ViewGroup) groupBg1.getParent(), transitionSet);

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
        myTag.setVisibility(View.VISIBLE);
        myGroupInfo.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(pkResultLayout,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f));
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Scans a group's rank list in order for the user id and returns true at the first match.
     */
    private boolean checkGroup(long user_id, PkResult data) {
        for (PkResult.Rank rank : data.rank) {
            if (rank.user_id == user_id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates tab 0 once, without a reveal sound, and once the review data exists puts the review
     * fragment into it. A fragment already registered under the tag is reused. Otherwise one is
     * created from the wangxiao_plugin plugin and given the exercise list through a reflective
     * setExerciseList call.
     */
    private void updateTabExercise() {
        if (tabContents[currentTabIndex] == null) {
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab4);
        }
        if (exerciseReview != null) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_EXERCISE_FRAGMENT);
            if (fragment == null) {
                exerciseReviewFragment = RePluginUtil.asInstance("wangxiao_plugin",
                        "com.valletix.wangxiao_plugin.ExerciseReviewFragment",BaseFragment.class);
                Reflect.on(exerciseReviewFragment).call("setExerciseList",exerciseReview.exercises);
                fragment = exerciseReviewFragment;
            } else {
                // exerciseReviewFragment is kept so that playStateChange can forward playback
                // changes to it.
                exerciseReviewFragment = (BaseFragment) fragment;
            }
            // Replacing the container with the same fragment on each redraw keeps exactly one
            // review fragment in it.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.exercise_fragment, fragment, TAG_EXERCISE_FRAGMENT)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Inflating with the frame as parent but not attached gives the root the frame's layout
     * params. The root is then added and stays in the frame for the fragment's lifetime, shown or
     * hidden by onTabSelect.
     */
    private ViewGroup addContentView(int layout) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(tabContentLayout.getContext())
                .inflate(layout, tabContentLayout, false);
        tabContentLayout.addView(root);
        return root;
    }

    /**
     * Same as addContentView, for the overlay frame; callers empty the frame first so only one
     * page is present.
     */
    private ViewGroup addContentView2(int layout) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(tabContentLayout2.getContext())
                .inflate(layout, tabContentLayout2, false);
        tabContentLayout2.addView(root);
        return root;
    }

    /**
     * Requests only while no score is cached. onNext stores the result and onComplete redraws the
     * current tab. An error is only logged and leaves the field null, so the next visit to tab 3
     * tries again.
     */
    private void getClassScore() {
        if (classScoreData == null) {
            api.getClassScore(activity.getHttpUrls().get("class_score"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ClassScore>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            KeHouFragment.this.classScoreDisposable = d;
                        }

                        @Override
                        public void onNext(ClassScore data) {
                            classScoreData = data;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getClassScore onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    private void getPkInfo(final int index) {
        // Fetched at most once; later calls rely on the cached data, which the update method
        // called right after getPkInfo in selectBtn draws directly. On the first call that update
        // returns early, and onNext draws once data arrives. A request still under way is
        // dropped for the new one, whose page is the one on screen.
        if (pkInfoData == null) {
            if (pkInfoDisposable != null) pkInfoDisposable.dispose();
            api.getPkInfo(activity.getHttpUrls().get("pk_info"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PkInfo>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            KeHouFragment.this.pkInfoDisposable = d;
                        }

                        @Override
                        public void onNext(PkInfo data) {
                            // An empty response is not cached, so the next page request fetches
                            // again.
                            if (data.groups_results.isEmpty()) return;
                            pkInfoData = data;
                            long user_id = Utils.getLongLoginUserId(activity);
                            // At least two groups are expected. The user's group becomes
                            // myPkResult when it is group 1; otherwise group 0 is taken, which
                            // also covers a user found in neither group.
                            if (checkGroup(user_id, pkInfoData.groups_results.get(1))) {
                                myPkResult = pkInfoData.groups_results.get(1);
                                opponentPkResult = pkInfoData.groups_results.get(0);
                            } else {
                                myPkResult = pkInfoData.groups_results.get(0);
                                opponentPkResult = pkInfoData.groups_results.get(1);
                            }
                            if (index == INDEX_PK) {
                                updateLayoutPk();
                            } else if (index == INDEX_RANK) {
                                updateLayoutRank();
                            } else if (index == INDEX_MVP) {
                                updateLayoutMvp();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Nothing is cached on error, so the next page that calls getPkInfo
                            // retries the request.
                            Logger.e(e, "getPkInfo onError");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Same cache-then-redraw pattern as getClassScore, for tab 0; the redraw on completion places
     * the review fragment.
     */
    private void getExerciseReview() {
        if (exerciseReview == null) {
            api.getExerciseReview(activity.getHttpUrls().get("exercises_review"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ExerciseReview>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            KeHouFragment.this.exerciseReviewDisposable = d;
                        }

                        @Override
                        public void onNext(ExerciseReview data) {
                            exerciseReview = data;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getExerciseReview onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    /**
     * Same pattern for tab 1, using the next_lesson URL.
     */
    private void getNextLesson() {
        if (nextLesson == null) {
            api.getNextLesson(activity.getHttpUrls().get("next_lesson"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NextLesson>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            KeHouFragment.this.nextLessonDisposable = d;
                        }

                        @Override
                        public void onNext(NextLesson data) {
                            nextLesson = data;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getNextLesson onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    /**
     * Same pattern for tab 2, using the exercise URL, which is also logged.
     */
    private void getZuoye() {
        if (zuoye == null) {
            Logger.d("zuoye url:" + activity.getHttpUrls().get("exercise"));
            api.getKehouZuoYe(activity.getHttpUrls().get("exercise"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Zuoye>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            KeHouFragment.this.zuoyeDisposable = d;
                        }

                        @Override
                        public void onNext(Zuoye data) {
                            zuoye = data;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getZuoye onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    /**
     * Passes playback state changes on to the review fragment once one has been created.
     */
    @Override
    public void playStateChange(boolean played, int paused) {
        super.playStateChange(played, paused);
        if (exerciseReviewFragment != null) {
            exerciseReviewFragment.playStateChange(played, paused);
        }
    }

    /**
     * Exposes the first tab bar, which overlay pages hide and hideTabContent2 shows again.
     */
    public View getKeHouView() {
        return tabLayout;
    }

    /**
     * Receives screen change events on the main thread and takes no action on them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {
    }

    /**
     * Caches a ranking row's views. favored records whether the viewer has liked this row's
     * member, so a second tap sends nothing.
     */
    private class RankHolder extends RecyclerView.ViewHolder {
        ImageTextView itvRank, itvFavor, itvMe;
        ImageView ivHeader;
        ImageView ivHeaderBg;
        LabelView tvRankName, tvRankRate, tvRankScore, tvWasteTime;
        View rankFrame;
        View rankLayout;
        ImageView ivRankFavor;
        boolean favored;

        RankHolder(View root) {
            super(root);
            itvRank = (ImageTextView) root.findViewById(R.id.itv_rank);
            ivHeader = (ImageView) root.findViewById(R.id.wx_ke_hou_rank_item_header);
            tvRankName = (LabelView) root.findViewById(R.id.wx_ke_hou_rank_item_name);
            tvRankRate = (LabelView) root.findViewById(R.id.wx_ke_hou_rank_item_rate);
            tvRankScore = (LabelView) root.findViewById(R.id.wx_ke_hou_rank_item_socre);
            rankFrame = root.findViewById(R.id.wx_rank_item_frame);
            rankLayout = root.findViewById(R.id.wx_ke_hou_rank_item_bg);
            tvWasteTime = (LabelView) root.findViewById(R.id.wx_ke_hou_rank_item_time);
            ivHeaderBg = (ImageView) root.findViewById(R.id.wx_ke_hou_rank_item_header_bg);
            ivRankFavor = (ImageView) root.findViewById(R.id.wx_ke_hou_item_favor);
            itvFavor = (ImageTextView) root.findViewById(R.id.itv_favor);
            itvMe = (ImageTextView) root.findViewById(R.id.itv_me);
        }
    }

    /**
     * Lists one group's members in rank order. left chooses the header frame style for the user's
     * side or the opponent's side.
     */
    private class RankAdapter extends RecyclerView.Adapter<RankHolder> {
        List<PkResult.Rank> rankList;
        boolean left;

        RankAdapter(List<PkResult.Rank> rankList, boolean left) {
            this.rankList = rankList;
            this.left = left;
        }

        /**
         * Finds the first row for the user and notifies it with that user's room record as
         * payload, so only the like count is rebound rather than the whole row.
         */
        void refreshRankItem(long user_id)  {
            if (rankList == null || rankList.isEmpty()) return;
            for (int i = 0; i < rankList.size(); i++) {
                PkResult.Rank rank = rankList.get(i);
                if (rank.user_id == user_id) {
                    notifyItemChanged(i, activity.getRoomData().getUser(rank.user_id));
                    break;
                }
            }
        }

        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.layout_item_rank, parent, false);
            return new RankHolder(itemView);
        }

        /**
         * Full bind of a row. Holders are recycled, so each branch also clears the views the other
         * branch sets: the user's own row clears the like badge, and other rows clear the
         * own-count view.
         */
        @Override
        public void onBindViewHolder(final RankHolder holder, int position) {
            final PkResult.Rank rank = rankList.get(position);
            final long myUserId = Utils.getLongLoginUserId(activity);
            final Room.User myUser = activity.getRoomData().getUser(myUserId);

            // The user's own row is drawn in the highlight colour with a fixed name label, shows
            // the likes they received and has no like button.
            if (rank.user_id == myUserId) {
                holder.itvRank.setTextColor(0xFF00B9FF);
                holder.tvRankName.setTextColor(0xFF00B9FF);
                holder.tvRankRate.setTextColor(0xFF00B9FF);
                holder.tvRankScore.setTextColor(0xFF00B9FF);
                holder.tvWasteTime.setTextColor(0xFF00B9FF);
                holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_me);
                holder.tvRankName.setText("我");
                holder.ivRankFavor.setVisibility(View.GONE);
                holder.itvMe.setImageResource(R.drawable.wx_pk_rank_favor_me);
                holder.itvMe.setText(String.valueOf(myUser.praise_count));
                holder.itvFavor.setText(null);
                holder.itvFavor.setImageResource(0);
            } else {
                holder.ivRankFavor.setVisibility(View.VISIBLE);
                holder.itvMe.setText(null);
                holder.itvMe.setImageResource(0);
                Room.User user = activity.getRoomData().getUser(rank.user_id);
                if (user != null) {
                    // A zero count shows neither a number nor an icon, and neither does a member
                    // missing from the room data.
                    if (user.praise_count == 0) {
                        holder.itvFavor.setText(null);
                        holder.itvFavor.setImageResource(0);
                    } else {
                        holder.itvFavor.setText(String.valueOf(user.praise_count));
                        holder.itvFavor.setImageResource(R.drawable.wx_pk_rank_favor_num);
                    }
                } else {
                    holder.itvFavor.setText(null);
                    holder.itvFavor.setImageResource(0);
                }
                // Members already in the viewer's praise_list get a locked, liked button. Others
                // get an enabled button with a pressed/unpressed state drawable.
                if (myUser != null && myUser.praise_list != null && myUser.praise_list.contains(rank.user_id)) {
                    holder.favored = true;
                    holder.ivRankFavor.setBackgroundResource(R.drawable.wx_pk_rank_favor);
                    holder.ivRankFavor.setEnabled(false);
                } else {
                    holder.favored = false;
                    StateListDrawable stateDrawable = new StateListDrawable();//创建selector对象,顾名思义即多种状态下的抽屉对象
                    stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(R.drawable.wx_pk_rank_favor_press));
                    stateDrawable.addState(new int[]{},
                            getResources().getDrawable(R.drawable.wx_pk_rank_favor_unpress));
                    holder.ivRankFavor.setBackground(stateDrawable);
                    holder.ivRankFavor.setEnabled(true);
                }
                holder.ivRankFavor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As on the MVP page, likes are sent only when the host is WangXiaoActivity.
                        if (!(KeHouFragment.this.activity instanceof WangXiaoActivity)) return;
                        final WangXiaoActivity activity = (WangXiaoActivity) KeHouFragment.this.activity;
                        // favored blocks a second send before the row is bound again.
                        if (!holder.favored) {
                            holder.favored = true;
                            activity.playSound("07-点击按钮.mp3");
                            activity.dianZan(rank.user_id, myUserId);
                            holder.ivRankFavor.setBackgroundResource(R.drawable.wx_pk_rank_favor);
                            holder.ivRankFavor.setEnabled(false);
                        }
                    }
                });
                holder.itvRank.setTextColor(0xFFC66C24);
                holder.tvRankName.setTextColor(0xFF904000);
                holder.tvRankRate.setTextColor(0xFFC66C24);
                holder.tvRankScore.setTextColor(0xFFC66C24);
                holder.tvWasteTime.setTextColor(0xFFC66C24);
                if (left) {
                    holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_left);
                } else {
                    holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_right);
                }
                holder.tvRankName.setText(rank.name);
            }

            // The top three rows show medal images, and the rest show a two-digit number; position
            // 3 shows 04 and position 9 shows 10.
            if (position == 0) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank1);
                holder.itvRank.setText(null);
            } else if (position == 1) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank2);
                holder.itvRank.setText(null);
            } else if (position == 2) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank3);
                holder.itvRank.setText(null);
            } else {
                holder.itvRank.setImageResource(0);
                if (position < 9) {
                    holder.itvRank.setText(WxUtils.format("%d%d", 0, position + 1));
                } else {
                    holder.itvRank.setText(String.valueOf(position + 1));
                }
                holder.itvRank.setImageResource(0);
            }

            RequestOptions option = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .error(R.drawable.wx_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();

            Glide.with(activity)
                    .load(rank.head_img)
                    .apply(option)
                    .into(holder.ivHeader);
            holder.tvRankScore.setText(
                    rank.score + ""
            );
            // Correct, wrong and unfinished counts are separated by slashes, and single digits are
            // padded with a space on each side; 3, 12 and 0 give " 3 /12/ 0 ".
            StringBuffer stringBuffer = new StringBuffer()
                    .append(rank.correct_exercises < 10 ? " " + rank.correct_exercises + " " : rank.correct_exercises)
                    .append("/")
                    .append(rank.error_exercises < 10 ? " " + rank.error_exercises + " " : rank.error_exercises)
                    .append("/")
                    .append(rank.unfinish_exercises < 10 ? " " + rank.unfinish_exercises + " " : rank.unfinish_exercises);
            holder.tvRankRate.setText(stringBuffer.toString());
            // Times above 999 seconds are shown in minutes, rounded half up to one decimal: 1234 s
            // is 20.566… and shows as 20.6m. Shorter times show in seconds, such as 845s.
            if (rank.exercise_total_time > 999) {
                float time = new BigDecimal((float) rank.exercise_total_time / 60f).setScale(1, RoundingMode.HALF_UP).floatValue();
                holder.tvWasteTime.setText(WxUtils.format("%s%s", String.valueOf(time),"m"));
            } else {
                holder.tvWasteTime.setText(WxUtils.format("%d%s", rank.exercise_total_time,"s"));
            }
        }

        /**
         * With a payload, only the like count is rebound from the first payload, a room user
         * record. The logged-in user's own row gets the own-count view, and other rows get the
         * badge with the same zero rule as the full bind. Without a payload, the call falls
         * through to the full bind.
         */
        @Override
        public void onBindViewHolder(@NonNull RankHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.size() > 0) {
                Room.User item = (Room.User) payloads.get(0);
                if (item.id == Utils.getLongLoginUserId(activity)) {
                    holder.itvMe.setText(String.valueOf(item.praise_count));
                } else {
                    if (item.praise_count != 0) {
                        holder.itvFavor.setText(String.valueOf(item.praise_count));
                        holder.itvFavor.setImageResource(R.drawable.wx_pk_rank_favor_num);
                    } else {
                        holder.itvFavor.setText(null);
                        holder.itvFavor.setImageResource(0);
                    }
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            // A null rank list counts as empty.
            return rankList == null ? 0 : rankList.size();
        }
    }
}
