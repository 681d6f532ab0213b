package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUParamter;

import java.util.ArrayList;
import java.util.Date;

/**
 * 消息执行命令基本契约
 * 
 */
public class MsgExecutCommandContract extends ContractBase {

	/**
	 * 消息执行命令
	 */
	public MsgExecutCommandEnum MsgExecutCommand;

	/**
	 * 开始时间
	 */
	public Date StartTime = new Date(1, 1, 1);

	/**
	 * 结束时间
	 */
	public Date EndTime = new Date(9999, 12, 30);

	/**
	 * 搜索文字
	 */
	public String SearchText = "";
	
	/**
	 * 页码
	 */
	public int Page;
	
	/**
	 * 是否降序
	 */
	public boolean IsDesc;
	
	/**
	 * 显示数
	 */
	public int ShowCount = 50;

	/**
	 * 命令执行参数
	 */
	public ArrayList<UTUParamter> Paramters;

}
