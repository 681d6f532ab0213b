package com.galnovex.u8.ece.utu.common.Contracts.U8Helper;

/**
 * Message types for the U8 helper service, kept as plain int constants numbered 500 to 507 rather
 * than a Java enum, so callers compare and send the raw numbers; a new type takes the next free
 * number.
 */
public class U8HelperMessageTypeEnum {
    /// <summary>
    /// 获取U8的客户端用户软件权限服务端地址消息类型
    /// </summary>
    public static final int GetU8RightServerHead =500;

    /// <summary>
    /// 获取CRM服务地址
    /// </summary>
    public static final int GetCrmServer =501;

    /// <summary>
    /// U8中间件异常消息，比如服务没启动
    /// </summary>
    public static final int UFNetServiceError =502;

    /// <summary>
    /// U8传票模板获取
    /// </summary>
    public static final int GetVoucherTemplate =503;

    /// <summary>
    /// 获取所有U8账套的基本信息集合
    /// </summary>
    public static final int GetU8AllAccountList =504;

    /// <summary>
    /// 通过登录的SessionID获取用户所拥有的账套信息，性能如果调用频繁，可以与GetU8AccountTUnitList合并，磁盘上生成一个UFNET软件加密文件
    /// </summary>
    public static final int GetU8AccountList =505;

    /// <summary>
    /// 中间件获取UTU所有账套信息
    /// </summary>
    public static final int GetUTUU8AllAccount =506;

    /// <summary>
    /// 获取营销引擎服务器地址
    /// </summary>
    public static final int GetMaServer =507;
}
