/*
 * Reads discussion and document-discussion chats from ECE_UTU_ChatInfo through the adapter from
 * DataAccessBase. Results come as flat lists, counts, ID lists, keyword matches, or
 * department-shaped groups with member details. Members come from the comma-separated cUsers text,
 * and ChatData resolves each ID. The list and group readers gather chat IDs that have no members
 * into requestList, which lasts as long as the instance. They then pass that list to
 * UpdateDiscussionInfoThread, whose run asks the group manager for chat info on those IDs.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscussionGroupData extends DataAccessBase {
	Context context;

	/**
	 * iChatType values: 2 for discussion chats and 3 for document discussions, as the public
	 * wrappers below pair them.
	 */
	private static final int CHATTYPE_DIS = 2;
	private static final int CHATTYPE_DOC = 3;

	private DBAdapter database;
	private DBAdapter adapter;

	public DiscussionGroupData(Context context) {
		super(context);
		this.context = context;
		requestList = new ArrayList<String>();

	}

	/**
	 * Grows across calls and is not cleared in this class. Each UpdateDiscussionInfoThread gets
	 * this same list object, so IDs added later are visible to a runnable that has not yet run.
	 */
	private List<String> requestList;

	/**
	 * Rows are sorted by cName. Each chat's Users is checked after setUsers parses cUsers, and a
	 * chat with no users is queued once in requestList. No try surrounds the query, so a database
	 * error reaches the caller.
	 */
	private List<ChatInfoContract> getDiscussList(int chatType) {
		database = getDatabase();
		List<ChatInfoContract> list = new ArrayList<ChatInfoContract>();
		String command = "select cID, cName, cUsers from ECE_UTU_ChatInfo where iChatType=? order by cName";
		Cursor cursor = database.rawQuery(command,
				new String[] { String.valueOf(chatType) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("cID");
				int nameIndex = cursor.getColumnIndex("cName");
				int usersIndex = cursor.getColumnIndex("cUsers");
				do {
					ChatInfoContract discuss = new ChatInfoContract();
					discuss.ChatID = cursor.getString(idIndex);
					discuss.ChatName = cursor.getString(nameIndex);
					discuss.setUsers(cursor.getString(usersIndex));
					if (discuss.Users.size() == 0
							&& !requestList.contains(discuss.ChatID)) {
						requestList.add(discuss.ChatID);
					}
					list.add(discuss);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Fires when this call or any earlier one queued an ID, so the whole gathered list is
		// requested again.
		if (requestList.size() > 0) {
			Utils.getTherad(new UpdateDiscussionInfoThread(context, requestList));
		}
		return list;
	}

	private int getDiscussCount(int chatType) {
		database = getDatabase();
		int count = 0;
		String command = "select count(cID) from ECE_UTU_ChatInfo where iChatType=? ";
		Cursor cursor = database.rawQuery(command,
				new String[] { String.valueOf(chatType) });
		if (cursor != null) {
			// count(cID) always returns one row, 0 when no chat matches. A null cursor also leaves
			// the result at 0.
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Turns each chat into a department entry: chat ID into Code, name into Name, members into
	 * Persons, and their number into UserCount. For example, cUsers "a,b" gives two PersonInfo and
	 * UserCount 2. Empty cUsers gives 0 and queues the ID.
	 */
	private DeptInfosContract getDiscussOrg(int chatType) {
		database = getDatabase();
		DeptInfosContract discussOrg = new DeptInfosContract();
		List<DeptInfo> disList = new ArrayList<DeptInfo>();
		String command = "select cID, cName, cUsers from ECE_UTU_ChatInfo where iChatType=? order by cName";
		Cursor cursor = database.rawQuery(command,
				new String[] { String.valueOf(chatType) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("cID");
				int nameIndex = cursor.getColumnIndex("cName");
				int usersIndex = cursor.getColumnIndex("cUsers");
				do {
					DeptInfo perdept = new DeptInfo();
					DepartmentInfo dept = new DepartmentInfo();
					dept.Code = cursor.getString(idIndex);
					dept.Name = cursor.getString(nameIndex);
					perdept.Dept = dept;
					perdept.Persons = getUsers(cursor.getString(usersIndex));
					perdept.Dept.UserCount = perdept.Persons.size();
					if (perdept.Dept.UserCount == 0
							&& !requestList.contains(dept.Code)) {
						requestList.add(dept.Code);
					}
					disList.add(perdept);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		discussOrg.DeptInfos = disList;
		// createTiem records when this snapshot was built.
		discussOrg.createTiem = new Date();
		if (requestList.size() > 0) {
			Utils.getTherad(new UpdateDiscussionInfoThread(context, requestList));
		}
		return discussOrg;
	}

	/**
	 * 根据关键字模糊过滤讨论组名称
	 * 
	 * @param chatType
	 *            类型，讨论、文档
	 * @param keyword
	 *            关键字
	 * @return
	 */
	public List<ChatInfoContract> queryDiscussListByKeyword(int chatType,
			String keyword) {
		database = getDatabase();
		List<ChatInfoContract> list = new ArrayList<ChatInfoContract>();
		String command = "select cID, cName from ECE_UTU_ChatInfo where cName like ? and iChatType=? order by cName";
		try {
			// Wrapping the keyword in % on both sides matches it anywhere in the name, so "pro"
			// matches "Project". SQLite LIKE ignores case for ASCII letters by default. ChatType
			// is set only by this reader. An exception returns the rows collected so far.
			Cursor cursor = database.rawQuery(command,
					new String[] { "%" + keyword + "%", String.valueOf(chatType) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex("cID");
					int nameIndex = cursor.getColumnIndex("cName");
					do {
						ChatInfoContract discuss = new ChatInfoContract();
						discuss.ChatID = cursor.getString(idIndex);
						discuss.ChatName = cursor.getString(nameIndex);
						discuss.ChatType = chatType;
						list.add(discuss);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * chatType = 2or3
	 * 
	 * @return
	 */
	public List<String> getDiscussionIDs() {
		// Fetches both chat types in one query, with no ORDER BY, so rows come in table order. On
		// error the message is logged and the partial list is returned.
		database = getDatabase();
		List<String> list = new ArrayList<String>();
		String command = "select cID from ECE_UTU_ChatInfo where iChatType=? or iChatType=?";
		try {
			Cursor cursor = database.rawQuery(command, new String[] {
					String.valueOf(CHATTYPE_DIS), String.valueOf(CHATTYPE_DOC) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex("cID");
					do {
						list.add(cursor.getString(idIndex));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("GetDiscussionIDS", e.getMessage());
		}

		return list;
	}

	/**
	 * 获取讨论组信息
	 * 
	 * @return
	 */
	public DeptInfosContract getDisDeptInfos() {
		return getDiscussOrg(CHATTYPE_DIS);
	}

	/**
	 * 获取公文讨论组信息
	 * 
	 * @return
	 */
	public DeptInfosContract getDocDeptInfos() {
		return getDiscussOrg(CHATTYPE_DOC);
	}

	/**
	 * 获取讨论组列表
	 * 
	 * @return
	 */
	public List<ChatInfoContract> getDiscussList() {
		return getDiscussList(CHATTYPE_DIS);
	}

	/**
	 * 获取公文讨论组列表
	 * 
	 * @return
	 */
	public List<ChatInfoContract> getDocDiscussList() {
		return getDiscussList(CHATTYPE_DOC);
	}

	/**
	 * 获取讨论组个数
	 * 
	 * @return
	 */
	public int getDiscussCount() {
		return getDiscussCount(CHATTYPE_DIS);
	}

	/**
	 * 获取公文讨论组个数
	 * 
	 * @return
	 */
	public int getDocDiscussCount() {
		return getDiscussCount(CHATTYPE_DOC);
	}

	/**
	 * Splits cUsers on commas and looks up each ID through ChatData. An ID with no stored person
	 * becomes a placeholder whose UserId and UserName are both the ID. For example, "u1,u9" with
	 * only u1 known gives u1's record, then a placeholder for u9. Null or empty input gives an
	 * empty list.
	 */
	private ArrayList<PersonInfo> getUsers(String users) {
		ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
		if (!Utils.isNullOrEmpty(users)) {
			ChatData UD = new ChatData(context);
			if (!users.contains(",")) {
				PersonInfo u = UD.getPersonInfo(users);
				if (u == null) {
					u = new PersonInfo();
					u.UserId = users;
					u.UserName = users;
				}
				persons.add(u);
			} else {
				String[] arrUsers = users.split(",");
				if (arrUsers.length > 0) {
					for (String u : arrUsers) {
						PersonInfo person = UD.getPersonInfo(u);
						if (person == null) {
							person = new PersonInfo();
							person.UserId = u;
							person.UserName = u;
						}
						persons.add(person);
					}
				}
			}
		}
		return persons;
	}

	/**
	 * Keeps the ID list by reference, so it sends requestList as it stands when run executes.
	 */
	public class UpdateDiscussionInfoThread implements Runnable {
		private List<String> chatIdList;
		private UTUAppBase appBase;

		public UpdateDiscussionInfoThread(Context context, List<String> idList) {
			appBase = (UTUAppBase) context.getApplicationContext();
			this.chatIdList = idList;
		}

		@Override
		public void run() {
			// Depends on the app having a client at the moment run executes.
			appBase.getClient().getGroupManager().getDisChatInfoList(chatIdList);
		}
	}
}
