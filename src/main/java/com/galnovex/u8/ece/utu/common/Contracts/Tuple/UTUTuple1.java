/*
 * Holds one generic value, Item1, and moves it to and from the UTU serializer's byte format using
 * the helpers inherited from UTUTupleBase. Serialize writes the value as a single tagged entry.
 * Deserialize fills this instance from a caller-held offset, while the static getInstance methods
 * first unwrap a flagged buffer and take the item's class, or a list's element class, from the
 * caller.
 */
package com.galnovex.u8.ece.utu.common.Contracts.Tuple;

import com.galnovex.u8.ece.utu.common.serializer.IUTUCustomSerializer;
import com.galnovex.u8.ece.utu.common.serializer.ListSerializer;
import com.galnovex.u8.ece.utu.common.serializer.SerializerOffset;
import com.galnovex.u8.ece.utu.common.serializer.SerializerTypeEnum;
import com.galnovex.u8.ece.utu.common.serializer.UTUSerializerHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * <p/>
 * 类功能描述: 此类是一个包含一个值的Tuple类型
 */
public class UTUTuple1<T1> extends UTUTupleBase  implements IUTUCustomSerializer {

    /**
     * ECE数据类型。
     */
    public UTUTuple1() {
    }

    /**
     * 使用指定项值的 1 元素元组的新实例。
     *
     * @param item1 元组的第一个项/字段
     */
    public UTUTuple1(T1 item1) {
        Item1 = item1;
    }

    /**
     * 获取或设置 Tuple 对象的当前实例的第一项的值。
     */
    public T1 Item1;


    /**
     * Unlike the two- to four-item tuples, no count byte is put in front: the result is [1][type
     * ordinal][value bytes]. It is null when nothing was written, as when Item1 is null or its
     * type is unsupported.
     */
    @Override
    public byte[] Serialize() {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        serializeBytes(buff, Item1, (byte) 1);
        return buff.size() <= 0 ? null : buff.toByteArray();
    }

    @Override
    public Object Deserialize(byte[] info, SerializerOffset offset) {
        UTUTuple1<T1> tuple1 = this;
        if (info == null || info.length == 0) {
            tuple1 = null;
        } else {
            // When this is a UTUTuple1, Item1's declared type is the type variable T1, so this
            // resolves to its erasure, Object.
            Class<?> t_s = getFieldClass("Item1");//得到指定字段的泛型反射类型
            offset.addOffset(1);// item[0] 为 datatype，所以需从1开始
            SerializerTypeEnum t = UTUSerializerHelper.getSerializerTypeEnum(info, offset);
            Object os = UTUSerializerHelper.GetObject(t, t_s, info, offset);
            // A null result keeps whatever Item1 already held.
            if (os != null)
                tuple1.Item1 = (T1) os;
        }
        return tuple1;
    }

    /**
     * Reading starts at a fresh offset; the caller names Item1's class because a newly created raw
     * tuple has no generic type to reflect on.
     */
    public static UTUTuple1 getInstance(byte[] info, Class<?> item1Type) {
        return getInstance(info, new SerializerOffset(), item1Type);
    }

    /**
     * After unwrapping, three header bytes are skipped and a list is read with listEleType as its
     * element class, then stored as Item1. Null or empty input, or input holding only the flag
     * byte, returns null.
     */
    public static UTUTuple1 getInstanceForList(byte[] info, Class<?> listEleType) {
        byte[] temp = processDesializerBytes(info);
        UTUTuple1 o = null;
        if (temp == null || temp.length == 0) {
            o = null;
        } else {
            o = new UTUTuple1();
            SerializerOffset offset = new SerializerOffset();
            offset.addOffset(3);//过滤三个流头：数据流类型、类型标志、类型值
            List value = ListSerializer.getObject(listEleType, temp, offset);
            if (value != null)
                o.Item1 = value;
        }
        return o;
    }


    private static UTUTuple1 getInstance(byte[] info, SerializerOffset offset, Class<?> item1Type) {
        byte[] temp = processDesializerBytes(info);

        UTUTuple1 o;
        if (temp == null || temp.length == 0) {
            o = null;
        } else {
            o = new UTUTuple1();
            offset.addOffset(2);//过滤两个流头：类型标志、类型值
            SerializerTypeEnum nt = UTUSerializerHelper.getSerializerTypeEnum(temp, offset);
            Object value = UTUSerializerHelper.GetObject(nt, item1Type, temp, offset);
            if (value != null)
                o.Item1 = value;
        }
        return o;
    }
}
