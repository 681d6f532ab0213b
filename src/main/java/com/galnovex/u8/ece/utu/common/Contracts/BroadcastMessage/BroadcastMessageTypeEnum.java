/*
 * Broadcast message kinds, each pairing a numeric code from 800 to 806 with a display label.
 */
package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

/**
 * 系统广播消息类型枚举
 * 
 */
public enum BroadcastMessageTypeEnum {
	/**
	 * 系统广播
	 */
	Broadcast(800, "系统广播"),
	/**
	 * 获取系统广播
	 */
	GetBroadcast(801, "获取系统广播"),
	/**
	 * 获取用户未读广播
	 */
	GetBroadcastUnsend(802, "获取用户未读广播"),
	/**
	 * 更改系统广播用户阅读状态
	 */
	UpdateBroadcastUserReadState(803, "更改系统广播用户阅读状态"),
	/**
	 * 系统广播包
	 */
	BroadcastPackage(804, "系统广播"),
	/**
	 * 获取系统广播包未读广播
	 */
	GetBroadcastPackageUnsend(805, "获取用户未读广播"),
	/**
	 * 更改系统广播包用户阅读状态
	 */
	UpdateBroadcastPackageUserReadState(806, "更改系统广播用户阅读状态");

	private int _value;

	private String _name;

	private BroadcastMessageTypeEnum(int value, String name) {
		_value = value;
		_name = name;
	}

	/**
	 * Returns the numeric code; labels can repeat (804 reuses the label of 800), so the code is
	 * what tells kinds apart.
	 */
	public int value() {
		return _value;
	}

	public String getName() {
		return _name;
	}
}
