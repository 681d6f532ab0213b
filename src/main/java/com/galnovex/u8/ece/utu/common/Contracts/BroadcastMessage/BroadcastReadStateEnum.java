/*
 * Read state of a system broadcast; each constant carries the integer getValue returns, 0 for
 * unread and 1 for read.
 */
package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

/**
 * 系统广播阅读状态
 * 
 */
public enum BroadcastReadStateEnum {
	/**
	 * 未读
	 */
	Unread(0),
	/**
	 * 已读
	 */
	Readed(1);

	private int _value;

	private BroadcastReadStateEnum(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}
