package com.galnovex.u8.ece.utu.common.Contracts.UTUUpgrade;

//    /// <summary>
//    /// 优您推升级服务，消息类型枚举
//    /// </summary>
public class UTUUpgradeMessageTypeEnum {
    /// <summary>
    /// 版本比较
    /// </summary>
    public static final int VersonCompare =400;
    /// <summary>
    /// apk版本比较
    /// </summary>
    public static final int ApkVersonCompare =401;
}
