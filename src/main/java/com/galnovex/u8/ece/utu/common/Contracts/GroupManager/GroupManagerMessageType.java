package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

/**
 * 群组管理消息类型
 *
 */
public class GroupManagerMessageType {
	/**
	 * 创建凭证组
	 */
	public static final int CreateVoucherGroup = 301;
	
	/**
	 * 查询凭证组信息
	 */
	public static final int QueryVoucherGroupInfo = 302;
	
	/**
	 * 添加成员到凭证组
	 */
	public static final int AddMemberToVoucherGroup = 303;
	
	/**
	 * 将成员从凭证组中移除
	 */
	public static final int RemoveMemverFromVoucherGroup = 304;
	
	/**
	 * 修改凭证内容
	 */
	public static final int UpdateVoucherContent = 305;
	
	/**
	 * 获取群成员列表
	 */
	public static final int GetMemberList = 306;
	
	/**
	 * 退出小组
	 */
	public static final int ExitGroup = 307;
	
	/**
	 * 群成员变更
	 */
	public static final int MemberChanage=308;
	
	/**
	 * 创建普通聊天组
	 */
	public static final int CreateNormalGroup=309;
	
	/**
	 * 获取历史消息
	 */
	public static final int GetHistroyMessage=310;
	
	/**
	 * 获取凭证图像
	 */
	public static final int GetVoucherImg = 311;
	
	/**
	 * 保存凭证图像
	 */
	public static final int SaveVoucherImg = 312;
	
	/**
	 * 修改群名称
	 */
	public static final int ModifyGroupName = 313;
	
	/**
	 * 获取群信息
	 */
	public static final int GetGroupInfos=314;
	
	/**
	 * 获取群消息是否需要保存
	 */
	public static final int GetIsSaveMassage=315;
	/**
	 * 获取历史消息（移动端）
	 */
	public static final int GetHistoryMessageByMobile=316;
	/**
	 * 通过单据信息获取对应的聊天列表
	 */
	public static final int GetVoucherInfoChatList=317;
	/**
	 * 管理员改变
	 */
	public static final int GroupManagerChanged=318;
	/**
	 * 解散此群
	 */
	public static final int DissolveGroup=319;
}
