package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;

//    /// <summary>
//    /// 服务器登录信息
//    /// </summary>
public class UTUServerInfoContract extends ContractBase {

    /// <summary>
    /// 登录当前UU服务器当前版本信息
    /// </summary>
    public String LoginVer;
    /// <summary>
    /// Server与上次启动时不一致，会将此ID广播给它所以的在线的客户端，异步方式,这时客户端会当成下线处理，退到登录界面
    /// </summary>
    public long ServerID;
    /// <summary>
    /// 与客户端判断心跳服务器最大时间间隔，秒
    /// </summary>
    public int HeartbeatTimeout;
    /// <summary>
    /// 服务器时间
    /// </summary>
    public Date ServerTime;
}
