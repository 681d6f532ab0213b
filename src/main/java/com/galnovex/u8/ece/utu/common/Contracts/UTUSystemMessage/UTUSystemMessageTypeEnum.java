package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

public enum  UTUSystemMessageTypeEnum {
  /// <summary>
    /// 取得服务器时间字符串
    /// </summary>
    GetServerTime(1,"获取服务器时间"),
    /// <summary>
    /// 通过服务器转发消息
    /// </summary>
    TransferByServerMessage(2,"通过服务器转发消息"),
    /// <summary>
    /// 异步消息处理
    /// </summary>
    RequestAsyncQueryMessage(3,"异步消息处理"),
    /// <summary>
    /// 异步返回消息处理
    /// </summary>
    ResponseAsyncQueryMessage(4,"异步返回消息处理"),
    /// <summary>
    /// 系统消息
    /// </summary>
    SystemMessage(5,"系统消息"),
    /// <summary>
    /// 批量获取系统消息
    /// </summary>
    SystemMessageList(6,"批量获取系统消息"),

    MobileLog(7,"移动日志");
    /**
     * value() returns the assigned number, which is ordinal()+1 here: MobileLog gives 7 but
     * ordinal 6. Reordering the constants changes ordinal, not value.
     */
    private int _value;
    public int value() {
        return this._value;
    }
    private String _name;
    public String getName() {
        return this._name;
    }

    private UTUSystemMessageTypeEnum(int value, String name) {
        this._value = value;
        this._name = name;
    }
}
