/*
 * Checks that MainService, handling CACHE_EVENT intents that carry a VsDownloadInfo, writes a
 * download's state and progress into every cached lesson whose video_url matches the URL the info
 * carries. deliver() sends the extras through a Parcel first, so the service sees an unparcelled
 * copy, then runs one handleIntent. Three lessons are seeded, two sharing a URL, and the rows are
 * checked after progress, failure and completion events.
 */
package com.valletix.appstudent.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.cache.VsDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.sql.Timestamp;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private static VsCacheEntity lesson(long scheduleId, String videoUrl) {
        VsCacheEntity entity = new VsCacheEntity();
        entity.schedule_id = scheduleId;
        // The start is derived from the id only so that it is set and differs per lesson.
        entity.schedule_start = new Timestamp(scheduleId);
        entity.video_url = videoUrl;
        return entity;
    }

    /** The intent as the service gets it from another component: its extras went through a Parcel. */
    private static void deliver(VsDownloadInfo info) {
        Bundle extras = new Bundle();
        extras.putParcelable("downloadInfo", info);
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Unparcelling VsDownloadInfo needs a class loader that can find it.
        Bundle received = parcel.readBundle(VsDownloadInfo.class.getClassLoader());
        parcel.recycle();
        Intent intent = new Intent("com.valletix.appstudent.action.CACHE_EVENT")
                .setClass(RuntimeEnvironment.getApplication(), MainService.class).putExtras(received);
        // handleIntent runs the service's handling on the test thread, so the rows are written
        // before the next line.
        Robolectric.buildIntentService(MainService.class, intent).handleIntent();
    }

    @Test
    public void copiesDownloadStateIntoEveryLessonOfThatVideo() throws Exception {
        Field instance = CacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the service and the test share a manager bound to this
        // test's application.
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        CacheManager cache = CacheManager.getInstance();
        cache.insertEntity(context, lesson(1, "http://school/a.mp4"));
        cache.insertEntity(context, lesson(2, "http://school/a.mp4"));
        cache.insertEntity(context, lesson(3, "http://school/b.mp4"));
        // the service is declared, as TodayLessonActivity starts it by class
        assertEquals(MainService.class.getName(), context.getPackageManager()
                .getServiceInfo(new android.content.ComponentName(context, MainService.class), 0).name);

        VsDownloadInfo info = new VsDownloadInfo("http://school/a.mp4", "http://cdn/a.mp4", 1L);
        info.state = 3;
        info.progressPercent = 40;
        deliver(info);
        info.progressPercent = 45; // within the same second: skipped
        deliver(info);
        // Clearing the identity scope makes the checks read the rows as the service stored them.
        cache.getSession(context).getVsCacheEntityDao().detachAll();
        // Progress stays 40, not 45, which shows the second delivery was not written.
        assertEquals(40, cache.getEntity(context, 1).progress);
        assertEquals(3, cache.getEntity(context, 2).state);
        assertEquals(40, cache.getEntity(context, 2).progress);
        // Lesson 3 has another URL and must stay untouched.
        assertEquals(0, cache.getEntity(context, 3).progress);

        info.state = 5; // failure keeps the progress
        deliver(info);
        assertEquals(5, cache.getEntity(context, 1).state);
        assertEquals(40, cache.getEntity(context, 1).progress);

        info.state = 4;
        deliver(info);
        // Completion stores 100 although the info still holds 45, and lesson 3 again keeps state
        // 0.
        assertEquals(100, cache.getEntity(context, 2).progress);
        assertEquals(4, cache.getEntity(context, 2).state);
        assertEquals(0, cache.getEntity(context, 3).state);
    }
}
