/*
 * Helpers for the cache tests: resetCacheManager clears CacheManager's static instance by
 * reflection, with a null receiver because the field is static, so the next getInstance builds a
 * new manager. entity fills a VsCacheEntity with class 12, a slot of 3600000 ms (one hour) from
 * the given start, and a name built from the schedule id.
 */
package com.valletix.appstudent.cache;

import java.lang.reflect.Field;
import java.sql.Timestamp;

/** Entities for the cache tests, and a fresh CacheManager for each test's new application. */
final class CacheTestSupport {
    private CacheTestSupport() {
    }

    static void resetCacheManager() throws Exception {
        Field field = CacheManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    static VsCacheEntity entity(long scheduleId, String date, long start, String videoUrl) {
        VsCacheEntity entity = new VsCacheEntity();
        entity.schedule_id = scheduleId;
        entity.vs_class_id = 12;
        entity.date = date;
        entity.schedule_start = new Timestamp(start);
        entity.schedule_end = new Timestamp(start + 3600000L);
        entity.video_url = videoUrl;
        entity.schedule_name = "lesson " + scheduleId;
        return entity;
    }
}
