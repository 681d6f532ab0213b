/*
 * Public-field data holder for one marketing-engine message: recipients, sender, ids, title, type,
 * app, unread count, send time and account.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;
import java.util.List;

//    /// <summary>
//    /// Ma消息
//    /// </summary>
public class MaMessageContract  extends  ContractBase {
    public List<String> ToUserIds ;
    public String FromUserId;
    public String MsgTaskId;
    public String MessageID;
    public String MsgTitle;
    public int MsgType;
    public String AppId;
    public int UnreadCount;
    /**
     * SendTime and SendTimeStr are set independently, and nothing here keeps them in step.
     */
    public Date SendTime;
    public String SendTimeStr;
    ///帐套编码
    public String  Account;
    public String AccountName;
}
