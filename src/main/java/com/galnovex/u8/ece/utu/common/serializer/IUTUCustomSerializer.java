package com.galnovex.u8.ece.utu.common.serializer;

/**
 * Deserialize must advance offset past exactly the bytes Serialize wrote, because callers keep
 * reading from the same offset.
 */
public interface IUTUCustomSerializer {
	/**
	 * 序列化
	 * 
	 * @return
	 */
	public byte[] Serialize();

	/**
	 * 反序列化
	 * 
	 * @param info
	 * @param offset
	 * @return
	 */
	Object Deserialize(byte[] info, SerializerOffset offset);
}
