package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

//    /// <summary>
//    /// 用户退出类型
//    /// </summary>
public enum DisconnectTypeEnum {
    //本地Epc与本地Server断开
    //网络等连接问题
    ConnectionInterrupted,
    //被系统推送出来，如ProccessDetail来控制
    PushedOut,
    //被踢出来，如当登录情况下修改U8密码，被踢出去
    KickedOut,
    //客户端手动注销出来
    ManualOut,
    //引擎客户端自动关闭
    EngineClose,
}
