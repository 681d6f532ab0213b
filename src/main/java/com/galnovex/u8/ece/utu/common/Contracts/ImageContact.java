package com.galnovex.u8.ece.utu.common.Contracts;

/**
 * 图片数据
 */
public class ImageContact extends ContractBase {
    /**
     * 图片数据
     */
    public byte[] Image;
    /**
     * 图片名
     */
    public String Name;

}
