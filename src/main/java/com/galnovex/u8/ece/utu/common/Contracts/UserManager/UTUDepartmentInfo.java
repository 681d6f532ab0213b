/*
 * Extends DepartmentInfo with a creator, a creation time, an order and a visibility flag.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import java.util.Date;
import java.util.UUID;

//    /// <summary>
//    /// 优您推部门信息，由于CRM与U8部门信息不一样，需要加以扩展
//    /// </summary>
public class UTUDepartmentInfo extends DepartmentInfo {
    /// <summary>
    /// 创建者
    /// </summary>
    public String CreateBy;
    public Date CreateOn;
    public int Order;
    /**
     * 是否显示
     */
    public boolean IsShow;

    /**
     * Sets defaults: a random UUID as Code, visible, stamped with the current time, and system
     * code UTU; callers may overwrite any of them.
     */
    public UTUDepartmentInfo() {//生成默认的部门编码
        Code = UUID.randomUUID().toString();
        IsShow = true;
        CreateOn = new Date();
        SystemCode = "UTU";
    }
}
