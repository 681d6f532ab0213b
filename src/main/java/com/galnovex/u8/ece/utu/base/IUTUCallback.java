package com.galnovex.u8.ece.utu.base;

/**
 * AsycnQueryTaskParam.IsValid calls onTimeout after dropping the callback from its cache.
 */
public interface IUTUCallback {
    /**
     * 通讯错误，查询失败，无返回结果
     * @param pErrorType  错误代码
     * @param pMessage 错误消息
     */
    public void onError(CallbackErrorTypeEnum pErrorType, String pMessage);

    /**
     * 通讯成功，返回结果
     * @param pReturnInfo 返回信息
     */
    public void onComplete(byte[] pReturnInfo);

    /**
     * 通讯超时，查询失败，无返回结果
     */
    public void onTimeout();
}
