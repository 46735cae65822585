/*
 * Exercises CacheManager's database of VsCacheEntity rows in the application's storage. The tests
 * cover inserting rows, the queries by date, by video URL and for all rows, object identity within
 * one session, updates that survive clearing that identity, and deletion that also removes the
 * lesson's video and its .download partial. They also open a schema-8 database written by hand and
 * check that its row survives the upgrade and can take the new column.
 */
package com.valletix.appstudent.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test runs on a new application, so the singleton is cleared before getInstance() is
        // first called here.
        CacheTestSupport.resetCacheManager();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storesFindsUpdatesAndDeletesLessons() throws Exception {
        CacheManager cache = CacheManager.getInstance();
        // The lessons are inserted late before early, so the order checked at 220 has to come from
        // the query's sorting, not from the order of insertion.
        VsCacheEntity late = CacheTestSupport.entity(2, "2026-12-16", 2000000L, "http://school/a.mp4");
        VsCacheEntity early = CacheTestSupport.entity(1, "2026-12-16", 1000000L, "http://school/a.mp4");
        VsCacheEntity tomorrow = CacheTestSupport.entity(3, "2026-12-17", 3000000L, "http://school/b.mp4");
        File video = new File(context.getFilesDir(), "b.mp4");
        File partial = new File(context.getFilesDir(), "b.mp4.download");
        // Only this lesson gets a file path, so its deletion has files to remove.
        tomorrow.filePath = video.getPath();
        cache.insertEntity(context, late);
        cache.insertEntity(context, early);
        cache.insertEntity(context, tomorrow);

        // The date filter keeps schedules 1 and 2, while the URL query matches those two by a.mp4
        // and listAll returns all three.
        List<VsCacheEntity> today = cache.listByDate(context, "2026-12-16");
        assertEquals(2, today.size());
        assertEquals(1L, today.get(0).schedule_id);
        assertEquals(2, cache.listByVideoUrl(context, "http://school/a.mp4").size());
        assertEquals(3, cache.listAll(context).size());
        // one session: a row found again is the object the lists hold
        assertSame(tomorrow, cache.getEntity(context, 3));

        tomorrow.progress = 55;
        tomorrow.state = 3;
        cache.updateEntity(context, tomorrow);
        // Clearing the DAO's identity scope makes the next getEntity read the row from the
        // database instead of returning the cached object, which proves the update was written.
        cache.getSession(context).getVsCacheEntityDao().detachAll();
        VsCacheEntity read = cache.getEntity(context, 3);
        assertEquals(55, read.progress);
        // The schedule start must keep its exact milliseconds through storage and reading.
        assertEquals(3000000L, read.schedule_start.getTime());

        // Both files are created only now, so the deletion must remove the video and its partial
        // together.
        assertTrue(video.createNewFile() && partial.createNewFile());
        cache.deleteEntity(context, read);
        assertNull(cache.getEntity(context, 3));
        assertFalse(video.exists());
        assertFalse(partial.exists());
    }

    @Test
    public void upgradeKeepsTheStoredLessons() throws Exception {
        // a database of schema 8 that lacks the newest column
        File path = context.getDatabasePath("jalrorix_wxcache.db");
        // A fresh application has no databases directory, and openOrCreateDatabase needs it to
        // exist.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE \"VS_CACHE_ENTITY\" (\"_id\" INTEGER PRIMARY KEY, \"SCHEDULE_START\" INTEGER,"
                + " \"VS_CLASS_ID\" INTEGER NOT NULL, \"SCHEDULE_ID\" INTEGER NOT NULL UNIQUE, \"SCHEDULE_NAME\" TEXT,"
                + " \"DATE\" TEXT, \"PROGRESS\" INTEGER NOT NULL, \"VIDEO_URL\" TEXT)");
        old.execSQL("INSERT INTO VS_CACHE_ENTITY (SCHEDULE_START, VS_CLASS_ID, SCHEDULE_ID, SCHEDULE_NAME, DATE, PROGRESS, VIDEO_URL)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{1000L, 12, 5, "lesson 5", "2026-12-16", 80, "http://school/c.mp4"});
        // Setting user_version to 8 makes the app's open helper treat the file as an older schema
        // and run its upgrade when its own version is higher.
        old.setVersion(8);
        old.close();

        // The fresh manager opens the database lazily on this first call, which is where the
        // upgrade runs.
        VsCacheEntity kept = CacheManager.getInstance().getEntity(context, 5);
        assertEquals("lesson 5", kept.schedule_name);
        assertEquals(80, kept.progress);
        // The upgraded row has no value in the new column, and writing one through updateEntity
        // must work against the altered table.
        assertNull(kept.category);
        kept.category = "math";
        CacheManager.getInstance().updateEntity(context, kept);
        assertEquals(1, CacheManager.getInstance().listByDate(context, "2026-12-16").size());
    }
}
