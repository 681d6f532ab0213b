package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 异步查询消息
//    /// </summary>
public class AsyncQueryMessageContract extends ContractBase {

    /// <summary>
    /// 异步消息Id
    /// </summary>
    public String ID;
    /// <summary>
    /// 消息类型，根据GroupChatMessageContract设计，这里可能引用第三方类型，比如目前的11，2参阅UTUMessageTypeEnum枚举中的
    /// </summary>
    public int MessageType;
    /// <summary>
    /// 详细字节信息
    /// </summary>
    public byte[] Info;

    public boolean IsSuccess;

    public String ErrorMsg;

    /// <summary>
    /// 内容已经经过压缩后发送了，所以这里再次进行序列化就不压缩了，那样只会消耗更高的服务器资源
    /// </summary>
    @Override
    protected boolean getIsSerializeCompress() {
        // Both overrides return false, so this contract is serialized with neither compression nor
        // encryption, whatever ContractBase does by default; Info must already be packed by the
        // sender.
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
