/*
 * Encodes a map as an entry count, a key type byte and a value type byte, then one flagged record
 * per entry. The two type bytes are taken from the first non-null key and value. getObject reads
 * the same layout back into a HashMap using the given classes.
 */
package com.galnovex.u8.ece.utu.common.serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DictionarySerializer {
	public static byte[] getBytes(Map<?, ?> dict) {
		if (dict == null || dict.size() <= 0)
			return null;
		int count = dict.size();
		Iterator<?> iter = dict.entrySet().iterator();
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		ByteArrayOutputStream buffBody = new ByteArrayOutputStream();
		Object o = null;
		Object o1 = null;
		UTUSerializerHelper helper = UTUSerializerHelper.getInstance();
		while (iter.hasNext()) {
			Map.Entry<?, ?> map = (Map.Entry<?, ?>) iter.next();

			Object key = map.getKey();
			if (o == null && key != null) {
				o = key;
			}

			Object value = map.getValue();
			if (o1 == null && value != null) {
				o1 = value;
			}

			byte[] keyInfo = helper.getBytes(key);
			byte[] valueInfo = helper.getBytes(value);
			try {
				// Flag 1 means a key and value follow, and 2 means only a key follows, read back
				// with a null value. Flag 0 means nothing follows. Every entry gets a flag, so the
				// record count equals dict.size().
				if (keyInfo != null) {
					if (valueInfo != null) {
						buffBody.write((byte) 1);
						buffBody.write(keyInfo);
						buffBody.write(valueInfo);
					} else {
						buffBody.write((byte) 2);
						buffBody.write(keyInfo);
					}
				} else {
					buffBody.write((byte) 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			buff.write(ByteConvert.getBytes(count));
			buff.write(UTUSerializerHelper.getSerializerTypeEnumByteByObject(o));
			buff.write(UTUSerializerHelper.getSerializerTypeEnumByteByObject(o1));
			buff.write(buffBody.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buff.toByteArray();
	}

	public static Map<?, ?> getObject(Class<?> keyType, Class<?> valType, byte[] info, SerializerOffset offset) {
		int count = ByteConvert.readInt(info, offset);
		SerializerTypeEnum keyTypeEnum = UTUSerializerHelper.getSerializerTypeEnum(info, offset);
		SerializerTypeEnum valueypeEnum = UTUSerializerHelper.getSerializerTypeEnum(info, offset);
		HashMap dic = new HashMap();
		// Both type bytes are already consumed here. Only a negative count returns at this point;
		// a count of zero gives an empty map after the loop.
		if (count <= -1)
			return dic;
		for (int i = 0; i < count; i++) {
			// Errors are swallowed per entry, so a failed entry is dropped and the offset stays
			// where decoding stopped, which shifts every later entry.
			try {
				// Any other flag, 0 included, adds no entry.
				int b = ByteConvert.readByte(info, offset);
				if (b == 1) {
					Object key = UTUSerializerHelper.GetObject(keyTypeEnum, keyType, info, offset);
					Object val = UTUSerializerHelper.GetObject(valueypeEnum, valType, info, offset);
					dic.put(key, val);
				} else if (b == 2) {
					Object key = UTUSerializerHelper.GetObject(keyTypeEnum, keyType, info, offset);
					dic.put(key, null);
				}
			} catch (Exception ex) {
			}

		}

		return dic;

	}

}
