/*
 * Holds two generic values and converts them to and from a counted run of tagged entries using the
 * UTUTupleBase helpers. Serialize emits a count byte followed by one entry per written item, each
 * made of a property id (1 or 2), a type ordinal and the value bytes. Deserialize walks such
 * entries into this instance from a caller-held offset and resolves item classes by reflection.
 * The static getInstance instead unwraps a flagged buffer and uses classes passed in by the
 * caller.
 */
package com.galnovex.u8.ece.utu.common.Contracts.Tuple;

import com.galnovex.u8.ece.utu.common.serializer.ByteConvert;
import com.galnovex.u8.ece.utu.common.serializer.IUTUCustomSerializer;
import com.galnovex.u8.ece.utu.common.serializer.SerializerOffset;

import java.io.ByteArrayOutputStream;

/**
 * <p/>
 * 类功能描述: 此类是一个包含两个值的Tuple类型。
 */
public class UTUTuple2<T1, T2> extends UTUTupleBase implements IUTUCustomSerializer {

    /**
     * ECE数据类型。
     */
    public UTUTuple2() {
    }

    /**
     * 使用指定项值的 2 元素元组的新实例。
     *
     * @param item1 元组的第一个项/字段
     * @param item2 元组的第二个项/字段
     */
    public UTUTuple2(T1 item1, T2 item2) {
        Item1 = item1;
        Item2 = item2;
    }

    /**
     * 获取或设置 Tuple 对象的当前实例的第一项的值。
     */
    public T1 Item1;

    /**
     * 获取或设置 Tuple 对象的当前实例的第二项的值。
     */
    public T2 Item2;


    /**
     * Null items, unsupported types and values that encode to nothing are skipped and not counted,
     * so the count byte matches the entries present. Example: a supported Item1 and a null Item2
     * give [1][1][type][value bytes].
     */
    @Override
    public byte[] Serialize() {

        int count = 0;
        byte[] returnInfos;
        byte[] infos;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        if (Item1 != null && serializeBytes(buff, Item1, (byte) 1))
            ++count;
        if (Item2 != null && serializeBytes(buff, Item2, (byte) 2))
            ++count;
        // When nothing was written the result is null, not a lone zero count.
        if (buff.size() <= 0 || count == 0)
            returnInfos = null;
        else {
            infos = buff.toByteArray();
            returnInfos = new byte[infos.length + 1];
            // There are at most two entries, so the count fits in one byte.
            returnInfos[0] = (byte) count;
            ByteConvert.BlockCopy(infos, 0, returnInfos, 1, infos.length);
        }
        return returnInfos;
    }

    /**
     * Reads the count at the current offset, then for each entry reads its property id, which
     * picks the field and its class; deserializeObject reads type and value from the same offset.
     * Null or empty input returns null, and a null value leaves the field unchanged.
     */
    @Override
    public Object Deserialize(byte[] info, SerializerOffset offset) {
        UTUTuple2<T1, T2> tuple2 = this;
        if (info == null || info.length == 0) {
            tuple2 = null;
        } else {
            // The count is read as a signed byte, so zero or a negative value reads no entries.
            int count = info[offset.getOffset()];
            offset.addOffset(1);
            for (int i = 0; i < count; i++) {
                int propid = info[offset.getOffset()];
                offset.addOffset(1);
                switch (propid) {
                    case 1: {                                                             //参数1
                        Class<?> t_s = getFieldClass("Item1");//得到指定字段的泛型反射类型
                        Object obj = deserializeObject(t_s, info, offset);
                        if (obj != null)
                            tuple2.Item1 = (T1) obj;
                        break;
                    }
                    case 2: {
                        Class<?> t_s;
                        t_s = getFieldClass("Item2");
                        Object obj = deserializeObject(t_s, info, offset);
                        if (obj != null)
                            tuple2.Item2 = (T2) obj;
                        break;
                    }
                    // Ids other than 1 and 2 are ignored; only their id byte has been consumed.
                    default:
                        break;
                }
            }
        }
        return tuple2;
    }

    public static UTUTuple2 getInstance(byte[] info, Class<?> item1Type, Class<?> item2Type) {
        return getInstance(info, new SerializerOffset(), item1Type, item2Type);
    }

    /**
     * Runs the same entry walk as Deserialize, but over the unwrapped bytes of a new tuple and
     * with the item classes given as arguments.
     */
    private static UTUTuple2 getInstance(byte[] info, SerializerOffset offset, Class<?> item1Type, Class<?> item2Type) {
        byte[] temp = processDesializerBytes(info);

        UTUTuple2 o;
        if (temp == null || temp.length == 0) {
            o = null;
        } else {
            o = new UTUTuple2();
            // The first byte of the unwrapped data is passed over, so the count is read from index
            // 1.
            offset.addOffset(1);
            int count = temp[offset.getOffset()];
            offset.addOffset(1);
            for (int i = 0; i < count; i++) {
                int propid = temp[offset.getOffset()];
                offset.addOffset(1);
                switch (propid) {
                    case 1: {
                        Object value = deserializeObject(item1Type, temp, offset);
                        if (value != null)
                            o.Item1 = value;
                        break;
                    }
                    case 2: {
                        Object value = deserializeObject(item2Type, temp, offset);
                        if (value != null)
                            o.Item2 = value;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return o;
    }
}
