/*
 * Shared machinery for the UTU tuple contracts: writing one tagged item into a buffer, reading one
 * typed value at a moving offset, finding a field's class by reflection, and unwrapping a received
 * buffer whose first byte carries compression and encryption flags. The tuple classes call
 * serializeBytes from Serialize, deserializeObject and getFieldClass while reading, and
 * processDesializerBytes at the start of each static getInstance.
 */
package com.galnovex.u8.ece.utu.common.Contracts.Tuple;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.common.serializer.SerializerOffset;
import com.galnovex.u8.ece.utu.common.serializer.SerializerTypeEnum;
import com.galnovex.u8.ece.utu.common.serializer.UTUSerializerHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * <p/>
 * 类功能描述: 此类是 Tuple 基础类。
 */
public abstract class UTUTupleBase extends ContractBase {
    /**
     * Key given to Utils.Decrypt when the flag byte has its 0x01 bit set.
     */
    static final String Key = "CONTRACT_KEY_PLACEHOLDER";
    /**
     * One serializer helper instance, shared by every tuple, for encoding values.
     */
    protected static UTUSerializerHelper helper = UTUSerializerHelper.getInstance();


    /**
     * Returns true only when an entry was written, which callers use to build their count.
     * Unsupported types and null or empty encodings write nothing. The id and type ordinal go out
     * before the value bytes, so a reader sees id, type, then data.
     */
    protected boolean serializeBytes(ByteArrayOutputStream buff, Object obj, byte propID) {
        boolean isOk = false;
        if (obj != null) {
            SerializerTypeEnum t = UTUSerializerHelper.GetSerializerTypeEnumByClass(obj.getClass());
            if (t == SerializerTypeEnum.NotSuport)
                return false;
            byte[] info = helper.getBytes(obj, t);
            if (info != null && info.length != 0) {
                try {
                    buff.write(new byte[]{propID, (byte) t.ordinal()});
                    buff.write(info);
                    isOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isOk;
    }

    /**
     * Reads a type tag and then a value of that type, with t_s guiding the conversion. Both helper
     * calls get the caller's offset, so the next read starts where these leave it.
     */
    protected static Object deserializeObject(Class<?> t_s, byte[] info, SerializerOffset offset) {
        SerializerTypeEnum t = UTUSerializerHelper.getSerializerTypeEnum(info, offset);
        Object obj = UTUSerializerHelper.GetObject(t, t_s, info, offset);
        return obj;
    }

    /**
     * Gives the class to read a field's value into: for a parameterized field such as List<String>
     * it is String.class, the first type argument; otherwise it is the field's own class. Only
     * fields declared directly on the runtime class are found, and a missing field yields null.
     */
    protected Class<?> getFieldClass(String s) {
        Class s_c = this.getClass();
        Class<?> t_s = null;
        try {
            Field f = s_c.getDeclaredField(s);
            Type fc = f.getGenericType();
            if (fc instanceof ParameterizedType) //如果是泛型参数的类型
            {
                ParameterizedType pt = (ParameterizedType) fc;
                t_s = (Class) pt.getActualTypeArguments()[0]; //取第一个泛型实参的类型
            } else {
                t_s = f.getType();
            }
        } catch (NoSuchFieldException e) {
        }
        return t_s;
    }


    /**
     * Removes the leading flag byte and undoes the flagged steps: bit 0x02 decompresses, then bit
     * 0x01 decrypts, so a flag of 3 decompresses before decrypting. Null or empty input gives
     * null, and a one-byte input gives an empty array.
     */
    protected static byte[] processDesializerBytes(byte[] info) {
        byte[] temp;
        if (info == null || info.length == 0) {
            temp = null;
        } else {
            byte flag = info[0];
            temp = new byte[info.length - 1];
            System.arraycopy(info, 1, temp, 0, info.length - 1);
            if ((flag & 0x02) == 2)
                temp = Utils.Decompress(temp);
            if ((flag & 0x01) == 1)
                temp = Utils.Decrypt(temp, Key);
        }
        return temp;
    }

}
