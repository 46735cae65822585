/*
 * Sets up greenDAO for the cache database at schema version 9, with one table handled by
 * VsCacheEntityDao. CacheOpenHelper passes that version to greenDAO's DatabaseOpenHelper and
 * builds the table when a new database is created. CacheDaoMaster wraps an open Database,
 * registers the DAO's configuration, and gives that shared configuration map to each
 * CacheDaoSession it creates.
 */
package com.valletix.appstudent.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 9): knows all DAOs.
*/
public class CacheDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 9;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        VsCacheEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        VsCacheEntityDao.dropTable(db, ifExists);
    }
    
    public static abstract class CacheOpenHelper extends DatabaseOpenHelper {
        public CacheOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a fresh database, so a plain CREATE
            // TABLE is used.
            createAllTables(db, false);
        }
    }

    public CacheDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(VsCacheEntityDao.class);
    }
    
    public CacheDaoSession newSession() {
        // Under the Session identity scope, one row key loads as the same object instance within a
        // session.
        return new CacheDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public CacheDaoSession newSession(IdentityScopeType type) {
        return new CacheDaoSession(db, type, daoConfigMap);
    }
    
}
