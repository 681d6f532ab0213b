package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 通过服务器中转的消息，比如群聊音频或屏幕共享，只是简单中转，Data为字节类型
//    /// </summary>
public class TransferByServerMessageContract extends ContractBase {

    /**
     * The empty constructor leaves ToUserIDs and Info null until the sender assigns them.
     */
    public TransferByServerMessageContract() {
    }

    /// <summary>
    /// 消息源用户ID
    /// </summary>
    public String SourceUserID;

    /// <summary>
    /// 消息接受用户ID集合
    /// </summary>
    public ArrayList<String> ToUserIDs;

    /// <summary>
    /// 消息类型，根据GroupChatMessageContract设计，这里可能引用第三方类型，比如目前11,12
    /// </summary>
    public int MessageType;

    /// <summary>
    /// 详细字节信息
    /// </summary>
    public byte[] Info;

    /// <summary>
    /// 内容已经经过压缩后发送了，所以这里再次进行序列化就不压缩了，那样只会消耗更高的服务器资源
    /// </summary>
    @Override
    protected boolean getIsSerializeCompress() {
        // Both hooks return false, so serialization adds no second compression or encryption pass
        // over Info.
        return false;
    }


    /// <summary>
    /// 内容已经经过加密后发送了，所以这里再次进行序列化就不加密了，那样只会消耗更高的服务器资源
    /// </summary>
    @Override
    protected boolean getIsSerializeEncrypt() {
        return false;
    }

}
