/*
 * For each DAO class in turn, its table is copied to a NAME_TEMP table and dropped. The DAO then
 * recreates the table, and the rows are inserted back for the columns present both in the DAO's
 * column list and in the old table, before the copy is dropped. Columns added by the new schema
 * get their defaults, and columns the DAO no longer lists are lost. A DAO whose table does not
 * exist yet only has its table created.
 */
package com.app.radio.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rebuilds DAO tables for a new schema while keeping their rows: each table is copied aside,
 * recreated by its DAO, and the columns that still exist are copied back.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database database = new StandardDatabase(db);
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(database, daoClass);
            String tableName = daoConfig.tablename;
            String tempTableName = tableName + "_TEMP";

            boolean tableExists = tableExists(db, tableName);
            if (tableExists) {
                // CREATE TABLE AS fails on an existing name, so any temp table already present is
                // dropped first.
                db.execSQL("DROP TABLE IF EXISTS \"" + tempTableName + "\"");
                // In SQLite, CREATE TABLE AS keeps the column names and rows but not constraints
                // or indexes, which is enough for a staging copy.
                db.execSQL("CREATE TABLE \"" + tempTableName + "\" AS SELECT * FROM \"" + tableName + "\"");
                db.execSQL("DROP TABLE \"" + tableName + "\"");
            }

            // The false argument makes greenDAO create the table without IF NOT EXISTS; the old
            // table was dropped just above.
            createTable(database, daoClass);

            if (tableExists) {
                List<String> oldColumns = columns(db, tempTableName);
                List<String> commonColumns = new ArrayList<>();
                // Example: old columns (_id, NAME, OLD) and DAO columns (_id, NAME, URL) give
                // "_id","NAME"; URL takes its default and OLD is discarded.
                for (String column : daoConfig.allColumns) {
                    if (oldColumns.contains(column)) {
                        commonColumns.add("\"" + column + "\"");
                    }
                }
                // With no column in common nothing is copied, but the temp table is still dropped.
                if (!commonColumns.isEmpty()) {
                    String columnList = String.join(",", commonColumns);
                    db.execSQL("INSERT INTO \"" + tableName + "\" (" + columnList + ") SELECT "
                            + columnList + " FROM \"" + tempTableName + "\"");
                }
                db.execSQL("DROP TABLE \"" + tempTableName + "\"");
            }
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName})) {
            // COUNT(*) always yields one row, so the count alone decides.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    private static List<String> columns(SQLiteDatabase db, String tableName) {
        // LIMIT 0 returns the column names without reading any rows.
        try (Cursor cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\" LIMIT 0", null)) {
            return Arrays.asList(cursor.getColumnNames());
        }
    }

    // Calls the DAO's generated static createTable(Database, boolean).
    private static void createTable(Database database, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            Method method = daoClass.getMethod("createTable", Database.class, boolean.class);
            method.invoke(null, database, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create table of " + daoClass.getName(), e);
        }
    }
}
