package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import java.util.Date;

//    /// <summary>
//    /// 优您推个人信息，由于CRM用户与U8用户信息不一样，需要加以扩展
//    /// </summary>
public class UTUPersonInfo extends PersonInfo {
    /// <summary>
    /// UU用户密码
    /// </summary>
    public String Password;
    /// <summary>
    /// 用户类型，内部用户还是外部联系人
    /// </summary>
    public PersonTypeEnum UTURole;
    /// <summary>
    /// 当前ID映射
    /// </summary>
    public String MappingID;
    /// <summary>
    /// 服务器ID
    /// </summary>
    public String OrgID;
    /// <summary>
    /// 创建者
    /// </summary>
    public String CreateBy;
    /// <summary>
    /// 创建时间
    /// </summary>
    public Date CreateOn;

    public UTUPersonInfo() {
        // UserId and Password stay null until assigned; CreateOn is the construction time, so set
        // it explicitly when loading a stored person.
        SystemCode = "UTU";
        CreateOn = new Date();
        UTURole = PersonTypeEnum.InternalUsers;
    }
}
