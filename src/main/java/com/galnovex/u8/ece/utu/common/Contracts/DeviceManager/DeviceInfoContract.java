package com.galnovex.u8.ece.utu.common.Contracts.DeviceManager;

/**
 * Device profile. Unlike the other contracts here, it does not extend ContractBase, and every
 * field is null or 0 until filled.
 */
public class DeviceInfoContract
{

	// 设备能力层
	/**
	 * 制造商
	 */
	public String Manufacturer;
	/**
	 * 设备型号
	 */
	public String Device;
	/**
	 * Android SDK
	 */
	public int SDK;
	/**
	 * 手机操作系统版本
	 */
	public String OSVersion;
	/**
	 * 操作系统类型
	 */
	public String OSType;
	/**
	 * 显示资源
	 */
	public String Display;
	/**
	 * 手机类型
	 */
	public String PhoneType;
	/**
	 * 网络种类
	 */
	public String NetType;
	/**
	 * 国际移动用户识别码
	 */
	public String IMSICode;
	/**
	 * 国际移动设备身份码
	 */
	public String IMEICode;
	/**
	 * Mac地址
	 */
	public String MacAddress;
}
