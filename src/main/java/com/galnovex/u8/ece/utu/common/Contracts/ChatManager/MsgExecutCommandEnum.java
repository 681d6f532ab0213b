package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

/**
 * 消息执行命令枚举
 * 
 */
public enum MsgExecutCommandEnum {
	/**
	 * 初始化
	 */
	InitMsg,
	/**
	 * 查询消息
	 */
	FindMsg,
	/**
	 * 查询上下文消息
	 */
	FindContextMsg,
	/**
	 * 下一页
	 */
	NextPage,
	/**
	 * 上一页
	 */
	PrePage,
	/**
	 * 第一页
	 */
	FirstPage,
	/**
	 * 最后一页
	 */
	LastPage,
	/**
	 * 任意页
	 */
	AnyPage;
}
