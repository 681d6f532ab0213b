/*
 * Reads one property header from a byte buffer: an int start index, then a one-byte type tag, then
 * a name string. The shared SerializerOffset is advanced past each part in that order, so the
 * caller's offset ends up just past the header.
 */
package com.galnovex.u8.ece.utu.common.serializer;

/**
 * 类头部信息
 */
public class UTUClassHeader {
    /**
     * 属性在BODY中的开始位置
     */
    public int            StartIndex;
    /**
     * 属性类型
     */
    public SerializerTypeEnum Type;
    /**
     * 属性NAME
     */
    public String              PropName;

    public static UTUClassHeader getInstance(byte[] info,
                                                    SerializerOffset offset) {
    	UTUClassHeader header = new UTUClassHeader();
        header.StartIndex = ByteConvert.readInt(info, offset);
        // The byte is signed, so a stored value of 128 or more reads as negative.
        int typeOrdinal = info[offset.getOffset()];
        SerializerTypeEnum[] types = SerializerTypeEnum.values();
        // A tag outside the ordinal range falls back to NotSuport instead of throwing, e.g. a
        // negative byte or one past the last constant.
        header.Type = (typeOrdinal >= 0 && typeOrdinal < types.length)
                ? types[typeOrdinal] : SerializerTypeEnum.NotSuport;
        offset.addOffset(1);
        header.PropName = ByteConvert.readString(info, offset);
        return header;
    }
}
