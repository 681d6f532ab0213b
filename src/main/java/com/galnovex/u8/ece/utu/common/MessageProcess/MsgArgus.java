/*
 * Serializable message envelope. getSourceID returns the user ID parsed from OriginalSourceID, or
 * the raw string when parsing yields null.
 */
package com.galnovex.u8.ece.utu.common.MessageProcess;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.io.Serializable;

public class MsgArgus implements Serializable {
	private static final long serialVersionUID = 1L;
	public int MessageType;
	public byte[] Info;
	public String OriginalSourceID;
	public SourceTypeEnum SourceType;
	public ContractBase ReturnInfo;
	public boolean IsOffineMessage;

	private String sourceID;

	private UserIDInfo userIDInfo = null;

	public String getSourceID() {
		UserIDInfo ud = getUserIDInfo();
		if (ud == null)
			return OriginalSourceID;
		return ud.getUserID();
	}

	/**
	 * 获取UserIDInfo
	 */
	public UserIDInfo getUserIDInfo() {
		// A null parse result is not cached and is retried on each call. Once a result is cached,
		// later changes to OriginalSourceID are ignored.
		if (userIDInfo == null) {
			userIDInfo = UserIDInfo.parse(OriginalSourceID);
		}
		return userIDInfo;
	}

}
