package com.jalrorix.wangxiao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The screenshot of the class as the lesson screen opens it: screenshots on for its lessons of
 * schedule_type 0, sharing hidden (hide_share). The quick evaluation is off there
 * (hasFastEvaluation=false), so its survey link is never asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassEvaluationTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void screenshotShowsAThumbnailForAWhileThatSharesNothing() throws Exception {
        // homework time, the tablet turned to landscape: the class is full screen
        WangXiaoActivity screen = support.enter(15);
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        ClassTestSupport.until("full screen", () -> screen.getScreenMode() == 2);
        ViewGroup root = screen.findViewById(R.id.root_layout);
        int children = root.getChildCount();

        // the lesson (schedule_type 0) has screenshots: the button beside the class takes one and
        // a picture of the class shows small at the corner
        View button = screen.findViewById(R.id.lock_land);
        assertTrue(button.isShown());
        button.performClick();
        assertEquals(children + 1, root.getChildCount());
        ImageView thumbnail = (ImageView) root.getChildAt(children);
        assertNotNull(thumbnail.getDrawable());
        // the lesson screen hides sharing: a tap on the picture shares nothing
        assertFalse(thumbnail.hasOnClickListeners());
        ClassTestSupport.until("thumbnail gone", () -> root.getChildCount() == children);
    }
}
