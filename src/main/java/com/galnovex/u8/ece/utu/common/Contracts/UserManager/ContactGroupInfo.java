package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 私有组
//    /// </summary>
public class ContactGroupInfo extends ContractBase {
    /// <summary>
    /// 私有组ID
    /// </summary>
    public String ID;
    /// <summary>
    /// 私有组用户名
    /// </summary>
    public String Name;
    /// <summary>
    /// 私有组里面的用户ID
    /// </summary>
    public ArrayList<String> Users;
}
