package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;

//    /// <summary>
//    /// 公共用户组版本改变内因数据
//    /// </summary>
public class PublicGroupVersionContract extends ContractBase {
    /// <summary>
    /// 部门标识编码
    /// </summary>
    public byte[] DeptData;
    /// <summary>
    /// 创建时间
    /// </summary>
    public Date CreateTime;
    /// <summary>
    /// 为了方便，以字符串传输
    /// </summary>
    public String CreateTimeStr;

    /**
     * Caches its serialized result; with both hooks below returning false, DeptData goes out
     * uncompressed and unencrypted. CreateTimeStr is not synced with CreateTime here.
     */
    @Override
    protected boolean getIsCacheSerializeResult() {
        return true;
    }

    /// <summary>
    /// 服务器给客户端数据的，客户端可以自行解析，这里就不用加密了，节省资源
    /// </summary>
    @Override
    protected boolean getIsSerializeCompress() {
        return false;
    }

    /// <summary>
    /// 服务器给客户端数据的，客户端可以自行解析，这里就不用加密了，节省资源
    /// </summary>
    @Override
    protected boolean getIsSerializeEncrypt() {
        return false;
    }

}
