/*
 * Thin wrapper over one writable SQLiteDatabase obtained from DBHelper. The constructor opens it,
 * every data and transaction method forwards straight to it, and closeDataBase releases the helper
 * and drops the reference. After closeDataBase, open() must be called before any forwarding
 * method, because those methods use db without a null check.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBAdapter {
	private Context context;
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		this.context = context;
		open();
	}

	public void open() {
		// Reopens only when there is no database or it was closed, and reuses the helper if one
		// exists.
		if (db == null || !db.isOpen()) {
			if (dbHelper == null) {
				dbHelper = new DBHelper(context);
			}
			db = dbHelper.getWritableDatabase();
		}
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public void closeDataBase() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		db = null;
		dbHelper = null;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		// The two-argument SQLiteDatabase.execSQL rejects a null array, so statements without
		// bindings go through the one-argument form.
		if (bindArgs == null) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, bindArgs);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	/**
	 * Callers follow beginTransaction, then setTransactionSuccessful after the work, then
	 * endTransaction in a finally block. Ending without the success mark rolls the work back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
