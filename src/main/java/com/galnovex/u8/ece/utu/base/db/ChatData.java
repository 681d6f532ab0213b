/*
 * Stores and reads chat data in a local SQLite database: message rows in tableName
 * (ECE_UTU_MsgRecord unless setTableName changes it), chat-list rows in ECE_UTU_ChatInfo, document
 * attachments in ECE_UTU_DocInfo and cached people in ECE_UTU_User. Every method gets a DBAdapter
 * from getDatabase() and issues raw SQL or ContentValues inserts and updates. The instance fields
 * chatUID, showCount and Page drive the paging queries, so setChatID or the two-argument
 * constructor must run before initData, getPreData, getNextData or delAllMsg. Times are stored as
 * "yyyy-MM-dd HH:mm:ss.SSS" strings and are sorted and range-compared as text. Inserting a message
 * or updating a chat clears iIsRemove, so a hidden chat returns to the recent list.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.ChatSimpleInfoContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfosContacts;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Data-access object for one chat at a time: message paging reads the mutable chatUID, showCount
 * and Page fields, while chat-list and user methods take their IDs as parameters.
 */
public class ChatData extends DataAccessBase {
	DBAdapter adapter;

	/**
	 * Used for localized labels in getLastMessage, updateChatContactTime and addUnReadCount, and
	 * to build MaMessageData in removeRecentChatInfo.
	 */
	Context context;

	/**
	 * Target table for message inserts, paging, deletes and getLastMessage; some queries name
	 * ECE_UTU_MsgRecord directly and ignore this field, such as the duplicate check in insert,
	 * deleteMsgByUID, getReadedAudioMsgs, getLastContractDate and updateChatContactTime.
	 */
	String tableName = "ECE_UTU_MsgRecord";

	/**
	 * Chat whose messages initData, getPreData, getNextData and delAllMsg read or delete; null
	 * after the one-argument constructor until setChatID is called.
	 */
	String chatUID;

	/**
	 * Page size: initData loads showCount * Page rows, e.g. 15 * 3 = 45 newest messages, and
	 * getPreData scans at most showCount rows.
	 */
	int showCount = 15;

	public int Page = 1;

	public boolean IsAsc = true;

	/**
	 * Retry counter for initData, reset to 0 after a successful load or after the tenth failure.
	 */
	private int count = 0;

	/**
	 * Leaves chatUID null; suitable for the methods that take a chat or user ID as a parameter.
	 */
	public ChatData(Context cnt) {
		super(cnt);
		context = cnt;
	}

	public ChatData(Context cnt, String chatID) {
		super(cnt);
		context = cnt;
		chatUID = chatID;
	}

	/**
	 * 查询单据附件
	 * @param UID 附件UID
	 * @return 文件的byte数组
	 * */
	public byte[] getDocContent(String UID) {
		// Reads the attachment bytes of the DocInfo row whose cUID matches; returns null when no
		// row exists.
		String cmd = "select cContent from ECE_UTU_DocInfo where cUID=?";
		byte[] content = null;
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { UID });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("cContent");
				content = cursor.getBlob(columnIndex);
			}
		}
		return content;
	}

	/**
	 * Always returns a non-null contract; when no DocInfo row matches, Code, Name and SummaryInfo
	 * keep their defaults.
	 */
	public VoucherInfoContract getDocChatInfo(String UID) {
		VoucherInfoContract returnValue = new VoucherInfoContract();
		String cmd = "select cCode,cName,cSummaryInfo from ECE_UTU_DocInfo where cUID=?";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { UID });
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("cCode");
			returnValue.Code = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex("cName");
			returnValue.Name = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex("cSummaryInfo");
			returnValue.SummaryInfo = cursor.getString(columnIndex);
		}

		return returnValue;
	}

	public void updateDocChatInfo(VoucherInfoContract model) {
		// The DocInfo row is keyed by the group UID, the same value insertDisChatInfo writes to
		// cUID, so without it there is no row to address.
		if (model.GouopID == null || Utils.isNullOrEmpty(model.GouopID.UID))
			return;
		ContentValues ctv = new ContentValues();

		byte[] content = model.ContentByte;
		// Only the content blob and summary are rewritten; code, name and the other DocInfo
		// columns stay as inserted.
		ctv.put("cContent", content);

		ctv.put("cSummaryInfo", model.SummaryInfo);

		DBAdapter database = getDatabase();
		String whereClauses = "cUID=?";
		String[] whereArgs = { model.GouopID.UID };

		database.update("ECE_UTU_DocInfo", ctv, whereClauses, whereArgs);

	}

	/**
	 * 插入讨论组或单据的聊天信息，单据同时写入DocInfo
	 * 
	 * @param discussionInfo
	 * @param lastMsg
	 */
	public void insertDisChatInfo(VoucherInfoContract discussionInfo,
			String lastMsg) {

		// Without a group ID neither the chat row nor the DocInfo row can be keyed, so nothing is
		// written.
		if (discussionInfo.GouopID == null)
			return;
		ChatInfoContract ChatInfo = new ChatInfoContract();
		ChatInfo.ChatID = discussionInfo.GouopID.UID;
		ChatInfo.ChatName = discussionInfo.GouopID.Name;
		ChatInfo.Users = discussionInfo.Users;
		ChatInfo.SuperManager = discussionInfo.SuperManager;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A fixed contact time is set for a newly created chat; getDateStr later stores it
			// with ".000" millis, and getLastContractDate treats message times starting with
			// "1986" as no result. The literal always parses, so the empty catch is not reached in
			// practice.
			ChatInfo.ContactTime = sdf.parse("1986-01-01 00:00:00");
		} catch (ParseException e) {
		}

		ChatInfo.LastMessage = lastMsg;

		// An empty Code chooses chat type 2; a non-empty one chooses type 3, which also gets a
		// DocInfo row below.
		if (Utils.isNullOrEmpty(discussionInfo.Code))
			ChatInfo.ChatType = 2; // 讨论组
		else
			ChatInfo.ChatType = 3; // 单据
		// insertChatInfo replaces any existing chat row of the same ID but keeps its unread count.
		insertChatInfo(ChatInfo);
		if (ChatInfo.ChatType == 3) {
			ContentValues ctv = new ContentValues();

			ctv.put("cCode", discussionInfo.Code);
			// cUID is the group UID, which is what getDocContent, getDocChatInfo and
			// updateDocChatInfo look up.
			ctv.put("cUID", discussionInfo.GouopID.UID);
			ctv.put("cContent", discussionInfo.ContentByte);
			ctv.put("cDocType", discussionInfo.DocType);
			ctv.put("cFileName", discussionInfo.FieldName);
			ctv.put("cName", discussionInfo.Name);
			ctv.put("cID", discussionInfo.ID);
			ctv.put("cSummaryInfo", discussionInfo.SummaryInfo);
			ctv.put("dCreateTime", getDateStr(new Date()));
			ctv.put("cCreateBy", discussionInfo.CreateBy);
			ctv.put("cSystemIdentifier", discussionInfo.SystemIdentifier);
			ctv.put("cLocalDisplayName", discussionInfo.GouopID.Name);
			DBAdapter database = getDatabase();
			database.insert("ECE_UTU_DocInfo", null, ctv);
		}

	}

	public void setChatID(String ChatID) {
		chatUID = ChatID;
	}

	public String getChatID() {
		return chatUID;
	}

	/**
	 * Returns null for a null or empty list; otherwise one entry per message in input order, each
	 * being the new row ID or -1 when that UID was already stored.
	 */
	public List<Long> insert(List<ChatMsgContact> msgList) {
		List<Long> returnValue = null;
		if (msgList == null || msgList.size() == 0)
			return returnValue;

		returnValue = new ArrayList<Long>();
		for (ChatMsgContact msg : msgList) {
			// 消息记录去重
			long dbId = insert(msg, false);
			returnValue.add(dbId);
		}

		return returnValue;
	}

	public long insert(ChatMsgContact msg) {
		// 消息记录去重
		return insert(msg, false);

	}
	
	//根据uid删除单条消息
	public void deleteMsgByUID(String uid){
		DBAdapter database = getDatabase();
		String strSql = "delete from ECE_UTU_MsgRecord where cUid=?";
		database.execSQL(strSql, new String[] { uid });
	}

	/**
	 * With isCallBack false, a message whose cUid already exists is not inserted again, but its
	 * chat is still un-hidden and -1 is returned; with true the check is skipped and a row is
	 * always attempted. Otherwise returns the row ID from database.insert.
	 */
	public long insert(ChatMsgContact msg, boolean isCallBack) {
		DBAdapter database = getDatabase();
		// 为false时先按cUid检查消息是否已存在，已存在则不再插入
		if (!isCallBack) {

			String cmd = "select cUid from ECE_UTU_MsgRecord where cUid=?";
			Cursor cursor = database
					.rawQuery(cmd, new String[] { msg.UID });
			if (cursor != null && cursor.moveToFirst())
			{
				cursor.close();
				database.execSQL(
						"update ECE_UTU_ChatInfo set iIsRemove = 0 where cID=?",
						new String[] { msg.ChatID });
				return -1;
			}
			if (cursor != null)
				cursor.close();
		}

		ContentValues ctv = new ContentValues();

		ctv.put("cChatID", msg.ChatID);
		// Defaults the send time to now, writing the value back into the caller's message object.
		if (msg.TimeSended == null)
			msg.TimeSended = new Date();
		// A non-empty TimeSendedStr is stored verbatim; since ordering and range deletes compare
		// these strings as text, it must follow the same format getDateStr produces.
		ctv.put("dTimeSended", Utils.isNullOrEmpty(msg.TimeSendedStr) ? getDateStr(msg.TimeSended)
						: msg.TimeSendedStr);
		ctv.put("cText", msg.Text);
		ctv.put("iMsgType", msg.MsgType);
		ctv.put("iMsgStyle", msg.MsgStyle);
		ctv.put("cToUserID", msg.ToUserID);
		ctv.put("cFromUserID", msg.FromUserID);
		ctv.put("iMessageState", msg.MessageState);
		// The enum ordinal is stored and getChatMsgContact maps it back with values()[n], so
		// reordering MessageSendedStateEnum changes the meaning of stored rows.
		ctv.put("iSendedState", msg.SendedState.ordinal());
		ctv.put("cUid", msg.UID);

		long returnValue = database.insert(tableName, null, ctv);

		// Un-hides the chat in the recent list so a new message makes a removed chat visible
		// again.
		database.execSQL(
				"update ECE_UTU_ChatInfo set iIsRemove = 0 where cID=?",
				new String[] { msg.ChatID });
		return returnValue;
	}

	/**
	 * Returns the number of cached users, or 0 when the cursor is null or empty.
	 */
	public int getPersonCount() {
		int returnValue = 0;
		String cmd = "select count(_id) as userCount from ECE_UTU_User";
		DBAdapter database2 = getDatabase();
		Cursor cursor = database2.rawQuery(cmd, null);
		if (cursor != null && cursor.moveToFirst()) {
			returnValue = cursor.getInt(cursor.getColumnIndex("userCount"));
		}
		return returnValue;
	}

	/**
	 * A non-empty delivery time marks the row as sent and replaces its stored send time; a null or
	 * empty one marks it as failed and keeps the time.
	 */
	public void updateMsgSendedState(long msgID, String deliveryTime) {
		ContentValues ctv = new ContentValues();
		if (!Utils.isNullOrEmpty(deliveryTime)) {
			ctv.put("iSendedState", MessageSendedStateEnum.Sucessed.ordinal());
			ctv.put("dTimeSended", deliveryTime);
		} else {
			ctv.put("iSendedState", MessageSendedStateEnum.fial.ordinal());
		}

		DBAdapter database = getDatabase();

		String whereClauses = "_id=?";
		String[] whereArgs = { String.valueOf(msgID) };
		database.update(tableName, ctv, whereClauses, whereArgs);
	}

	/**
	 * Only rows of this chat still in the Sending state move to failed; rows already sent or
	 * failed are untouched.
	 */
	public void updateMsgSendedStateToFail(String ChatID) {
		ContentValues ctv = new ContentValues();
		ctv.put("iSendedState", MessageSendedStateEnum.fial.ordinal());

		DBAdapter database = getDatabase();

		String whereClauses = "cChatID=? and iSendedState=?";
		String[] whereArgs = { ChatID,
				String.valueOf(MessageSendedStateEnum.Sending.ordinal()) };
		database.update(tableName, ctv, whereClauses, whereArgs);
	}

	public int getShowCount() {
		return showCount;
	}

	public void setShowCount(int value) {
		showCount = value;
	}

	public void setTableName(String tbName) {
		tableName = tbName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Returns null for a null date, so ContentValues stores SQL NULL; otherwise a string with
	 * millisecond precision that sorts in time order.
	 */
	public String getDateStr(Date date) {
		if (date == null)
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateString = sdf.format(date);
		return dateString;
	}

	public void delMsg(long ID) {
		DBAdapter database = getDatabase();
		String whereClauses = "_id=?";
		String[] whereArgs = { Long.toString(ID) };
		database.delete(tableName, whereClauses, whereArgs);
	}

	/**
	 * Both bounds are inclusive and compared as strings, so they must use the stored format to
	 * select the intended range.
	 */
	public void delMsg(String ID, String beginTime, String endTime) {
		DBAdapter database = getDatabase();
		String whereClauses = "cChatID=? and dTimeSended>=? and dTimeSended<=?";
		String[] whereArgs = { ID, beginTime, endTime };
		database.delete(tableName, whereClauses, whereArgs);
	}

	/**
	 * Removes the chat from MessageProcessHelper's request list before deleting its ChatInfo row;
	 * its message rows are kept.
	 */
	public void delChatInfo(String ID) {
		MessageProcessHelper mph = new MessageProcessHelper();
		mph.removeChatIdFromRequerList(ID);
		DBAdapter database = getDatabase();
		String whereClauses = "cID=?";
		String[] whereArgs = { ID };
		database.delete("ECE_UTU_ChatInfo", whereClauses, whereArgs);
	}

	/**
	 * Deletes every message of the current chatUID from tableName.
	 */
	public void delAllMsg() {
		DBAdapter database = getDatabase();
		String whereClauses = "cChatID=?";
		String[] whereArgs = { chatUID };
		database.delete(tableName, whereClauses, whereArgs);
	}

	/**
	 * Loads the newest showCount * Page messages of chatUID, newest first, and resets the chat's
	 * unread count through getData. On any exception it calls itself again, giving up to 10
	 * attempts in all before returning null.
	 */
	public List<ChatMsgContact> initData() {
		List<ChatMsgContact> returnValue = null;
		try {
			// 进行阅读标记
			String cmd = "select distinct cUid,_id, cChatID, dTimeSended, cText,iMsgType,iMsgStyle,cToUserID,cFromUserID ,iMessageState,iSendedState from "
					+ tableName
					+ " where cChatID=?"
					+ " order by dTimeSended desc LIMIT " + (showCount * Page);
			// The single argument array binds both the unread reset and this query, so the query
			// must have exactly one placeholder, the chat ID.
			returnValue = getData(cmd, new String[] { chatUID }, true);
			count = 0;
		} catch (Exception e) {
			count++;
			if (count < 10) {
				returnValue = initData();
			} else {
				count = 0;
				returnValue = null;
			}
		}
		return returnValue;
	}

	/**
	 * The argument is matched against the _id column; state 1 is the value getReadedAudioMsgs
	 * filters on.
	 */
	public void updateMessageState(String UUID) {
		ContentValues ctv = new ContentValues();
		ctv.put("iMessageState", 1);

		DBAdapter database = getDatabase();
		String whereClauses = "_id=?";
		String[] whereArgs = { UUID };
		database.update(tableName, ctv, whereClauses, whereArgs);
	}

	/**
	 * Returns the cText of messages with style 2 and state 1 in the inclusive time range of one
	 * chat; an empty list when the cursor is null or nothing matches.
	 */
	public List<String> getReadedAudioMsgs(String ChatID, String beginTime,
			String endTime) {
		List<String> returnValue = new ArrayList<String>();
		DBAdapter database = getDatabase();
		String cmd = "select cText from ECE_UTU_MsgRecord where cChatID=? and dTimeSended>=? and dTimeSended<=? and iMessageState=1 and iMsgStyle =2";
		Cursor cursor = database.rawQuery(cmd, new String[] { ChatID,
				beginTime, endTime });
		if (cursor == null)
			return returnValue;
		while (cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex("cText");
			String text = cursor.getString(columnIndex);

			returnValue.add(text);
		}
		return returnValue;
	}

	/**
	 * Returns 0 when the chat has no row or its name is empty.
	 */
	public int getUnReadMsgCount(String itemChatID) {
		int returnValue = 0;
		String cmd = "select iUnRead from ECE_UTU_ChatInfo where cID=? and cName!=''";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { itemChatID });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("iUnRead");
				returnValue = cursor.getInt(columnIndex);
			}
			cursor.close();
		}
		return returnValue;
	}

	/**
	 * Of up to showCount messages older than timeSended, sorted newest first, the first one's _id
	 * is returned, that is the latest message before that time; -1 when there is none.
	 */
	public long getPreData(Date timeSended) {
		long returnValue = -1;
		String cmd = "select _id from " + tableName + " where cChatID=?"
				+ " and dTimeSended < '" + getDateStr(timeSended)
				+ "' order by dTimeSended desc LIMIT " + showCount;
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatUID });

		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("_id");
			returnValue = cursor.getLong(columnIndex);
			cursor.close();
		}
		return returnValue;
	}

	/**
	 * Returns this chat's messages later than timeSended and with a larger _id, newest first, and
	 * resets the chat's unread count.
	 */
	public List<ChatMsgContact> getNextData(Date timeSended, long id) {
		String cmd = "select distinct cUid,_id, cChatID, dTimeSended, cText,iMsgType,iMsgStyle,cToUserID,cFromUserID ,iMessageState,iSendedState from "
				+ tableName
				+ " where cChatID=?"
				+ " and dTimeSended > '"
				+ getDateStr(timeSended)
				+ "' and _id >'"
				+ String.valueOf(id) + "' order by dTimeSended desc ";

		List<ChatMsgContact> returnValue = getData(cmd,
				new String[] { chatUID }, true);
		return returnValue;
	}

	private List<ChatMsgContact> getData(String cmd, String[] strs) {
		return getData(cmd, strs, false);
	}

	/**
	 * The unread reset runs before the query and reuses strs, so strs[0] must be the chat ID.
	 * Returns null only when the cursor is null, otherwise a possibly empty list.
	 */
	private List<ChatMsgContact> getData(String cmd, String[] strs,
			Boolean setUnReadToZero) {
		List<ChatMsgContact> returnValue = null;
		DBAdapter database = getDatabase();

		// 进行阅读标记

		if (setUnReadToZero) {
			database.execSQL(
					"update ECE_UTU_ChatInfo set iUnRead = 0 where cID=?", strs);
		}

		Cursor cursor = database.rawQuery(cmd, strs);

		if (cursor != null) {
			returnValue = new ArrayList<ChatMsgContact>();
			while (cursor.moveToNext()) {
				ChatMsgContact msg = getChatMsgContact(cursor);
				returnValue.add(msg);
			}
			cursor.close();
		}
		return returnValue;
	}

	/**
	 * 根据关键字查询人员
	 * 
	 * @param key
	 * @return
	 */
	public List<PersonInfo> queryPersonInfo(String key) {
		return queryPersonInfo(key, false);
	}

	/**
	 * Matches the key as a substring of name, code, department, email or phone, capped at 100
	 * rows; isOperator adds iUserType = 0. Java concatenation turns a null key into the pattern
	 * "%null%". The rows are then reordered by ComparatorPerson, and on an exception the rows read
	 * so far are still sorted and returned.
	 */
	public List<PersonInfo> queryPersonInfo(String key, Boolean isOperator) {
		List<PersonInfo> returnList = new ArrayList<PersonInfo>();
		DBAdapter database = getDatabase();
		try {
			String cmd = "";
			String pattern = "%" + key + "%";
			String[] args = new String[] { pattern, pattern, pattern, pattern, pattern };
			if (isOperator) {
				cmd = "select * from ECE_UTU_User"
						+ " where (cName like ?"
						+ " or  cCode like ?"
						+ " or  cDept like ?"
						+ " or  cEmail like ?"
						+ " or  cPhone like ?"
						+ ") and iUserType = 0 order by cName limit 100";
			} else {
				cmd = "select * from ECE_UTU_User" + " where cName like ?"
						+ " or  cCode like ?"
						+ " or  cDept like ?"
						+ " or  cEmail like ?"
						+ " or  cPhone like ?"
						+ " order by cName limit 100";
			}

			Cursor cursor = database.rawQuery(cmd, args);
			if (cursor != null) {

				while (cursor.moveToNext()) {
					PersonInfo model = new PersonInfo();
					model.UserId = cursor.getString(cursor
							.getColumnIndex("cID"));
					model.UserCode = cursor.getString(cursor
							.getColumnIndex("cCode"));
					model.UserName = cursor.getString(cursor
							.getColumnIndex("cName"));
					model.Dept = cursor.getString(cursor
							.getColumnIndex("cDept"));
					model.DeptCode = cursor.getString(cursor
							.getColumnIndex("cDeptCode"));
					model.UserEmail = cursor.getString(cursor
							.getColumnIndex("cEmail"));
					model.Phone = cursor
							.getString(cursor.getColumnIndex("cPhone"));
					model.JobRank = cursor.getString(cursor
							.getColumnIndex("cJobBank"));
					model.SystemCode = cursor.getString(cursor
							.getColumnIndex("cSystemCode"));
					model.Additional = cursor.getString(cursor
							.getColumnIndex("cAdditional"));
					byte[] infos = cursor.getBlob(cursor
							.getColumnIndex("imgAdditional"));
					if (infos != null && infos.length > 0) {
						AdditionalInfosContacts addition = ContractBase
								.getInstance(AdditionalInfosContacts.class,
										infos);
						if (addition != null
								&& addition.AdditionalInfos != null)
							model.AdditionalInfos = addition.AdditionalInfos;
					}
					int usertype = cursor.getInt(cursor
							.getColumnIndex("iUserType"));

					// Stored type 0 maps to Operator and any other value to Personal, mirroring
					// insertUserInfo, which writes 0 for Operator or a null type.
					if (usertype == 0) {
						model.UserType = UserTypeEnum.Operator;
					} else {
						model.UserType = UserTypeEnum.Personal;
					}
					model.CustomInfo = new PersonCustomInfo();
					model.CustomInfo.PhotoName = cursor.getString(cursor
							.getColumnIndex("cPhotoName"));
					model.CustomInfo.PhotoType = cursor.getInt(cursor
							.getColumnIndex("iPhotoType"));

					// This second object replaces model.CustomInfo below, so it is what callers
					// get: the stored photo when a name exists, while Personal users always get
					// type 0 and "portrait_personal".
					PersonCustomInfo customInfo = new PersonCustomInfo();
					String photoname = cursor.getString(cursor
							.getColumnIndex("cPhotoName"));
					if (!Utils.isNullOrEmpty(photoname)) {
						customInfo.PhotoName = photoname;
						customInfo.PhotoType = cursor.getInt(cursor
								.getColumnIndex("iPhotoType"));
					}
					if (model.UserType == UserTypeEnum.Personal) {
						customInfo.PhotoType = 0;
						customInfo.PhotoName = "portrait_personal";
					}
					model.CustomInfo = customInfo;

					String d = cursor.getString(cursor
							.getColumnIndex("dModifyTime"));
					// An unparsable modify time leaves ModifyTime null instead of failing the row.
					if (d != null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.SSS");
						try {

							model.ModifyTime = sdf.parse(d);
						} catch (ParseException e) {
						}
					}

					returnList.add(model);
				}

			}
			if (cursor != null)
				cursor.close();
			ComparatorPerson comparator = new ComparatorPerson();

			Collections.sort(returnList, comparator);

		} catch (Exception e) {
			e.toString();
			ComparatorPerson comparator = new ComparatorPerson();
			Collections.sort(returnList, comparator);
		}
		return returnList;
	}

	/**
	 * 根据USERID查询人员
	 * 
	 * @param userID
	 * @return
	 */
	public PersonInfo getPersonInfo(String userID) {

		// Returns null for an empty ID, no matching row or any exception while reading.
		PersonInfo user = null;
		if (Utils.isNullOrEmpty(userID))
			return user;
		DBAdapter database = getDatabase();
		try {
			String cmd = "select * from ECE_UTU_User"
					+ " where cID=?";
			Cursor cursor = database.rawQuery(cmd, new String[] { userID });
			if (cursor != null && cursor.moveToFirst()) {
				user = new PersonInfo();
				user.UserId = cursor.getString(cursor.getColumnIndex("cID"));
				user.UserCode = cursor
						.getString(cursor.getColumnIndex("cCode"));
				user.UserName = cursor
						.getString(cursor.getColumnIndex("cName"));
				user.Dept = cursor.getString(cursor.getColumnIndex("cDept"));
				user.DeptCode = cursor.getString(cursor
						.getColumnIndex("cDeptCode"));
				user.UserEmail = cursor.getString(cursor
						.getColumnIndex("cEmail"));
				user.Phone = cursor.getString(cursor.getColumnIndex("cPhone"));
				user.SystemCode = cursor.getString(cursor
						.getColumnIndex("cSystemCode"));
				user.JobRank = cursor.getString(cursor.getColumnIndex("cJobBank"));
				user.Additional = cursor.getString(cursor
						.getColumnIndex("cAdditional"));
				user.CustomInfo = new PersonCustomInfo();
				user.CustomInfo.PhotoName = cursor.getString(cursor
						.getColumnIndex("cPhotoName"));

				byte[] infos = cursor.getBlob(cursor
						.getColumnIndex("imgAdditional"));
				if (infos != null && infos.length > 0) {
					AdditionalInfosContacts addition = ContractBase
							.getInstance(AdditionalInfosContacts.class, infos);
					if (addition != null && addition.AdditionalInfos != null)
						user.AdditionalInfos = addition.AdditionalInfos;
				}
				int usertype = cursor.getInt(cursor
						.getColumnIndex("iUserType"));

				if (usertype == 0) {
					user.UserType = UserTypeEnum.Operator;
				} else {
					user.UserType = UserTypeEnum.Personal;
				}

				user.CustomInfo.PhotoType = cursor.getInt(cursor
						.getColumnIndex("iPhotoType"));

				PersonCustomInfo customInfo = new PersonCustomInfo();
				String photoname = cursor.getString(cursor
						.getColumnIndex("cPhotoName"));
				if (!Utils.isNullOrEmpty(photoname)) {
					customInfo.PhotoName = photoname;
					customInfo.PhotoType = cursor.getInt(cursor
							.getColumnIndex("iPhotoType"));
				}
				if (user.UserType == UserTypeEnum.Personal) {
					customInfo.PhotoType = 0;
					customInfo.PhotoName = "portrait_personal";
				}
				user.CustomInfo = customInfo;
				String d = cursor.getString(cursor
						.getColumnIndex("dModifyTime"));
				if (d != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					try {

						user.ModifyTime = sdf.parse(d);
					} catch (ParseException e) {
					}
				}

			}
			if (cursor != null)
				cursor.close();

		} catch (Exception e) {
			
			e.printStackTrace();
			Log.d("ChatData", e.getMessage());
			user = null;
		}
		
		return user;
	}

	/**
	 * Matches chat names as a substring, excludes type 1, and takes the 20 rows with the newest
	 * stored contact time; getLastMessage then overwrites LastMessage and ContactTime from the
	 * chat's latest message.
	 */
	public List<ChatInfoContract> queryChatInfos(String key) {
		List<ChatInfoContract> returnList = new ArrayList<ChatInfoContract>();
		String cmd = "select * from ECE_UTU_ChatInfo"
				+ " where cName like ?"
				+ " and iChatType!=1"
				+ " order by tContactTime desc LIMIT 20";
		DBAdapter database = getDatabase();
		try {
			Cursor cursor = database.rawQuery(cmd, new String[] { "%" + key + "%" });
			if (cursor != null) {

				while (cursor.moveToNext()) {
					ChatInfoContract model = new ChatInfoContract();
					model.ChatID = cursor.getString(cursor
							.getColumnIndex("cID"));
					model.ChatName = cursor.getString(cursor
							.getColumnIndex("cName"));
					model.setUsers(cursor.getString(cursor
							.getColumnIndex("cUsers")));
					model.setUsersRoles(cursor.getString(cursor
							.getColumnIndex("cUserRoles")));
					model.LastMessage = cursor.getString(cursor
							.getColumnIndex("cLastMessage"));
					model.ChatType = cursor.getInt(cursor
							.getColumnIndex("iChatType"));
					model.UnReadMsgCount = cursor.getInt(cursor
							.getColumnIndex("iUnRead"));

					String contactTime = cursor.getString(cursor
							.getColumnIndex("tContactTime"));
					try {

						model.ContactTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.SSS").parse(contactTime);
					} catch (ParseException e) {
					}
					getLastMessage(model, database);

					returnList.add(model);
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return returnList;
	}

	/**
	 * Only types 2 and 3 are returned, type 2 first, at most 100; only ID, name and type are
	 * filled.
	 */
	public List<ChatInfoContract> queryChatInfosByKey(String key) {
		
		List<ChatInfoContract> returnList = new ArrayList<ChatInfoContract>();
		String strSql = "select * from ECE_UTU_ChatInfo"
				+ " where cName like ?"
				+ " and (iChatType=2 or iChatType =3) order by iChatType asc limit 100";

		DBAdapter database = getDatabase();
		try {
			Cursor cursor = database.rawQuery(strSql, new String[] { "%" + key + "%" });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ChatInfoContract model = new ChatInfoContract();
					model.ChatID = cursor.getString(cursor
							.getColumnIndex("cID"));
					model.ChatName = cursor.getString(cursor
							.getColumnIndex("cName"));
					model.ChatType = cursor.getInt(cursor
							.getColumnIndex("iChatType"));

					returnList.add(model);
				} while (cursor.moveToNext());

			}
			cursor.close();
		} catch (Exception e) {
		}
		return returnList;
	}

	/**
	 * 插入用户信息
	 * 
	 * @param info
	 */
	public void insertUserInfo(PersonInfo info) {
		// Insert-only: an existing cID leaves the stored row unchanged, while updateUserInfo
		// overwrites it.
		DBAdapter db = getDatabase();
		Cursor cursor = db.rawQuery("select cID from ECE_UTU_User where cID = ?",
				new String[] { info.UserId });
		if (cursor != null && cursor.getCount() > 0) {

		} else {

			ContentValues ctv = new ContentValues();
			ctv.put("cID", info.UserId);
			ctv.put("cName", info.UserName);
			ctv.put("cDept", info.Dept);
			ctv.put("cEmail", info.UserEmail);
			ctv.put("cCode", info.UserCode);
			ctv.put("cPhone", info.Phone);
			ctv.put("cDeptCode", info.DeptCode);
			ctv.put("cSystemCode", info.SystemCode);
			ctv.put("cAdditional", info.Additional);
			ctv.put("cJobBank", info.JobRank);
			ctv.put("dModifyTime", getDateStr(info.ModifyTime));
			// A null UserType is stored as 0, the same as Operator.
			if (info.UserType != null && info.UserType != UserTypeEnum.Operator) {
				ctv.put("iUserType", 1);
			} else {
				ctv.put("iUserType", 0);
			}
			AdditionalInfosContacts contactInfosContacts = info
					.getAdditionalInfosContacts();
			if (contactInfosContacts != null)
				ctv.put("imgAdditional", contactInfosContacts.serialize());
			// Creates an empty CustomInfo on the caller's object so the photo columns receive its
			// default values.
			if (info.CustomInfo == null)
				info.CustomInfo = new PersonCustomInfo();
			ctv.put("iPhotoType", info.CustomInfo.PhotoType);
			ctv.put("cPhotoName", info.CustomInfo.PhotoName);
			db.insert("ECE_UTU_User", null, ctv);
		}
	}

	/**
	 * Upsert by cID. cSystemCode and cCode come from parsing UserId with UserIDInfo, not from
	 * info.UserCode; photo columns are written only when CustomInfo is present, so an update
	 * without it keeps the stored photo.
	 */
	public void updateUserInfo(PersonInfo info) {
		if (Utils.isNullOrEmpty(info.UserId))
			return;
		ContentValues ctv = new ContentValues();
		ctv.put("cName", info.UserName);
		ctv.put("cDept", info.Dept);
		ctv.put("cEmail", info.UserEmail);
		ctv.put("cPhone", info.Phone);
		ctv.put("cDeptCode", info.DeptCode);
		ctv.put("cAdditional", info.Additional);
		ctv.put("cJobBank", info.JobRank);
		UserIDInfo uInfo = UserIDInfo.parse(info.UserId);
		ctv.put("cSystemCode", uInfo.getSystemCode());
		ctv.put("cCode", uInfo.getUserCode());
		if (info.UserType != null && info.UserType != UserTypeEnum.Operator) {
			ctv.put("iUserType", 1);
		} else {
			ctv.put("iUserType", 0);
		}
		AdditionalInfosContacts contactInfosContacts = info
				.getAdditionalInfosContacts();
		if (contactInfosContacts != null)
			ctv.put("imgAdditional", contactInfosContacts.serialize());
		if (info.CustomInfo != null) {
			ctv.put("iPhotoType", info.CustomInfo.PhotoType);
			ctv.put("cPhotoName", info.CustomInfo.PhotoName);
		}
		ctv.put("dModifyTime", getDateStr(info.ModifyTime));
		DBAdapter db = getDatabase();
		try {
			Cursor cursor = db.rawQuery(
					"select cID from ECE_UTU_User where cID = ?",
					new String[] { info.UserId });
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null)
					cursor.close();
				// cID goes in only on the insert path; the update path matches on it in the where
				// clause instead.
				ctv.put("cID", info.UserId);
				db.insert("ECE_UTU_User", null, ctv);
			} else {
				if (cursor != null)
					cursor.close();
				db.update("ECE_UTU_User", ctv, "cID = ?",
						new String[] { info.UserId });
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 修改人员信息列表
	 * @param userList
	 */
	public void updatePersonInfoList(List<PersonInfo> userList) {
		// Applies the updateUserInfo upsert to each user inside one transaction. Per-user
		// exceptions are caught inside the loop, so a failing user is skipped and the others still
		// commit; an exception outside the loop ends the transaction without
		// setTransactionSuccessful and rolls back.
		DBAdapter db = getDatabase();
		try {
			// 手动管理事务
			db.beginTransaction();

			ContentValues ctv = new ContentValues();

			for (PersonInfo info : userList) {

				// ctv is shared across iterations; clearing stops the previous user's cID or photo
				// columns from being written into the next user's row.
				ctv.clear();

				ctv.put("cName", info.UserName);
				ctv.put("cDept", info.Dept);
				ctv.put("cEmail", info.UserEmail);
				ctv.put("cPhone", info.Phone);
				ctv.put("cDeptCode", info.DeptCode);
				ctv.put("cAdditional", info.Additional);
				UserIDInfo uInfo = UserIDInfo.parse(info.UserId);
				ctv.put("cSystemCode", uInfo.getSystemCode());
				ctv.put("cJobBank", info.JobRank);
				ctv.put("cCode", uInfo.getUserCode());
				if (info.UserType != null && info.UserType != UserTypeEnum.Operator) {
					ctv.put("iUserType", 1);
				} else {
					ctv.put("iUserType", 0);
				}
				AdditionalInfosContacts contactInfosContacts = info.getAdditionalInfosContacts();
				if (contactInfosContacts != null)
					ctv.put("imgAdditional", contactInfosContacts.serialize());
				if (info.CustomInfo != null) {
					ctv.put("iPhotoType", info.CustomInfo.PhotoType);
					ctv.put("cPhotoName", info.CustomInfo.PhotoName);
				}
				ctv.put("dModifyTime", getDateStr(info.ModifyTime));

				try {
					Cursor cursor = db.rawQuery(
							"select cID from ECE_UTU_User where cID = ?",
							new String[] { info.UserId });
					if (cursor == null || cursor.getCount() == 0) {
						if (cursor != null)
							cursor.close();
						ctv.put("cID", info.UserId);
						db.insert("ECE_UTU_User", null, ctv);
					} else {
						if (cursor != null)
							cursor.close();
						db.update("ECE_UTU_User", ctv, "cID = ?",
								new String[] { info.UserId });
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}	

			// 设置事务处理成功，不设置会自动回滚不提交
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// 处理完成
			db.endTransaction();
		}
	}

	/**
	 * 修改用户自定义的属性
	 * 
	 * @param userID
	 * @param customInfo
	 * @param timestamp
	 */
	public void updatePersonCustomInfo(String userID,
			PersonCustomInfo customInfo, Date timestamp) {
		// Rewrites only the photo columns and modify time of an existing user; nothing is inserted
		// when no row matches.
		if (Utils.isNullOrEmpty(userID) || customInfo == null)
			return;
		ContentValues ctv = new ContentValues();
		ctv.put("iPhotoType", customInfo.PhotoType);
		ctv.put("cPhotoName", customInfo.PhotoName);
		ctv.put("dModifyTime", getDateStr(timestamp));

		try {
			DBAdapter db = getDatabase();
			db.update("ECE_UTU_User", ctv, "cID = ?", new String[] { userID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the columns selected by the paging queries; an unparsable dTimeSended leaves
	 * TimeSended null.
	 */
	private ChatMsgContact getChatMsgContact(Cursor cursor) {
		ChatMsgContact msg = new ChatMsgContact();

		msg.Id = cursor.getLong(cursor.getColumnIndex("_id"));
		msg.ChatID = cursor.getString(cursor.getColumnIndex("cChatID"));

		String timeSendStr = cursor
				.getString(cursor.getColumnIndex("dTimeSended"));
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			msg.TimeSended = sdf.parse(timeSendStr);
		} catch (Exception e) {
		}

		msg.Text = cursor.getString(cursor.getColumnIndex("cText"));
		msg.MsgType = cursor.getInt(cursor.getColumnIndex("iMsgType"));
		msg.MsgStyle = cursor.getInt(cursor.getColumnIndex("iMsgStyle"));
		msg.ToUserID = cursor.getString(cursor.getColumnIndex("cToUserID"));
		msg.FromUserID = cursor.getString(cursor.getColumnIndex("cFromUserID"));
		msg.MessageState = cursor
				.getInt(cursor.getColumnIndex("iMessageState"));
		// Turns the stored ordinal back into the enum; it matches only while the enum order is the
		// one used when the row was written.
		msg.SendedState = MessageSendedStateEnum.values()[cursor.getInt(cursor
				.getColumnIndex("iSendedState"))];

		return msg;

	}

	public List<ChatMsgContact> getAnyData() {
		return null;
	}

	/**
	 * Returns the first chat ID of the given type, or "" when none exists.
	 */
	public String getChatID(int chatType) {
		String returnValue = "";
		String cmd = "select cID from ECE_UTU_ChatInfo where iChatType=?";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd,
				new String[] { String.valueOf(chatType) });
		if (cursor != null) {
			if (cursor.moveToFirst())
				returnValue = cursor.getString(0);
			cursor.close();
		}
		return returnValue;
	}

	/**
	 * Returns the ID only when the chat exists with a non-empty cUsers; otherwise null.
	 */
	public String getChatID(String chatID) {
		String returnValue = null;
		String cmd = "select cID from ECE_UTU_ChatInfo where cID=? and cUsers !=''";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatID });
		if (cursor != null && cursor.moveToFirst()) {
			returnValue = cursor.getString(cursor.getColumnIndex("cID"));
			cursor.close();
		}
		return returnValue;
	}

	public boolean isExistChatInfo(String chatID) {
		String cmd = "select cID from ECE_UTU_ChatInfo where cID=?";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatID });
		if (cursor != null && cursor.moveToFirst()) {
			return true;
		}
		return false;
	}

	public void close() {
	}

	/**
	 * Orders the two IDs case-insensitively so both parties get the same key, larger first: ("a",
	 * "b") and ("b", "a") both give "b#a".
	 */
	public String createChatID(String userID, String chatID) {
		if (userID.toLowerCase().compareTo(chatID.toLowerCase()) >= 0) {
			return userID + "#" + chatID;
		} else {
			return chatID + "#" + userID;
		}
	}

	/**
	 * Replaces the chat row: the old row's iUnRead is read, the row is deleted and a new one
	 * inserted with that count; with no old row chat.UnReadMsgCount is used. Columns not set here,
	 * such as iIsRemove, start from their defaults in the new row, and cUsers is left out when
	 * empty.
	 */
	public void insertChatInfo(ChatInfoContract chat) {

		ContentValues ctv = new ContentValues();

		ctv.put("cID", chat.ChatID);
		ctv.put("cName", chat.ChatName);
		if (!Utils.isNullOrEmpty(chat.getUsersStr()))
			ctv.put("cUsers", chat.getUsersStr());
		ctv.put("cUserRoles", chat.getUsersRoleStr());
		ctv.put("tContactTime", getDateStr(chat.ContactTime));
		ctv.put("cLastMessage", chat.LastMessage);
		ctv.put("iChatType", chat.ChatType);
		ctv.put("cSuperManager", chat.SuperManager);

		DBAdapter database = getDatabase();

		String cmd = "select iUnRead from ECE_UTU_ChatInfo where cID=?";
		Cursor cursor = database.rawQuery(cmd,
				new String[] { chat.ChatID });

		int iUnRead = chat.UnReadMsgCount;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				iUnRead = cursor.getInt(cursor.getColumnIndex("iUnRead"));

				String strSql = "delete from ECE_UTU_ChatInfo where cID=?";
				database.execSQL(strSql, new String[] { chat.ChatID });
			}
			cursor.close();
		}

		ctv.put("iUnRead", iUnRead);

		database.insert("ECE_UTU_ChatInfo", null, ctv);

	}

	/**
	 * Returns null when the chat has no row; an empty stored contact time becomes now, and
	 * getLastMessage then replaces LastMessage and ContactTime when the chat has messages.
	 */
	public ChatInfoContract getChatInfo(String chatID) {
		ChatInfoContract returnValue = null;
		String cmd = "select * from ECE_UTU_ChatInfo where cID=?";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatID });
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				returnValue = new ChatInfoContract();
				returnValue.ChatID = cursor.getString(cursor
						.getColumnIndex("cID"));
				returnValue.ChatName = cursor.getString(cursor
						.getColumnIndex("cName"));
				returnValue.setUsers(cursor.getString(cursor
						.getColumnIndex("cUsers")));
				returnValue.setUsersRoles(cursor.getString(cursor
						.getColumnIndex("cUserRoles")));
				returnValue.LastMessage = cursor.getString(cursor
						.getColumnIndex("cLastMessage"));
				returnValue.ChatType = cursor.getInt(cursor
						.getColumnIndex("iChatType"));
				returnValue.UnReadMsgCount = cursor.getInt(cursor
						.getColumnIndex("iUnRead"));
				returnValue.SuperManager = cursor.getString(cursor
						.getColumnIndex("cSuperManager"));
				String contactTime = cursor.getString(cursor
						.getColumnIndex("tContactTime"));
				try {
					if (Utils.isNullOrEmpty(contactTime))
						returnValue.ContactTime = new Date();
					else
						returnValue.ContactTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.SSS").parse(contactTime);
				} catch (ParseException e) {
				}
			}
		}
		if (returnValue != null)
			getLastMessage(returnValue, database);
		cursor.close();

		return returnValue;

	}

	/**
	 * Returns only the ID and member list of the chat, or null when there is no row or reading
	 * fails.
	 */
	public ChatInfoContract getUsers(String chatID) {

		String cmd = "select cUsers from ECE_UTU_ChatInfo where cID=?";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatID });
		try {
			if (cursor != null && cursor.moveToFirst()) {
				ChatInfoContract params = new ChatInfoContract();
				params.ChatID = chatID;
				params.setUsers(cursor.getString(cursor
						.getColumnIndex("cUsers")));
				return params;
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Builds the recent-chat list: chats with a non-empty last message that are not hidden,
	 * ordered by stored tContactTime. getLastMessage then refreshes each entry, and the list is
	 * not re-sorted afterwards.
	 */
	public List<ChatInfoContract> getChatInfos() {
		List<ChatInfoContract> returnList = new ArrayList<ChatInfoContract>();
		String cmd = "select * from ECE_UTU_ChatInfo where cLastMessage !='' and (iIsRemove!=1 or iIsRemove is null)"
				+ " order by tContactTime desc";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, null);

		try {
			while (cursor != null && cursor.moveToNext()) {
				ChatInfoContract model = new ChatInfoContract();
				model.ChatID = cursor.getString(cursor
						.getColumnIndex("cID"));
				model.ChatName = cursor.getString(cursor
						.getColumnIndex("cName"));
				model.setUsers(cursor.getString(cursor
						.getColumnIndex("cUsers")));
				model.setUsersRoles(cursor.getString(cursor
						.getColumnIndex("cUserRoles")));
				model.LastMessage = cursor.getString(cursor
						.getColumnIndex("cLastMessage"));
				model.ChatType = cursor.getInt(cursor
						.getColumnIndex("iChatType"));
				model.UnReadMsgCount = cursor.getInt(cursor
						.getColumnIndex("iUnRead"));
				model.SuperManager = cursor.getString(cursor
						.getColumnIndex("cSuperManager"));
				String contactTime = cursor.getString(cursor
						.getColumnIndex("tContactTime"));
				try {
					model.ContactTime = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS").parse(contactTime);
				} catch (ParseException e) {
				}
				getLastMessage(model, database);
				returnList.add(model);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return returnList;
	}

	/**
	 * Clears the last message and unread count of every chat and empties ECE_UTU_MaMessage,
	 * keeping the message rows; runs without a transaction, so a failure may leave the first step
	 * applied. Returns false on any exception.
	 */
	public boolean deleteAllChatInfo() {
		boolean result = true;
		DBAdapter db = getDatabase();
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put("cLastMessage", "");
			contentValues.put("iUnRead", 0);
			db.update("ECE_UTU_ChatInfo", contentValues,
					"cLastMessage !='' or iUnRead !=0", null);
			db.delete("ECE_UTU_MaMessage", null, null);

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Like deleteAllChatInfo but also deletes every row of tableName, all in one transaction so
	 * the three steps commit together or roll back together.
	 */
	public boolean deleteAllHistory() {
		boolean result = true;
		DBAdapter db = getDatabase();
		try {
			// 手动管理事务
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("cLastMessage", "");
			contentValues.put("iUnRead", 0);
			db.update("ECE_UTU_ChatInfo", contentValues,
					"cLastMessage !='' or iUnRead !=0", null);
			db.delete(tableName, null, null);
			db.delete("ECE_UTU_MaMessage", null, null);
			// 设置事务处理成功，不设置会自动回滚不提交
			db.setTransactionSuccessful();

		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			// 处理完成
			if (db != null)
				db.endTransaction();
		}
		return result;
	}

	/**
	 * 获取最后一条聊天记录
	 * 
	 * @param contact
	 * @param database
	 */
	private void getLastMessage(ChatInfoContract contact, DBAdapter database) {
		String cmd = "select cFromUserID, cText,dTimeSended,iMsgStyle from "
				+ tableName + " where cChatID=?"
				+ " order by dTimeSended desc LIMIT 1";
		if (contact != null) {
			Cursor cursor = database.rawQuery(cmd,
					new String[] { contact.ChatID });
			String userID = null;
			if (cursor != null && cursor.moveToFirst()) {

				String timeSendStr = cursor.getString(cursor
						.getColumnIndex("dTimeSended"));
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					contact.ContactTime = sdf.parse(timeSendStr);
				} catch (Exception e) {
				}
				int msgStyle = cursor.getInt(cursor
						.getColumnIndex("iMsgStyle"));
				if (msgStyle == 0)
					contact.LastMessage = cursor.getString(cursor
							.getColumnIndex("cText"));
				else if (msgStyle == 2) {
					contact.LastMessage = context.getString(R.string.audio);
				} else
					contact.LastMessage = context.getString(R.string.picture);
				userID = cursor.getString(cursor
						.getColumnIndex("cFromUserID"));

			}
			cursor.close();
			if ((contact.ChatType == 2 || contact.ChatType == 3)
					&& userID != null && userID.length() > 0) {
				String sql = "select cName from ECE_UTU_User where cID=?";
				cursor = database.rawQuery(sql, new String[] { userID });
				// Falls back to the user code parsed from the sender ID when the sender is not in
				// the user cache.
				String userName = UserIDInfo.parse(userID).getUserCode();
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						userName = cursor.getString(cursor
								.getColumnIndex("cName"));
					}
					cursor.close();
				}
				contact.LastMessage = userName + ": " + contact.LastMessage;
			}

		}

	}

	/**
	 * 返回最后一条消息的发送时间
	 * 
	 * @return
	 */
	public String getLastContractDate() {

		String cmd = "select dTimeSended from ECE_UTU_MsgRecord"
				+ " order by dTimeSended desc LIMIT 1 ";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, null);

		if (cursor != null && cursor.moveToFirst()) {
			String returnValue = cursor.getString(cursor
					.getColumnIndex("dTimeSended"));
			if (!returnValue.startsWith("1986")) {
				cursor.close();
				return returnValue;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return "";

	}

	/**
	 * Writes only fields that are non-empty or non-null, so a partial contract never blanks stored
	 * columns; the chat is always un-hidden afterwards.
	 */
	public void updateChatInfo(ChatInfoContract chat) {
		if (Utils.isNullOrEmpty(chat.ChatID))
			return;
		ContentValues ctv = new ContentValues();

		if (!Utils.isNullOrEmpty(chat.ChatName))
			ctv.put("cName", chat.ChatName);
		if (!Utils.isNullOrEmpty(chat.getUsersStr()))
			ctv.put("cUsers", chat.getUsersStr());
		if (!Utils.isNullOrEmpty(chat.getUsersRoleStr()))
			ctv.put("cUserRoles", chat.getUsersRoleStr());
		if (chat.ContactTime != null)
			ctv.put("tContactTime", getDateStr(chat.ContactTime));
		if (!Utils.isNullOrEmpty(chat.LastMessage))
			ctv.put("cLastMessage", chat.LastMessage);
		if (!Utils.isNullOrEmpty(chat.SuperManager))
			ctv.put("cSuperManager", chat.SuperManager);

		DBAdapter database = getDatabase();

		String whereClauses = "cID=?";
		String[] whereArgs = { chat.ChatID };

		database.update("ECE_UTU_ChatInfo", ctv, whereClauses, whereArgs);
		database.execSQL("update ECE_UTU_ChatInfo set iIsRemove = 0 where cID=?",
				new String[] { chat.ChatID });
	}

	/**
	 *修改聊天信息列表
	 * 
	 * @param dataList
	 */
	public void updateChatInfoList(List<ContactGroupInfo> dataList) {
		// Updates only cUsers, serialized through ChatInfoContract.getUsersStr; entries with no
		// users are skipped. Everything runs in one transaction, so any exception rolls back every
		// update in the list.
		DBAdapter db = getDatabase();
		try {
			// 手动管理事务
			db.beginTransaction();

			for (ContactGroupInfo chat : dataList) {
				ChatInfoContract chatInfoContract = new ChatInfoContract();
				chatInfoContract.ChatID = chat.ID;
				chatInfoContract.Users = chat.Users;
				ContentValues ctv = new ContentValues();
				String users = chatInfoContract.getUsersStr();
				if (!Utils.isNullOrEmpty(users)) {
					ctv.put("cUsers", chatInfoContract.getUsersStr());

					db.update("ECE_UTU_ChatInfo", ctv, "cID=?",
							new String[] { chatInfoContract.ChatID });
				}
			}

			// 设置事务处理成功，不设置会自动回滚不提交
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			// 处理完成
			db.endTransaction();
		}
	}
	
	/**
	 * Normal groups are stored as type 2 and every other group type as 3; unlike the other
	 * updateChatInfo, iIsRemove is not touched.
	 */
	public void updateChatInfo(ChatSimpleInfoContact chat) {
		if (Utils.isNullOrEmpty(chat.ChatID))
			return;
		ContentValues ctv = new ContentValues();

		if (!Utils.isNullOrEmpty(chat.getUsersStr()))
			ctv.put("cUsers", chat.getUsersStr());
		if (!Utils.isNullOrEmpty(chat.ChatName))
			ctv.put("cName", chat.ChatName);
		if (chat.GroupType == GroupTypeEnum.Normal)
			ctv.put("iChatType", 2);
		else
			ctv.put("iChatType", 3);
		

		DBAdapter database = getDatabase();

		String whereClauses = "cID=?";
		String[] whereArgs = { chat.ChatID };

		database.update("ECE_UTU_ChatInfo", ctv, whereClauses, whereArgs);
	}

	/**
	 * Overwrites the text of the message row with this _id; other columns are unchanged.
	 */
	public void updateMsgText(long ID, String text) {
		ContentValues ctv = new ContentValues();

		ctv.put("cText", text);

		DBAdapter database = getDatabase();

		String whereClauses = "_id=?";
		String[] whereArgs = { String.valueOf(ID) };

		database.update(tableName, ctv, whereClauses, whereArgs);
	}

	/**
	 * Copies the newest message's send time and text into the chat row, replacing "UTUImage:" and
	 * "UTUAudio:" texts with the localized picture and audio labels; nothing changes when the chat
	 * has no messages.
	 */
	public void updateChatContactTime(String chatID) {

		String cmd = "select * from ECE_UTU_MsgRecord where cChatID=?"
				+ " order by dTimeSended desc LIMIT 1";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, new String[] { chatID });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String text = cursor.getString(cursor.getColumnIndex("cText"));
				String contractDate = cursor.getString(cursor
						.getColumnIndex("dTimeSended"));

				if (text.startsWith("UTUImage:")) {
					text = context.getString(R.string.picture);
				}
				if (text.startsWith("UTUAudio:")) {
					text = context.getString(R.string.audio);
				}
				ContentValues ctv = new ContentValues();
				ctv.put("tContactTime", contractDate);
				ctv.put("cLastMessage", text);
				database.update("ECE_UTU_ChatInfo", ctv, "cID=?",
						new String[] { chatID });
			}
			cursor.close();
		}
	}

	/**
	 * With no chat row, a type 2 row named by R.string.discuss is created and its unread count is
	 * set to 1 when count > 0, otherwise 0, not to count itself. With an existing row the count is
	 * added: 3 plus 5 gives 8.
	 */
	public void addUnReadCount(String chatID, int count) {
		DBAdapter db = getDatabase();
		Cursor cursor = db.rawQuery(
				"select cID from ECE_UTU_ChatInfo where cID=?",
				new String[] { chatID });
		if (cursor != null && !cursor.moveToFirst()) {
			ContentValues ctv = new ContentValues();
			ctv.put("cID", chatID);
			if (count > 0)
				ctv.put("iUnRead", 1);
			else
				ctv.put("iUnRead", 0);
			ctv.put("cName", context.getString(R.string.discuss));
			ctv.put("iChatType", 2);
			
			db.insert("ECE_UTU_ChatInfo", null, ctv);
			cursor.close();
		} else {
			db.execSQL("update ECE_UTU_ChatInfo set iUnRead = iUnRead +"
					+ String.valueOf(count) + " where cID=?",
					new String[] { chatID });

		}

	}

	/**
	 * Subtracts without a lower bound, e.g. 2 - 5 leaves -3; getAllUnreadCount only sums rows
	 * above 0.
	 */
	public void removeUnReadCount(String chatID, int count) {
		DBAdapter db = getDatabase();
		db.execSQL("update ECE_UTU_ChatInfo set iUnRead = iUnRead -"
				+ String.valueOf(count) + " where cID=?",
				new String[] { chatID });
	}

	/**
	 * 将聊天信息从聊天列表中移除，只是不显示而已
	 * @param chatID
	 */
	public void removeRecentChatInfo(String chatID) {
		// iIsRemove = 1 hides the chat from getChatInfos and getAllUnreadCount while keeping its
		// messages; if the ID is a key of MaAppList.AppIDMap, that app's MaMessage rows are
		// deleted too. Exceptions are logged and swallowed.
		DBAdapter db = getDatabase();
		try {
			db.execSQL("update ECE_UTU_ChatInfo set iIsRemove = 1 where cID=?",
					new String[] { chatID });
			
			if (MaAppList.AppIDMap.get(chatID) != null) {
				MaMessageData mmd = new MaMessageData(context);

				mmd.deleteMaMessage(chatID, null);
			}
		} catch (Exception e) {
			Log.d("removeRecentChatInfo", e.getMessage());
		}
	}

	/**
	 * Sets the unread count directly, replacing the stored value instead of adding to it.
	 */
	public void setUnReadCount(String chatID, int count) {
		DBAdapter db = getDatabase();
		db.execSQL("update ECE_UTU_ChatInfo set iUnRead = " + String.valueOf(count)
				+ " where cID=?", new String[] { chatID });

	}

	/**
	 * Sums unread counts above 0 over at most the 20 most recently contacted visible, named chats
	 * that have a last message, e.g. counts 2, 0 and 5 give 7.
	 */
	public int getAllUnreadCount() {
		int returnValue = 0;
		String cmd = "select iUnRead from ECE_UTU_ChatInfo where iUnRead>0 and cLastMessage !='' and cName !='' and (iIsRemove!=1 or iIsRemove is null)"
				+ " order by tContactTime desc LIMIT 20";
		DBAdapter database = getDatabase();
		Cursor cursor = database.rawQuery(cmd, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					returnValue += cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return returnValue;
	}

	/**
	 * Sorts Operator users before all others; within a group it compares GB2312 bytes of the
	 * names, then the shorter name first when one is a prefix of the other.
	 */
	public class ComparatorPerson implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			int leftFlag = -1;
			int rightFlag = 1;
			PersonInfo user0 = (PersonInfo) arg0;
			PersonInfo user1 = (PersonInfo) arg1;

			if (user0.UserType == UserTypeEnum.Operator
					&& user1.UserType != UserTypeEnum.Operator)
				return leftFlag;
			if (user0.UserType != UserTypeEnum.Operator
					&& user1.UserType == UserTypeEnum.Operator)
				return rightFlag;

			// 按拼音排序
			try {
				// Java bytes are signed, so GB2312 double-byte characters (lead bytes 0xA1 and
				// above, e.g. 0xB0 = -80) sort before ASCII letters such as 'A' = 65.
				byte[] bytes1 = user0.UserName.getBytes("GB2312");
				byte[] bytes2 = user1.UserName.getBytes("GB2312");
				int length = Math.min(bytes1.length, bytes2.length);
				for (int i = 0; i < length; i++) {
					if (bytes1[i] < bytes2[i]) {
						return leftFlag;
					} else if (bytes1[i] > bytes2[i]) {
						return rightFlag;
					}
				}
				return bytes1.length - bytes2.length;

			} catch (UnsupportedEncodingException e) {
				// If GB2312 is unavailable, names are treated as equal and keep their order within
				// the type groups.
				return 0;
			}
		}

	}
}
