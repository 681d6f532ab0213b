package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;

//    /// <summary>
//    /// 登录消息返回的结果内容
//    /// </summary>
public class LoginReturnInfoContract extends ContractBase {
    /// <summary>
    /// 登录结果
    /// </summary>
    public LoginResultEnum LoginResult;
    /// <summary>
    /// 返回登录服务器时间
    /// </summary>
    public Date ServerTime;
    /// <summary>
    /// 服务器ID
    /// </summary>
    public long ServerID;
    /// <summary>
    /// 提示信息
    /// </summary>
    public String ErrorMsg;
    /// <summary>
    /// 提示密码
    /// </summary>
    public String Password;
    /// <summary>
    /// 用户令牌
    /// </summary>
    public String UTUUserToken;
    /**
     * 更改好的用户名
     */
    public String NewUserID;
    /**
     * 是否需要客户端更改 数据库用户名与登录的不一致
     */
    public Boolean IsChange;
    /**
     * U8公共平台地址
     */
    public String U8AppServerAddress;
    /**
     * 客户端登录后的操作
     */
    public UTUClientLoginActionEnum UTUClientLoginAction;

}
