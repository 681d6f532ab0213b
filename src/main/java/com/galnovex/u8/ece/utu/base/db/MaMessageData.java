/*
 * Stores one message summary per app and account in the ECE_UTU_MaMessage table, through the
 * DBAdapter from DataAccessBase. SaveMaMessage upserts a batch inside one transaction. The readers
 * turn rows back into MaMessageContract or RecentMsgEntity objects through readContract, and the
 * unread counter is adjusted in place in SQL. Send times are kept as text in the yyyy-MM-dd
 * HH:mm:ss.SSS pattern, which lets getLatestUpdateTime take the string maximum.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.RecentMsgEntity;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * U8 MA 应用消息摘要，每个应用的每个账套一条记录
 */
public class MaMessageData extends DataAccessBase {

	private final String TABLE_MAMESSAGE = "ECE_UTU_MaMessage";
	/**
	 * Returned by getLatestUpdateTime when the table holds no send time, so callers always get a
	 * time string.
	 */
	private final String DEFAULT_UPDATE_TIME = "1900-01-01 00:00:00.000";
	/**
	 * readContract looks columns up by these names, so any query it reads must select them.
	 */
	private final String COLUMNS = "uidID, cAppID, cAccount, cAccountName, cMsgTitle, iMsgType, cTaskID, cFromUserID, dSendTime, iUnreadCount";

	private Context context;

	public MaMessageData(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns true if at least one contract was written. Returns false for an empty list, a list
	 * with no usable contract, or any exception; after an exception the whole batch is rolled
	 * back.
	 */
	public boolean SaveMaMessage(List<MaMessageContract> list) {
		if (list == null || list.size() == 0) {
			return false;
		}
		boolean saved = false;
		DBAdapter database = getDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (MaMessageContract contract : list) {
				// Contracts without an app id are skipped because the app id is half of the row
				// key.
				if (contract == null || Utils.isNullOrEmpty(contract.AppId)) {
					continue;
				}
				// A null account is stored as an empty string so the update's equality match finds
				// the same row next time.
				String account = contract.Account == null ? "" : contract.Account;
				// The single ContentValues object is reused, so it is cleared before each contract
				// to keep fields from carrying over.
				values.clear();
				values.put("uidID", contract.MessageID);
				values.put("cAppID", contract.AppId);
				values.put("cAccount", account);
				values.put("cAccountName", contract.AccountName);
				values.put("cMsgTitle", contract.MsgTitle);
				values.put("iMsgType", contract.MsgType);
				values.put("cTaskID", contract.MsgTaskId);
				values.put("cFromUserID", contract.FromUserId);
				values.put("dSendTime", contract.SendTime != null ? getDateStr(contract.SendTime)
						: contract.SendTimeStr);
				values.put("iUnreadCount", contract.UnreadCount);
				// Update first and insert only when no row matched, which keeps one row per app
				// and account. A second save for the same pair replaces its title and count
				// instead of adding a row.
				int count = database.update(TABLE_MAMESSAGE, values,
						"cAppID=? and cAccount=?", new String[] { contract.AppId, account });
				if (count > 0 || database.insert(TABLE_MAMESSAGE, null, values) > -1) {
					saved = true;
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		} finally {
			database.endTransaction();
		}
		return saved;
	}

	public HashMap<String, Integer> getAppIdUnreadCount() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		Cursor cursor = getDatabase().rawQuery(
				"select cAppID, sum(iUnreadCount) from ECE_UTU_MaMessage group by cAppID", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(0), cursor.getInt(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return map;
	}

	public String getLatestUpdateTime() {
		String time = null;
		Cursor cursor = getDatabase().rawQuery(
				"select max(dSendTime) from ECE_UTU_MaMessage", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getString(0);
			}
			cursor.close();
		}
		return Utils.isNullOrEmpty(time) ? DEFAULT_UPDATE_TIME : time;
	}

	public List<RecentMsgEntity> getMaMessageContractsListByAppId(String appId) {
		List<RecentMsgEntity> list = new ArrayList<RecentMsgEntity>();
		// The icon id is looked up once and shared by every entry. It is 0 when the app has no
		// named drawable.
		int photoId = Utils.getDrawableId(context, MaAppList.AppPhotoMap.get(appId));
		Cursor cursor = getDatabase().rawQuery(
				"select " + COLUMNS + " from ECE_UTU_MaMessage where cAppID=? order by dSendTime desc",
				new String[] { appId });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MaMessageContract contract = readContract(cursor);
					RecentMsgEntity entity = new RecentMsgEntity();
					// The account doubles as the entry id. The display name falls back to the
					// account when the account name is empty.
					entity.chatId = contract.Account;
					entity.Name = Utils.isNullOrEmpty(contract.AccountName) ? contract.Account
							: contract.AccountName;
					entity.lastMsg = contract.MsgTitle;
					entity.time = contract.SendTime;
					entity.unreadMsgCount = contract.UnreadCount;
					entity.photoId = photoId;
					list.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	public void addUnreadCount(String appId, String account, int count) {
		// The delta is added in SQL and clamped at zero, and a null count is treated as 0. For
		// example, an unread count of 3 becomes 0 with count -5 and becomes 5 with count 2.
		getDatabase().execSQL(
				"update ECE_UTU_MaMessage set iUnreadCount = max(0, ifnull(iUnreadCount, 0) + "
						+ String.valueOf(count) + ") where cAppID=? and cAccount=?",
				new String[] { appId, account });
	}

	public MaMessageContract getMaMessageContract(String appId, String account) {
		MaMessageContract contract = null;
		Cursor cursor = getDatabase().rawQuery(
				"select " + COLUMNS + " from ECE_UTU_MaMessage where cAppID=? and cAccount=?",
				new String[] { appId, account });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contract = readContract(cursor);
			}
			cursor.close();
		}
		return contract;
	}

	public void deleteMaMessage(String appId, String account) {
		// A null account deletes every row of the app; otherwise only the row for that app and
		// account is deleted.
		if (account == null) {
			getDatabase().delete(TABLE_MAMESSAGE, "cAppID=?", new String[] { appId });
		} else {
			getDatabase().delete(TABLE_MAMESSAGE, "cAppID=? and cAccount=?",
					new String[] { appId, account });
		}
	}

	private MaMessageContract readContract(Cursor cursor) {
		MaMessageContract contract = new MaMessageContract();
		contract.MessageID = cursor.getString(cursor.getColumnIndex("uidID"));
		contract.AppId = cursor.getString(cursor.getColumnIndex("cAppID"));
		contract.Account = cursor.getString(cursor.getColumnIndex("cAccount"));
		contract.AccountName = cursor.getString(cursor.getColumnIndex("cAccountName"));
		contract.MsgTitle = cursor.getString(cursor.getColumnIndex("cMsgTitle"));
		contract.MsgType = cursor.getInt(cursor.getColumnIndex("iMsgType"));
		contract.MsgTaskId = cursor.getString(cursor.getColumnIndex("cTaskID"));
		contract.FromUserId = cursor.getString(cursor.getColumnIndex("cFromUserID"));
		contract.SendTimeStr = cursor.getString(cursor.getColumnIndex("dSendTime"));
		// Text that does not parse leaves SendTime null, while SendTimeStr keeps the raw value.
		contract.SendTime = getDateFromString(contract.SendTimeStr);
		contract.UnreadCount = cursor.getInt(cursor.getColumnIndex("iUnreadCount"));
		return contract;
	}

	private String getDateStr(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(date);
	}

	private Date getDateFromString(String date) {
		if (Utils.isNullOrEmpty(date)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			return sdf.parse(date);
		} catch (Exception e) {
			return null;
		}
	}
}
