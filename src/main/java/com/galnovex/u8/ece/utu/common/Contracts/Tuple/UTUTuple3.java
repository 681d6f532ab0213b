/*
 * Holds three generic values and converts them to and from the tuple byte format shared with the
 * other UTU tuples. Serialize writes a count byte and then, for each non-null item the serializer
 * supports, a property id (1 to 3), a type ordinal and the value bytes. Deserialize reads that
 * layout into this instance at a caller-held offset, resolving each item's class by reflection.
 * The static getInstance first strips the flag byte, decompressing or decrypting as it says, and
 * takes all three classes from the caller.
 */
package com.galnovex.u8.ece.utu.common.Contracts.Tuple;

import com.galnovex.u8.ece.utu.common.serializer.ByteConvert;
import com.galnovex.u8.ece.utu.common.serializer.IUTUCustomSerializer;
import com.galnovex.u8.ece.utu.common.serializer.SerializerOffset;

import java.io.ByteArrayOutputStream;

/**
 * <p/>
 * 类功能描述: 此类是一个包含三个值的Tuple类型。
 */
public class UTUTuple3<T1, T2, T3> extends UTUTupleBase implements IUTUCustomSerializer {

    /**
     * ECE数据类型。
     */
    public UTUTuple3() {
    }

    /**
     * 使用指定项值的 3 元素元组的新实例。
     *
     * @param item1 元组的第一个项/字段
     * @param item2 元组的第二个项/字段
     * @param item3 元组的第三个项/字段
     */
    public UTUTuple3(T1 item1, T2 item2, T3 item3) {
        Item1 = item1;
        Item2 = item2;
        Item3 = item3;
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
     * 获取或设置 Tuple 对象的当前实例的第三项的值。
     */
    public T3 Item3;

    /**
     * Items are tried in order 1, 2, 3, and only those actually written are counted. Example:
     * Item1 null, Item2 and Item3 supported gives [2][2][type][bytes][3][type][bytes], so the ids
     * need not be consecutive.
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
        if (Item3 != null && serializeBytes(buff, Item3, (byte) 3))
            ++count;
        // A null result signals that no item was encoded, rather than an empty or zero-count
        // array.
        if (buff.size() <= 0 || count == 0)
            returnInfos = null;
        else {
            infos = buff.toByteArray();
            returnInfos = new byte[infos.length + 1];
            // The count is at most three, so the byte cast keeps its value.
            returnInfos[0] = (byte) count;
            ByteConvert.BlockCopy(infos, 0, returnInfos, 1, infos.length);
        }
        return returnInfos;
    }

    /**
     * Entries are read in the order they appear, each as a property id followed by a type and
     * value read through deserializeObject on the shared offset. The id, not the position, chooses
     * the field, so entries for absent items are simply missing. Null or empty input returns null.
     */
    @Override
    public Object Deserialize(byte[] info, SerializerOffset offset) {
        UTUTuple3<T1, T2, T3> tuple3 = this;
        if (info == null || info.length == 0) {
            tuple3 = null;
        } else {
            // A count byte of zero or below makes the loop read nothing.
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
                            tuple3.Item1 = (T1) obj;
                        break;
                    }
                    case 2: {
                        Class<?> t_s;
                        t_s = getFieldClass("Item2");
                        Object obj = deserializeObject(t_s, info, offset);
                        if (obj != null)
                            tuple3.Item2 = (T2) obj;
                        break;
                    }
                    case 3: {
                        Class<?> t_s;
                        t_s = getFieldClass("Item3");
                        Object obj = deserializeObject(t_s, info, offset);
                        if (obj != null)
                            tuple3.Item3 = (T3) obj;
                        break;                        //参数3
                    }
                    // An unknown id is dropped after its id byte; no value bytes are skipped for
                    // it.
                    default:
                        break;
                }
            }
        }
        return tuple3;
    }

    /**
     * Starts reading at a new offset; the item classes come from the caller because reflection on
     * a raw tuple's type-variable fields yields only Object.
     */
    public static UTUTuple3 getInstance(byte[] info, Class<?> item1Type, Class<?> item2Type, Class<?> item3Type) {
        return getInstance(info, new SerializerOffset(), item1Type, item2Type, item3Type);
    }

    /**
     * Reads the same entries as Deserialize, but on a fresh instance built from the unwrapped
     * buffer.
     */
    private static UTUTuple3 getInstance(byte[] info, SerializerOffset offset, Class<?> item1Type, Class<?> item2Type, Class<?> item3Type) {
        byte[] temp = processDesializerBytes(info);

        UTUTuple3 o;
        if (temp == null || temp.length == 0) {
            o = null;
        } else {
            o = new UTUTuple3();
            // The first unwrapped byte is passed over so that the count is read from index 1.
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
                    case 3: {
                        Object value = deserializeObject(item3Type, temp, offset);
                        if (value != null)
                            o.Item3 = value;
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
