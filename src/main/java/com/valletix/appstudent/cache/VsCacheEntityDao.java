/*
 * Maps VsCacheEntity objects to rows of the VS_CACHE_ENTITY table for greenDAO. Properties fixes
 * each field's ordinal and column name. That ordinal is the column's position in createTable and
 * its cursor offset in readEntity, and one more than it is the parameter index in bindValues, so
 * all of these must stay in step when a column is added or moved. Timestamp fields go through
 * TimestampConverter to INTEGER columns, booleans are stored as 1 or 0, and the _id key is filled
 * from the SQLite row id after insert. CacheDaoMaster creates and drops the table through the
 * static methods here.
 */
package com.valletix.appstudent.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "VS_CACHE_ENTITY".
*/
public class VsCacheEntityDao extends AbstractDao<VsCacheEntity, Long> {

    public static final String TABLENAME = "VS_CACHE_ENTITY";

    /**
     * Properties of entity VsCacheEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key property with column _id; the true flag marks it as the key that readKey,
         * getKey and updateKeyAfterInsert work with.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as INTEGER although the entity field is a java.sql.Timestamp; the value goes
         * through scheduleStartConverter on each read and write. listByDate and listAll sort on
         * this column.
         */
        public final static Property scheduleStart = new Property(1, Long.class, "schedule_start", false, "SCHEDULE_START");
        public final static Property scheduleEnd = new Property(2, Long.class, "schedule_end", false, "SCHEDULE_END");
        /**
         * Properties with a primitive type, like this one, map to NOT NULL columns: bindValues
         * binds them unconditionally and readEntity reads them without a NULL check.
         */
        public final static Property vsClassId = new Property(3, long.class, "vs_class_id", false, "VS_CLASS_ID");
        /**
         * The column is UNIQUE, so inserting a second row with the same scheduleId fails in the
         * database; this is what lets CacheManager.getEntity use unique().
         */
        public final static Property scheduleId = new Property(4, long.class, "schedule_id", false, "SCHEDULE_ID");
        public final static Property milessonItemId = new Property(5, long.class, "milesson_item_id", false, "MILESSON_ITEM_ID");
        public final static Property objId = new Property(6, long.class, "obj_id", false, "OBJ_ID");
        public final static Property classHour = new Property(7, long.class, "class_hour", false, "CLASS_HOUR");
        public final static Property studentNum = new Property(8, long.class, "student_num", false, "STUDENT_NUM");
        public final static Property isReady = new Property(9, int.class, "is_ready", false, "IS_READY");
        public final static Property vsClassName = new Property(10, String.class, "vs_class_name", false, "VS_CLASS_NAME");
        public final static Property bookImg = new Property(11, String.class, "book_img", false, "BOOK_IMG");
        public final static Property thumbImg = new Property(12, String.class, "thumb_img", false, "THUMB_IMG");
        public final static Property scheduleName = new Property(13, String.class, "schedule_name", false, "SCHEDULE_NAME");
        /**
         * CacheManager.listByDate compares this column by exact string equality, so the stored
         * format must match what callers pass.
         */
        public final static Property date = new Property(14, String.class, "date", false, "DATE");
        public final static Property state = new Property(15, int.class, "state", false, "STATE");
        public final static Property videoSize = new Property(16, long.class, "video_size", false, "VIDEO_SIZE");
        public final static Property progress = new Property(17, int.class, "progress", false, "PROGRESS");
        public final static Property totalScore = new Property(18, int.class, "total_score", false, "TOTAL_SCORE");
        /**
         * CacheManager.listByVideoUrl filters on this column; unlike scheduleId it is not unique,
         * so several rows may share a URL.
         */
        public final static Property videoUrl = new Property(19, String.class, "video_url", false, "VIDEO_URL");
        public final static Property downloadUrl = new Property(20, String.class, "download_url", false, "DOWNLOAD_URL");
        /**
         * CacheManager.deleteEntity builds a File from this value, plus a ".download" sibling, to
         * remove the cached data.
         */
        public final static Property filePath = new Property(21, String.class, "filePath", false, "FILE_PATH");
        public final static Property scheduleRealEnd = new Property(22, String.class, "schedule_real_end", false, "SCHEDULE_REAL_END");
        public final static Property scheduleType = new Property(23, int.class, "schedule_type", false, "SCHEDULE_TYPE");
        /**
         * The boolean is stored in an INTEGER NOT NULL column holding 1 for true and 0 for false.
         */
        public final static Property show = new Property(24, boolean.class, "show", false, "SHOW");
        public final static Property category = new Property(25, String.class, "category", false, "CATEGORY");
    }

    /**
     * The two Timestamp columns use separate converter instances; each is used through toLong when
     * binding and toTimestamp when reading.
     */
    private final VsCacheEntity.TimestampConverter scheduleStartConverter = new VsCacheEntity.TimestampConverter();
    private final VsCacheEntity.TimestampConverter scheduleEndConverter = new VsCacheEntity.TimestampConverter();

    /**
     * CacheDaoSession creates this DAO with its cloned config and passes itself, so the DAO works
     * within that session's identity scope.
     */
    public VsCacheEntityDao(DaoConfig config, CacheDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // where the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals. _id is INTEGER PRIMARY KEY, so
        // SQLite uses it as the row id and assigns one when none is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"VS_CACHE_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SCHEDULE_START\" INTEGER," + // 1: schedule_start
                "\"SCHEDULE_END\" INTEGER," + // 2: schedule_end
                "\"VS_CLASS_ID\" INTEGER NOT NULL ," + // 3: vs_class_id
                "\"SCHEDULE_ID\" INTEGER NOT NULL UNIQUE ," + // 4: schedule_id
                "\"MILESSON_ITEM_ID\" INTEGER NOT NULL ," + // 5: milesson_item_id
                "\"OBJ_ID\" INTEGER NOT NULL ," + // 6: obj_id
                "\"CLASS_HOUR\" INTEGER NOT NULL ," + // 7: class_hour
                "\"STUDENT_NUM\" INTEGER NOT NULL ," + // 8: student_num
                "\"IS_READY\" INTEGER NOT NULL ," + // 9: is_ready
                "\"VS_CLASS_NAME\" TEXT," + // 10: vs_class_name
                "\"BOOK_IMG\" TEXT," + // 11: book_img
                "\"THUMB_IMG\" TEXT," + // 12: thumb_img
                "\"SCHEDULE_NAME\" TEXT," + // 13: schedule_name
                "\"DATE\" TEXT," + // 14: date
                "\"STATE\" INTEGER NOT NULL ," + // 15: state
                "\"VIDEO_SIZE\" INTEGER NOT NULL ," + // 16: video_size
                "\"PROGRESS\" INTEGER NOT NULL ," + // 17: progress
                "\"TOTAL_SCORE\" INTEGER NOT NULL ," + // 18: total_score
                "\"VIDEO_URL\" TEXT," + // 19: video_url
                "\"DOWNLOAD_URL\" TEXT," + // 20: download_url
                "\"FILE_PATH\" TEXT," + // 21: filePath
                "\"SCHEDULE_REAL_END\" TEXT," + // 22: schedule_real_end
                "\"SCHEDULE_TYPE\" INTEGER NOT NULL ," + // 23: schedule_type
                "\"SHOW\" INTEGER NOT NULL ," + // 24: show
                "\"CATEGORY\" TEXT);"); // 25: category
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table does nothing; with false it is an error.
        // Either way, all cached rows are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VS_CACHE_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * Binds one entity to an insert or update statement. Parameter indexes are 1-based, one more
     * than the Properties ordinal, so id is 1 and category (ordinal 25) is 26.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, VsCacheEntity entity) {
        // Statements are reused across entities; clearing first makes a field that is null now
        // bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.sql.Timestamp schedule_start = entity.getSchedule_start();
        if (schedule_start != null) {
            // Example: a set scheduleStart binds toLong of the Timestamp at index 2; a null one
            // leaves index 2 as NULL.
            stmt.bindLong(2, scheduleStartConverter.toLong(schedule_start));
        }
 
        java.sql.Timestamp schedule_end = entity.getSchedule_end();
        if (schedule_end != null) {
            stmt.bindLong(3, scheduleEndConverter.toLong(schedule_end));
        }
        // Plain numeric fields are bound every time, since their columns are NOT NULL.
        stmt.bindLong(4, entity.getVs_class_id());
        stmt.bindLong(5, entity.getSchedule_id());
        stmt.bindLong(6, entity.getMilesson_item_id());
        stmt.bindLong(7, entity.getObj_id());
        stmt.bindLong(8, entity.getClass_hour());
        stmt.bindLong(9, entity.getStudent_num());
        stmt.bindLong(10, entity.getIs_ready());
 
        String vs_class_name = entity.getVs_class_name();
        if (vs_class_name != null) {
            stmt.bindString(11, vs_class_name);
        }
 
        String book_img = entity.getBook_img();
        if (book_img != null) {
            stmt.bindString(12, book_img);
        }
 
        String thumb_img = entity.getThumb_img();
        if (thumb_img != null) {
            stmt.bindString(13, thumb_img);
        }
 
        String schedule_name = entity.getSchedule_name();
        if (schedule_name != null) {
            stmt.bindString(14, schedule_name);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(15, date);
        }
        stmt.bindLong(16, entity.getState());
        stmt.bindLong(17, entity.getVideo_size());
        stmt.bindLong(18, entity.getProgress());
        stmt.bindLong(19, entity.getTotal_score());
 
        String video_url = entity.getVideo_url();
        if (video_url != null) {
            stmt.bindString(20, video_url);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(21, download_url);
        }
 
        String filePath = entity.getFilePath();
        // An unset string stays unbound and is stored as NULL, which readEntity reads back as
        // null, so null round-trips.
        if (filePath != null) {
            stmt.bindString(22, filePath);
        }
 
        String schedule_real_end = entity.getSchedule_real_end();
        if (schedule_real_end != null) {
            stmt.bindString(23, schedule_real_end);
        }
        stmt.bindLong(24, entity.getSchedule_type());
        // True binds 1 and false binds 0, matching the getShort(...) != 0 test in readEntity.
        stmt.bindLong(25, entity.getShow() ? 1L: 0L);
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(26, category);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload but for the platform SQLiteStatement. The
     * two must be changed together, or rows written through one path would differ from those
     * written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VsCacheEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.sql.Timestamp schedule_start = entity.getSchedule_start();
        if (schedule_start != null) {
            stmt.bindLong(2, scheduleStartConverter.toLong(schedule_start));
        }
 
        java.sql.Timestamp schedule_end = entity.getSchedule_end();
        if (schedule_end != null) {
            stmt.bindLong(3, scheduleEndConverter.toLong(schedule_end));
        }
        stmt.bindLong(4, entity.getVs_class_id());
        stmt.bindLong(5, entity.getSchedule_id());
        stmt.bindLong(6, entity.getMilesson_item_id());
        stmt.bindLong(7, entity.getObj_id());
        stmt.bindLong(8, entity.getClass_hour());
        stmt.bindLong(9, entity.getStudent_num());
        stmt.bindLong(10, entity.getIs_ready());
 
        String vs_class_name = entity.getVs_class_name();
        if (vs_class_name != null) {
            stmt.bindString(11, vs_class_name);
        }
 
        String book_img = entity.getBook_img();
        if (book_img != null) {
            stmt.bindString(12, book_img);
        }
 
        String thumb_img = entity.getThumb_img();
        if (thumb_img != null) {
            stmt.bindString(13, thumb_img);
        }
 
        String schedule_name = entity.getSchedule_name();
        if (schedule_name != null) {
            stmt.bindString(14, schedule_name);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(15, date);
        }
        stmt.bindLong(16, entity.getState());
        stmt.bindLong(17, entity.getVideo_size());
        stmt.bindLong(18, entity.getProgress());
        stmt.bindLong(19, entity.getTotal_score());
 
        String video_url = entity.getVideo_url();
        if (video_url != null) {
            stmt.bindString(20, video_url);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(21, download_url);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(22, filePath);
        }
 
        String schedule_real_end = entity.getSchedule_real_end();
        if (schedule_real_end != null) {
            stmt.bindString(23, schedule_real_end);
        }
        stmt.bindLong(24, entity.getSchedule_type());
        stmt.bindLong(25, entity.getShow() ? 1L: 0L);
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(26, category);
        }
    }

    /**
     * Reads the key from the first column of this entity's block in the cursor; a NULL gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from the columns starting at offset, in Properties order. With offset 0
     * category comes from column 25, and with offset 3 from column 28. Nullable columns are tested
     * with isNull before reading; NOT NULL ones are read directly.
     */
    @Override
    public VsCacheEntity readEntity(Cursor cursor, int offset) {
        VsCacheEntity entity = new VsCacheEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : scheduleStartConverter.toTimestamp(cursor.getLong(offset + 1)), // schedule_start
            cursor.isNull(offset + 2) ? null : scheduleEndConverter.toTimestamp(cursor.getLong(offset + 2)), // schedule_end
            cursor.getLong(offset + 3), // vs_class_id
            cursor.getLong(offset + 4), // schedule_id
            cursor.getLong(offset + 5), // milesson_item_id
            cursor.getLong(offset + 6), // obj_id
            cursor.getLong(offset + 7), // class_hour
            cursor.getLong(offset + 8), // student_num
            cursor.getInt(offset + 9), // is_ready
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // vs_class_name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // book_img
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thumb_img
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // schedule_name
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // date
            cursor.getInt(offset + 15), // state
            cursor.getLong(offset + 16), // video_size
            cursor.getInt(offset + 17), // progress
            cursor.getInt(offset + 18), // total_score
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // video_url
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // download_url
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // filePath
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // schedule_real_end
            cursor.getInt(offset + 23), // schedule_type
            cursor.getShort(offset + 24) != 0, // show
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25) // category
        );
        return entity;
    }
     
    /**
     * Fills an existing instance in place from the same columns as the constructor form, for
     * refreshing an entity already held in memory.
     */
    @Override
    public void readEntity(Cursor cursor, VsCacheEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSchedule_start(cursor.isNull(offset + 1) ? null : scheduleStartConverter.toTimestamp(cursor.getLong(offset + 1)));
        entity.setSchedule_end(cursor.isNull(offset + 2) ? null : scheduleEndConverter.toTimestamp(cursor.getLong(offset + 2)));
        entity.setVs_class_id(cursor.getLong(offset + 3));
        entity.setSchedule_id(cursor.getLong(offset + 4));
        entity.setMilesson_item_id(cursor.getLong(offset + 5));
        entity.setObj_id(cursor.getLong(offset + 6));
        entity.setClass_hour(cursor.getLong(offset + 7));
        entity.setStudent_num(cursor.getLong(offset + 8));
        entity.setIs_ready(cursor.getInt(offset + 9));
        entity.setVs_class_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBook_img(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThumb_img(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSchedule_name(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDate(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setState(cursor.getInt(offset + 15));
        entity.setVideo_size(cursor.getLong(offset + 16));
        entity.setProgress(cursor.getInt(offset + 17));
        entity.setTotal_score(cursor.getInt(offset + 18));
        entity.setVideo_url(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setDownload_url(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFilePath(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSchedule_real_end(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setSchedule_type(cursor.getInt(offset + 23));
        entity.setShow(cursor.getShort(offset + 24) != 0);
        entity.setCategory(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
     }
    
    /**
     * Called after insert with SQLite's row id. Because _id is the row id alias, writing it back
     * gives the object the key its row was stored under; for example, an insert into an empty
     * table without an id gets 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(VsCacheEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity as well as for one that has not been inserted yet.
     */
    @Override
    public Long getKey(VsCacheEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity counts as keyed once its id is set, whether by the caller or by
     * updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(VsCacheEntity entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets update() write changes back to existing rows by their _id.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
