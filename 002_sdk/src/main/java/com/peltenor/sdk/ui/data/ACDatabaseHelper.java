/*
 * Creates and migrates the SQLite file ac.db, which holds the categories and tags tables used by
 * ACDataProvider. A fresh install runs onCreate, which builds the current schema directly. An
 * older file instead passes through the version steps in onUpgrade until it reaches version 5.
 */
package com.peltenor.sdk.ui.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ACDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 5;

    private static String DB_NAME = "ac.db";

    /**
     * Current categories schema, which already includes parent_id; its default of 0 is the value
     * used for top-level categories.
     */
    private static final String[] CREATE_TABLES_SQL = new String[] {
        // categories
        "CREATE TABLE IF NOT EXISTS [categories] ( "
                + "[_id] INT NOT NULL, "
                + "[updated] TIMESTAMP NOT NULL, "
                + "[name] TEXT NOT NULL , "
                + "[count] INT NOT NULL DEFAULT 0, "
                + "[filter_count] INT NOT NULL DEFAULT 0, "
                + "[parent_id] INT NOT NULL DEFAULT 0, "
                + "CONSTRAINT [categories_1] PRIMARY KEY ([_id]));",
        "CREATE INDEX [idx_category_id] ON [categories] ([name] ASC, [_id] ASC);",
    };

    /**
     * Tags schema added at version 4. The constraint asks SQLite to delete or renumber tags along
     * with their category, which SQLite enforces only when foreign keys are enabled on the
     * connection.
     */
    private static final String[] CREATE_TABLES_SQL_4 = new String[] {
        "CREATE TABLE IF NOT EXISTS [tags] ( "
                + "[category_id] INT NOT NULL "
                + "CONSTRAINT [fk_tags_categories] REFERENCES [categories]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, "
                + "[name] TEXT NOT NULL); ",
    };

    public ACDatabaseHelper(Context context) throws Error {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(String sql : CREATE_TABLES_SQL) {
            db.execSQL(sql);
        }
        for(String sql : CREATE_TABLES_SQL_4) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The 1–3 → 4 and 4 → 5 steps run in turn, so 1–3 → 5 runs both.
        if (oldVersion >= 1 && oldVersion <= 3 && newVersion >= 4) {
            // IF EXISTS lets these drops run against whatever subset of the old tables is present,
            // so the repeated statements below are harmless.
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_title];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_appid];");
            db.execSQL("DROP TABLE IF EXISTS [qresults];");
            db.execSQL("DROP TABLE IF EXISTS [cleanups];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_icon_url];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_appid];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_title];");
            db.execSQL("DROP TABLE IF EXISTS [qresults];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qsearch_id];");
            db.execSQL("DROP TABLE IF EXISTS [qsearch];");
            for(String sql : CREATE_TABLES_SQL_4) {
                db.execSQL(sql);
            }
        }
        if (oldVersion >= 1 && oldVersion <= 4 && newVersion >= 5) {
            // Existing rows get parent_id 0, which makes every category from before version 5 a
            // top-level one.
            db.execSQL("ALTER TABLE [categories] ADD COLUMN [parent_id] INT NOT NULL DEFAULT 0;");
            db.execSQL("CREATE INDEX [idx_category_parent_id] ON [categories] ([name]"
                            + " ASC, [parent_id] ASC"
                            + ", [_id] ASC);");
        }
    }
}
