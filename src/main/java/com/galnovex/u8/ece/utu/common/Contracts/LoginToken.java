/*
 * Carries login details for ContractBase serialization: U8 and UTU tokens, the original user ID, a
 * flag for token login, culture, action type, version, device info, machine name and the online
 * state at login.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import com.galnovex.u8.ece.utu.common.Contracts.DeviceManager.DeviceInfoContract;

/**
 * 登陆信息准备
 */
public class LoginToken extends ContractBase {

    /**
     * U8登陆令牌
     */
    public String U8SystemToken;
    /**
     * UTU登陆令牌
     */
    public String UTUUserToken;
    /**
     * 登陆使用的用户ID
     */
    public String OriginalUserID;
    /**
     * 是否使用令牌登陆
     */
    public Boolean IsUseTokenLogin;

    /**
     * 登陆版本号
     */
    public static String LoginVersion = "UTUMobil";

    /**
     * 当前语言环境
     */
    public String CurrentCulture;

    /**
     * 请求操作类型（默认LoginActinTypeEnum.Login）
     */
    public LoginActinTypeEnum ActionType;
    /**
     * 登陆版本号
     */
    public String LoginVer;
    /**
     * 设备信息
     */
    public DeviceInfoContract DeviceInfo;

    /**
     * 机器名称
     */
    public String MachineName;

    /**
     * 构造函数
     */
    public LoginToken() {
        // Culture defaults to zh-CN and the action to Login. LoginVer copies the static
        // LoginVersion now, so a later change to LoginVersion affects only tokens built
        // afterwards.
        this.CurrentCulture = "zh-CN";
        this.ActionType = LoginActinTypeEnum.Login;
        this.LoginVer = LoginVersion;
    }

    /**
     * 登录时的在线状态 OnlineStateEnum（离线，忙碌等）
     */
    public OnlineStateEnum OnlineState;

}
