/*
 * Stores a two-level category tree in SQLite and reads it back as cursors. Reads and single-row
 * writes take an optional SQLiteDatabase and fall back to getDb() when it is null, so several of
 * them can share one transaction the caller opened. The overloads without a database open a
 * writable one, wrap the call in a transaction and close it. handleCategoriesJSON walks a result
 * array of categories and their subcategories and feeds each one through addOrUpdateCategory
 * inside a single transaction. Every write stamps the updated column, and getCategoriesUpdate
 * reports the oldest such stamp.
 */
package com.peltenor.sdk.ui.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.peltenor.sdk.data.DataProvider;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ACDataProvider extends DataProvider {
	private static final String LOG_TAG = ACDataProvider.class.getSimpleName();
	/**
	 * Thirty days in milliseconds (2,592,000,000); it is public and not read in this class.
	 */
	public static final long categoryExpirationMils = TimeUnit.DAYS.toMillis(30);
	/**
	 * Limits are strings because SQLiteDatabase.query takes the LIMIT clause as text.
	 */
	private static final String limitRecords = "10000";
	private static final String limitSearch = "30";
	private static final String limitOne = "1";

	public ACDataProvider(Context context) {
		super(context, new ACDatabaseHelper(context));
	}

	public static final class tCategories {
		/**
		 * Indexes into COLUMNS; because queries project COLUMNS in order, the same index reads the
		 * matching column from a returned cursor.
		 */
		public static final int colId = 0;
		public static final int colUpdated = 1;
		public static final int colName = 2;
		public static final int colCount = 3;
		public static final int colFilterCount = 4;
		public static final int colParentId = 5;
		public static final String NAME = "categories";
		/**
		 * Square brackets quote identifiers in SQLite; the order must stay in step with the col
		 * constants above.
		 */
		public static final String[] COLUMNS = { "[_id]", "[updated]", "[name]", "[count]", "[filter_count]", "[parent_id]" };
	}

	public static final class tTags {
		/**
		 * Indexes into COLUMNS for the tags table, whose category_id refers to a category's _id.
		 */
		public static final int colCategoryId = 0;
		public static final int colName = 1;
		public static final String NAME = "tags";
		public static final String[] COLUMNS = { "[category_id]", "[name]" };
	}

	/**
	 * Returns the children of parentId sorted by name, at most 10000 rows; top-level categories
	 * have parent id 0. If the query throws, the error goes to onError, and if that returns, the
	 * result is null. The caller owns the cursor and must close it.
	 */
	public Cursor getAllCategories(SQLiteDatabase db, int parentId) throws Exception {
		if (db == null) {
			db = getDb();
		}
		Cursor c = null;
		try {
			c = db.query(tCategories.NAME, tCategories.COLUMNS, tCategories.COLUMNS[tCategories.colParentId] + "=?", new String[] { Integer.toString(parentId) }, null, null,
					tCategories.COLUMNS[tCategories.colName] + " ASC", limitRecords);
		} catch (Exception ex) {
			onError("Error getting categories", ex);
		}
		return c;
	}

	/**
	 * Looks up one category by primary key with a one-row limit; an empty cursor means no such id,
	 * and the caller closes the cursor.
	 */
	public Cursor getCategory(SQLiteDatabase db, int id) throws Exception {
		if (db == null) {
			db = getDb();
		}
		Cursor c = null;
		try {
			c = db.query(tCategories.NAME, tCategories.COLUMNS, tCategories.COLUMNS[tCategories.colId] + "=?", new String[] { Integer.toString(id) }, null, null, null, limitOne);
		} catch (Exception ex) {
			onError("Error getting categories", ex);
		}
		return c;
	}

	public Date getCategoriesUpdate(SQLiteDatabase db) throws Exception {
		Date result = null;
		if (db == null) {
			db = getDb();
		}
		Cursor c = null;
		try {
			// An aggregate like min() yields exactly one row, and on an empty table its value is
			// NULL.
			c = db.query(tCategories.NAME, new String[] { "min(" + tCategories.COLUMNS[tCategories.colUpdated] + ")" }, null, null, null, null, null, limitOne);
			if (c.moveToFirst()) {
				try {
					// Any exception while reading or parsing the stored text is swallowed here and
					// leaves the result null.
					result = timestampFormat.parse(c.getString(0));
				} catch (Exception ex) {
					result = null;
				}
			}
		} catch (Exception ex) {
			onError("Error getting categories update", ex);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Inserts or updates the row for id and returns the id used. The existence check goes through
	 * getCategory on the same db, so it sees rows the caller's open transaction has not yet
	 * committed.
	 */
	public int addOrUpdateCategory(SQLiteDatabase db, int id, int parentId, ContentValues cv) throws Exception {
		int newId = id;
		if (db == null) {
			db = getDb();
		}
		try {
			boolean exist = false;
			Cursor c = null;
			try {
				c = getCategory(db, id);
				if (c != null && c.moveToFirst()) {
					exist = true;
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// This mutates the caller's ContentValues: updated, and on insert also _id and
			// parent_id, are added to it, which is why handleCategoriesJSON clears cv before each
			// reuse.
			cv.put(tCategories.COLUMNS[tCategories.colUpdated], timestampFormat.format(new Date()));
			if (!exist) {
				// A new row is written only when a name is supplied, since name is NOT NULL;
				// without one nothing is inserted, yet the id is still returned.
				if (cv.containsKey(tCategories.COLUMNS[tCategories.colName])) {
					// Example: id 0 with parentId -1 takes an id from findNewId and leaves
					// parent_id at its column default of 0.
					if (newId <= 0) {
						newId = findNewId(db, tCategories.NAME);
					}
					cv.put(tCategories.COLUMNS[tCategories.colId], newId);
					if (parentId >= 0) {
						cv.put(tCategories.COLUMNS[tCategories.colParentId], parentId);
					}
					db.insert(tCategories.NAME, null, cv);
				}
			} else {
				// An update touches only the keys in cv; parentId is ignored here, so an existing
				// row keeps its stored parent.
				db.update(tCategories.NAME, cv, tCategories.COLUMNS[tCategories.colId] + "=?", new String[] { Integer.toString(id) });
			}
		} catch (Exception ex) {
			onError("Categoty add/update failed", ex);
		}
		return newId;
	}

	/**
	 * Runs the db-taking overload in its own transaction on a writable database that is closed
	 * afterwards; the change commits only if setTransactionSuccessful is reached.
	 */
	public int addOrUpdateCategory(int id, int parentId, ContentValues cv) throws Exception {
		int newId = id;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			newId = addOrUpdateCategory(db, id, parentId, cv);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			onError("Categoty add/update failed", ex);
		} finally {
			// endTransaction commits only when setTransactionSuccessful ran, otherwise it rolls
			// back.
			db.endTransaction();
			closeDatbase(db);
		}
		return newId;
	}

	public void deleteCategory(SQLiteDatabase db, int id) throws Exception {
		if (db == null) {
			db = getDb();
		}
		try {
			db.delete(tCategories.NAME, tCategories.COLUMNS[tCategories.colId] + "=?", new String[] { Integer.toString(id) });
		} catch (Exception ex) {
			onError("Category removal failed", ex);
		}
	}

	/**
	 * Deletes only the row with this id, in the same transaction pattern; subcategories whose
	 * parent_id points at it are left in place by this code.
	 */
	public void deleteCategory(int id) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			deleteCategory(db, id);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			onError("Category removal failed", ex);
		} finally {
			db.endTransaction();
			closeDatbase(db);
		}
	}

	/**
	 * Expects {"result":[{id, name, subcategories:[{id, name}]}]}, and entries lacking id or name
	 * are skipped. Top-level entries get parent 0 and subcategories the id of the entry holding
	 * them; deeper nesting is not read. A missing result key opens no database at all.
	 */
	public void handleCategoriesJSON(JSONObject json) throws Exception {
		try {
			JSONArray arr;
			if (json.has("result") && (arr = json.getJSONArray("result")) != null) {
				SQLiteDatabase db = getWritableDatabase();
				db.beginTransaction();
				try {
					JSONObject obj;
					JSONObject sobj;
					JSONArray subArr;
					ContentValues cv = new ContentValues();
					for (int i = 0; i < arr.length(); i++) {
						if ((obj = arr.getJSONObject(i)) != null && obj.has("id") && obj.has("name")) {
							// Clearing is needed because addOrUpdateCategory left updated, _id and
							// parent_id from the previous row in cv.
							cv.clear();
							cv.put(tCategories.COLUMNS[tCategories.colName], obj.getString("name"));
							addOrUpdateCategory(db, obj.getInt("id"), 0, cv);
							if (obj.has("subcategories")) {
								int parentId = obj.getInt("id");
								subArr = obj.getJSONArray("subcategories");
								for (int j = 0; j < subArr.length(); j++) {
									if ((sobj = subArr.getJSONObject(j)) != null && sobj.has("id") && sobj.has("name")) {
										cv.clear();
										cv.put(tCategories.COLUMNS[tCategories.colName], sobj.getString("name"));
										addOrUpdateCategory(db, sobj.getInt("id"), parentId, cv);
									}
								}
							}
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					// Rethrowing skips setTransactionSuccessful, so endTransaction rolls back
					// every row written in this call.
					throw ex;
				} finally {
					db.endTransaction();
					closeDatbase(db);
				}
			}
		} catch (JSONException ex) {
			// JSON errors are logged and still passed on to the caller.
			Log.d(LOG_TAG, "handle", ex);
			throw ex;
		}
	}

}
