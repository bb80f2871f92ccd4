/*
 * Stores per-package application records and a single last-sync timestamp in the SQLite database
 * built by AppDatabaseHelper, on top of DataProvider. Read methods take an open database or null,
 * in which case they use getDb(), and return raw cursors indexed by the tApps constants, which the
 * caller must close. Writes go through addOrUpdateApplication, which matches a row by id or
 * package and otherwise inserts with a new id; an overload owns the transaction and closes the
 * database. Exceptions are passed to onError.
 */
package com.peltenor.sdk.service.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.peltenor.sdk.service.data.DataProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AppDataProvider extends DataProvider {
    /**
     * LIMIT values are passed as strings to SQLiteDatabase.query: "1" for single-row lookups and a
     * cap of 1000 rows on every list query.
     */
    private static final String limitOne = "1";
    private static final String limitRecords = "1000";

    public AppDataProvider(Context context) {
        super(context, new AppDatabaseHelper(context));
    }

    /**
     * Cursor column indexes; each must equal its position in COLUMNS, because the queries project
     * COLUMNS in that order. The bracketed names are also the keys callers use in ContentValues.
     */
    public static final class tApps {
        public static final int colId = 0;
        public static final int colAppId = 1;
        public static final int colSystemAppId = 2;
        public static final int colName = 3;
        public static final int colPackage = 4;
        public static final int colVersion = 5;
        public static final int colInstallDate = 6;
        public static final int colUninstallDate = 7;
        public static final int colLaunchCount = 8;
        public static final int colStartTime = 9;
        public static final int colStartForegroundTime = 10;
        public static final int colActiveTime = 11;
        public static final int colStatus = 12;
        public static final int colSynced = 13;

        public static final String NAME = "applications";
        public static final String[] COLUMNS = new String[]
                { "[_id]", "[app_id]", "[system_app_id]", "[name]", "[package]", "[version]", "[install_date]", "[uninstall_date]", "[launch_count]", "[start_time]", "[foreground_time]", "[active_time]", "[status]", "[synced]" };
    }

    /**
     * Holds at most one row, which setLastSync replaces on every call.
     */
    public static final class tSyncs
    {
        public static final int colLastSync = 0;
        public static final String NAME = "syncs";
        public static final String[] COLUMNS = new String[] { "[last_sync]" };
    }

    /**
     * Returns every row up to 1000, installed or not; on a query failure the exception goes to
     * onError and, if that returns, the result is null.
     */
    public Cursor getAllApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    null, null, null, null, null, limitRecords);
        }
        catch (Exception ex)
        {
            onError("Error getting apps", ex);
        }

        return c;
    }

    /**
     * Installed rows are those whose uninstall_date is null.
     */
    public Cursor getInstalledApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    tApps.COLUMNS[tApps.colUninstallDate] + " is null", null, null, null, null, limitRecords);
        }
        catch (Exception ex)
        {
            onError("Error getting apps", ex);
        }

        return c;
    }

    /**
     * Rows that have an app_id, are still installed and have synced equal to 0.
     */
    public Cursor getUpdatedApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    "not (" + tApps.COLUMNS[tApps.colAppId] + " is null) and "
                            + tApps.COLUMNS[tApps.colUninstallDate] + " is null and "
                            + tApps.COLUMNS[tApps.colSynced] + "=0", null, null, null, null, limitRecords);
        }
        catch (Exception ex)
        {
            onError("Error getting apps", ex);
        }

        return c;
    }

    /**
     * Rows with no app_id, whether installed or uninstalled.
     */
    public Cursor getJustInstalledApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    tApps.COLUMNS[tApps.colAppId] + " is null", null, null, null, null, limitRecords);
        }
        catch (Exception ex)
        {
            onError("Error getting apps", ex);
        }

        return c;
    }

    /**
     * Rows with both an app_id and an uninstall_date; an uninstalled row without an app_id is
     * never returned here.
     */
    public Cursor getDeletedApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    "not (" + tApps.COLUMNS[tApps.colAppId] + " is null) and "
                            + "not (" + tApps.COLUMNS[tApps.colUninstallDate] + " is null) ", null, null, null, null, limitRecords);
        }
        catch (Exception ex)
        {
            onError("Error getting apps", ex);
        }

        return c;
    }

    /**
     * Unlike the cursor methods, this closes its own cursor and returns a plain number: 0 for an
     * empty table or a failed query.
     */
    public int countApplications(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        int count = 0;
        try
        {
            c = database.query(tApps.NAME, new String[] { "count(" + tApps.COLUMNS[tApps.colId] + ")" },
                    null, null, null, null, null, limitOne);

            if(c.moveToFirst())
                count = c.getInt(0);
        }
        catch (Exception ex)
        {
            onError("Error counting apps", ex);
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return count;
    }

    /**
     * Returns at most one row whose app_id equals the argument, which is bound as a parameter
     * rather than joined into the SQL.
     */
    public Cursor getAppByAppId(SQLiteDatabase database, String appId) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    tApps.COLUMNS[tApps.colAppId] + "=?", new String[]{ appId }, null, null, null, limitOne);
        }
        catch (Exception ex)
        {
            onError("Error getting app", ex);
        }

        return c;
    }

    /**
     * The unique index covers (package, app_id), so several rows can share a package and LIMIT 1
     * returns only one of them.
     */
    public Cursor getAppByPackage(SQLiteDatabase database, String packageName) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        try
        {
            c = database.query(tApps.NAME, tApps.COLUMNS,
                    tApps.COLUMNS[tApps.colPackage] + "=?", new String[]{ packageName }, null, null, null, limitOne);
        }
        catch (Exception ex)
        {
            onError("Error getting folder", ex);
        }

        return c;
    }

    /**
     * Runs on the caller's open database and transaction, with no getDb fallback. Returns the row
     * id it used, or 0 if it failed before an id was known.
     */
    public int addOrUpdateApplication(SQLiteDatabase database, ContentValues values) throws Exception
    {
        // Example: values without [_id] but with a package stored in the row with _id 7 update row
        // 7 and return 7. With no such row, findNewId supplies an id that is put into values, so
        // the caller's ContentValues gains [_id], and the row is inserted.
        int _id = values.containsKey(tApps.COLUMNS[tApps.colId]) ? values.getAsInteger(tApps.COLUMNS[tApps.colId]) : 0;
        String packageName = values.containsKey(tApps.COLUMNS[tApps.colPackage]) ? values.getAsString(tApps.COLUMNS[tApps.colPackage]) : null;

        try
        {
            // look up an existing row by package when no id was given
            if (_id == 0 && !TextUtils.isEmpty(packageName))
            {
                Cursor c = null;
                try {
                    c = database.query(tApps.NAME, new String[] { tApps.COLUMNS[tApps.colId] },
                        tApps.COLUMNS[tApps.colPackage] + "=?", new String[]{packageName}, null, null, null, limitOne);
                    if (c.moveToFirst())
                    {
                        _id = c.getInt(0);
                    }
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }
            }

            if (_id == 0)
            {
                _id = findNewId(database, tApps.NAME);
                values.put(tApps.COLUMNS[tApps.colId], _id);

                database.insert(tApps.NAME, null, values);
            } else
            {
                // The update writes only the keys present in values; columns left out keep their
                // stored values.
                database.update(tApps.NAME, values, tApps.COLUMNS[tApps.colId] + "=?", new String[]{Integer.toString(_id)});
            }
        }
        catch (Exception ex)
        {
            onError("Application add/update failed", ex);
        }

        return _id;
    }

    /**
     * Opens a writable database and runs one add/update inside its own transaction; the database
     * is closed afterwards, so callers get only the id back.
     */
    public int addOrUpdateApplication(ContentValues values) throws Exception
    {
        int fileId = 0;

        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();

        try
        {
            fileId = addOrUpdateApplication(database, values);


            // Reached whenever the inner call returns, including when it has already reported its
            // own failure to onError.
            database.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            onError("Adding application folder failed", ex);
        }
        finally
        {
            // endTransaction commits only if setTransactionSuccessful ran and rolls back
            // otherwise; the database is closed only after that.
            database.endTransaction();
            closeDatbase(database);
        }

        return fileId;
    }

    /**
     * Builds models from installed rows only, through getInstalledApplications. Timestamp columns
     * are parsed with the inherited timestampFormat, and null columns give null dates. A failure
     * part way through goes to onError, and the models built so far are still returned.
     */
    public List<AppUsageModel> getAllApplicationAsModels(SQLiteDatabase database) throws Exception
    {
        List<AppUsageModel> appList = new ArrayList<AppUsageModel>();
        Cursor cursor = null;

        try {
            cursor = getInstalledApplications(database);
            // If the query failed and returned null, this call throws and the catch block handles
            // it.
            if(cursor.moveToFirst())
            {
                do {
                    AppUsageModel appUsageModel = new AppUsageModel();
                    appUsageModel.setDbId(cursor.getInt(tApps.colId));
                    appUsageModel.setUid(cursor.getInt(tApps.colSystemAppId));
                    appUsageModel.setAppName(cursor.getString(tApps.colName));
                    appUsageModel.setPackageName(cursor.getString(tApps.colPackage));
                    appUsageModel.setVersion(cursor.getString(tApps.colVersion));
                    appUsageModel.setLaunchCount(cursor.getInt(tApps.colLaunchCount));
                    appUsageModel.setStatus(cursor.getInt(tApps.colStatus));
                    appUsageModel.setStartTime(cursor.isNull(tApps.colStartTime) ? null : timestampFormat.parse(cursor.getString(tApps.colStartTime)));
                    appUsageModel.setStartForeground(cursor.isNull(tApps.colStartForegroundTime) ? null : timestampFormat.parse(cursor.getString(tApps.colStartForegroundTime)));
                    appUsageModel.setInstalledDate(cursor.isNull(tApps.colInstallDate) ? null : timestampFormat.parse(cursor.getString(tApps.colInstallDate)));
                    appUsageModel.setUseTime(cursor.getLong(tApps.colActiveTime));
                    appList.add(appUsageModel);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex)
        {
            onError("Error getting applications list model", ex);
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }


        return appList;
    }

    /**
     * Clears the syncs table and, for a non-null date, inserts one formatted row, all in one
     * transaction so both steps commit or roll back together. Passing null just clears the stored
     * sync time.
     */
    public void setLastSync(Date date) throws Exception
    {
        SQLiteDatabase database = getWritableDatabase();

        // A null database makes the call do nothing.
        if(database == null)
            return;

        database.beginTransaction();

        try
        {
            database.delete(tSyncs.NAME, null, null);

            if(date != null)
            {
                ContentValues values = new ContentValues();
                values.put(tSyncs.COLUMNS[tSyncs.colLastSync], date == null ? null : timestampFormat.format(date));

                database.insert(tSyncs.NAME, null, values);
            }

            database.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            onError("Last sync setting failed", ex);
        }
        finally
        {
            database.endTransaction();
            closeDatbase(database);
        }
    }

    /**
     * Returns null when there is no row, the stored value is null or parsing fails; the cursor is
     * always closed here.
     */
    public Date getLastSync(SQLiteDatabase database) throws Exception
    {
        if(database == null)
            database = getDb();

        Cursor c = null;
        Date lastSync = null;
        try
        {
            c = database.query(tSyncs.NAME, tSyncs.COLUMNS,
                    null, null, null, null, null, limitOne);

            if(c.moveToFirst() && !c.isNull(tSyncs.colLastSync))
                lastSync = timestampFormat.parse(c.getString(tSyncs.colLastSync));
        }
        catch (Exception ex)
        {
            onError("Error getting last sync", ex);
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return lastSync;
    }
}
