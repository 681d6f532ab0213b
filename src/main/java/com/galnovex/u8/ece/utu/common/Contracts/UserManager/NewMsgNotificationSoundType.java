package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 新消息声音通知
//    /// </summary>
public enum NewMsgNotificationSoundType {
    /**
     * UU自定义
     */
    UU,
    /**
     * 系统默认
     */
    System,
}
