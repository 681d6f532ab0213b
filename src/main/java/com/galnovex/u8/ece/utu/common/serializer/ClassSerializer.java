/*
 * Reflection-based serializer for an object's public fields. getBytes either hands off to the
 * object's own IUTUCustomSerializer or writes a block: total length, field count, a ClassHeader
 * marker byte, one header per non-empty field (body start, type tag, name), then the field bodies.
 * getObject reads the headers into a map by name and decodes each matching public field from its
 * body start. Field arrays are cached per class in a static map that both paths share.
 */
package com.galnovex.u8.ece.utu.common.serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ClassSerializer {
	static HashMap<Class<?>, Field[]> FieldCache = new HashMap<Class<?>, Field[]>();
	static String CustomSerializerName = IUTUCustomSerializer.class.getName();

	static Field[] getFields(Class<?> type) {
		Field[] fields;
		if (!FieldCache.containsKey(type)) {
			// Class.getFields returns public fields, inherited ones included, in no set order.
			// Header order can therefore vary, and decoding finds fields by name instead.
			fields = type.getFields();
			FieldCache.put(type, fields);
		} else {
			fields = FieldCache.get(type);
		}
		return fields;
	}

	public static byte[] getBytes(Object obj) {
		if (obj == null)
			return null;

		if (obj instanceof IUTUCustomSerializer) {
			IUTUCustomSerializer cer = (IUTUCustomSerializer) obj;
			byte[] info = cer.Serialize();
			if(info == null || info.length ==0){
				info =null;
			}
			return info;
		}

		Class<?> objClass = obj.getClass();
		Field[] fields = getFields(objClass);

		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		UTUSerializerHelper helper = UTUSerializerHelper.getInstance();
		int length = 0;

		int headerCount = 0;
		ByteArrayOutputStream buffHeader = new ByteArrayOutputStream();
		for (Field fld : fields) {
			if (!Modifier.isPublic(fld.getModifiers()))
				continue;
			byte[] info = null;
			try {

				info = helper.getBytes(fld.get(obj));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				info = null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				info = null;
			}
			// A field whose value encodes to null or to nothing gets no header and no body, so it
			// keeps its default when decoded.
			if (info == null || info.length == 0)
				continue;
			headerCount++;
			try {
				// A field's start index is the body length written so far: with bodies of 5 and 3
				// bytes, the fields start at 0 and 5.
				buffHeader.write(ByteConvert.getBytes(length));
				// The type tag comes from the field's declared type, not from the runtime value.
				SerializerTypeEnum sType = UTUSerializerHelper.GetSerializerTypeEnumByClass(fld.getType());
				byte[] temp = new byte[1];
				temp[0] = (byte) sType.ordinal();
				buffHeader.write(temp);

				buffHeader.write(ByteConvert.getBytes(fld.getName()));
				length += info.length;
				buff.write(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (length == 0)
			return null;

		ByteArrayOutputStream classBuff = new ByteArrayOutputStream();

		byte[] countBuff = ByteConvert.getBytes(headerCount);
		byte[] infoBuff = buff.toByteArray();
		byte[] headerBuff = buffHeader.toByteArray();
		// The length covers everything after itself: the 4-byte count, the 1-byte ClassHeader
		// marker, all headers and all bodies.
		byte[] lengthBuff = ByteConvert.getBytes(countBuff.length + infoBuff.length + headerBuff.length + 1);
		try {
			classBuff.write(lengthBuff);

			classBuff.write(countBuff);

			classBuff.write(new byte[] { (byte) SerializerTypeEnum.ClassHeader.ordinal() });
			classBuff.write(headerBuff);
			classBuff.write(infoBuff);
		} catch (IOException e) {
			return null;

		}
		return classBuff.toByteArray();
	}

	public static Object getObject(Class<?> type, byte[] info, SerializerOffset offset) {
		Object objTarget = null;
		try {
			// Needs an accessible no-argument constructor; without one, null is returned and the
			// offset does not move.
			objTarget = type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			return objTarget;
		}

		if (objTarget instanceof IUTUCustomSerializer) {
			IUTUCustomSerializer ser = (IUTUCustomSerializer) objTarget;
			// The value returned by Deserialize is the result, not the fresh instance.
			objTarget = ser.Deserialize(info, offset);
			return objTarget;
		}

		int length = ByteConvert.readInt(info, offset);

		int bodyOffset = offset.getOffset();
		// headerOffset walks the count and the headers, while offset jumps past the whole block.
		// The caller's position is therefore already set if decoding stops early.
		SerializerOffset headerOffset = new SerializerOffset(bodyOffset);
		offset.addOffset(length);

		// 读取属性头
		int headerCount = ByteConvert.readInt(info, headerOffset);
		if (headerCount <= 0)
			return null;
		headerOffset.addOffset(1);
		Map<String, UTUClassHeader> headers = new HashMap<String, UTUClassHeader>();
		for (int i = 0; i < headerCount; i++) {
			UTUClassHeader header = UTUClassHeader.getInstance(info, headerOffset);
			headers.put(header.PropName, header);
		}

		Field[] fields = getFields(type);
		for (Field fld : fields) {
			if (!Modifier.isPublic(fld.getModifiers()))
				continue;
			if (!headers.containsKey(fld.getName()))
				continue;
			UTUClassHeader head = headers.get(fld.getName());
			// After the header loop, headerOffset sits at the first body, so start indexes are
			// relative to it.
			SerializerOffset propOffset = new SerializerOffset(headerOffset.getOffset() + head.StartIndex);
			Object propValue = null;
			if (head.Type == SerializerTypeEnum.List) {

				// List and Dictionary fields must be declared with concrete class type arguments;
				// otherwise these casts throw.
				propValue = ListSerializer.getObject((Class<?>) ((ParameterizedType) fld.getGenericType()).getActualTypeArguments()[0],
						info, propOffset);

			} else if (head.Type == SerializerTypeEnum.Dictionary) {
				Type[] types = ((ParameterizedType) fld.getGenericType()).getActualTypeArguments();

				propValue = DictionarySerializer.getObject((Class<?>) types[0], (Class<?>) types[1], info, propOffset);
			} else
				propValue = UTUSerializerHelper.GetObject(head.Type, fld.getType(), info, propOffset);
			try {
				fld.set(objTarget, propValue);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				continue;
			}

		}
		return objTarget;
	}

}
