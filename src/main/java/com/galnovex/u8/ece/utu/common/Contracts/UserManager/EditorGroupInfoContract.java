package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 传入变更的参数
//    /// </summary>
public class EditorGroupInfoContract extends ContractBase {
    /// <summary>
    /// 修改后的个人信息
    /// </summary>
    public ArrayList<PersonInfo> ModifyPersons;
    /// <summary>
    /// 需要删除的个人信息
    /// </summary>
    public ArrayList<PersonInfo> DelPersons;
    /// <summary>
    /// 需要添加的新组
    /// </summary>
    public ArrayList<ContactGroupInfo> NewGroups;
    /// <summary>
    /// 需要修改新组
    /// </summary>
    public ArrayList<ContactGroupInfo> ModifyGroups;
    /// <summary>
    /// 需要删除组
    /// </summary>
    public ArrayList< ContactGroupInfo> DelGroups;
    /// <summary>
    /// 需要添加的组人用户ID
    /// </summary>
    public ArrayList<PersonInfo> AddPersons;
}
