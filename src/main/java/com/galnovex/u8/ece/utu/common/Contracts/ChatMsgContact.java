/*
 * Carries one chat message as a serializable contract: its chat, sender and receiver, group, text,
 * send time, type, style, read state and send status. It uses ContractBase for byte and Base64
 * serialization. A new instance starts with a random UUID in UID, the NORMAL style, the UNREAD
 * state and the Sending status.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;

import java.util.Date;
import java.util.UUID;

/**
 * 聊天消息数据结构
 */
public class ChatMsgContact extends ContractBase {

    /**
     * ID
     */
    public long Id;
    /**
     * 聊天编号
     */
    public String ChatID;
    /**
     * 消息发送时间
     */
    public Date TimeSended;
    /**
     * 消息文本
     */
    public String Text;
    /**
     * 消息类型
     */
    public int MsgType;
    /**
     * 消息发送到用户
     */
    public String ToUserID;
    /**
     * 消息发送用户
     */
    public String FromUserID;
    /**
     * 组织管理器ID
     */
    public GroupIDContract GroupID;
    /**
     * 聊天名称，群组该字段有值
     */
    public String ChatName;
    /**
     * 消息的样式，（图片，语音，等等）默认：0;
     */
    public int MsgStyle = ChatMsgConstants.NORMAL;
    /**
     * 发送消息时间字符串
     */
    public String TimeSendedStr;
    /**
     * 消息唯一ID;
     */
    public String UID;
    /**
     * 数据库消息的状态 0未读（默认）1已读
     */
    public int MessageState = ChatMsgConstants.UNREAD;

    /**
     * 消息发送状态
     */
    public MessageSendedStateEnum SendedState = MessageSendedStateEnum.Sending;

    /**
     * 构造函数
     */
    public ChatMsgContact() {
        // Each construction draws a fresh random UUID, so messages built separately get distinct
        // UIDs unless one is overwritten later.
        UID = UUID.randomUUID().toString();
    }

    /**
     * 重载 ToString 消息格式"ID:{0};chatID:{1};tiemSended:{2};text:{3};msgType:{4};toUserID;:{5};fromUserID;:{6};messageState;:{7};"
     */
    @Override
    public String toString() {
        // Only eight fields are printed; ChatName, GroupID, MsgStyle, UID, SendedState and
        // TimeSendedStr are left out. Labels such as "tiemSended" and "toUserID;:" are written
        // literally, so any text parser must match them exactly.
        return "ID:" + Id + ";" +
                "chatID:" + ChatID + ";" +
                "tiemSended:" + TimeSended + ";" +
                "text:" + Text + ";" +
                "msgType:" + MsgType + ";" +
                "toUserID;:" + ToUserID + ";" +
                "fromUserID;:" + FromUserID + ";" +
                "messageState;:" + MessageState + ";";
    }
}
