/*
 * Carries a user's private groups: the people involved and the group definitions, with both lists
 * started empty by the constructor.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 私有组
//    /// </summary>
public class PrivateGroupContract extends ContractBase {
    public PrivateGroupContract() {
        PersonInfos = new ArrayList<PersonInfo>();
        GroupInfos = new ArrayList<ContactGroupInfo>();
    }

    public ArrayList<PersonInfo> PersonInfos;
    public ArrayList<ContactGroupInfo> GroupInfos;
}
