/*
 * Maintains a local copy of private contact groups in three tables: groups (ID, name, iOrder),
 * group membership (user ID to group ID), and a version row stored under the name
 * "PrivateGroupVersion". The group whose ID is the all-zero GUID gets special handling. It is
 * created with order 0 and the contacts_spe string as its name, it is listed first, and it
 * receives the members of a deleted group. updateAllGroupsAndUsersFromServer replaces both tables
 * and records the version in one transaction, while getPrivateGroupVersion seeds that group and
 * version 0 when no version row exists. Member details are looked up through ChatData, then
 * fetched through the application, and finally built from the parsed user ID.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PrivateGroupContract;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsData extends DataAccessBase {
	private final String TABLE_GROUP = "ECE_UTU_PrivateGroup";

	private final String TABLE_GROUP_USER = "ECE_UTU_PrivateGroup_User";

	private final String TABLE_USER = "ECE_UTU_User";

	private final String TABLE_USERDATAVERSION = "ECE_UTU_UserDataVersion";
	private final String VERSION_NAME = "PrivateGroupVersion";

	private DBAdapter database;
	/**
	 * Kept so that member lookups can open ChatData, reach UTUAppBase, and read string resources.
	 */
	private Context context;

	public ContactsData(Context context) {
		super(context);
		this.context = context;
		database = getDatabase();
	}

	public void close() {
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Group Operations
	// //////////////////////////////////////////////////////////////////////////////////
	public List<DeptInfo> getPrivateGroupsAndUsers() {
		List<DeptInfo> deptInfos = new ArrayList<DeptInfo>();
		String sqlStr = "select cID , cName from ECE_UTU_PrivateGroup order by iOrder asc";
		Cursor groupCursor = database.rawQuery(sqlStr, null);
		if (groupCursor.moveToFirst()) {
			int idIndex = groupCursor.getColumnIndex("cID");
			int nameIndex = groupCursor.getColumnIndex("cName");
			do {
				DeptInfo deptInfo = new DeptInfo();
				DepartmentInfo dept = new DepartmentInfo();
				dept.Code = groupCursor.getString(idIndex);
				dept.Name = groupCursor.getString(nameIndex);
				deptInfo.Dept = dept;

				deptInfo.Persons = getPersonsByGroupID(dept.Code);
				dept.UserCount = deptInfo.Persons.size();
				if (dept.Code
						.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
					deptInfos.add(0, deptInfo);
				} else {
					deptInfos.add(deptInfo);
				}
			} while (groupCursor.moveToNext());
		}
		groupCursor.close();
		return deptInfos;
	}

	/**
	 * Same listing as getPrivateGroups, but leaves out the group with the given ID.
	 */
	public ArrayList<ContactGroupInfo> getPrivateGroupsExclude(String id) {
		ArrayList<ContactGroupInfo> deptInfos = new ArrayList<ContactGroupInfo>();
		String sqlStr = "select cID , cName from ECE_UTU_PrivateGroup where cID!=? order by iOrder asc";
		Cursor groupCursor = database.rawQuery(sqlStr, new String[] { id });

		if (groupCursor.moveToFirst()) {
			int idIndex = groupCursor.getColumnIndex("cID");
			int nameIndex = groupCursor.getColumnIndex("cName");
			do {
				ContactGroupInfo dept = new ContactGroupInfo();
				dept.ID = groupCursor.getString(idIndex);
				dept.Name = groupCursor.getString(nameIndex);
				if (dept.ID.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
					deptInfos.add(0, dept);
				} else {
					deptInfos.add(dept);
				}
			} while (groupCursor.moveToNext());
		}
		groupCursor.close();
		return deptInfos;
	}

	public ArrayList<ContactGroupInfo> getPrivateGroups() {
		ArrayList<ContactGroupInfo> deptInfos = new ArrayList<ContactGroupInfo>();
		String sqlStr = "select cID , cName from ECE_UTU_PrivateGroup order by iOrder asc";
		Cursor groupCursor = database.rawQuery(sqlStr, null);
		if (groupCursor.moveToFirst()) {
			int idIndex = groupCursor.getColumnIndex("cID");
			int nameIndex = groupCursor.getColumnIndex("cName");

			do {
				ContactGroupInfo dept = new ContactGroupInfo();
				dept.ID = groupCursor.getString(idIndex);
				dept.Name = groupCursor.getString(nameIndex);
				if (dept.ID.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
					deptInfos.add(0, dept);
				} else {
					deptInfos.add(dept);
				}
			} while (groupCursor.moveToNext());
		}
		groupCursor.close();
		return deptInfos;
	}

	/**
	 * Returns members of a group in membership-table order, skipping empty or null user IDs. A
	 * ChatData is opened only when at least one row exists, and it is closed after the loop.
	 */
	public ArrayList<PersonInfo> getPersonsByGroupID(String groupID) {
		ArrayList<PersonInfo> personInfos = new ArrayList<PersonInfo>();
		String str = "select cUserID from ECE_UTU_PrivateGroup_User where cGroupID =?";
		Cursor userCursor = database.rawQuery(str, new String[] { groupID });
		if (userCursor.moveToFirst()) {
			ChatData data = new ChatData(context);
			int nameIndex = userCursor.getColumnIndex("cUserID");
			do {
				String userID = userCursor.getString(nameIndex);
				if (!Utils.isNullOrEmpty(userID)) {

					PersonInfo personInfo = data.getPersonInfo(userID);
					if (personInfo == null) {
						// Asks the application for the user when ChatData has no record, then
						// reads ChatData again. An exception from that second read is caught so
						// that one user does not abort the whole list.
						UTUAppBase app = (UTUAppBase) context
								.getApplicationContext();
						app.getUserInfo(userID);
						try {
							personInfo = data.getPersonInfo(userID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// As a last resort, builds a placeholder from the parsed user ID, using
						// the user code as the display name so that the member still appears.
						if (personInfo == null) {
							personInfo = new PersonInfo();
							UserIDInfo ud = UserIDInfo.parse(userID);
							personInfo.UserCode = ud.getUserCode();
							personInfo.SystemCode = ud.getSystemCode();
							personInfo.UserId = ud.getUserID();
							personInfo.CustomInfo = new PersonCustomInfo();
							personInfo.UserName = ud.getUserCode();
						}
					}
					personInfos.add(personInfo);
				}
			} while (userCursor.moveToNext());
			data.close();
		}
		userCursor.close();
		return personInfos;
	}

	/**
	 * An existing ID returns true without changing its name or order. Otherwise the result is true
	 * unless insert returns -1 or throws.
	 */
	public boolean addGroup(String groupID, String groupName, int order) {
		try {
			String sqlStr = "select cID from ECE_UTU_PrivateGroup where cID=?";
			Cursor cursor = database.rawQuery(sqlStr,
					new String[] { groupID });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			if (cursor != null) {
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put("cID", groupID);
			values.put("cName", groupName);
			values.put("iOrder", order);
			return database.insert(TABLE_GROUP, null, values) > -1;
		} catch (Exception er) {
			er.printStackTrace();
			return false;
		}
	}

	/**
	 * Appends after the current highest order. For example, orders 0, 1 and 3 give the new group
	 * 4. Returns false only when the MAX query yields no row.
	 */
	public boolean addGroup(String groupID, String groupName) {
		int max = -1;
		String sqlStr = "select MAX(iOrder) from ECE_UTU_PrivateGroup";
		Cursor cursor = database.rawQuery(sqlStr, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				max = cursor.getInt(0);
				max++;
			}
			cursor.close();
		}
		if (max != -1) {
			return addGroup(groupID, groupName, max);
		}
		return false;
	}

	/**
	 * Deletes the group row and moves its members to the all-zero group in one transaction. The
	 * members are reassigned even when no group row matched, but the result is true only when a
	 * group row was actually deleted.
	 */
	public boolean deleteGroup(String groupID) {
		int bugReturnValue = -1;
		try {
			database.beginTransaction();
			bugReturnValue = database.delete(TABLE_GROUP, "cID = ?",
					new String[] { groupID });
			ContentValues values = new ContentValues();
			values.put("cGroupID", "00000000-0000-0000-0000-000000000000");
			database.update(TABLE_GROUP_USER, values, "cGroupID = ?",
					new String[] { groupID });
			// 设置事务 成功
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭事务
			database.endTransaction();
		}

		return (bugReturnValue > 0);
	}

	/**
	 * True only when a group with this ID existed; no row is created for an unknown ID.
	 */
	public boolean renameGroup(String groupID, String groupName) {
		try {
			ContentValues values = new ContentValues();
			values.put("cName", groupName);
			return database.update(TABLE_GROUP, values, "cID = ?",
					new String[] { groupID }) > 0;
		} catch (Exception er) {
			er.printStackTrace();
			return false;
		}
	}

	/**
	 * 从服务器更新所有的分组和用户
	 * 
	 * @param dataContract
	 */
	public void updateAllGroupsAndUsersFromServer(
			PrivateGroupContract dataContract, int version) {
		try {
			database.beginTransaction();
			database.delete(TABLE_GROUP, null, null);
			database.delete(TABLE_GROUP_USER, null, null);
			// This call sees the tables already emptied inside the transaction, so its existence
			// check finds nothing and the row is inserted.
			addGroup("00000000-0000-0000-0000-000000000000", context.getResources().getString(R.string.contacts_spe), 0);
			List<ContactGroupInfo> groups = dataContract.GroupInfos;
			List<PersonInfo> personInfos = dataContract.PersonInfos;
			ContentValues values = new ContentValues();
			int order = 0;
			for (ContactGroupInfo groupInfo : groups) {
				if (groupInfo != null) {
					if (!groupInfo.ID.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
						order++;
						values.clear();
						values.put("cID", groupInfo.ID);
						values.put("cName", groupInfo.Name);
						values.put("iOrder", order);
						database.insert(TABLE_GROUP, null, values);
					}
				}
			}
			for (PersonInfo info : personInfos) {
				if (info != null) {
					values.clear();
					values.put("cUserID", info.UserId);
					values.put("cGroupID", info.DeptCode);
					database.insert(TABLE_GROUP_USER, null, values);
				}
			}

			updateVersion(version);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Version Operations
	// //////////////////////////////////////////////////////////////////////////////////
	public boolean updateVersion(int value) {
		long result = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("iVersion", value);
			String sqlStr = "select cName from ECE_UTU_UserDataVersion where cName = ?";
			Cursor cursor = database.rawQuery(sqlStr,
					new String[] { VERSION_NAME });
			// The cursor is closed on both branches before writing, so it is never left open
			// across the update or insert.
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor != null) {
					cursor.close();
				}
				database.update(TABLE_USERDATAVERSION, values,
						"cName = ?", new String[] { VERSION_NAME });
			} else {
				if (cursor != null) {
					cursor.close();
				}
				values.put("cName", VERSION_NAME);
				database.insert(TABLE_USERDATAVERSION, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return (result > -1);
	}

	/**
	 * Returns the stored version when a row exists. Otherwise it seeds the all-zero group and a
	 * version row of 0 in a transaction and returns 0. The value is set before those writes, so 0
	 * is returned even if the seeding throws.
	 */
	public int getPrivateGroupVersion() {
		int dataBaseVersion = -1;
		String sqlStr = "select iVersion from ECE_UTU_UserDataVersion where cName = ?";
		Cursor cursor = database.rawQuery(sqlStr, new String[] { VERSION_NAME });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				dataBaseVersion = cursor.getInt(0);
			}
			cursor.close();
		}

		if (dataBaseVersion != -1) {
			return dataBaseVersion;
		}

		try {
			database.beginTransaction();
			dataBaseVersion = 0;
			addGroup("00000000-0000-0000-0000-000000000000", context.getResources().getString(R.string.contacts_spe), 0);
			ContentValues values = new ContentValues();
			values.put("cName", VERSION_NAME);
			values.put("iVersion", dataBaseVersion);
			database.insert(TABLE_USERDATAVERSION, null, values);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return dataBaseVersion;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// User Operations
	// //////////////////////////////////////////////////////////////////////////////////

	public String getPrivateGroupId(String userId) {
		String groupId = null;
		String inQueryStr = "select cGroupID from ECE_UTU_PrivateGroup_User where cUserID = ?";
		Cursor personIdCursor = database.rawQuery(inQueryStr,
				new String[] { userId });
		if (personIdCursor == null) {
			return null;
		}
		if (personIdCursor.moveToFirst()) {
			groupId = personIdCursor.getString(0);
		}
		personIdCursor.close();
		return groupId;
	}

	/**
	 * Deletes every membership row for the user; false when the user had none.
	 */
	public boolean removePersonFromGroup(String userId) {
		int result = database.delete(TABLE_GROUP_USER, "cUserID = ?",
				new String[] { userId });
		return (result > 0);
	}

	/**
	 * Only rewrites rows that already exist, so a user with no membership row is not added and the
	 * method returns false.
	 */
	public boolean changePersonGroup(String userId, String groupId) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("cGroupID", groupId);
		result = database.update(TABLE_GROUP_USER, values, "cUserID = ?",
				new String[] { userId }) > 0;
		return result;
	}

	/**
	 * Inserts without checking for an existing membership row; changePersonGroup is the method
	 * that moves a user who already has one.
	 */
	public boolean addPersonToGroup(String userId, String groupId) {
		ContentValues values = new ContentValues();
		values.put("cUserID", userId);
		values.put("cGroupID", groupId);
		return database.insert(TABLE_GROUP_USER, null, values) > -1;
	}
}
