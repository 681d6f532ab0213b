/*
 * Length-prefixed field helpers for a Netty ChannelBuffer, using an int or one-byte length prefix
 * and UTF-8 for strings.
 */
package com.mivetec.es.communicate.utils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class SerializeUtils {

	/**
	 * 写入 int 长度 + 数据
	 */
	public static void writeDataWithIntLen(ChannelBuffer buffer, byte[] data) {
		buffer.writeInt(data.length);
		buffer.writeBytes(data);
	}

	/**
	 * 写入 byte 长度 + 数据，补零到 len，共 1+len 个字节
	 */
	public static void writeDataWithByteLenFillZeo(ChannelBuffer buffer, byte[] data, int len) throws Exception {
		if (data.length > len) {
			throw new Exception("data length " + data.length + " exceed limited " + len + " !");
		}
		buffer.writeByte(data.length);
		buffer.writeBytes(data);
		// Padding keeps the field at 1+len bytes: 3 bytes with len 8 write 3, the bytes, then 5
		// zeros.
		buffer.writeZero(len - data.length);
	}

	public static String readStrIntLen(ChannelBuffer buffer) throws UnsupportedEncodingException {
		int len = buffer.readInt();
		// Non-positive lengths give an empty string; a length beyond the readable bytes throws
		// before allocating.
		if (len <= 0) {
			return "";
		}
		if (len > buffer.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid data length: " + len);
		}
		byte[] data = new byte[len];
		buffer.readBytes(data);
		return new String(data, "utf-8");
	}

	/**
	 * 读取 byte 长度 + 定长 len 的数据，共 1+len 个字节
	 */
	public static String readStrByteLenFixLen(ChannelBuffer buffer, byte len) throws UnsupportedEncodingException {
		int fixLen = len & 0xFF;
		int realLen = buffer.readUnsignedByte();
		byte[] data = new byte[fixLen];
		buffer.readBytes(data);
		// The whole fixed block is consumed to stay aligned, but only the first realLen bytes,
		// capped at fixLen, are decoded.
		return new String(data, 0, Math.min(realLen, fixLen), "utf-8");
	}
}
