/*
 * Holds a mutable read position that deserialization code advances by each consumed length,
 * starting at zero by default.
 */
package com.galnovex.u8.ece.utu.common.serializer;

/**
 * 反序列化时的读取位置
 */
public class SerializerOffset {
	private int offset;

	public SerializerOffset() {
		this(0);
	}

	public SerializerOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void addOffset(int length) {
		this.offset += length;
	}
}
