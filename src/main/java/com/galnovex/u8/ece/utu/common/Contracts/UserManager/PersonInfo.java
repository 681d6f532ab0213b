/*
 * Holds one user's base profile: ids, department, name, contacts, job rank, user type, local
 * custom info, sort order and timestamps. Extra attributes come both as the raw Additional string
 * and as the parsed AdditionalInfos list. getAdditionalInfosContacts packs that list into an
 * AdditionalInfosContacts wrapper.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//    /// <summary>
//    /// 个人base信息，比PersonData多了加载排序的序号
//    /// </summary>
public class PersonInfo extends ContractBase {
    /**
     * 用户UserID
     */
    public String UserId;
    /**
     * 用户所在的用户组名称
     */
    public String Dept;
    /**
     * 个人所在用户组的编码
     */
    public String DeptCode;
    /**
     * 用户名称
     */
    public String UserName;
    /**
     * 联系方式
     */
    public String Phone;
    /**
     * 部门职务
     */
    public String JobRank;
    /**
     * 用户对应的邮箱
     */
    public String UserEmail;
    /**
     * 附加信息包
     */
    public String Additional;
    /**
     * 用户类型，内部或外赔，对应于枚举UserTypeEnum
     */
    public UserTypeEnum UserType;
    /**
     * 本地个性化信息
     */
    public PersonCustomInfo CustomInfo;
    /**
     * 客户自定义附加信息集合, 对 Additional 字符串进行解析 用“;” 分号进行 的字符串分割
     */
    public List<AdditionalInfo> AdditionalInfos;
    /**
     * 系统代码 CRM
     */
    public String SystemCode;
    /**
     * 工号
     */
    public String UserCode;
    /**
     * 排列顺序
     */
    public int Order;
    /**
     * 修改时间，本地的一个默认字段
     */
    public Date ModifyTime;
    /**
     * 包含联系电话，QQ，Email，联系地址等联系信息的时间
     */
    public Date ContactTime;

    /**
     * Returns null, not an empty wrapper, when the list is null or empty, so callers must check
     * for null.
     */
    public AdditionalInfosContacts getAdditionalInfosContacts() {
        if (AdditionalInfos == null || AdditionalInfos.size() == 0)
            return null;
        AdditionalInfosContacts additionalInfosContacts = new AdditionalInfosContacts();
        // Copies the entries into a new list, so later adds or removes on either list leave the
        // other unchanged. The AdditionalInfo objects themselves are shared. For example, three
        // entries give a wrapper holding those same three objects.
        additionalInfosContacts.AdditionalInfos = new ArrayList<AdditionalInfo>();
        for (AdditionalInfo additionalInfo : AdditionalInfos) {
            additionalInfosContacts.AdditionalInfos.add(additionalInfo);
        }
        return additionalInfosContacts;
    }

}
