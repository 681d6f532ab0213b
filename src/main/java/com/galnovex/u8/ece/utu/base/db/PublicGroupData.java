/*
 * Stores a compressed snapshot of the public department-and-person tree as a single row, rebuilds
 * that tree for display, and also writes it flattened into department, user and user-department
 * relation tables. insert replaces the snapshot row. getStepData and getTileData read the row
 * back, decompress and deserialize it, and copy it into DeptInfo nodes with copyDeptInfo. Both
 * then drop u8 nodes whose code differs from the configured account, saving the first u8 code they
 * meet when no account is set. getStepData keeps the tree shape, while getTileData and
 * insertAllUser flatten it with getAllDept. Each write runs inside one transaction whose
 * exceptions are swallowed.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfosContacts;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupVersionContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.SimpleDeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.SimpleDeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.SimplePersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PublicGroupData extends DataAccessBase {

	Context context;
	/**
	 * Single-row table holding the compressed snapshot and its creation time; insert writes it,
	 * and getCreateTime, getStepData and getTileData read its first row.
	 */
	String tableName = "ECE_UTU_PublicGroupVersion";
	DBAdapter adapter;

	public PublicGroupData(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * 数据持久化
	 * 
	 * @param groupData
	 */
	public void insert(PublicGroupVersionContract groupData) {
		ContentValues values = new ContentValues();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		values.put("imgGroupData", Utils.Compress(groupData.DeptData));
		values.put("dCreateTime", getDateStr(groupData.CreateTime));
		DBAdapter dbHelper = getDatabase();
		// Deleting every row before inserting keeps the table at one snapshot, so readers can
		// simply take the first row. An exception skips setTransactionSuccessful, so the
		// transaction is ended unmarked in finally and the caller is not told.
		dbHelper.beginTransaction();
		try {
			dbHelper.delete(tableName, null, null);
			dbHelper.insert(tableName, null, values);
			dbHelper.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			dbHelper.endTransaction();
		}
	}

	/**
	 * 将日期类型转化为字符串,按规定的格式
	 * 
	 * @param dateTime
	 * @return
	 */
	private String getDateStr(Date dateTime) {
		String formatStr = null;
		// A null date is stored as a null column value; otherwise the text uses the same 24-hour
		// pattern that getCreateTime, getStepData and getTileData parse back.
		if (dateTime == null) {
			formatStr = null;
		} else {

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			formatStr = formatter.format(dateTime);
		}
		return formatStr;
	}

	public Date getCreateTime() {
		Date dateTime = null;

		String string = "select dCreateTime from " + tableName;
		Cursor cursor = getDatabase().rawQuery(string, null);
		// Returns null when the table has no row or the stored text cannot be parsed with the
		// pattern getDateStr writes.
		if (cursor.moveToFirst()) {
			String createTiem = cursor.getString(cursor
					.getColumnIndex("dCreateTime"));
			try {
				dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.parse(createTiem);
			} catch (ParseException e) {
				
			}
		}
		cursor.close();
		return dateTime;
	}

	public void insertAllUser(DeptInfosContract personsCont) {

		List<DeptInfo> listValues = new ArrayList<DeptInfo>();

		// Flattening with onlyHasUserDept set keeps only departments that have persons, sets each
		// kept department's UserCount to its person count, gives empty IDs a random UUID and
		// points each child's SupDeptID at its parent, all before any database work.
		for (DeptInfo deptInfo : personsCont.DeptInfos) {
			getAllDept(deptInfo, listValues, true);
		}

		DBAdapter helper = null;
		try {
			helper = getDatabase();
			helper.beginTransaction();
			// The department and relation tables are emptied and refilled, but ECE_UTU_User is not
			// cleared: each user row is replaced by cID, so users absent from the new data stay in
			// the table.
			helper.delete("ECE_UTU_Deptment", null, null);
			helper.delete("ECE_UTU_UserDeptRelation", null, null);
			ContentValues cv = new ContentValues();
			for (DeptInfo deptInfo : listValues) {
				// The shared ContentValues is cleared before each row so no column carries over;
				// for example, imgAdditional or the photo columns stay absent when the current
				// user has none.
				cv.clear();
				cv.put("cID", deptInfo.Dept.ID);
				cv.put("cCode", deptInfo.Dept.Code);
				cv.put("cName", deptInfo.Dept.Name);
				cv.put("cSystemCode", deptInfo.Dept.SystemCode);
				cv.put("cSupDeptID", deptInfo.Dept.SupDeptID);
				cv.put("cAdditional", deptInfo.Dept.Additional);
				cv.put("iUserCount", deptInfo.Dept.UserCount);
				helper.insert("ECE_UTU_Deptment", null, cv);
				if (deptInfo.Persons != null && deptInfo.Persons.size() > 0) {
					for (PersonInfo user : deptInfo.Persons) {

						UserIDInfo userID = UserIDInfo.parse(user.UserId);
						cv.clear();
						cv.put("cName", user.UserName);
						cv.put("cDept", user.Dept);
						cv.put("cEmail", user.UserEmail);
						cv.put("cPhone", user.Phone);
						cv.put("cDeptCode", user.DeptCode);
						cv.put("cAdditional", user.Additional);
						cv.put("cJobBank", user.JobRank);
						// Null and Operator both map to 0; every other UserTypeEnum value maps to
						// 1.
						if (user.UserType == null
								|| user.UserType == UserTypeEnum.Operator) {
							cv.put("iUserType", 0);
						} else {
							cv.put("iUserType", 1);
						}

						// 用户的扩展字段
						AdditionalInfosContacts additionInfos = user
								.getAdditionalInfosContacts();
						if (additionInfos != null) {
							cv.put("imgAdditional", additionInfos.serialize());
						}
						cv.put("cSystemCode", userID.getSystemCode());
						cv.put("cCode", userID.getUserCode());

						if (user.CustomInfo != null) {
							cv.put("iPhotoType", user.CustomInfo.PhotoType);
							cv.put("cPhotoName", user.CustomInfo.PhotoName);
						}
						cv.put("dModifyTime", getDateStr(user.ModifyTime));
						cv.put("cID", user.UserId);
						// Deleting by cID before inserting makes a repeated user ID overwrite the
						// earlier row instead of adding a second one.
						helper.delete("ECE_UTU_User", "cID=?",
								new String[] { user.UserId });
						if (user.SystemCode.equals("u8")) {
							// 删除id为UserCode@account的旧数据
							helper.delete("ECE_UTU_User", "cID=?",
									new String[] { user.UserCode + "@account" });
						}
						helper.insert("ECE_UTU_User", null, cv);
						cv.clear();
						cv.put("cDeptID", deptInfo.Dept.ID);
						cv.put("cUserCode", user.UserId);
						helper.insert("ECE_UTU_UserDeptRelation", null, cv);
					}
				}
			}
			// Any exception, even one from a single malformed person, skips this call, so the
			// transaction for the whole run is ended unmarked and the exception is discarded.
			helper.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (helper != null)
				helper.endTransaction();
		}
	}

	/**
	 * 获取所有部门数据,按上级部门id分组
	 * 
	 * @return
	 */
	public HashMap<String, List<DepartmentInfo>> getDeptHashMap() {
		HashMap<String, List<DepartmentInfo>> hashMap = new HashMap<String, List<DepartmentInfo>>();
		// Departments with a null or empty SupDeptID are grouped under this fixed placeholder key,
		// so top-level departments can be looked up like any other group.
		String cursorTempID = "00000000000000";
		String string = "select * from ECE_UTU_Deptment";
		DBAdapter dbHelper = getDatabase();
		Cursor deptCursor = null;
		try {
			deptCursor = dbHelper.rawQuery(string, null);
			if (deptCursor != null) {
				while (deptCursor.moveToNext()) {
					DepartmentInfo dept = new DepartmentInfo();
					dept.ID = deptCursor
							.getString(deptCursor.getColumnIndex("cID"));
					dept.Code = deptCursor.getString(deptCursor
							.getColumnIndex("cCode"));
					dept.Name = deptCursor.getString(deptCursor
							.getColumnIndex("cName"));
					dept.SupDeptID = deptCursor.getString(deptCursor
							.getColumnIndex("cSupDeptID"));
					dept.Additional = deptCursor.getString(deptCursor
							.getColumnIndex("cAdditional"));
					dept.UserCount =  deptCursor.getInt(
							deptCursor.getColumnIndex("iUserCount"));
					if (Utils.isNullOrEmpty(dept.SupDeptID)) {
						dept.SupDeptID = cursorTempID;
					}
					// Example: rows A (no parent), B and C (parent A) give {placeholder: [A],
					// A.ID: [B, C]}.
					if (!hashMap.containsKey(dept.SupDeptID)) {
						hashMap.put(dept.SupDeptID, new ArrayList<DepartmentInfo>());
					}
					hashMap.get(dept.SupDeptID).add(dept);
				}
			}
		} catch (Exception e) {

		} finally {
			if (deptCursor != null)
				deptCursor.close();
		}
		// Returns the groups gathered so far even when reading failed part way, and an empty map
		// when the table has no rows.
		return hashMap;
	}

	/**
	 * 获取公共组的数据(已序列化)
	 * 
	 * @param app
	 * @return
	 * @throws ParseException
	 */
	public DeptInfosContract getStepData(UTUAppBase app) throws ParseException {
		String u8Account = app.getUserConfig().u8AccountForPublicShow;
		String string = "select * from " + tableName;
		Date date;
		DeptInfosContract groupData = new DeptInfosContract();
		groupData.createTiem = null;
		// 执行查询
		DBAdapter dbAdapter = getDatabase();
		Cursor cursor = dbAdapter.rawQuery(string, null);
		// With no snapshot row the method returns the fresh contract with createTiem still null.
		if (cursor.moveToFirst()) {
			// 取出字段索引
			byte[] inputStr = cursor.getBlob(cursor
					.getColumnIndex("imgGroupData"));
			// 解压缩数据
			byte[] inputStr2 = Utils.Decompress(inputStr);
			String createTiem = cursor.getString(cursor
					.getColumnIndex("dCreateTime"));

			// The blob is the Compress output written by insert, so it is decompressed before
			// deserializing. copyDeptInfo then rebuilds DeptInfo nodes, keeping only system code,
			// code and name for each department and ID, name and type for each person.
			SimpleDeptInfosContract simpleCont = ContractBase.getInstance(
					SimpleDeptInfosContract.class, inputStr2);
			groupData.DeptInfos = new ArrayList<>();
			for (SimpleDeptInfo simpleDeptInfo : simpleCont.DeptInfos) {
				copyDeptInfo(simpleDeptInfo, groupData.DeptInfos);
			}

			// A stored time that does not match the pattern throws ParseException to the caller.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createTiem);
			groupData.createTiem = date;
			DeptInfosContract deptInfosContract = new DeptInfosContract();
			deptInfosContract.createTiem = groupData.createTiem;
			deptInfosContract.DeptInfos = new ArrayList<DeptInfo>();
			for (DeptInfo dept : groupData.DeptInfos) {
				// 跳过非指定显示帐套的u8节点
				if (dept.Dept != null) {
					// When no u8 account is configured, the first u8 node met becomes the shown
					// account and is persisted. Later u8 nodes with another code are then skipped,
					// both here and on later calls.
					if (dept.Dept.SystemCode.equalsIgnoreCase("u8")) {
						// 处理指定显示的u8帐套问题
						if (Utils.isNullOrEmpty(u8Account)) {
							u8Account = dept.Dept.Code;
							saveU8AccountForPublicGroup(app, dept.Dept.Code);
						}

						if (!dept.Dept.Code.equalsIgnoreCase(u8Account)) {
							continue;
						}
					}

					if (dept.Dept.SystemCode.equalsIgnoreCase("utu")
							&& dept.Dept.Name.equalsIgnoreCase("utu")) {
						dept.Dept.Name = "UU";
					}
				}

				// The size test uses the unfiltered top-level count. Example: a single root R
				// whose only child S has children X and Y yields [X, Y]; with two or more
				// top-level nodes, each node not skipped is kept as it is.
				if (groupData.DeptInfos.size() > 1) {
					deptInfosContract.DeptInfos.add(dept);
				} else if (groupData.DeptInfos.size() == 1) {
					// 只有一个根节点时去掉根节点
					assembleDept(deptInfosContract, groupData.DeptInfos.get(0));
				}
			}
			groupData = deptInfosContract;
		}
		return groupData;
	}

	/**
	 * 重组部门，把顶级一个根节点去掉
	 * 
	 * @param updataGroup
	 * @param rootDept
	 */
	private void assembleDept(DeptInfosContract updataGroup,
			DeptInfo rootDept) {
		// Descends while each level has exactly one child. Example: R→S→{X,Y} adds X and Y; R→S
		// with S childless adds S; a childless R is added itself.
		if (rootDept.LowerDeptInfos != null
				&& rootDept.LowerDeptInfos.size() != 0) {
			if (rootDept.LowerDeptInfos.size() > 1) {
				for (DeptInfo deptInfo : rootDept.LowerDeptInfos) {
					updataGroup.DeptInfos.add(deptInfo);
				}
			} else if (rootDept.LowerDeptInfos.size() == 1) {
				assembleDept(updataGroup, rootDept.LowerDeptInfos.get(0));
			}
		} else {
			updataGroup.DeptInfos.add(rootDept);
		}
	}

	/**
	 * 获取公共组的数据(已序列化),部门展平
	 * 
	 * @param app
	 * @return
	 * @throws ParseException
	 */
	public DeptInfosContract getTileData(UTUAppBase app) throws ParseException {
		String u8Account = app.getUserConfig().u8AccountForPublicShow;
		String string = "select * from " + tableName;
		Date date;
		DeptInfosContract groupData = new DeptInfosContract();
		groupData.createTiem = null;
		// 执行查询
		DBAdapter dbAdapter = getDatabase();
		Cursor cursor = dbAdapter.rawQuery(string, null);
		if (cursor.moveToFirst()) {
			// 取出字段索引
			byte[] inputStr = cursor.getBlob(cursor
					.getColumnIndex("imgGroupData"));
			// 解压缩数据
			byte[] inputStr2 = com.galnovex.u8.ece.utu.common.Utils
					.Decompress(inputStr);
			String createTiem = cursor.getString(cursor
					.getColumnIndex("dCreateTime"));

			SimpleDeptInfosContract simpleCont = ContractBase.getInstance(
					SimpleDeptInfosContract.class, inputStr2);
			groupData.DeptInfos = new ArrayList<>();
			for (SimpleDeptInfo simpleDeptInfo : simpleCont.DeptInfos) {
				copyDeptInfo(simpleDeptInfo, groupData.DeptInfos);
			}

			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createTiem);
			groupData.createTiem = date;
			// 将部门数据给展平
			DeptInfosContract deptInfosContract = new DeptInfosContract();
			deptInfosContract.createTiem = groupData.createTiem;
			deptInfosContract.DeptInfos = new ArrayList<DeptInfo>();
			// Unlike getStepData, there is no root stripping or renaming. Each kept top-level node
			// is flattened through getAllDept, so the result lists only departments with persons,
			// each with UserCount set and SupDeptID pointing to its parent.
			for (DeptInfo dept : groupData.DeptInfos) {
				// 跳过非指定显示帐套的u8节点
				if (dept.Dept != null) {
					if (dept.Dept.SystemCode.equalsIgnoreCase("u8")) {
						// 处理指定显示的u8帐套问题
						if (Utils.isNullOrEmpty(u8Account)) {
							u8Account = dept.Dept.Code;
							saveU8AccountForPublicGroup(app, dept.Dept.Code);
						}

						if (!dept.Dept.Code.equalsIgnoreCase(u8Account)) {
							continue;
						}
					}
				}
				getAllDept(dept, deptInfosContract.DeptInfos);
			}
			groupData = deptInfosContract;
		}
		return groupData;
	}

	private void copyDeptInfo(SimpleDeptInfo simpleDeptInfo,
			List<DeptInfo> deptInfoList) {
		// 域信息
		DeptInfo domainDepetInfo = new DeptInfo();
		// Only nodes with a Dept are added to deptInfoList, and their children are copied
		// recursively into the new node's LowerDeptInfos.
		if (simpleDeptInfo.Dept != null) {
			domainDepetInfo.Dept = new DepartmentInfo();
			domainDepetInfo.Dept.SystemCode = simpleDeptInfo.Dept.SystemCode;
			domainDepetInfo.Dept.Code = simpleDeptInfo.Dept.Code;
			domainDepetInfo.Dept.Name = simpleDeptInfo.Dept.Name;

			List<DeptInfo> deptInfos = deptInfoList;

			if (deptInfos == null) {
				deptInfos = new ArrayList<>();
			}
			deptInfos.add(domainDepetInfo);

			if (simpleDeptInfo.LowerDeptInfos != null
					&& simpleDeptInfo.LowerDeptInfos.size() > 0) {
				for (SimpleDeptInfo lnneerSimpleDeptInfo : simpleDeptInfo.LowerDeptInfos) {
					copyDeptInfo(lnneerSimpleDeptInfo,
							domainDepetInfo.LowerDeptInfos);
				}
			}
		}

		if (simpleDeptInfo.Persons != null && simpleDeptInfo.Persons.size() > 0) {
			for (SimplePersonInfo user : simpleDeptInfo.Persons) {
				PersonInfo userInfo = new PersonInfo();

				userInfo.UserId = user.UserId;
				userInfo.UserName = user.UserName;
				userInfo.UserType = user.UserType;
				// A missing person type defaults to Operator.
				if(userInfo.UserType == null){
					userInfo.UserType = UserTypeEnum.Operator;
				}

				domainDepetInfo.Persons.add(userInfo);
			}
		}
	}

	/**
	 * 组装部门
	 * 
	 * @param topDept
	 * @param sortDept
	 */
	private void assembleDpet(DeptInfo topDept,
			HashMap<String, List<DepartmentInfo>> sortDept) {
		// Builds the subtree below topDept from the map produced by getDeptHashMap. Each
		// DepartmentInfo listed under topDept's ID is wrapped in a new DeptInfo, added to a fresh
		// LowerDeptInfos list, then expanded the same way; a department with no map entry keeps
		// its LowerDeptInfos unchanged.
		DepartmentInfo deptInf = topDept.Dept;
		if (sortDept.containsKey(deptInf.ID)) {
			topDept.LowerDeptInfos = new ArrayList<DeptInfo>();
			List<DepartmentInfo> depts = sortDept.get(deptInf.ID);

			for (DepartmentInfo info : depts) {
				DeptInfo dept = new DeptInfo();
				dept.Dept = info;
				topDept.LowerDeptInfos.add(dept);
			}

			for (DeptInfo dInfo : topDept.LowerDeptInfos) {
				assembleDpet(dInfo, sortDept);
			}
		} else {
			return;
		}
	}

	/**
	 * 保存指定显示的u8账套到配置文件
	 * 
	 * @param myApp
	 * @param u8Account
	 */
	public void saveU8AccountForPublicGroup(UTUAppBase myApp, String u8Account) {
		// Updates the in-memory config first so later reads in this run see the chosen account,
		// then persists only this key through UserConfigData.
		myApp.getUserConfig().u8AccountForPublicShow = u8Account;
		myApp.setUserConfig(myApp.getUserConfig());

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("u8AccountForPublicShow", u8Account);
		UserConfigData data = new UserConfigData(myApp);
		data.save(map);
	}

	/**
	 * 展开所有部门数据
	 * 
	 * @param rootDept
	 * @param deptInfos
	 */
	private void getAllDept(DeptInfo rootDept, List<DeptInfo> deptInfos) {
		// Defaults to keeping only departments that have persons.
		getAllDept(rootDept, deptInfos, true);
	}

	private void getAllDept(DeptInfo rootDept, List<DeptInfo> deptInfos,
			boolean onlyHasUserDept) {

		// The new DeptInfo shares rootDept.Dept, so the generated ID, UserCount and children's
		// SupDeptID are written into the caller's department objects too.
		if (Utils.isNullOrEmpty(rootDept.Dept.ID)) {
			rootDept.Dept.ID = UUID.randomUUID().toString();
		}

		// Example: A with no persons has children B (2 persons) and C (none). With true the result
		// is [B], with UserCount 2 and SupDeptID A.ID; with false it is [A, B, C] with counts 0,
		// 2, 0. Children are visited even when their parent was not kept.
		if (onlyHasUserDept) {
			// 仅保存有人员的部门
			if (rootDept.Persons != null && rootDept.Persons.size() > 0) {
				// 删除lowerDept，仅保存自己部门信息
				DeptInfo dept = new DeptInfo();
				dept.Dept = rootDept.Dept;
				dept.Persons = rootDept.Persons;
				dept.Dept.UserCount = dept.Persons.size();
				deptInfos.add(dept);
			}
		} else {
			// 保存所有部门
			DeptInfo dept = new DeptInfo();
			dept.Dept = rootDept.Dept;
			if (rootDept.Persons != null) {
				dept.Persons = rootDept.Persons;
			} else {
				dept.Persons = new ArrayList<PersonInfo>();
			}
			dept.Dept.UserCount = dept.Persons.size();
			deptInfos.add(dept);
		}
		if (rootDept.LowerDeptInfos != null
				&& rootDept.LowerDeptInfos.size() > 0) {
			for (DeptInfo lowDept : rootDept.LowerDeptInfos) {
				lowDept.Dept.SupDeptID = rootDept.Dept.ID;
				getAllDept(lowDept, deptInfos, onlyHasUserDept);
			}
		}
	}

	public void close() {
	}

}
