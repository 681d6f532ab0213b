/*
 * Creates and migrates the per-user SQLite message store. The constructor builds the file name
 * from the current user and server, falling back to the saved login, and asks SQLiteOpenHelper for
 * schema version 8. A new file goes through onCreate, which creates every table in the list there.
 * An older file goes through onUpgrade, which creates the department, user-department and
 * MaMessage tables and adds missing columns to four existing tables. Every statement these methods
 * run uses IF NOT EXISTS or a column check first, so rerunning them on a database that already has
 * the objects changes nothing.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

/**
 * The string fields hold the table DDL, and onCreate passes them to execSQL in array order. The
 * ChatInfo cID column is UNIQUE NOT NULL, so each chat ID maps to at most one row.
 */
public class DBHelper extends SQLiteOpenHelper {
	// 对话信息
	private final String CHTAINFO = "CREATE table IF NOT EXISTS ECE_UTU_ChatInfo("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "iChatType NUMERIC, "
			+ "cID nvarchar(150) UNIQUE NOT NULL, "
			+ "cName nvarchar(200), "
			+ "cUsers nvarchar(1500),"
			+ "cUserRoles nvarchar(1000),"
			+ "tContactTime datetime,"
			+ "cLastMessage TEXT,"
			+ "iUnRead NUMERIC, cSuperManager nvarchar(100),iIsRemove INTEGER)";

	// 消息记录
	private final String MSGRECORD = "CREATE table IF NOT EXISTS ECE_UTU_MsgRecord("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "cChatID nvarchar(150) NOT NULL, "
			+ "dTimeSended datetime NOT NULL, "
			+ "cText TEXT,"
			+ "iMsgType NUMERIC,"
			+ "iMsgStyle NUMERIC,"
			+ "cToUserID nvarchar(100),"
			+ "cFromUserID nvarchar(100),iMessageState INTEGER,iSendedState INTEGER,cUid nvarchar(100))";

	// 文档关联信息
	private final String DOCINFO = "CREATE table IF NOT EXISTS ECE_UTU_DocInfo("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, cCode NVARCHAR(20),"
			+ "cUID NVARCHAR(100),cContent BLOB,cDocType NVARCHAR(20),cFileName NVARCHAR(20),cName NVARCHAR(50),iGroupType NUMERIC,"
			+ "cID NVARCHAR(40),cSummaryInfo TEXT,dCreateTime DATETIME,cDisplayName NVARCHAR(40),cCreateBy NVARCHAR(50),cSystemIdentifier NVARCHAR(50),cLocalDisplayName NVARCHAR(40))";

	// 人员信息
	private final String USER = "CREATE table IF NOT EXISTS ECE_UTU_User("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "cID NVARCHAR(50), "
			+ "cName NVARCHAR(50)," + "cDept NVARCHAR(255),"
			+ "cEmail NVARCHAR(100),cCode NVARCHAR(50),cPhone NVARCHAR(100),cJobBank NVARCHAR(100),"
			+ "cDeptCode NVARCHAR(100)," + "cSystemCode NVARCHAR(20),"
			+ "cAdditional NVARCHAR(100)," + "cHeaderPath NVARCHAR(100), "
			+ "iPhotoType INTEGER, " + "cPhotoName NVARCHAR(100), "
			+ "dModifyTime datetime, " + "iUserType NUMERIC,imgAdditional BLOB)";
	// 部门信息
	private final String Deptment = "CREATE table IF NOT EXISTS ECE_UTU_Deptment("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "cID NVARCHAR(50),"
			+ "cCode NVARCHAR(50), "
			+ "cName NVARCHAR(100),"
			+ "cSystemCode NVARCHAR(50),"
			+ "cSupDeptID NVARCHAR(50),"
			+ "cAdditional NVARCHAR(150),iUserCount INTEGER)";

	// 用户-部门关系
	private final String USEDEPTRELATION = "CREATE table IF NOT EXISTS ECE_UTU_UserDeptRelation("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
			+ "cDeptID NVARCHAR(50) ," + "cUserCode NVARCHAR(50))";

	// 私有组
	private final String PRIVATEGROUP = "CREATE table IF NOT EXISTS ECE_UTU_PrivateGroup("
			+ "cID NVARCHAR(100), " + "cName NVARCHAR(100), " + "iOrder INTEGER)";

	// 私有组人员对应表
	private final String PRIVATEGROUPUSER = "CREATE table IF NOT EXISTS ECE_UTU_PrivateGroup_User ("
			+ "cUserID NVARCHAR(100), " + "cGroupID NVARCHAR(100))";

	// 公有组
	private final String PUBLICEGROUP = "CREATE table IF NOT EXISTS ECE_UTU_PublicGroup("
			+ "cID NVARCHAR(100), " + "cName NVARCHAR(100))";

	// 公有组人员对应表
	private final String GROUPUSER = "CREATE table IF NOT EXISTS ECE_UTU_GroupUser("
			+ "cGroupID NVARCHAR(100)," + " cUserID NVARCHAR(50))";

	// 公有组版本
	private final String PUBLICGROUPVERSION = "CREATE table IF NOT EXISTS ECE_UTU_PublicGroupVersion("
			+ "imgGroupData BLOB, " + "dCreateTime datetime)";

	// 个人设置表
	private final String SETTINGS = "CREATE table IF NOT EXISTS ECE_UTU_Settings ("
			+ "cName NVARCHAR(100), cValue NVARCHAR(100))";

	// 数据版本信息表
	private final String USERDATAVERSION = "CREATE table IF NOT EXISTS ECE_UTU_UserDataVersion("
			+ "cName NVARCHAR(100), " + "iVersion INTEGER)";

	// 新建广播信息表
	private final String BROADCAST = "CREATE table IF NOT EXISTS ECE_UTU_Broadcast("
			+ "cID NVARCHAR(50)," + " cFromUserID NVARCHAR(100),"
			+ " cTitle TEXT," + " cMsg TEXT," + " dSendTime datetime,"
			+ " dGetTime datetime," + " iState INTEGER,"
			+ " cHyperLink NVARCHAR(500))";

	// 更新ECE_UTU_User的列1
	private final String UPDATEECEUTUUSERI = "ALTER TABLE ECE_UTU_User ADD COLUMN iUserType NUMERIC;"
			+ "ALTER TABLE ECE_UTU_User ADD COLUMN imgAdditional BLOB";

	// 新建ECE_UTU_MaMessage消息表
	private final String MAMESSAGE = "create table if not exists ECE_UTU_MaMessage("
			+ "uidID NVARCHAR(50), cAppID NVARCHAR(100),"
			+ " cAccount NVARCHAR(100)," + " cAccountName NVARCHAR(500),"
			+ " cMsgTitle NVARCHAR(500)," + " iMsgType INTEGER,"
			+ " cTaskID NVARCHAR(100)," + " cFromUserID NVARCHAR(100),"
			+ " dSendTime datetime," + " iUnreadCount INTEGER)";

	public DBHelper(Context context) {
		// SQLiteOpenHelper compares 8 with the version stored in the file, and a lower stored
		// version leads to onUpgrade. The file name is fixed here, so this helper keeps using the
		// same user's file even if the logged-in user changes later.
		super(context, getDBName(context), null, 8);
	}

	/**
	 * Builds the name as the lowercased user ID, an underscore, the server ID, then "_msg.db". For
	 * example, user "Ab" on server 7 gives "ab_7_msg.db". The application context must be a
	 * UTUAppBase, or the cast throws ClassCastException.
	 */
	private static String getDBName(Context context) {
		UTUAppBase app = (UTUAppBase) context.getApplicationContext();
		String userID = "";
		long serverID = 0L;

		// With no client, the empty ID and zero server ID stay in place and force the fallback
		// below.
		if (app.getClient() != null) {
			userID = app.getClient().getCurrentUserID();
			serverID = app.getClient().getServerID();
		}
		// A client with no user ID or a zero server ID is treated the same as no client. The saved
		// login under "Login_Default" then supplies both values.
		if (Utils.isNullOrEmpty(userID) || serverID == 0) {
			SharedPreferencesLogin sp = new SharedPreferencesLogin(context, "Login_Default");
			serverID = sp.getServerId();
			userID = UserIDInfo.parse(sp.getRealUserId()).getUserID();
		}

		// Because of the lowercasing, IDs that differ only in letter case share one file.
		String DBName = userID.toLowerCase() + "_" + serverID + "_" + "msg.db";
		return DBName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new file gets every table at its latest layout, so the column additions in onUpgrade
		// have nothing to do here.
		String[] createTabales = new String[] { CHTAINFO, MSGRECORD, DOCINFO,
				USER, PRIVATEGROUP, PRIVATEGROUPUSER, PUBLICEGROUP, GROUPUSER,
				SETTINGS, PUBLICGROUPVERSION, USERDATAVERSION, BROADCAST,
				Deptment, USEDEPTRELATION, MAMESSAGE };
		for (String create : createTabales) {
			db.execSQL(create);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == newVersion) {
			return;
		}

		// 添加部门相关表及消息表
		String[] createTabales = new String[] { Deptment, USEDEPTRELATION,
				MAMESSAGE };
		// Older files may lack these three tables. IF NOT EXISTS skips any that already exist, so
		// the same steps work from any older version.
		for (String create : createTabales) {
			db.execSQL(create);
		}

		// Each call reads that table's live columns before altering it and touches a different
		// table, so their order does not matter and none adds a column twice.
		addColBroadcastTable(db);
		addColChatInfoTable(db);
		addColUserTable(db);
		addColMsgRecordTable(db);
	}

	/**
	 * Reads at most one row, only to learn the column names; getColumnIndex returns -1 for a
	 * missing column, and that triggers the ALTER. Any exception, including a missing table, is
	 * caught so the upgrade continues.
	 */
	private void addColMsgRecordTable(SQLiteDatabase db) {
		String sqlString = "select * from ECE_UTU_MsgRecord limit 1";
		String sqlFormat = "alter table ECE_UTU_MsgRecord add %s NVARCHAR(100)";
		try {
			Cursor cursor = db.rawQuery(sqlString, null);
			// A null cursor is treated like a missing column, and the ALTER is tried anyway.
			if (cursor == null || cursor.getColumnIndex("cUid") == -1)
				db.execSQL(String.format(sqlFormat, "cUid"));
		} catch (Exception e) {
		}
	}

	/**
	 * Adds up to three User columns, each with its own type template: iUserType NUMERIC,
	 * imgAdditional BLOB and cJobBank NVARCHAR(100). An exception ends the whole try, so a failed
	 * ALTER skips the checks after it.
	 */
	private void addColUserTable(SQLiteDatabase db) {
		String sqlString = "select * from ECE_UTU_User limit 1";
		String sqlFormat = "ALTER TABLE ECE_UTU_User ADD COLUMN %s NUMERIC";
		String sqlFormatBlob = "ALTER TABLE ECE_UTU_User ADD COLUMN %s BLOB";
		String sqlFormatStr = "ALTER TABLE ECE_UTU_User ADD COLUMN %s NVARCHAR(100)";
		try {
			Cursor cursor = db.rawQuery(sqlString, null);
			if (cursor == null || cursor.getColumnIndex("iUserType") == -1) {
				db.execSQL(String.format(sqlFormat, "iUserType"));
			}//更新ECE_UTU_User iUserType字段
			if (cursor == null || cursor.getColumnIndex("imgAdditional") == -1) {
				db.execSQL(String.format(sqlFormatBlob, "imgAdditional"));
			}//更新ECE_UTU_User imgAdditional字段
			if (cursor == null || cursor.getColumnIndex("cJobBank") == -1) {
				db.execSQL(String.format(sqlFormatStr, "cJobBank"));
			}//更新ECE_UTU_User cJobBank字段
		} catch (Exception e) {
		}

	}

	/**
	 * cHyperLink is added as NVARCHAR(500), the same width the BROADCAST create statement gives
	 * it.
	 */
	private void addColBroadcastTable(SQLiteDatabase db) {
		String sqlString = "select * from ECE_UTU_Broadcast limit 1";
		String sqlFormat = "alter table ECE_UTU_Broadcast add %s NVARCHAR(500)";
		try {
			Cursor cursor = db.rawQuery(sqlString, null);
			if (cursor == null || cursor.getColumnIndex("cHyperLink") == -1) {
				db.execSQL(String.format(sqlFormat, "cHyperLink"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the two columns the CHTAINFO statement ends with: cSuperManager as text and iIsRemove
	 * as INTEGER.
	 */
	private void addColChatInfoTable(SQLiteDatabase db) {
		String sqlString = "select * from ECE_UTU_ChatInfo limit 1";
		String sqlFormat = "alter table ECE_UTU_ChatInfo add %s NVARCHAR(100)";
		String sqlFormatINT = "alter table ECE_UTU_ChatInfo add %s INTEGER";
		try {
			Cursor cursor = db.rawQuery(sqlString, null);

			if (cursor == null || cursor.getColumnIndex("cSuperManager") == -1)
				db.execSQL(String.format(sqlFormat, "cSuperManager"));
			if (cursor == null || cursor.getColumnIndex("iIsRemove") == -1)
				db.execSQL(String.format(sqlFormatINT, "iIsRemove"));

		} catch (Exception e) {
		}
	}
}
