/*
 * Creates the schema of the apps.db SQLite database used by AppDataProvider: an applications table
 * with one row per package and its usage counters, three indexes on it, and a syncs table for the
 * last sync time. onCreate runs the statements in array order, so each table exists before its
 * indexes are built.
 */
package com.peltenor.sdk.service.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "apps.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * [_id] is declared INT rather than INTEGER, so SQLite does not alias it to rowid and assigns
     * no value itself; every insert must supply it. package and install_date are NOT NULL, so
     * inserts without them fail. SQLite treats NULLs as distinct in unique indexes, so rows with a
     * null app_id never conflict in idx_app_id or idx_app_package.
     */
    private static final String[] CREATE_TABLES_SQL = new String[]
            {
                    "CREATE TABLE IF NOT EXISTS [applications] ( " +
                            "[_id] INT NOT NULL, " +
                            "[app_id] TEXT NULL DEFAULT NULL, " +
                            "[system_app_id] INT NOT NULL DEFAULT 0, " +
                            "[name] TEXT NULL DEFAULT NULL, " +
                            "[package] TEXT NOT NULL, " +
                            "[version] TEXT NULL DEFAULT NULL, " +
                            "[install_date] TIMESTAMP NOT NULL, " +
                            "[uninstall_date] TIMESTAMP NULL DEFAULT NULL, " +
                            "[launch_count] INT NOT NULL DEFAULT 0, " +
                            "[start_time] TIMESTAMP NULL DEFAULT NULL, " +
                            "[foreground_time] TIMESTAMP NULL DEFAULT NULL, " +
                            "[active_time] INT NOT NULL DEFAULT 0, " +
                            "[status] INT NOT NULL DEFAULT 0, " +
                            "[synced] INT NOT NULL DEFAULT 0, " +
                            "CONSTRAINT [applications_1] PRIMARY KEY ([_id]));",

                    "CREATE UNIQUE INDEX IF NOT EXISTS [idx_app_id] ON [applications] ([app_id] ASC, [_id]);",
                    "CREATE UNIQUE INDEX IF NOT EXISTS [idx_app_package] ON [applications] ([package] ASC, [app_id]);",
                    "CREATE INDEX IF NOT EXISTS [idx_app_sort] ON [applications] ([name] ASC, [package], [uninstall_date], [app_id]);",

                    "CREATE TABLE IF NOT EXISTS [syncs] ( " +
                        "[last_sync] TIMESTAMP NULL DEFAULT NULL " +
                        "); "
            };

    public AppDatabaseHelper(Context context) throws Error {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(String sql : CREATE_TABLES_SQL){
            db.execSQL(sql);
        }
    }

    /**
     * Empty, so raising DATABASE_VERSION leaves an existing database's tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
