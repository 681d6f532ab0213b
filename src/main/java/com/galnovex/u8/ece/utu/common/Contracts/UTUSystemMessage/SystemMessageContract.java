/*
 * Carries one system message: text, source module, id, title, recipient user ids, sender and send
 * time.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;
import java.util.List;

public class SystemMessageContract extends ContractBase {

    /**
     * Body text of the message, kept separate from MsgTitle.
     */
    public String Msg;
    /// <summary>
    /// 来源ModuleID
    /// </summary>
    public String SourceModuleID;
    //消息ID
    public String MessageID;
    //消息标题
    public String MsgTitle;
    /// 收件人用户ID
    public List<String> ToUsers;
    /// 发件人用户ID
    public String FromUserID;
    //发送时间
    public Date SendTime;
}
