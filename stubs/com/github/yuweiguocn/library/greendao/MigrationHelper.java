/*
 * Stand-in for GreenDaoUpgradeHelper's MigrationHelper (not served by the package registry): a small
 * working replacement written from its one caller. On a schema upgrade it keeps each DAO's rows in a
 * temporary table, lets the listener drop and recreate all tables, then copies back the columns the
 * old and the new table share.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> kept = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (exists(db, table)) {
                db.execSQL("DROP TABLE IF EXISTS \"" + table + "_TEMP\"");
                db.execSQL("CREATE TEMPORARY TABLE \"" + table + "_TEMP\" AS SELECT * FROM \"" + table + "\"");
                kept.add(table);
            }
        }
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(db, daoClass);
            String table = config.tablename;
            if (!kept.contains(table)) {
                continue;
            }
            // shared columns keep their values; a new NOT NULL column gets 0, as its field reads when unset
            List<String> old = columns(db, table + "_TEMP", false);
            List<String> notNull = columns(db, table, true);
            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (String column : config.allColumns) {
                if (old.contains(column) || notNull.contains(column)) {
                    names.add("\"" + column + "\"");
                    values.add(old.contains(column) ? "\"" + column + "\"" : "0");
                }
            }
            db.execSQL("INSERT INTO \"" + table + "\" (" + String.join(",", names) + ") SELECT "
                    + String.join(",", values) + " FROM \"" + table + "_TEMP\"");
            db.execSQL("DROP TABLE \"" + table + "_TEMP\"");
        }
    }

    private static boolean exists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> columns(Database db, String table, boolean notNullOnly) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (cursor.moveToNext()) {
                if (!notNullOnly || cursor.getInt(cursor.getColumnIndex("notnull")) == 1) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
