/*
 * Opens the cache database and handles schema upgrades through MigrationHelper. On an upgrade it
 * migrates only VsCacheEntityDao's table, and the listener below lets MigrationHelper drop and
 * then recreate every table that CacheDaoMaster defines.
 */
package com.valletix.appstudent.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class VsCacheDbHelper extends CacheDaoMaster.CacheOpenHelper {

    public VsCacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The listener forwards the ifExists and ifNotExists flags to CacheDaoMaster unchanged.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                CacheDaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                CacheDaoMaster.dropAllTables(db, ifExists);
            }
        }, VsCacheEntityDao.class);
    }
}
