/*
 * Keeps received broadcast messages in the ECE_UTU_Broadcast table through the DBAdapter that
 * DataAccessBase provides. Inserts skip any message whose ID is already stored, stamp the local
 * receive time, and mark the row unread; updateReadState later turns every unread row into read.
 * The read methods map rows back into BroadcastContract objects. Times are stored as text in the
 * fixed-width "yyyy-MM-dd HH:mm:ss" pattern, so sorting and comparing dSendTime as strings follows
 * time order.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastAdditionalContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastReadStateEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BroadcastData extends DataAccessBase {

	private final String TABLE_BROADCAST = "ECE_UTU_Broadcast";

	/**
	 * Taken from getDatabase() once in the constructor and shared by every method; close() does
	 * not touch it.
	 */
	private DBAdapter database;

	public BroadcastData(Context context) {
		super(context);
		database = getDatabase();
	}

	public void close() {
	}

	/**
	 * True when at least one row has this cID; a null cursor counts as absent. Both insert
	 * overloads call this to skip duplicates.
	 */
	private boolean isExistsID(String id) {
		String checkStr = "select cID from ECE_UTU_Broadcast where cID = ?";
		boolean flag = false;
		Cursor cursor = database.rawQuery(checkStr, new String[] { id });
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				flag = true;
			} else {
				flag = false;
			}
			cursor.close();
		}
		return flag;
	}

	/**
	 * Runs all inserts in one transaction, so an exception rolls back every row of the batch and
	 * returns false. Otherwise the result reflects only the last insert attempted: if every
	 * message already existed, flag stays -1 and the method returns false even though nothing
	 * failed.
	 */
	public boolean insertBroadcast(List<BroadcastContract> list) {
		long flag = -1;
		database.beginTransaction();
		try {
			int size = list.size();
			// One ContentValues is reused for every row, so clear() must run first or fields from
			// the previous message would carry over.
			ContentValues initialValues = new ContentValues();
			for (int i = 0; i < size; i++) {
				BroadcastContract contact = list.get(i);
				if (!isExistsID(contact.MessageID)) {
					initialValues.clear();
					initialValues.put("cID", contact.MessageID);
					initialValues.put("cFromUserID", contact.SourceUserID);
					initialValues.put("cMsg", contact.Msg);
					initialValues.put("cTitle", contact.Title);
					initialValues.put("dSendTime",
							getStringFromDate(contact.SendTime));
					// dGetTime is the device's current time at insert, not a value from the
					// message.
					initialValues.put("dGetTime", getStringFromDate(new Date()));
					initialValues.put("iState",
							BroadcastReadStateEnum.Unread.getValue());
					// A message without Additional gets an empty hyperlink rather than null.
					initialValues.put("cHyperLink",
							contact.Additional == null ? ""
									: contact.Additional.HyperLink);
					flag = database.insert(TABLE_BROADCAST, null,
							initialValues);
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = -1;
		} finally {
			database.endTransaction();
		}

		return flag > -1;
	}
	
	/**
	 * Single-message insert with no transaction. An existing ID sets flag to 0, so a duplicate
	 * reports true; only a failed insert (-1) or an exception reports false.
	 */
	public boolean insertBroadcast(BroadcastContract contact) {
		long flag = -1;
		try {

			ContentValues initialValues = new ContentValues();
			if (!isExistsID(contact.MessageID)) {

				initialValues.put("cID", contact.MessageID);
				initialValues.put("cFromUserID", contact.SourceUserID);
				initialValues.put("cMsg", contact.Msg);
				initialValues.put("cTitle", contact.Title);
				initialValues.put("dSendTime",
						getStringFromDate(contact.SendTime));
				initialValues.put("dGetTime", getStringFromDate(new Date()));
				initialValues.put("iState",
						BroadcastReadStateEnum.Unread.getValue());
				initialValues.put("cHyperLink",contact.Additional == null ? ""
						: contact.Additional.HyperLink);
				flag = database.insert(TABLE_BROADCAST, null, initialValues);
			} else {
				flag = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag > -1;
	}

	/**
	 * 更新阅读状态
	 */
	public boolean updateReadState() {
		// update() returns the number of rows changed, so with no unread rows flag becomes 0 and
		// the method still returns true; only an exception leaves -1.
		long flag = -1;

		ContentValues values = new ContentValues();
		values.put("iState", BroadcastReadStateEnum.Readed.getValue());
		try {
			database.beginTransaction();

			flag = database.update(TABLE_BROADCAST, values, "iState = ?",
					new String[] { String
							.valueOf(BroadcastReadStateEnum.Unread.getValue()) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return flag < 0 ? false : true;
	}

	/* 得到广播的最后一条 */
	public BroadcastContract getLatestBroadcast() {
		BroadcastContract contact = new BroadcastContract();
		// Picks the single row with the greatest dSendTime. On an empty table the method returns a
		// fresh BroadcastContract with no fields filled in, not null.
		String sqlString = "select cID, cFromUserID, cTitle, cMsg, dSendTime, dGetTime, iState, cHyperLink from ECE_UTU_Broadcast order by dSendTime desc LIMIT 1";
		Cursor cursor = database.rawQuery(sqlString, null);
		if (cursor != null) {
			if ((cursor.moveToFirst())) {
				int cID = cursor.getColumnIndex("cID");
				int cFromUserID = cursor.getColumnIndex("cFromUserID");
				int cTitle = cursor.getColumnIndex("cTitle");
				int cMsg = cursor.getColumnIndex("cMsg");
				int dSendTime = cursor.getColumnIndex("dSendTime");
				int cHyperLink=cursor.getColumnIndex("cHyperLink");
				contact.MessageID = cursor.getString(cID);
				contact.SourceUserID = cursor.getString(cFromUserID);
				contact.Title = cursor.getString(cTitle);
				contact.Msg = cursor.getString(cMsg);
				contact.SendTime = getDateFromString(cursor.getString(dSendTime));
				contact.Additional=new BroadcastAdditionalContract();
				contact.Additional.HyperLink=cursor.getString(cHyperLink);
			}
			cursor.close();
		}
		return contact;
	}

	/**
	 * Collects the cID of every row whose iState equals the Unread value, in the order SQLite
	 * returns them; empty list when none.
	 */
	public List<String> getUnreadIdList() {
		List<String> list = new ArrayList<String>();
		String sqlString = "select cID from ECE_UTU_Broadcast where iState=?";
		Cursor cursor = database
				.rawQuery(
						sqlString,
						new String[] { String
								.valueOf(BroadcastReadStateEnum.Unread
										.getValue()) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String cID = cursor.getString(0);
					list.add(cID);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/*
	 * isUp :true time以上的数据 isUp :false time以下的数据
	 */
	public List<BroadcastContract> getBroadcastContracts(Date time, boolean isUp) {
		List<BroadcastContract> list = new ArrayList<BroadcastContract>();

		StringBuilder builder = new StringBuilder();
		String sqlString;
		if (time == null) {
			sqlString = builder
					.append("select cID, cFromUserID, cTitle, cMsg, dSendTime, dGetTime, iState, cHyperLink from ECE_UTU_Broadcast ")
					.append(" ").append("order by dSendTime desc ")
					.append(isUp ? "LIMIT 10" : "").toString();
		} else {

			sqlString = builder
					.append("select cID, cFromUserID, cTitle, cMsg, dSendTime, dGetTime, iState, cHyperLink from ECE_UTU_Broadcast ")
					.append("where dSendTime ").append(isUp ? "<" : ">")
					.append("'").append(getStringFromDate(time)).append("'")
					.append(" ").append("order by dSendTime desc ")
					.append(isUp ? "LIMIT 10" : "").toString();
		}
		Cursor cursor = database.rawQuery(sqlString, null);
		if (cursor != null) {
			if ((cursor.moveToFirst())) {
				int cID = cursor.getColumnIndex("cID");
				int cFromUserID = cursor.getColumnIndex("cFromUserID");
				int cTitle = cursor.getColumnIndex("cTitle");
				int cMsg = cursor.getColumnIndex("cMsg");
				int dSendTime = cursor.getColumnIndex("dSendTime");
				int cHyperLink=cursor.getColumnIndex("cHyperLink");
				do {
					BroadcastContract contact = new BroadcastContract();
					contact.MessageID = cursor.getString(cID);
					contact.SourceUserID = cursor.getString(cFromUserID);
					contact.Title = cursor.getString(cTitle);
					contact.Msg = cursor.getString(cMsg);
					contact.SendTime = getDateFromString(cursor
							.getString(dSendTime));
					contact.Additional=new BroadcastAdditionalContract();
					contact.Additional.HyperLink=cursor.getString(cHyperLink);
					// Rows arrive newest first, and inserting each at index 0 reverses them. For
					// example, send times 12:00, 11:00, 10:00 become a list ordered 10:00, 11:00,
					// 12:00.
					list.add(0, contact);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Removes every broadcast row. Returns true unless delete throws, whatever the number of rows
	 * removed.
	 */
	public boolean deleteBroadcast() {
		boolean flag = false; // 标示当前是否操作成功 默认是不成功的

		try {
			database.delete(TABLE_BROADCAST, null, null);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * A new formatter is built on each call, using the default locale and time zone; the same
	 * pattern must be used by getDateFromString for values to round-trip.
	 */
	private String getStringFromDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * Any exception while parsing, such as a malformed or missing value, yields the current time
	 * instead of null.
	 */
	private Date getDateFromString(String date) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date d = null;
		try {
			d = formatter.parse(date);
		} catch (Exception e) {
			d = new Date();
		}
		return d;
	}

}
