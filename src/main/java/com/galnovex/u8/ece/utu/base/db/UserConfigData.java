/*
 * Stores settings as name/value text rows in the ECE_UTU_Settings table: save upserts a map of
 * entries in one transaction, and getUserConfig reads every row into a map and hands it to
 * UserConfig.parseUserConfig.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserConfigData extends DataAccessBase {
	static final String TABLE_NAME = "ECE_UTU_Settings";
	static final String FIELD_NAME = "cName";
	static final String FIELD_VALUE = "cValue";

	/**
	 * Taken once from getDatabase in the constructor and used by both methods.
	 */
	DBAdapter database;

	public UserConfigData(Context context) {
		super(context);
		database = this.getDatabase();
	}

	public boolean save(Map<String, Object> datas) {

		// Returns false without touching the database for a null or empty map.
		if (datas == null || datas.size() == 0) {
			return false;
		}

		database.beginTransaction();

		Iterator<Map.Entry<String, Object>> iter = datas.entrySet().iterator();

		Map.Entry<String, Object> entry;
		while (iter.hasNext()) {
			entry = iter.next();
			String k = entry.getKey();
			Object v = entry.getValue();

			// Entries with an empty key or a null value are skipped, and save still returns true
			// even when every entry was skipped.
			if (Utils.isNullOrEmpty(k) || v == null) {
				continue;
			}

			ContentValues values = new ContentValues();
			// Every value is stored as its String.valueOf text, so readers get strings back.
			values.put(FIELD_VALUE, String.valueOf(v));

			String[] columns = new String[] { FIELD_NAME };
			String selection = FIELD_NAME + " = ?";
			String[] selectionArgs = new String[] { k };
			Cursor cursor = database.query(TABLE_NAME, columns, selection,
					selectionArgs, null, null, null);
			// A row with this name already exists, so only its value is updated; otherwise a new
			// row gets both columns.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				// k已存在,更新
				database.update(TABLE_NAME, values, FIELD_NAME + " = ?",
						new String[] { k });

			} else {
				// k不存在,插入
				values.put(FIELD_NAME, k);
				database.insert(TABLE_NAME, null, values);
			}

			// Closes the cursor on the insert path; the update path closed it already.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		database.setTransactionSuccessful();
		database.endTransaction();
		return true;
	}

	public UserConfig getUserConfig() {
		UserConfig result = new UserConfig();
		Map<String, Object> map = new HashMap<String, Object>();
		String[] columns = new String[] { FIELD_NAME, FIELD_VALUE };
		Cursor cursor = database.query(TABLE_NAME, columns, null, null, null,
				null, null);
		// An empty table or a missing cursor returns a default UserConfig without parsing.
		if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {

			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex(FIELD_NAME);
				int valueIndex = cursor.getColumnIndex(FIELD_VALUE);

				do {
					// If a name appears twice, the later row's value wins in the map.
					map.put(cursor.getString(nameIndex),
							cursor.getString(valueIndex));
				} while (cursor.moveToNext());
			}

			cursor.close();
			result = UserConfig.parseUserConfig(map);
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
}
