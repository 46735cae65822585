/*
 * Tests LessonStartActivity, the screen a student reaches after picking themselves in the member
 * picker. It covers the lesson pager with its per-lesson menus, the score and ranking, homework
 * credit, the entry rules, and the handoff to live and replay screens. Login and logout events
 * from EventBus are collected in logins. Menu and entry requests are counted on the fake server.
 * setUp starts the router for the live and replay screens, which the last tests rely on.
 */
package com.valletix.appstudent.ui.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.wangxiao.ClassTestSupport;
import com.jalrorix.wangxiao.MediaVideoFragment;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.UserLoginBean;
import com.valletix.appstudent.ui.assist.LoginActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valletix.appstudent.ui.student.StudentTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonStartActivityTest {
    /**
     * Copy-on-write, because EventBus may deliver on other threads while the test thread reads the
     * list in its polls.
     */
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private StudentTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new StudentTestSupport();
        EventBus.getDefault().register(this);
        // the router with the app's routes, started again on this test's application
        ClassTestSupport.routes();
    }

    @After
    public void tearDown() {
        // The subscriber is unregistered before the support closes, so later events do not reach
        // this finished instance.
        EventBus.getDefault().unregister(this);
        support.close();
    }

    @Subscribe
    public void onLogin(UserLoginBean bean) {
        // Records entries such as "20001 out", which the tests look for with contains.
        logins.add(bean.getUserId() + (bean.isLogin() ? " in" : " out"));
    }

    /** The page of the pager that shows that lesson. */
    private static View page(ViewPager pager, String lesson) throws Exception {
        // A one-element array carries the found page out of the lambda. Only pages the pager has
        // built are searched, so the poll waits until the wanted page is built.
        View[] found = new View[1];
        MainLooper.idleUntil("page " + lesson, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (lesson.equals(((TextView) page.findViewById(R.id.tvLessonName)).getText().toString())) {
                    found[0] = page;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether a text under view begins with that. */
    private static boolean shows(View view, String start) {
        // A depth-first search over the view tree that matches on a prefix of the text.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return true;
        }
        // The instanceof check in the loop condition means plain views never enter the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), start)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void menusLoaded(int requests) throws Exception {
        // Polls the server's total count of menu requests, then settles so the answer is bound
        // before the icons are read.
        MainLooper.idleUntil("menus", () -> support.server.received("schedule_menu").size() == requests);
        StudentTestSupport.settle(200);
    }

    @Test
    public void lessonScreenShowsLessonsScoreRankingAndMenus() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        LessonStartActivity lesson = support.logIn(home, 0);
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        // Four lessons: the finished one, two later today or in two days, and one more.
        MainLooper.idleUntil("lessons", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("张小明", text(lesson.getWindow().getDecorView(), R.id.tvName));
        assertEquals("36", ((TextView) lesson.findViewById(R.id.tvScore)).getText().toString());
        RecyclerView rank = lesson.findViewById(R.id.rankList);
        // Only the students are ranked, not every member.
        assertEquals(4, rank.getAdapter().getItemCount()); // students only
        // ranked by score, highest first
        MainLooper.idleUntil("ranking", () -> rank.findViewHolderForAdapterPosition(1) != null);
        assertEquals("李小红", text(rank.findViewHolderForAdapterPosition(0).itemView, R.id.tvNickName));
        assertEquals("52", text(rank.findViewHolderForAdapterPosition(0).itemView, R.id.tvScore));
        assertEquals("张小明", text(rank.findViewHolderForAdapterPosition(1).itemView, R.id.tvNickName));

        // the finished lesson: replay, homework open and done
        assertEquals(0, pager.getCurrentItem());
        assertEquals("观看回放", text(page(pager, "第一课 认识分数"), R.id.tvStartLesson));
        // The selected lesson's menus are fetched as it becomes current; each page change that
        // needs them adds one request.
        menusLoaded(1);
        assertTrue(lesson.findViewById(R.id.ivAfterWork).isEnabled());
        // The finished lesson's homework is enabled and shown as done.
        assertEquals(R.drawable.stu_lesson_prepare, icon(lesson, R.id.ivAfterPrepare));

        // next: later today, homework locked; then in two days, its preview not done
        lesson.findViewById(R.id.ivRight).performClick();
        assertEquals(1, pager.getCurrentItem());
        menusLoaded(2);
        // Homework for a lesson later today is locked.
        assertFalse(lesson.findViewById(R.id.ivAfterWork).isEnabled());
        assertEquals(R.drawable.stu_lesson_prepare, icon(lesson, R.id.ivBeforePrepare));
        lesson.findViewById(R.id.ivRight).performClick();
        menusLoaded(3);
        assertEquals("未开始", text(page(pager, "第三课 分数加法"), R.id.tvStartLesson));
        // The lesson in two days shows its preview as not done.
        assertEquals(R.drawable.stu_lesson_prepare_error, icon(lesson, R.id.ivBeforePrepare));
        // back to the first: its menus are kept, not asked again
        lesson.findViewById(R.id.ivLeft).performClick();
        lesson.findViewById(R.id.ivLeft).performClick();
        // Two clicks from position 2 already reach 0; the third at position 0 leaves the pager
        // there.
        lesson.findViewById(R.id.ivLeft).performClick();
        assertEquals(0, pager.getCurrentItem());
        StudentTestSupport.settle(200);
        // The count stays at 3 because the first lesson's menus were kept from before.
        assertEquals(3, support.server.received("schedule_menu").size());
        assertEquals(R.drawable.stu_lesson_prepare, icon(lesson, R.id.ivBeforePrepare));

        // homework handed in on its study page: its credit, once, and the new score
        lesson.findViewById(R.id.ivAfterWork).performClick();
        LessonInfoActivity info = support.follow(LessonInfoActivity.class);
        // The homework page's fragment tag is built from the pager's current position.
        String tag = "android:switcher:" + R.id.viewPager + ":" + ((ViewPager) info.findViewById(R.id.viewPager)).getCurrentItem();
        MainLooper.idleUntil("homework page", () -> info.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AbsWebViewFragment homework = (AbsWebViewFragment) info.getSupportFragmentManager().findFragmentByTag(tag);
        String page = shadowOf((WebView) homework.getView()).getLastLoadedUrl();
        // Fetching the page over HTTP proves the served homework page has a button that calls
        // app.workSubmitted. The try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute()) {
            assertTrue(response.body().string().contains("<h1>课后练习</h1><button onclick=\"app.workSubmitted()\">"));
        }
        // as the page's button does (Robolectric's WebView runs no script)
        homework.workSubmitted();
        // The submission posts a credit claim naming the class, the type "works" and the homework
        // id.
        MainLooper.idleUntil("credit", () -> support.server.received("/vschool/receive_credit").size() == 1);
        Map<String, String> credit = support.server.received("/vschool/receive_credit").get(0);
        assertEquals("101", credit.get("vs_class_id"));
        assertEquals("works", credit.get("obj_type"));
        assertEquals("7001", credit.get("obj_id"));
        // The score rises from 36 to 39 once the credit is accepted.
        MainLooper.idleUntil("the new score", () -> "39".equals(text(lesson.getWindow().getDecorView(), R.id.tvScore)));
        // A second submission still sends a request, but the score is checked to stay 39, so the
        // credit counts once.
        homework.workSubmitted();
        MainLooper.idleUntil("credit again", () -> support.server.received("/vschool/receive_credit").size() == 2);
        StudentTestSupport.settle(200);
        assertEquals("39", text(lesson.getWindow().getDecorView(), R.id.tvScore));
        support.leave(info);

        // leaving logs the student out, here and on the other tablets
        lesson.findViewById(R.id.ivBack).performClick();
        assertTrue(lesson.isFinishing());
        support.leave(lesson);
        // The logout is both sent to the server and posted as an event.
        MainLooper.idleUntil("logout", () -> support.server.received("logout").size() == 1 && logins.contains("20001 out"));
    }

    @Test
    public void toolTappedBeforeTheMenusAndLeavingDuringTheCountdown() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        // Delays the menu answer so the tool is tapped while lessonMenus is still null.
        System.setProperty("school.delay.schedule_menu", "3000");
        // later today: a tool tapped before the menus came opens the study pages, which have none
        LessonStartActivity lesson = support.logIn(home, 1);
        assertNull(StudentTestSupport.get(lesson, "lessonMenus"));
        lesson.findViewById(R.id.ivRank).performClick();
        LessonInfoActivity info = support.follow(LessonInfoActivity.class);
        // With no menus the study screen finishes itself at once and shows a toast.
        assertTrue(info.isFinishing());
        assertTrue(ShadowToast.showedToast("暂无菜单信息"));
        // leaving while the countdown to the start runs ends it
        support.leave(info);
        // Paging away and back selects the later lesson again; the test then waits for the
        // countdown field to be set.
        lesson.findViewById(R.id.ivRight).performClick();
        lesson.findViewById(R.id.ivLeft).performClick();
        MainLooper.idleUntil("countdown", () -> StudentTestSupport.get(lesson, "countdownDisposable") != null);
        support.leave(lesson);
        // Leaving the screen must dispose the countdown, or it would keep ticking after the
        // activity is gone.
        assertTrue(((Disposable) StudentTestSupport.get(lesson, "countdownDisposable")).isDisposed());
    }

    @Test
    public void entersTheLiveClassThroughTheRouter() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\",\"103\"]");

        // the lesson under way is entered at once
        support.logIn(home, 1);
        Intent live = StudentTestSupport.started(WangXiaoActivity.class);
        assertEquals("5301", support.server.received("query_schedule_args").get(0).get("schedule_id"));
        assertTrue(live.getStringExtra("ws_url").startsWith("ws://127.0.0.1:"));
        assertEquals("group-5301", live.getStringExtra("im_group_id"));
        assertEquals(support.server.url() + "/video/lesson-5301.mp4", live.getStringExtra("video_url"));
        assertTrue(new JsonParser().parse(live.getStringExtra("http_urls")).getAsJsonObject().has("pk_info"));
        // The start time is passed in the yyyy-MM-dd HH:mm:ss form.
        assertTrue(live.getStringExtra("start_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNull(live.getStringExtra("race_url"));
        // Each default is the opposite of the expected value, so a missing extra fails just as a
        // wrong one does.
        for (String key : new String[]{"im_banned", "forceFullscreen", "hide_share", "hasVideo", "hasScreenCut"}) {
            assertTrue(key, live.getBooleanExtra(key, false));
        }
        for (String key : new String[]{"hasCamera", "hasIM", "races", "hasLockView", "hasFastEvaluation"}) {
            assertFalse(key, live.getBooleanExtra(key, true));
        }
    }

    @Test
    public void replayButtonPlaysTheFinishedLessonWithItsReport() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        LessonStartActivity lesson = support.logIn(home, 0);
        page(lesson.findViewById(R.id.viewPager), "第一课 认识分数").findViewById(R.id.ivStartLesson).performClick();
        Intent intent = StudentTestSupport.started(ReviewActivity.class);
        // Same trick: the defaults are the opposite of the expected values.
        assertFalse(intent.getBooleanExtra("hasCamera", true));
        assertTrue(intent.getBooleanExtra("forceFullscreen", false));
        ReviewActivity review = support.open(ReviewActivity.class, intent);

        // the lesson's video, playing once the screen's surface is there
        MediaVideoFragment video = (MediaVideoFragment) review.getSupportFragmentManager().findFragmentById(R.id.video_frame);
        assertEquals(support.server.url() + "/video/lesson-5001.mp4", video.getUrl());
        // Robolectric's media player needs media info for the URL: a 60000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Playback starts only once the surface exists, so the test delivers one by hand.
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 16, 9);
        ClassTestSupport.until("video plays", () -> video.getVideoCurrentPosition() > 0);

        // the report of that lesson from its class links: the exercises with their answers
        View report = review.getSupportFragmentManager().findFragmentById(R.id.live_frame).getView();
        // The report's exercises come from the class server, and the next line checks which
        // schedule it was asked for.
        ClassTestSupport.until("exercises", () -> shows(report, "第1题"));
        assertEquals("5001", support.server.classServer().received("exercises_review").get(0).get("schedule_id"));
        report.findViewById(R.id.kehou_back).performClick();
        assertTrue(review.isFinishing());
    }

    @Test
    public void entryRules() throws Exception {
        TodayLessonActivity home = support.home();
        support.assign("[\"101\"]");
        // later today: the server says when
        LessonStartActivity lesson = support.logIn(home, 1);
        // For a lesson later today the server is asked, and its answer says when to come back.
        MainLooper.idleUntil("answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("课程未开始，请于"));
        // in two days: refused here
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        lesson.findViewById(R.id.ivRight).performClick();
        // The count is taken before the tap, so the next checks can show that a lesson in two days
        // is refused without any server call.
        int asked = support.server.received("query_schedule_args").size();
        page(pager, "第三课 分数加法").findViewById(R.id.ivStartLesson).performClick();
        assertEquals("课程未开始", ShadowToast.getTextOfLatestToast());
        StudentTestSupport.settle(300);
        assertEquals(asked, support.server.received("query_schedule_args").size());
        // No activity is started for the refused lesson.
        assertNull(shadowOf(app()).getNextStartedActivity());
        support.leave(lesson);

        // a demo lesson, shown after a demo assistant's login, is entered before its time
        home.findViewById(R.id.ivLogin).performClick();
        LoginActivity assistant = support.follow(LoginActivity.class);
        ((EditText) assistant.findViewById(R.id.et_user)).setText("13800000009");
        ((EditText) assistant.findViewById(R.id.et_pwd)).setText("demo123");
        assistant.findViewById(R.id.btn_login).performClick();
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        MainLooper.idleUntil("demo lesson", () -> cards.getAdapter().getItemCount() == 3);
        support.logIn(home, 0);
        Intent demo = StudentTestSupport.started(WangXiaoActivity.class);
        // Demo lessons are entered through demo_enter_class, not through the schedule-args query,
        // whose count does not change.
        assertEquals("5901", support.server.received("demo_enter_class").get(0).get("schedule_id"));
        assertEquals(asked, support.server.received("query_schedule_args").size());
        assertEquals("group-5901", demo.getStringExtra("im_group_id"));
    }
}
