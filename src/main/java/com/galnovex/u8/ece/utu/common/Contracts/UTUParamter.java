package com.galnovex.u8.ece.utu.common.Contracts;

/**
 * UTU键值对
 */
public class UTUParamter {
	/**
	 * 键
	 */
    public String Name;
    /**
     * 值
     */
    public String Value;
}
