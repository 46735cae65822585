/*
 * Robolectric tests that each ARouter path named here starts the expected screen with its extras.
 * setUp starts a SchoolServer on port 0, publishes its url() as the server.url system property and
 * calls ClassTestSupport.routes(); tearDown stops the server and clears the property. open()
 * navigates a Postcard from a throwaway Activity, asserts which component was started and builds
 * that activity from the captured intent. Most tests then inspect the fragment placed in
 * android.R.id.content.
 */
package com.jalrorix.wangxiao;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.share.WxShareActivity;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.Exercise;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.ui.web.BaseWebViewActivity;
import com.valletix.appstudent.ui.web.VideoPlayerActivity;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start(0);
        System.setProperty("server.url", server.url());
        ClassTestSupport.routes();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("server.url");
    }

    /** Opens the route from a screen, as the app does, and starts the screen it names. */
    private static <T extends Activity> T open(Postcard route, Class<T> type) {
        // A built and set-up Activity is the navigation context, so its shadow records the started
        // intent for the test to read.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        route.navigation(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the route resolves to any other activity class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume with the route's intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Fragment fragment(FragmentActivity activity, int id) {
        // Returns null while no fragment sits in the container.
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private String video() {
        return server.url() + "/video/lesson-5001.mp4";
    }

    @Test
    public void exerciseReviewShowsTheClassExercisesWithTheirAnswers() throws Exception {
        final ExerciseReviewActivity screen = open(ARouter.getInstance().build("/jalrorixWangXiao/exerciseReview")
                .withString("url", server.url() + "/class/exercises_review/5001/20001"), ExerciseReviewActivity.class);
        MainLooper.idleUntil("exercises", () -> fragment(screen, android.R.id.content) != null);
        // The fragment's root is a ScrollView whose first child is a LinearLayout; that layout's
        // first child is read as a TextView.
        LinearLayout list = (LinearLayout) ((ScrollView) fragment(screen, android.R.id.content).getView()).getChildAt(0);
        String first = ((TextView) list.getChildAt(0)).getText().toString();
        // The text is passed as the assertion message, so a failure shows what was displayed.
        assertTrue(first, first.startsWith("第1题") && first.contains("正确答案："));
    }

    @Test
    public void verifyExerciseTellsWhetherEachAnswerIsRight() throws Exception {
        String url = server.url() + "/class/exercises_review/5001/20001";
        // Exercises are fetched straight from the API with the same URL, blocking, so the test
        // knows each answer.
        List<Exercise> exercises = ApiHandler.getBaseApi().getExerciseReview(url).blockingFirst().exercises;
        final VerifyExerciseActivity screen = open(ARouter.getInstance().build("/jalrorixWangXiao/verifyExercise")
                .withString("url", url), VerifyExerciseActivity.class);
        MainLooper.idleUntil("exercise", () -> fragment(screen, android.R.id.content) != null);
        option(screen, exercises.get(0).answer, true).performClick();
        assertEquals("回答正确", ShadowToast.getTextOfLatestToast());
        // After the first answer, an option whose text differs from exercise 1's answer is tapped
        // and must give the wrong-answer toast.
        option(screen, exercises.get(1).answer, false).performClick();
        assertEquals("回答错误", ShadowToast.getTextOfLatestToast());
    }

    /** The choice on screen that is (or is not) the answer. */
    private static Button option(FragmentActivity screen, String answer, boolean right) {
        // Breadth-first walk over a list that grows while it is read, so an index loop is used
        // rather than an iterator.
        List<View> views = new ArrayList<>();
        views.add(fragment(screen, android.R.id.content).getView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Comparing equals() against right picks a button whose text matches when right is
            // true, and one whose text differs when it is false.
            if (view instanceof Button && answer.equals(((Button) view).getText().toString()) == right) {
                return (Button) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        // Reached after every view has been visited without a match.
        throw new AssertionError("no option for " + answer);
    }

    @Test
    public void webPageRouteLoadsTheUrl() {
        String url = server.url() + "/class/survey/5001/20001";
        BaseWebViewActivity screen = open(ARouter.getInstance().build("/jalrorix/openBaseWebView")
                .withString("url", url), BaseWebViewActivity.class);
        // The fragment's root view is the WebView, and its shadow reports the last URL loaded.
        assertEquals(url, shadowOf((WebView) fragment(screen, android.R.id.content).getView()).getLastLoadedUrl());
    }

    @Test
    public void videoRoutePlaysTheUrlOnTheClassPlayer() {
        VideoPlayerActivity screen = open(ARouter.getInstance().build("/jalrorix/openVideoPlayer")
                .withString("video_url", video()), VideoPlayerActivity.class);
        // The player fragment must hold exactly the video_url extra passed on the route.
        assertEquals(video(), ((MediaVideoFragment) fragment(screen, android.R.id.content)).getUrl());
    }

    @Test
    public void shareRouteOpensTheShareScreen() {
        // Passes as long as the route starts WxShareActivity and that screen gets through setup;
        // nothing further is checked.
        open(ARouter.getInstance().build("/jalrorix/showWxShare").withBoolean("shareImage", true)
                .withString("shareImageFile", "screenshot.png"), WxShareActivity.class);
    }
}
