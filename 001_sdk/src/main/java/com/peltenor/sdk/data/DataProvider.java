/*
 * Wraps an SQLiteOpenHelper and caches a single open SQLiteDatabase, handing it out through
 * getReadableDatabase and getWritableDatabase. The cache is guarded by a static mutex, so every
 * DataProvider instance shares one lock. Errors go through onError to registered listeners, or are
 * rethrown when none are registered. The timestamp format is fixed to GMT so that stored times
 * don't depend on the device time zone.
 */
package com.peltenor.sdk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DataProvider {
    protected Context context;
    protected SQLiteOpenHelper databaseHelper;
    protected SimpleDateFormat timestampFormat;
    /**
     * Static, so it serialises database opening and closing across all instances and subclasses.
     */
    protected static Object dbMutex = new Object();
    private SQLiteDatabase db;

    public DataProvider(Context context, SQLiteOpenHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    }

    public SimpleDateFormat getTimestampFormat() {
        return timestampFormat;
    }


    public SQLiteDatabase getDb() {
        return getReadableDatabase();
    }

    /**
     * Closes the given handle and clears the cache only if it is the cached one, so the next
     * getter reopens it.
     */
    public void closeDatbase(SQLiteDatabase db) {
        synchronized (dbMutex) {
            if (db != null) {
                db.close();
            }
            if (db == this.db) {
                this.db = null;
            }
        }
    }

    /**
     * Clears listeners, closes the cached handle and then the helper; the provider should not be
     * used afterwards.
     */
    public void close() {
        errorListeneres.clear();
        synchronized (dbMutex) {
            if (db != null) {
                db.close();
            }
            db = null;
        }
        databaseHelper.close();
    }


    public boolean isDbLocked() {
        // A local copy, as another thread may clear the field between the checks.
        SQLiteDatabase db = this.db;
        if (db != null && db.isOpen() && db.isDbLockedByCurrentThread()) {
            return true;
        }

        return false;
    }


    /**
     * Returns null when the current thread holds the database lock, so callers must check. A
     * cached handle that is closed or read-only is closed and replaced by a writable one.
     */
    public SQLiteDatabase getWritableDatabase() {
        if (isDbLocked()) {
            return null;
        }

        synchronized (dbMutex) {
            if (db == null) {
                db = databaseHelper.getWritableDatabase();
                return db;
            }

            if (db != null && db.isOpen() && !db.isReadOnly()) {
                return db;
            }

            if (db != null) {
                db.close();
            }

            db = databaseHelper.getWritableDatabase();
            return db;
        }
    }


    public SQLiteDatabase getReadableDatabase() {
        synchronized (dbMutex) {
            if (db == null) {
                db = databaseHelper.getReadableDatabase();
                return db;
            }

            // Any open handle is reused, including one first opened for writing.
            if (db != null && db.isOpen()) {
                return db;
            }

            if (db != null) {
                db.close();
            }
            db = databaseHelper.getReadableDatabase();
            return db;
        }
    }

    public interface OnDataErrorListener {
        public abstract void onDataError(String message, Exception exception);
    }

    /**
     * A list, so the same listener added twice is called twice; setOnDataErrorListener adds rather
     * than replaces.
     */
    private List<OnDataErrorListener> errorListeneres = new ArrayList<DataProvider.OnDataErrorListener>();

    public void setOnDataErrorListener(OnDataErrorListener listener) {
        errorListeneres.add(listener);
    }

    public void removeOnDataErrorListener(OnDataErrorListener listener) {
        errorListeneres.remove(listener);
    }

    /**
     * Listeners that throw are collected and removed after the loop, since removing inside the
     * for-each would break the iteration.
     */
    protected void onError(String message, Exception ex) throws Exception {
        if (errorListeneres.size() == 0) {
            Log.d(getClass().getSimpleName(), message, ex);
            throw ex;
        } else {
            List<OnDataErrorListener> failedListeners = new ArrayList<DataProvider.OnDataErrorListener>();
            for (OnDataErrorListener l : errorListeneres) {
                try {
                    if (l != null) {
                        l.onDataError(message, ex);
                    }
                } catch (Exception ex1) {
                    failedListeners.add(l);
                }
            }

            if (!failedListeners.isEmpty()) {
                for (OnDataErrorListener l : failedListeners) {
                    errorListeneres.remove(l);
                }
            }
        }
    }

    /**
     * Concatenates with no separator, so ("t.", {"a","b"}) gives {"t.a","t.b"}; the prefix must
     * carry any dot itself.
     */
    protected static String[] addTableNamePrfix(String tableName, String[] cols) {
        String[] result = new String[cols.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = tableName + cols[i];
        }
        return result;
    }

    /**
     * Returns the largest _id plus one, so a table whose maximum is 7 yields 8; id stays 1 if the
     * cursor has no first row.
     */
    public static int findNewId(SQLiteDatabase db, String tableName) {
        int id = 1;

        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { "max([_id])" }, null, null,
                    null, null, null);

            if (cursor.moveToFirst()) {
                id = cursor.getInt(0) + 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

}
