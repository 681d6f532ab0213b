/*
 * Ordinals are 0 and 1; ByteConvert encodes enums by ordinal, so order matters.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

public enum UserTypeEnum {
	Operator, Personal;
}
