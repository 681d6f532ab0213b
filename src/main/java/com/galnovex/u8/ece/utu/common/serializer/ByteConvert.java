/*
 * Converts primitives, strings, dates, enums and byte arrays to and from little-endian byte
 * arrays. Read methods taking a SerializerOffset read at its current position and move it past the
 * bytes consumed, so consecutive reads walk a buffer in the order values were written. The
 * int-offset overloads leave any position untouched. Strings and byte arrays carry a 4-byte length
 * prefix.
 */
package com.galnovex.u8.ece.utu.common.serializer;

import com.galnovex.u8.ece.utu.common.Uint;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

public class ByteConvert {
	/**
	 * Used with DateUnit to scale and shift epoch milliseconds when dates are written and read.
	 */
	private static final long BeginDateTikes = 621355968000000000L;
	private static final long DateUnit = 10000L;

	/**
	 * One byte; only the value 1 reads as true, every other byte as false.
	 */
	public static boolean readBool(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 1);
		byte b = info[index];
		return b == 1;
	}

	public static byte[] getBytes(boolean value) {
		if (value)
			return new byte[] { 1 };
		else
			return new byte[1];
	}

	/**
	 * Moves the offset 4 bytes ahead first, then decodes from the saved old position.
	 */
	public static int readInt(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 4);
		return readInt(info, index);
	}

	/**
	 * Little-endian, so bytes 04 03 02 01 give 0x01020304. Each byte is masked with 0xff so sign
	 * extension cannot spill into higher bits.
	 */
	public static int readInt(byte[] info, int offset) {
		int index = offset;
		return ((((info[index + 0]) & 0xff) << 0) | (((info[index + 1]) & 0xff) << 8) | (((info[index + 2]) & 0xff) << 16)
				| (((info[index + 3]) & 0xff) << 24));
	}

	/**
	 * 通过int获取一个字节数组
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] getBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (((value) & 0xFF));
		bytes[1] = (byte) (((value) & 0xFF00) >> 8);
		bytes[2] = (byte) (((value) & 0xFF0000) >> 16);
		bytes[3] = (byte) (((value) & 0xFF000000) >> 24);
		return bytes;
	}

	/**
	 * Each byte is cast to long before shifting, because an int shift by 32 or more wraps the
	 * shift count and would corrupt the result.
	 */
	public static long readLong(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 8);
		return ((((long) info[index + 0]) & 0xff) << 0) | ((((long) info[index + 1]) & 0xff) << 8)
				| ((((long) info[index + 2]) & 0xff) << 16) | ((((long) info[index + 3]) & 0xff) << 24)
				| ((((long) info[index + 4]) & 0xff) << 32) | ((((long) info[index + 5]) & 0xff) << 40)
				| ((((long) info[index + 6]) & 0xff) << 48) | ((((long) info[index + 7]) & 0xff) << 56);
	}

	/**
	 * 通过long获取一个字节数组
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] getBytes(long value) {
		byte[] bytes = new byte[8];
		bytes[0] = (byte) ((int) ((value) & 0xFF));
		bytes[1] = (byte) ((int) ((value >> 8) & 0xFF));
		bytes[2] = (byte) ((int) ((value >> 16) & 0xFF));
		bytes[3] = (byte) ((int) ((value >> 24) & 0xFF));
		bytes[4] = (byte) ((int) ((value >> 32) & 0xFF));
		bytes[5] = (byte) ((int) ((value >> 40) & 0xFF));
		bytes[6] = (byte) ((int) ((value >> 48) & 0xFF));
		bytes[7] = (byte) ((int) ((value >> 56) & 0xFF));
		return bytes;
	}

	/**
	 * Built in a long so values above Integer.MAX_VALUE stay positive; for example, FF FF FF FF
	 * gives 4294967295.
	 */
	public static Uint readUint(byte[] info, int offset) {
		int index = offset;
		long v = ((((long) info[index + 0]) & 0xff) << 0) | ((((long) info[index + 1]) & 0xff) << 8)
				| ((((long) info[index + 2]) & 0xff) << 16) | ((((long) info[index + 3]) & 0xff) << 24);
		return new Uint(v);
	}

	public static Uint readUint(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 4);
		return readUint(info, index);
	}

	public static byte[] getBytes(Uint value) {
		byte[] bytes = new byte[4];
		long v = value.getValue();
		bytes[0] = (byte) ((v) & 0xFF);
		bytes[1] = (byte) ((v >> 8) & 0xFF);
		bytes[2] = (byte) ((v >> 16) & 0xFF);
		bytes[3] = (byte) ((v >> 24) & 0xFF);
		return bytes;
	}

	public static float readFloat(byte[] info, SerializerOffset offset) {
		return Float.intBitsToFloat(readInt(info, offset));
	}

	public static byte[] getBytes(float value) {
		int intBits = Float.floatToIntBits(value);
		return getBytes(intBits);
	}

	public static byte[] getBytes(short value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (((value) & 0xFF));
		bytes[1] = (byte) (((value) & 0xFF00) >> 8);

		return bytes;
	}

	public static short readShort(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 2);
		return (short) (((info[index + 0]) & 0xff) | (((info[index + 1]) & 0xff) << 8));
	}

	public static byte[] getBytes(char value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		return bytes;
	}

	public static char readChar(byte[] info, SerializerOffset offset) {
		int index = offset.getOffset();
		offset.setOffset(index + 2);
		return (char) (((info[index]) & 0xFF) | ((info[index + 1] & 0xFF) << 8));
	}

	public static byte[] getBytes(double value) {
		long intBits = Double.doubleToLongBits(value);
		return getBytes(intBits);
	}

	public static double readDouble(byte[] info, SerializerOffset offset) {
		long l = readLong(info, offset);
		return Double.longBitsToDouble(l);
	}

	/**
	 * Returns null rather than a zero-length prefix for null or empty strings, so this method
	 * never writes an empty string.
	 */
	public static byte[] getBytes(String value) {
		if (value == null || value.length() <= 0)
			return null;

		byte[] datas;
		try {
			datas = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			datas = value.getBytes();
		}
		// The prefix counts encoded bytes, not chars: "ab" becomes 02 00 00 00 61 62.
		byte[] lengths = getBytes(datas.length);

		int length = lengths.length + datas.length;
		byte[] infos = new byte[length];
		for (int i = 0; i < length; i++) {
			if (i < 4) {
				infos[i] = lengths[i];
			} else {
				infos[i] = datas[i - 4];
			}
		}
		return infos;
	}

	/**
	 * Reads a 4-byte length, then that many UTF-8 bytes. A length of 0 gives an empty string; a
	 * negative length throws when the array is allocated.
	 */
	public static String readString(byte[] info, SerializerOffset offset) {

		int length = readInt(info, offset);
		int index = offset.getOffset();
		offset.setOffset(index + length);
		byte[] datas = new byte[length];
		BlockCopy(info, index, datas, 0, length);
		String s;
		try {
			s = new String(datas, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			s = new String(datas);
		}
		return s;
	}

	/**
	 * Subtracts getUtcOffset from the epoch milliseconds, multiplies by DateUnit, adds
	 * BeginDateTikes and sets the top bit. That bit sends readDate to its offset-restoring branch.
	 */
	public static byte[] getBytes(Date dt) {
		long l = dt.getTime();
		l = l - getUtcOffset();
		return getBytes(0x8000000000000000L | (DateUnit * l + BeginDateTikes));
	}

	/**
	 * Returns the default zone's current offset from GMT in milliseconds, divided by 1000. It is
	 * read again on every call, so writing and reading in different zones give different results.
	 */
	static int getUtcOffset() {
		// 获取时区
		TimeZone tz = java.util.TimeZone.getDefault();
		Date now = new Date();// 通过这种方法获取到时区差，会发生夏令时问题
		// 返回此时区距格林尼治标准时间的毫秒数(对于具有夏令时的时区为正，对于不具有夏令时的时区则为程序库一生中的给定日期)
		return tz.getOffset(now.getTime()) / 1000;
	}

	public static Date readDate(byte[] info, SerializerOffset offset) {
		long l = readLong(info, offset);
		// Top bit clear: the count is turned back into milliseconds with no zone adjustment.
		if ((l & 0x8000000000000000L) == 0) {
			l = (l - BeginDateTikes) / DateUnit;
			Date dt = new Date();
			dt.setTime(l);
			return dt;
		} else {
			// The mask clears the two highest bits, removing the marker that getBytes(Date) set.
			// The next steps undo the encoding, so milliseconds m come back as m when the zone
			// offset is the same at both calls.
			l = (l & 0x3fffffffffffffffL);
			l = (l - BeginDateTikes) / DateUnit;
			l = l + getUtcOffset();
			Date dt = new Date();
			dt.setTime(l);
			return dt;
		}
	}

	public static byte[] getBytes(byte obj) {
		return new byte[] { obj };
	}

	public static byte readByte(byte[] info, SerializerOffset offset) {
		byte b = info[offset.getOffset()];
		offset.addOffset(1);
		return b;
	}

	/**
	 * Stores only the ordinal as a 4-byte int, so reordering an enum's constants changes how
	 * existing data decodes; null gives null.
	 */
	public static byte[] getBytes(Enum<?> value) {
		if (value == null)
			return null;
		return getBytes(value.ordinal());
	}

	/**
	 * Returns null when no constant has the stored ordinal, for example a stored 5 for an enum
	 * with three constants.
	 */
	public static Enum<?> readEnum(Class type, byte[] info, SerializerOffset offset) {
		int v = readInt(info, offset);
		Enum[] values = (Enum[]) type.getEnumConstants();
		int length = values.length;
		for (int i = 0; i < length; i++) {
			Enum e = values[i];
			if (e.ordinal() == v) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Same framing as strings: a 4-byte length, then the raw bytes; null or empty input gives
	 * null.
	 */
	public static byte[] getBytes(byte[] value) {
		if (value == null || value.length <= 0)
			return null;
		int length = value.length;
		byte[] info = new byte[length + 4];
		byte[] lengths = getBytes(length);
		BlockCopy(lengths, 0, info, 0, 4);
		BlockCopy(value, 0, info, 4, length);
		return info;
	}

	/**
	 * Reads the length, copies that many bytes from the new position, then moves past them. A
	 * length that runs past the buffer makes the copy throw.
	 */
	public static byte[] readBytes(byte[] info, SerializerOffset offset) {
		int len = readInt(info, offset);
		byte[] buff = new byte[len];
		BlockCopy(info, offset.getOffset(), buff, 0, len);
		offset.addOffset(len);
		return buff;
	}

	public static void BlockCopy(byte[] src, int srcOffset, byte[] dest, int destOffset, int len) {
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}

}
