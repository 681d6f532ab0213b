/*
 * Lists the wire type codes; a constant's ordinal is the one-byte tag written before a value.
 */
package com.galnovex.u8.ece.utu.common.serializer;

public enum SerializerTypeEnum {
	NotSuport, Enum, Class, Int, Uint, Double, Short, Ushort, Decimal, Long, Ulong, Float, Byte, Sbyte, Char, Bool, DateTime, String, ClassHeader, List, Dictionary, ByteArray
}
