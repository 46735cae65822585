/*
 * Checks the splash screen's permission flow under Robolectric. On setup it must ask for
 * write-storage and phone-state access and then wait: it may neither open the lesson screen nor
 * finish until the answer arrives. Once both permissions are granted through
 * onRequestPermissionsResult, it must open TodayLessonActivity and finish itself. It must also
 * make a further request, for read-storage access alone.
 */
package com.valletix.appstudent.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valletix.appstudent.ui.student.StudentTestSupport;
import com.valletix.appstudent.ui.student.TodayLessonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void asksForStorageAndPhoneStateThenOpensTodaysLessons() throws Exception {
        // Starts are read from the application's shadow, whose queue holds the activities started
        // by the splash screen.
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(asked, request.requestedPermissions);
        StudentTestSupport.settle(300);
        Intent started;
        // Drains every intent started so far and fails if any of them targets the lesson screen.
        // An implicit intent has no component, hence the null check before the class name is read.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(TodayLessonActivity.class.getName(), started.getComponent() == null ? null
                    : started.getComponent().getClassName());
        }
        assertFalse(splash.isFinishing());

        // the user grants both: the plugins are installed, then the home screen opens
        shadowOf(app).grantPermissions(asked);
        // The recorded request code is passed back, as the framework would pass it with the user's
        // answer.
        splash.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        StudentTestSupport.started(TodayLessonActivity.class);
        assertTrue(splash.isFinishing());
        // Read after the grant, the last recorded request is a new one for read access alone, not
        // the two-permission request checked above.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }
}
