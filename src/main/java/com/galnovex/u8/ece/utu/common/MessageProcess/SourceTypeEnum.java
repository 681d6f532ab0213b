/*
 * Kinds of message source held in MsgArgus.SourceType.
 */
package com.galnovex.u8.ece.utu.common.MessageProcess;

public enum SourceTypeEnum {
	User, UserQuery, ServerQuery
}
