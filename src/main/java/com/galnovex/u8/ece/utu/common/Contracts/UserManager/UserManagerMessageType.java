/*
 * Holds int codes for user-management message kinds as compile-time constants in the 201–236
 * range. Each value is distinct, so comparing an int message type against them matches one
 * constant at most. Because they are static final ints, the compiler copies their values into
 * calling code. Renumbering one therefore means recompiling every user of it.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

public class UserManagerMessageType {
	// region 用户管理
	public static final int QueryOrgList = 201;
	public static final int OrgListReturn = 202;
	public static final int QueryDeptList = 203;
	/**
	 * 204 and 206 have no constant here, so the codes are not contiguous.
	 */
	public static final int QueryPersonList = 205;
	public static final int QueryUserInfo = 207;
	public static final int QuerySearchResult = 208;
	public static final int FriendOnlineStateChange = 209;
	public static final int GetOnlineUserState = 210;
	public static final int ChangeOnlineState = 211;
	public static final int QueryAllDeptAndUsers = 212;
	public static final int PreciseQueryResult = 213;
	public static final int ChangePassword = 214;
	public static final int UserMappingAction = 215;
	public static final int UserMappingChanged = 216;
	public static final int GetUserMappingList = 217;
	public static final int CompareGroupVersion = 218;
	public static final int EditorGroupInfo = 219;
	public static final int PublicGroupVersionCompare = 220;
	public static final int PrivateGroupVersionCompare = 221;
	public static final int ChangePersonPhoto = 222;
	public static final int QueryPersonCustomInfo = 223;
	public static final int ChangeUserConfig = 224;
	public static final int GetUserConfig = 225;
	public static final int GetUserInfoList = 226;
	public static final int PublicGroupVersionData = 227;
	public static final int PrivateGroupVersionData = 228;
	/**
	 * No constant here has the code 229; the numbering skips from 228 to 230.
	 */
	public static final int UserDeviceToken = 230;
	public static final int UserNotificationArgus = 231;
	public static final int UserLogoutNotification = 232;
	public static final int SetDefalutU8Account = 233;
	public static final int GetDefaultU8Account = 234;
	public static final int GetCustomerAndSupplierData = 235;
	public static final int GetUserIdByMappingId = 236;

	// endregion
}
