/*
 * Encodes a list as an element count, one type byte, then each element's bytes. Null or empty
 * lists, and lists whose elements all encode to null, give null.
 */
package com.galnovex.u8.ece.utu.common.serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListSerializer {
	public static byte[] getBytes(List<?> list) {
		byte[] bs = null;
		if (list == null || list.size() <= 0)
			return bs;
		ByteArrayOutputStream buffBody = new ByteArrayOutputStream();
		UTUSerializerHelper helper = UTUSerializerHelper.getInstance();
		int count = 0;
		Object o = null;
		for (Object v : list) {
			try {
				byte[] info = helper.getBytes(v);
				// Elements that encode to null are skipped and not counted, so the written count
				// can be below list.size().
				if (info != null) {
					buffBody.write(info);
					count++;

					if (o == null)
						o = v;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (count > 0) {
			ByteArrayOutputStream buffReturn = new ByteArrayOutputStream();
			try {
				buffReturn.write(ByteConvert.getBytes(count));
			} catch (IOException e) {
				return bs;
			}

			// The single type byte comes from the runtime class of the first encoded element, and
			// every element is decoded as that type.
			SerializerTypeEnum typeEnum = UTUSerializerHelper.GetSerializerTypeEnumByClass(o.getClass());
			try {
				buffReturn.write(new byte[] { (byte) typeEnum.ordinal() });
				buffReturn.write(buffBody.toByteArray());
			} catch (IOException e) {
				return bs;
			}

			bs = buffReturn.toByteArray();
		}
		return bs;
	}

	public static List<?> getObject(Class<?> eleType, byte[] info, SerializerOffset offset) {
		int eleCount = ByteConvert.readInt(info, offset);
		byte tEnum = info[offset.getOffset()];
		offset.addOffset(1);
		SerializerTypeEnum typeEnum = SerializerTypeEnum.values()[tEnum];
		List list = new ArrayList();
		for (int i = 0; i < eleCount; i++) {
			Object value = UTUSerializerHelper.GetObject(typeEnum, eleType, info, offset);
			// Null decoded values are dropped, so the result can be shorter than the stored count.
			if (value != null)
				list.add(value);
		}
		return list;
	}
}
