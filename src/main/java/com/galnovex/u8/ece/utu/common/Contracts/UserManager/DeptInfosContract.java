/*
 * Carries a list of department trees with a creation time, and sets its serialization flags: the
 * result is cached, with no compression and no encryption.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;
import java.util.List;

//    /// <summary>
//    /// 部门信息集合
//    /// </summary>
public class DeptInfosContract extends ContractBase {
    /// <summary>
    /// 部门集合数组
    /// </summary>
    public List<DeptInfo> DeptInfos;

    /// <summary>
    /// 生成时间
    /// </summary>
    public Date createTiem;

    /**
     * Returning true turns on the base class's cached-serialization option for this contract.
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
        // Answers false to the base class's compression check, just as the encryption check below
        // does.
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
