package com.peltenor.sdk.service.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * DataProvider class provides access to data storage.
 */
public class DataProvider {

    /**
     * Listener that is notified, when some error occurs.
     */
    public interface OnDataErrorListener {

        /**
         * Callback will be call when error occures during requesting data from DataProvider.
         *
         * @param e error that occurs during of requesting data.
         */
        void onDataError(String action, Exception e);
    }

    // Database that this data provider uses.

    protected SQLiteOpenHelper databaseHelper;

    /**
     * Guards every read and write of db, except the unlocked read in isDbLocked.
     */
    protected Object dbMutex = new Object();

    private SQLiteDatabase db;

    // Provides access to local storage.
    protected Context context;

    // Formatter that we use to store date and time.
    protected SimpleDateFormat timestampFormat;


    public DataProvider(Context context, SQLiteOpenHelper helper) {
        this.context = context;
        this.databaseHelper = helper;
        // Pattern with 24-hour HH in GMT, so stored stamps do not depend on the device time zone.
        // SimpleDateFormat is not thread safe, and this shared instance is also handed out by
        // getTimestampFormat.
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public SimpleDateFormat getTimestampFormat() {
        return this.timestampFormat;
    }

    public SQLiteDatabase getDb() {
        // This returns the cached db even if it was opened writable.
        return getReadableDatabase();
    }

    /**
     * Close database.
     *
     * @param database that will be closed.
     */
    public void closeDatbase(SQLiteDatabase database) {
        synchronized (dbMutex) {
            if (database != null) {
                database.close();
            }
            // The cached reference is cleared only for that same instance. Closing some other
            // database leaves db in place.
            if (database == db) {
                db = null;
            }
        }
    }

    /**
     * Close data provider. After using of DataProvider you should call close()
     * method.
     */
    public void close() {
        // With no listeners left, a later onError logs and rethrows.
        errorListeneres.clear();
        synchronized (dbMutex) {
            if (db != null) {
                db.close();
            }
            db = null;
        }
        databaseHelper.close();
    }

    /**
     * Check whether database is locked by the current thread.
     *
     * @return boolean return true if database is locked by the current thread, false in otherwise.
     */
    public boolean isDbLocked() {
        return (db != null && db.isOpen() && db.isDbLockedByCurrentThread());
    }

    /**
     * Returns database that should be used to write operations.
     *
     * @return SQLiteDatabase - database what we should use for writting
     */
    public SQLiteDatabase getWritableDatabase() {
        // Returns null when the current thread holds the database lock, so callers must handle
        // null.
        if (isDbLocked()) {
            return null;
        }
        synchronized (dbMutex) {
            if (db == null) {
                db = databaseHelper.getWritableDatabase();
                return db;
            }
            // Reuse only an open, writable handle. A closed or read-only one is closed and
            // replaced.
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

    /**
     * Returns database that should be used to read operations.
     *
     * @return SQLiteDatabase - database what we should use for reading
     */
    public SQLiteDatabase getReadableDatabase() {
        synchronized (dbMutex) {
            if (db == null) {
                db = databaseHelper.getReadableDatabase();
                return db;
            }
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

    //listener that are notified, when some error occures
    private List<OnDataErrorListener> errorListeneres = new ArrayList<OnDataErrorListener>();

    /**
     * Set error listenere.
     *
     * @param listener listen an error.
     */
    public void setOnDataErrorListener(OnDataErrorListener listener) {
        errorListeneres.add(listener);
    }

    /**
     * remove error listenere.
     *
     * @param listener listen an error.
     */
    public void removeOnDataErrorListener(OnDataErrorListener listener) {
        errorListeneres.remove(listener);
    }

    /**
     * Calling onError will be inform all bound listeners that an error occured.
     *
     * @param message can be be error message or some debug message.
     * @param e       exception that occurs or null.
     */
    protected void onError(String message, Exception e) throws Exception {
        if (errorListeneres.size() == 0) {
            Log.d(this.getClass().getSimpleName(), message, e);
            // With no listeners the exception propagates. If e is null, throw raises
            // NullPointerException.
            throw e;
        }
        List<OnDataErrorListener> listenersToRemove = new ArrayList<OnDataErrorListener>();
        for (OnDataErrorListener l : errorListeneres) {
            try {
                if (l != null) {
                    // Null entries are skipped but stay in the list.
                    l.onDataError(message, e);
                }
            } catch (Exception ex) {
                // A listener that throws is dropped and not called again. It is removed after the
                // loop to avoid ConcurrentModificationException.
                listenersToRemove.add(l);
            }
        }
        if (!listenersToRemove.isEmpty()) {
            for (OnDataErrorListener l : listenersToRemove) {
                errorListeneres.remove(l);
            }
        }
    }


    /**
     * Add table name prefix to all elements of cols.
     *
     * @param tableName table name
     * @param cols      columns for adding prefix
     * @return String[] array of columns with prefix
     */
    protected static String[] addTableNamePrfix(String tableName, String[] cols) {
        String[] result = new String[cols.length];
        for (int i = 0; i < result.length; ++i) {
            // Plain concatenation with no separator: "apps." and "_id" give "apps._id".
            result[i] = tableName + cols[i];
        }
        return result;
    }


    /**
     * Return id which can be used for adding new element to table.
     *
     * @param database  database where table
     * @param tableName table which you want know the last id
     * @return last number id in the table
     */
    public static int findNewId(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, new String[]{"max([_id])"}, null, null, null, null, null);
            // If no row comes back the id stays 1. Nothing is inserted here, so the id is only
            // free until someone else inserts a row.
            int id = 1;
            if (cursor.moveToFirst()) {
                // For example, a maximum of 41 gives 42.
                id = cursor.getInt(0) + 1;
            }
            return id;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
